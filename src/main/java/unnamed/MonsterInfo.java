package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A monster type from monsters.txt: "type spawnInterval speed health healthStep reward rewardStep
 * flying ignoresTraps slowable", speed in pixels per second. A mob of level L has health + L *
 * healthStep and pays reward + L * rewardStep.
 */
public final class MonsterInfo
{
    // The image of the coming wave's monster.
    public static Sprite sprite;
    public int type;
    public int spawnInterval;
    public int speed;
    public int health;
    public int healthStep;
    public int reward;
    public int rewardStep;
    public boolean flying;
    public boolean ignoresTraps;
    public boolean slowable;
    
    // Image 60 + type, or 70 + type for the variant.
    public static final void load(final int type, final boolean variant) {
        // A missing image is only logged, and sprite keeps the image it had before.
        try {
            final SpriteLoader loader = new SpriteLoader();
            loader.add((variant ? 70 : 60) + type);
            MonsterInfo.sprite = loader.build()[0];
        }
        catch (Exception ex) {
            Log.print(new StringBuffer().append("MonsterInfo::load = ").append(ex).toString());
        }
    }
    
    /**
     * Each non-blank line is one record. A record without exactly ten words throws, and the number
     * reported counts non-blank lines only, so blank lines shift it from the file's line number.
     */
    public static final Vector parse(final DataInputStream stream) throws IOException {
        final Vector records = TextUtil.readRecords(stream);
        final Vector result = new Vector();
        for (int i = 0; i < records.size(); ++i) {
            final String[] words = (String[])records.elementAt(i);
            if (words.length != 10) {
                throw new IOException(new StringBuffer().append("bad monster line ").append(i + 1).toString());
            }
            final MonsterInfo info = new MonsterInfo();
            info.type = Integer.parseInt(words[0]);
            info.spawnInterval = Integer.parseInt(words[1]);
            info.speed = Integer.parseInt(words[2]);
            info.health = Integer.parseInt(words[3]);
            info.healthStep = Integer.parseInt(words[4]);
            info.reward = Integer.parseInt(words[5]);
            info.rewardStep = Integer.parseInt(words[6]);
            // Any nonzero number is true. A word that is not a number throws
            // NumberFormatException, which is not an IOException.
            info.flying = Integer.parseInt(words[7]) != 0;
            info.ignoresTraps = Integer.parseInt(words[8]) != 0;
            info.slowable = Integer.parseInt(words[9]) != 0;
            result.addElement(info);
        }
        return result;
    }
}
