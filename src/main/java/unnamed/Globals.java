/*
 * Shared map values, a 16-pixel cell with shift 4, and map loading progress.
 */
package unnamed;

public final class Globals
{
    public static int cellShift;
    public static byte cellSize;
    // Map loading steps done, 0..8.
    public static int loadProgress;
    
    static {
        Globals.cellShift = 4;
        Globals.cellSize = 16;
        Globals.loadProgress = 0;
    }
}
