/*
 * Parses a level file into one LevelInfo per record, in file order. A record without exactly five
 * words stops parsing with an IOException that gives its line number counted from 1.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

// A campaign wave from levels.txt: "monsterType monsterLevel monsterCount variant messageId".
public final class LevelInfo
{
    public int monsterType;
    public int monsterLevel;
    public int monsterCount;
    public boolean variant;
    // The Texts line shown before the wave, or -1 for none.
    public int messageId;
    
    public static final Vector parse(final DataInputStream stream) throws IOException {
        final Vector records = TextUtil.readRecords(stream);
        final Vector result = new Vector();
        for (int i = 0; i < records.size(); ++i) {
            final String[] words = (String[])records.elementAt(i);
            if (words.length != 5) {
                throw new IOException(new StringBuffer().append("bad level line ").append(i + 1).toString());
            }
            final LevelInfo info = new LevelInfo();
            info.monsterType = Integer.parseInt(words[0]);
            info.monsterLevel = Integer.parseInt(words[1]);
            info.monsterCount = Integer.parseInt(words[2]);
            // Any non-zero word counts as true; the flag is meant for Mob.setVariant.
            info.variant = Integer.parseInt(words[3]) != 0;
            // Read as a plain number, with no check that it is a valid Texts index.
            info.messageId = Integer.parseInt(words[4]);
            result.addElement(info);
        }
        return result;
    }
}
