/*
 * Turns each record of a game description into a GameInfo, checking the record's word count
 * against its own path and tower counts before reading any field. The result keeps the records in
 * file order, and any record of the wrong length stops parsing with an IOException that gives its
 * line number counted from 1.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A game type from game.txt: "type mapFile lives minGold maxGold reserveStartGold limitRange
 * buildTime mobCount pathCount", then pathCount pairs "startX startY" in pixels, then towerCount
 * and towerCount groups "towerType x y owner level" in cells, owner and level counting from 1.
 */
public final class GameInfo
{
    public int type;
    public String mapFile;
    public int lives;
    public int minGold;
    public int maxGold;
    public boolean reserveStartGold;
    public boolean limitRange;
    public int buildTime;
    public int mobCount;
    public int pathCount;
    public int[] startX;
    public int[] startY;
    public int towerCount;
    public int[] towerTypes;
    public int[] towerX;
    public int[] towerY;
    public int[] towerOwners;
    public int[] towerLevels;
    
    public static final Vector parse(final DataInputStream stream) throws IOException {
        final Vector records = TextUtil.readRecords(stream);
        final Vector result = new Vector();
        for (int i = 0; i < records.size(); ++i) {
            final String[] words = (String[])records.elementAt(i);
            final GameInfo info = new GameInfo();
            // The path count is read first because the position of the tower count depends on it;
            // a record too short to hold it gets -1 and is rejected below.
            info.pathCount = (words.length > 9) ? Integer.parseInt(words[9]) : -1;
            // For example, 2 paths put the tower count at word 14.
            final int towerAt = 10 + info.pathCount * 2;
            // A path count of 0 or less, or a record that ends before the tower count, leaves -1,
            // which the check below rejects.
            info.towerCount = (info.pathCount > 0 && words.length > towerAt) ? Integer.parseInt(words[towerAt]) : -1;
            // The length must match exactly: 2 paths and 3 towers need 14 + 1 + 3 * 5 = 30 words.
            // A non-numeric word makes parseInt throw NumberFormatException rather than
            // IOException.
            if (info.towerCount < 0 || words.length != towerAt + 1 + info.towerCount * 5) {
                throw new IOException(new StringBuffer().append("bad game line ").append(i + 1).toString());
            }
            info.type = Integer.parseInt(words[0]);
            info.mapFile = words[1];
            info.lives = Integer.parseInt(words[2]);
            info.minGold = Integer.parseInt(words[3]);
            info.maxGold = Integer.parseInt(words[4]);
            info.reserveStartGold = Integer.parseInt(words[5]) != 0;
            info.limitRange = Integer.parseInt(words[6]) != 0;
            info.buildTime = Integer.parseInt(words[7]);
            info.mobCount = Integer.parseInt(words[8]);
            info.startX = new int[info.pathCount];
            info.startY = new int[info.pathCount];
            for (int path = 0; path < info.pathCount; ++path) {
                info.startX[path] = Integer.parseInt(words[10 + path * 2]);
                info.startY[path] = Integer.parseInt(words[11 + path * 2]);
            }
            info.towerTypes = new int[info.towerCount];
            info.towerX = new int[info.towerCount];
            info.towerY = new int[info.towerCount];
            info.towerOwners = new int[info.towerCount];
            info.towerLevels = new int[info.towerCount];
            for (int tower = 0; tower < info.towerCount; ++tower) {
                // The third tower of the example above starts at word 15 + 2 * 5 = 25.
                final int at = towerAt + 1 + tower * 5;
                info.towerTypes[tower] = Integer.parseInt(words[at]);
                info.towerX[tower] = Integer.parseInt(words[at + 1]);
                info.towerY[tower] = Integer.parseInt(words[at + 2]);
                info.towerOwners[tower] = Integer.parseInt(words[at + 3]);
                info.towerLevels[tower] = Integer.parseInt(words[at + 4]);
            }
            result.addElement(info);
        }
        return result;
    }
}
