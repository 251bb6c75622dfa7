/*
 * Writes one line of diagnostic text to standard output per call.
 */
package unnamed;

public final class Log
{
    public static final void print(final String text) {
        System.out.println(text);
    }
}
