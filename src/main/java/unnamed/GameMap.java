package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.newedge.general.MIDlet;

/**
 * A map file: "columns rows", then rows lines of columns characters ('.' free ground, '#' path,
 * 'x' blocked), then one line per path with the waypoints "x y x y ..." in pixels that a mob walks
 * after its start point, the last one being the exit. Cells x, y name the top-left cell of a 2 x 2
 * block.
 */
public final class GameMap
{
    /**
     * tileSize must stay 1 << tileShift, since the map uses both for the same cells.
     */
    public static int tileShift;
    public static int tileSize;
    private static final int[] groundColors;
    public int columns;
    public int rows;
    public int pixelWidth;
    public int pixelHeight;
    // The ground of each cell: 0 blocked, 1 free, 2 path.
    private byte[] ground;
    // The key of the tower standing on each cell, 0 for none.
    private byte[] towerKeys;
    // The waypoints of each path.
    public int[][] paths;
    private InputStream stream;
    private int step;
    private short cameraX;
    private short cameraY;
    
    static {
        GameMap.tileShift = 4;
        GameMap.tileSize = 16;
        // The colours are indexed by ground value: blocked, free, path.
        groundColors = new int[] { 5592405, 3833132, 10519130 };
    }
    
    public GameMap(final GameEngine engine) {
        this.clear();
    }
    
    public final void clear() {
        this.columns = 0;
        this.rows = 0;
        this.pixelWidth = 0;
        this.pixelHeight = 0;
        this.ground = null;
        this.towerKeys = null;
        this.paths = null;
    }
    
    public final void load(final String path) {
        this.clear();
        this.step = 0;
        // Until the first update the view is the map's top-left corner.
        this.cameraX = 88;
        this.cameraY = 110;
        Globals.loadProgress = 0;
        // This is null when the jar has no such file; finishStep copes with null.
        this.stream = MIDlet.getInstance().getClass().getResourceAsStream(path);
    }
    
    // One of the 8 loading steps: the size, six parts of the rows, the paths. True once loading has ended.
    public final boolean loadNext() {
        try {
            ++this.step;
            if (this.step == 1) {
                final String[] size = TextUtil.words(TextUtil.readLine(this.stream));
                this.columns = Integer.parseInt(size[0]);
                this.rows = Integer.parseInt(size[1]);
                this.ground = new byte[this.columns * this.rows];
                this.towerKeys = new byte[this.columns * this.rows];
            }
            else if (this.step <= 7) {
                // The rows are split into six slices by integer division. For example, 20 rows
                // give 0-2, 3-5, 6-9, 10-12, 13-15 and 16-19, each row read once.
                for (int y = this.rows * (this.step - 2) / 6; y < this.rows * (this.step - 1) / 6; ++y) {
                    final String line = TextUtil.readLine(this.stream);
                    for (int x = 0; x < this.columns; ++x) {
                        // indexOf yields exactly the ground codes 0, 1 and 2, or -1 for any other
                        // character. A line that is too short throws from charAt instead.
                        if ((this.ground[y * this.columns + x] = (byte)"x.#".indexOf(line.charAt(x))) < 0) {
                            throw new IOException(new StringBuffer().append("bad map row ").append(y).toString());
                        }
                    }
                }
            }
            else {
                final Vector records = TextUtil.readRecords(this.stream);
                this.paths = new int[records.size()][];
                for (int i = 0; i < this.paths.length; ++i) {
                    final String[] words = (String[])records.elementAt(i);
                    this.paths[i] = new int[words.length];
                    for (int j = 0; j < words.length; ++j) {
                        this.paths[i][j] = Integer.parseInt(words[j]);
                    }
                }
                // The pixel size is set only at the last step, so it stays 0 when loading failed
                // earlier.
                this.pixelWidth = this.columns << GameMap.tileShift;
                this.pixelHeight = this.rows << GameMap.tileShift;
            }
            Globals.loadProgress = this.step;
            // True after step 8. An error also returns true, so the caller stops either way.
            return this.step >= 8;
        }
        catch (Exception ex) {
            // After an error the map is left partly filled, and loadProgress stays at the last
            // completed step.
            Log.print(new StringBuffer().append("GameMap::loadNext [").append(this.step).append("] = ").append(ex).toString());
            return true;
        }
    }
    
    public final void finishStep() {
        try {
            if (this.stream != null) {
                this.stream.close();
            }
        }
        catch (Exception ex) {
            Log.print(new StringBuffer().append("GameMap::finishStep = ").append(ex).toString());
        }
        // Nulling the stream makes a second call do nothing.
        this.stream = null;
    }
    
    private boolean isBlockInside(final int x, final int y) {
        // A 2 x 2 block needs both x + 1 and y + 1 inside the map.
        return x >= 0 && y >= 0 && x + 1 < this.columns && y + 1 < this.rows;
    }
    
    // The index of cell i (0 to 3, row by row) of the block at x, y.
    private int blockCell(final int x, final int y, final int i) {
        // For example, with 10 columns, the block at 3, 2 covers cells 23, 24, 33 and 34.
        return (y + (i >> 1)) * this.columns + x + (i & 1);
    }
    
    // True when all four cells of the block have this ground and no tower.
    private boolean isBlockOf(final int x, final int y, final int kind) {
        if (!this.isBlockInside(x, y)) {
            return false;
        }
        for (int i = 0; i < 4; ++i) {
            final int cell = this.blockCell(x, y, i);
            if (this.ground[cell] != kind || this.towerKeys[cell] != 0) {
                return false;
            }
        }
        return true;
    }
    
    public final boolean isFreeCell(final int x, final int y) {
        return this.isBlockOf(x, y, 1);
    }
    
    public final boolean isPathCell(final int x, final int y) {
        return this.isBlockOf(x, y, 2);
    }
    
    /**
     * The ground is not checked here, and the key must be non-zero, since 0 marks an empty cell.
     */
    public final boolean setTower(final int x, final int y, final byte key) {
        if (!this.isBlockInside(x, y)) {
            return false;
        }
        for (int i = 0; i < 4; ++i) {
            if (this.towerKeys[this.blockCell(x, y, i)] != 0) {
                return false;
            }
        }
        // Cells are written only after all four have been checked, so a refusal leaves the map
        // unchanged.
        for (int i = 0; i < 4; ++i) {
            this.towerKeys[this.blockCell(x, y, i)] = key;
        }
        return true;
    }
    
    // Empties the block of the tower at x, y; false when there was none.
    public final boolean clearTower(final int x, final int y) {
        // Only the block's first cell is tested, so x, y must be the block the tower was set at.
        if (!this.isBlockInside(x, y) || this.towerKeys[this.blockCell(x, y, 0)] == 0) {
            return false;
        }
        for (int i = 0; i < 4; ++i) {
            this.towerKeys[this.blockCell(x, y, i)] = 0;
        }
        return true;
    }
    
    // The camera is the map pixel shown at screen 88, 110.
    public final void update(final int delta, final short cameraX, final short cameraY) {
        this.cameraX = cameraX;
        this.cameraY = cameraY;
    }
    
    // Fills each visible cell with the colour of its ground.
    public final void draw(final Graphics graphics) {
        // These are the map pixels shown at screen 0, 0.
        final int left = this.cameraX - 88;
        final int top = this.cameraY - 110;
        // Drawing starts at the first visible row, with max covering a camera near the top edge,
        // and stops past the 220-pixel height.
        for (int y = Math.max(0, top >> GameMap.tileShift); y < this.rows && (y << GameMap.tileShift) < top + 220; ++y) {
            for (int x = Math.max(0, left >> GameMap.tileShift); x < this.columns && (x << GameMap.tileShift) < left + 176; ++x) {
                graphics.setColor(GameMap.groundColors[this.ground[y * this.columns + x]]);
                graphics.fillRect((x << GameMap.tileShift) - left, (y << GameMap.tileShift) - top, GameMap.tileSize, GameMap.tileSize);
            }
        }
    }
}
