/*
 * Text helpers for the game's resources. readLine takes one UTF-8 line from a byte stream, words
 * splits a line at whitespace, and readRecords combines the two into the word arrays of every
 * non-blank line, which the parse methods of the info classes turn into fields. wrap separately
 * breaks a message into lines that fit a font width for drawing.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class TextUtil
{
    // Lines broken at spaces to fit the width; a word wider than the width keeps a line of its own.
    public static final String[] wrap(final String text, final GameFont font, final int width) {
        final Vector lines = new Vector();
        String line = "";
        int start = 0;
        // The loop runs up to start == length so the text after the last space is still taken;
        // e.g. "ab cd" reads "ab" with start 0 and "cd" with start 3, then start 6 ends the loop.
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            final String word = text.substring(start, end);
            // A word goes to a new line only when the current line is non-empty, so an over-wide
            // word starts its own line and is never split.
            if (line.length() > 0 && font.stringWidth(new StringBuffer().append(line).append(" ").append(word).toString()) > width) {
                lines.addElement(line);
                line = word;
            }
            else if (line.length() > 0) {
                line = new StringBuffer().append(line).append(" ").append(word).toString();
            }
            else {
                line = word;
            }
            start = end + 1;
        }
        // The last line is always added, so empty text gives one empty line.
        lines.addElement(line);
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
    
    // One UTF-8 line without its end, or null at the end of the stream.
    public static final String readLine(final InputStream stream) throws IOException {
        int b = stream.read();
        // Null comes only from end of stream before the first byte; an empty line returns an empty
        // string.
        if (b < 0) {
            return null;
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        while (b >= 0 && b != 10) {
            // Carriage returns are dropped, so CRLF and LF endings give the same line.
            if (b != 13) {
                bytes.write(b);
            }
            b = stream.read();
        }
        return new String(bytes.toByteArray(), "UTF-8");
    }
    
    // The whitespace-separated words of each line that has any.
    public static final Vector readRecords(final InputStream stream) throws IOException {
        final Vector records = new Vector();
        String line;
        while ((line = TextUtil.readLine(stream)) != null) {
            final String[] record = TextUtil.words(line);
            if (record.length > 0) {
                records.addElement(record);
            }
        }
        return records;
    }
    
    public static final String[] words(final String line) {
        final Vector words = new Vector();
        int start = -1;
        for (int i = 0; i <= line.length(); ++i) {
            // Any char at or below a space, tabs and control characters included, separates words;
            // counting i == length as blank closes the final word.
            final boolean blank = i == line.length() || line.charAt(i) <= ' ';
            if (blank && start >= 0) {
                words.addElement(line.substring(start, i));
                start = -1;
            }
            else if (!blank && start < 0) {
                start = i;
            }
        }
        final String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }
}
