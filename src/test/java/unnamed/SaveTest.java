/*
 * Checks the save record through the menus. A game saved after its first wave is loaded again in a
 * fresh canvas and must match in level, lives, both players' gold and towers, while the refused
 * and empty cases show their texts. describe renders each tower as
 * key:type,cellX,cellY,level,owner so whole layouts compare as strings.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

// Saving after each wave and from the game menu, and loading from the main menu.
public final class SaveTest extends GameTest
{
    private String firstLine() throws Exception {
        return (String)((Vector)GameTest.get(this.canvas, "lines")).elementAt(0);
    }
    
    private static String describe(final Hashtable towers) {
        final StringBuffer text = new StringBuffer();
        // Keys 1 to 19 are listed in order, so the string does not depend on the hashtable's
        // order.
        for (int key = 1; key < 20; ++key) {
            final Tower tower = (Tower)towers.get(new Integer(key));
            if (tower != null) {
                text.append(key).append(':').append(tower.type).append(',').append(tower.cellX).append(',').append(tower.cellY).append(',').append(tower.level).append(',').append(tower.owner).append(' ');
            }
        }
        return text.toString();
    }
    
    @Test
    public void aGameSavedAfterAWaveLoadsAsItWas() throws Exception {
        this.start(2);
        this.engine.nextWave();
        this.runUntilState(5, 3000);
        this.runUntilState(4, 100);
        // A new canvas and engine, so only what was saved can carry over.
        this.canvas = new GameCanvas((TowerDefense)TowerDefense.getInstance());
        this.engine = this.canvas.engine;
        this.frames(25);
        this.start(6);
        assertEquals(1, this.engine.levelIndex);
        this.cursorTo(5, 8);
        // The second player's gold is changed before saving so its separate value can be checked
        // after loading.
        GameTest.set(this.engine, "goldPlayerTwo", new Integer(77));
        this.key(53);
        this.choose(19);
        this.key(-7);
        this.choose(15);
        assertEquals(Texts.text[11], this.firstLine());
        final String towers = SaveTest.describe((Hashtable)GameTest.get(this.engine, "towers"));
        final int lives = this.number("lives");
        final int gold = this.engine.getGold();
        this.key(53);
        this.key(-7);
        this.choose(16);
        this.engine.getGameInfo(1).reserveStartGold = true;
        // Another game is started and left before loading, so the load must replace that live
        // state.
        this.start(3);
        this.key(-7);
        this.choose(16);
        this.start(6);
        assertEquals(4, GameEngine.getState());
        assertEquals(1, this.engine.levelIndex);
        assertEquals(lives, this.number("lives"));
        assertEquals(gold, this.engine.getGold());
        assertEquals(77, this.number("goldPlayerTwo"));
        assertEquals(towers, SaveTest.describe((Hashtable)GameTest.get(this.engine, "towers")));
        // The tower at 5, 8, upgraded once above, comes back at level 1 for owner 0.
        assertTrue(towers.indexOf(",5,8,1,0 ") > 0);
        // Its block is still occupied after loading, so setTower refuses it.
        assertFalse(this.engine.currentMap.setTower(5, 8, (byte)30));
        this.engine.nextWave();
        assertEquals(gold, this.engine.getGold());
    }
    
    @Test
    public void savingIsRefusedBeforeTheFirstWaveInTheTutorialAndWithoutLives() throws Exception {
        this.start(2);
        this.key(-7);
        this.choose(15);
        // Saving before any wave shows text 12.
        assertEquals(Texts.text[12], this.firstLine());
        this.engine.levelIndex = 1;
        GameTest.set(this.engine, "lives", new Integer(0));
        // -1 is saveEngine's refusal; with no lives it refuses even on level 1.
        assertEquals(-1, this.engine.saveEngine(GameCanvas.SAVE_RECORD));
        this.key(53);
        this.key(-7);
        this.choose(16);
        // Game 5 refuses saving as well.
        this.start(5);
        this.engine.levelIndex = 1;
        assertEquals(-1, this.engine.saveEngine(GameCanvas.SAVE_RECORD));
    }
    
    @Test
    public void loadingWithNothingSavedSaysSoAndReturnsToTheMainMenu() throws Exception {
        this.start(6);
        // Loading with no record shows text 10, and select returns to screen 0, the main menu.
        assertEquals(Texts.text[10], this.firstLine());
        this.key(53);
        assertEquals(0, this.screen());
    }
}
