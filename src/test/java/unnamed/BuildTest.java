/*
 * Drives the game through the canvas's keys as the helpers use them: 54 moves the cursor right, 56
 * down, 53 selects, and -7 backs out of a menu or opens the game menu. Gold, cursor and turn
 * timers are set through reflection to reach each case, and the screen, state, gold, map cells and
 * the menu's action list are checked; -1 stands where an item is refused.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

// The build, tower and game menus, and two players' turns.
public final class BuildTest extends GameTest
{
    private void moveCursor(final int right, final int down) {
        for (int i = 0; i < right; ++i) {
            this.key(54);
        }
        for (int i = 0; i < down; ++i) {
            this.key(56);
        }
    }
    
    private Vector actions() throws Exception {
        return (Vector)GameTest.get(this.canvas, "actions");
    }
    
    @Test
    public void buildUpgradeToTheTopAndSellThroughTheKeys() throws Exception {
        this.start(2);
        GameTest.set(this.engine, "goldPlayerOne", new Integer(500));
        // This reaches the block whose map cell 10, 2 is checked below.
        this.moveCursor(8, 2);
        this.key(53);
        assertEquals(11, this.screen());
        this.choose(100);
        assertEquals(7, GameEngine.getState());
        this.key(53);
        // Building cost 30: 500 - 30 = 470; the two upgrades below cost 40 and 60, leaving 430 and
        // 370.
        assertEquals(470, this.engine.getGold());
        assertFalse(this.engine.currentMap.isFreeCell(10, 2));
        this.key(53);
        assertEquals(12, this.screen());
        this.choose(19);
        assertEquals(430, this.engine.getGold());
        this.key(53);
        this.choose(19);
        assertEquals(370, this.engine.getGold());
        assertEquals(2, this.engine.getSelectedTowerLevel());
        this.key(53);
        // At level 2 the first tower-menu item, the upgrade chosen above as 19, is refused.
        assertEquals(new Integer(-1), this.actions().elementAt(0));
        this.choose(20);
        // Selling refunds half of all that was paid: 130 / 2 = 65, so 435.
        assertEquals(370 + (30 + 40 + 60) / 2, this.engine.getGold());
        assertTrue(this.engine.currentMap.isFreeCell(10, 2));
        this.key(53);
        this.choose(100);
        this.key(53);
        this.key(54);
        this.key(53);
        assertEquals(-1, this.screen());
        // State 4 is the one start waits for as the build phase.
        assertEquals(4, GameEngine.getState());
    }
    
    @Test
    public void theMenusRefuseWhatMayNotBeDone() throws Exception {
        this.start(2);
        GameTest.set(this.engine, "goldPlayerOne", new Integer(10));
        this.moveCursor(8, 2);
        this.key(53);
        // With 10 gold all six build items are refused.
        for (int i = 0; i < 6; ++i) {
            assertEquals(new Integer(-1), this.actions().elementAt(i));
        }
        this.key(53);
        assertEquals(11, this.screen());
        this.key(-7);
        GameTest.set(this.engine, "goldPlayerOne", new Integer(500));
        this.cursorTo(2, 4);
        this.key(53);
        assertEquals(new Integer(-1), this.actions().elementAt(0));
        // On this block only some types may be built: item 0 is refused while item 4 keeps action
        // 104.
        assertEquals(new Integer(104), this.actions().elementAt(4));
        this.key(-7);
        this.cursorTo(5, 8);
        this.key(53);
        this.choose(20);
        this.cursorTo(12, 14);
        this.key(53);
        assertEquals(12, this.screen());
        assertEquals(new Integer(-1), this.actions().elementAt(1));
    }
    
    @Test
    public void twoPlayersBuildInRangeAndHandOverTheTurn() throws Exception {
        this.start(4);
        this.moveCursor(8, 0);
        this.key(53);
        // The first block opens no menu, while 5, 3 opens the build menu.
        assertEquals(-1, this.screen());
        this.cursorTo(5, 3);
        this.key(53);
        assertEquals(11, this.screen());
        this.key(-7);
        this.key(-7);
        assertTrue(this.actions().contains(new Integer(14)));
        this.choose(14);
        // Choosing action 14 hands the turn to the second player.
        assertEquals(1, this.number("activePlayer"));
        assertTrue(this.engine.isMyTurn());
        this.key(-7);
        this.choose(13);
        assertEquals(10, GameEngine.getState());
        this.key(-7);
        assertEquals(0, this.screen());
        this.start(4);
        ((int[])GameTest.get(this.engine, "buildTimers"))[0] = 40;
        this.frames(1);
        assertEquals(1, this.number("activePlayer"));
        assertEquals(18, ((int[])GameTest.get(this.engine, "cursorX"))[1]);
        ((int[])GameTest.get(this.engine, "buildTimers"))[1] = 40;
        this.frames(1);
        // Once the second player's timer runs out too, state 10 follows.
        assertEquals(10, GameEngine.getState());
    }
}
