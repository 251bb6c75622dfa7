/*
 * Tower types read from a text resource, plus the shared tower images. parse turns each record
 * into one TowerInfo with per-level price, range, damage and fire-rate arrays and keeps the list
 * in the static types for isTrap to search. init must load the three sprite sets before getSprite
 * or getSprites is used; a missing image is logged and leaves the later sets null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A tower type from towers.txt: "type kind targetMode onPath temporary hitsAir hitsGround cost
 * maxLevel", then maxLevel groups of "price range damage fireRate". kind: 0 plain shot, 1 shot that
 * slows, 2 poison, 3 trap.
 */
public final class TowerInfo
{
    // Images 30 + type, the same towers firing 40 + type, and the hint arrow frames 50 to 53.
    private static final int TYPE_COUNT = 6;
    private static final int ARROW_FRAMES = 4;
    private static Sprite[][] sprites;
    // The types that parse read last.
    public static Vector types;
    public int type;
    public int kind;
    public int targetMode;
    public boolean onPath;
    public boolean temporary;
    public boolean hitsAir;
    public boolean hitsGround;
    public int cost;
    public int maxLevel;
    public int[] prices;
    public int[] ranges;
    public int[] damages;
    public int[] fireRates;
    
    public static final void init() {
        try {
            TowerInfo.sprites = new Sprite[3][];
            // Set s loads ids 30 + 10 s + i: 30 to 35, 40 to 45, then 50 to 53 for the arrows.
            for (int set = 0; set < 3; ++set) {
                final SpriteLoader loader = new SpriteLoader();
                for (int i = 0; i < ((set == 2) ? TowerInfo.ARROW_FRAMES : TowerInfo.TYPE_COUNT); ++i) {
                    loader.add(30 + set * 10 + i);
                }
                TowerInfo.sprites[set] = loader.build();
            }
        }
        catch (Exception ex) {
            Log.print(new StringBuffer().append("TowerInfo::init = ").append(ex).toString());
        }
    }
    
    public static final Sprite getSprite(final int type, final boolean firing) {
        // type indexes the image array directly, so it must lie in 0 to 5 and init must have
        // succeeded.
        return TowerInfo.sprites[firing ? 1 : 0][type];
    }
    
    // 0 tower images by type, 1 the same towers firing, 2 the hint arrow frames.
    public static final Sprite[] getSprites(final int set) {
        return TowerInfo.sprites[set];
    }
    
    // A trap is a type that is built on the path.
    public static final boolean isTrap(final int type) {
        // Searches by type number, not list position; an unknown type counts as no trap, and parse
        // must have set types first.
        for (int i = 0; i < TowerInfo.types.size(); ++i) {
            final TowerInfo info = (TowerInfo)TowerInfo.types.elementAt(i);
            if (info.type == type) {
                return info.onPath;
            }
        }
        return false;
    }
    
    public static final Vector parse(final DataInputStream stream) throws IOException {
        final Vector records = TextUtil.readRecords(stream);
        final Vector result = new Vector();
        for (int i = 0; i < records.size(); ++i) {
            final String[] words = (String[])records.elementAt(i);
            final TowerInfo info = new TowerInfo();
            // maxLevel is read first because it fixes the word count: 9 header words plus 4 per
            // level, e.g. maxLevel 3 needs 21 words. A line too short to hold it gives 0 and is
            // rejected.
            info.maxLevel = (words.length > 8) ? Integer.parseInt(words[8]) : 0;
            if (info.maxLevel < 1 || words.length != 9 + 4 * info.maxLevel) {
                throw new IOException(new StringBuffer().append("bad tower line ").append(i + 1).toString());
            }
            info.type = Integer.parseInt(words[0]);
            info.kind = Integer.parseInt(words[1]);
            info.targetMode = Integer.parseInt(words[2]);
            info.onPath = Integer.parseInt(words[3]) != 0;
            info.temporary = Integer.parseInt(words[4]) != 0;
            info.hitsAir = Integer.parseInt(words[5]) != 0;
            info.hitsGround = Integer.parseInt(words[6]) != 0;
            info.cost = Integer.parseInt(words[7]);
            info.prices = new int[info.maxLevel];
            info.ranges = new int[info.maxLevel];
            info.damages = new int[info.maxLevel];
            info.fireRates = new int[info.maxLevel];
            for (int level = 0; level < info.maxLevel; ++level) {
                // Level l's group starts at word 9 + 4 l, e.g. level 1 reads words 13 to 16.
                info.prices[level] = Integer.parseInt(words[9 + level * 4]);
                info.ranges[level] = Integer.parseInt(words[10 + level * 4]);
                info.damages[level] = Integer.parseInt(words[11 + level * 4]);
                info.fireRates[level] = Integer.parseInt(words[12 + level * 4]);
            }
            result.addElement(info);
        }
        // Set only after every line parsed, so a bad line throws and leaves the earlier types in
        // place.
        TowerInfo.types = result;
        return result;
    }
}
