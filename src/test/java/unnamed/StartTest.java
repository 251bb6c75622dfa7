/*
 * Drives the game from the menu through each game type and checks the screen numbers, engine state
 * codes, map cells, cursor and camera positions, parsed data files and lives that follow. Tests
 * build on GameTest helpers that send keys, pick menu entries, start a game type and advance
 * frames, and check engine and canvas members through GameTest.get and set with field names given
 * as strings. A game type is started as start(type + 2), so type 0 uses 2 and type 3 uses 5, the
 * offset later tests rely on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

// Loading, the main menu, every game type's level, the cursor, the map and a lost game.
public final class StartTest extends GameTest
{
    @Test
    public void loadingReachesTheMainMenuWithoutContinue() throws Exception {
        assertEquals(0, this.screen());
        // The fresh menu holds seven actions; the lost-game test at the end expects the same count
        // again.
        assertEquals(7, ((Vector)GameTest.get(this.canvas, "actions")).size());
    }
    
    @Test
    public void eachGameTypeReachesItsBuildStateWithMapLivesGoldAndTowers() throws Exception {
        // Expected map widths and starting tower counts, indexed by game type 0 to 3: type 2 is
        // the only one on the 22-column secondary map and type 3 starts with no towers.
        final int[] columns = { 20, 20, 22, 20 };
        final int[] towers = { 2, 2, 2, 0 };
        for (int type = 0; type < 4; ++type) {
            // Every pass after the first sends key -7 and menu entry 16 to leave the level the
            // previous pass started.
            if (type > 0) {
                this.key(-7);
                this.choose(16);
            }
            this.start(type + 2);
            final GameInfo info = this.engine.getGameInfo(type);
            assertEquals(-1, this.screen());
            // Type 3 opens in state 6, the state TutorialTest.message expects while a message is
            // up, the others in state 4.
            assertEquals((type == 3) ? 6 : 4, GameEngine.getState());
            assertEquals(columns[type], this.engine.currentMap.columns);
            assertEquals((type == 2) ? this.engine.secondaryMap : this.engine.primaryMap, this.engine.currentMap);
            assertEquals(info.lives, this.number("lives"));
            // Only the range minGold to maxGold is checked, not an exact amount.
            assertTrue(this.engine.getGold() >= info.minGold && this.engine.getGold() <= info.maxGold);
            assertEquals(towers[type], ((Hashtable)GameTest.get(this.engine, "towers")).size());
            assertTrue(GameEngine.inLevel);
        }
    }
    
    @Test
    public void cursorMovesRepeatsWhenHeldAndTheCameraStopsAtTheEdges() throws Exception {
        this.start(2);
        // The arrays are fetched once and read after each move, so the engine must update them in
        // place for these checks to see the cursor change.
        final int[] cursorX = (int[])GameTest.get(this.engine, "cursorX");
        final int[] cursorY = (int[])GameTest.get(this.engine, "cursorY");
        assertEquals(2, cursorX[0]);
        assertEquals(0, cursorY[0]);
        this.key(52);
        // After 52 and -1 the cursor is at (1, 0): x dropped by one from 2 and y stayed at row 0.
        this.key(-1);
        assertEquals(1, cursorX[0]);
        assertEquals(0, cursorY[0]);
        // Holding instead of tapping: 10 frames take x from 1 to 6 and 50 more stop it at 19, the
        // last column of this 20-column map.
        this.canvas.keyPressed(54);
        this.frames(10);
        assertEquals(6, cursorX[0]);
        this.frames(50);
        assertEquals(19, cursorX[0]);
        this.canvas.keyReleased(54);
        this.canvas.keyPressed(56);
        this.frames(80);
        this.canvas.keyReleased(56);
        assertEquals(23, cursorY[0]);
        // At the bottom-right the camera rests at 232 and 274, the mirror of 88 and 110 at the
        // top-left.
        this.frames(20);
        assertEquals(320 - 88, this.engine.cameraX);
        assertEquals(384 - 110, this.engine.cameraY);
        // Holding both keys for 80 frames returns the cursor to (0, 0) and the camera to its other
        // limits.
        this.canvas.keyPressed(50);
        this.canvas.keyPressed(52);
        this.frames(80);
        assertEquals(0, cursorX[0]);
        assertEquals(0, cursorY[0]);
        assertEquals(88, this.engine.cameraX);
        assertEquals(110, this.engine.cameraY);
    }
    
    @Test
    public void mapCellRulesAndAFailedLoad() throws Exception {
        this.start(2);
        final GameMap map = this.engine.currentMap;
        assertTrue(map.isFreeCell(10, 2));
        assertFalse(map.isPathCell(10, 2));
        assertTrue(map.isPathCell(2, 0));
        assertFalse(map.isFreeCell(2, 0));
        // Cells that are neither free nor path; TutorialTest shows different hints for (7, 1) and
        // (5, 8).
        assertFalse(map.isFreeCell(7, 1));
        assertFalse(map.isFreeCell(5, 8));
        assertFalse(map.isFreeCell(6, 9));
        assertFalse(map.isFreeCell(19, 0));
        // An index off the map returns false rather than throwing.
        assertFalse(map.isFreeCell(-1, 0));
        // Placing needs a free cell: (10, 2) takes tower 9 while (11, 3) and (19, 22) refuse.
        assertTrue(map.setTower(10, 2, (byte)9));
        assertFalse(map.setTower(11, 3, (byte)10));
        assertFalse(map.setTower(19, 22, (byte)10));
        // Cell (1, 0) is not path yet takes a tower, and afterwards (2, 0) no longer counts as
        // path, so a placed tower changes the path status of its neighbour.
        assertFalse(map.isPathCell(1, 0));
        assertTrue(map.setTower(1, 0, (byte)10));
        assertFalse(map.isPathCell(2, 0));
        assertTrue(map.clearTower(10, 2));
        // A second clear on the now empty cell returns false.
        assertFalse(map.clearTower(10, 2));
        assertTrue(map.isFreeCell(10, 2));
        // A missing file must not throw; loadNext still returns true and loadProgress stays under
        // 8.
        map.load("/missing.txt");
        assertTrue(map.loadNext());
        assertTrue(Globals.loadProgress < 8);
        this.key(-7);
        this.choose(16);
        // Pointing game info 1 at a missing map makes start(3) fall back to screen 0; the name is
        // put back to map1.txt afterwards.
        this.engine.getGameInfo(1).mapFile = "missing.txt";
        this.start(3);
        assertEquals(0, this.screen());
        this.engine.getGameInfo(1).mapFile = "map1.txt";
    }
    
    private static DataInputStream stream(final String text) throws Exception {
        // Lets the parsers read inline test lines through the same DataInputStream type as the
        // shipped resources.
        return new DataInputStream(new ByteArrayInputStream(text.getBytes("UTF-8")));
    }
    
    @Test
    public void eachParserReadsItsShippedFileAndRefusesAMalformedLine() throws Exception {
        final Class resources = TowerDefense.class;
        assertEquals(6, TowerInfo.parse(new DataInputStream(resources.getResourceAsStream("/towers.txt"))).size());
        assertEquals(6, MonsterInfo.parse(new DataInputStream(resources.getResourceAsStream("/monsters.txt"))).size());
        assertEquals(10, LevelInfo.parse(new DataInputStream(resources.getResourceAsStream("/levels.txt"))).size());
        assertEquals(4, GameInfo.parse(new DataInputStream(resources.getResourceAsStream("/game.txt"))).size());
        // A 17-number tower line; 40 and 700 occur only as its 14th and 17th numbers, which is
        // where prices[1] and fireRates[1] come from.
        final TowerInfo cannon = (TowerInfo)TowerInfo.parse(StartTest.stream("0 0 0 0 0 0 1 30 2 30 56 12 800 40 64 20 700\n")).elementAt(0);
        assertEquals(40, cannon.prices[1]);
        assertEquals(700, cannon.fireRates[1]);
        final GameInfo game = (GameInfo)GameInfo.parse(StartTest.stream("2 m.txt 20 1 2 0 1 30 0 2 48 16 304 16 1 0 4 6 2 1\n")).elementAt(0);
        assertEquals(304, game.startX[1]);
        // The first owner is stored as 2.
        assertEquals(1, game.towerOwners[0] - 1);
        assertTrue(game.limitRange);
        // Lines each parser must reject, among them a tower line cut to 13 numbers and a level
        // line with a non-numeric token; indexes 2 and 4 reach LevelInfo through the default
        // branch.
        final String[] malformed = { "0 0 0 0 0 0 1 30 2 30 56 12 800\n", "0 1200 30 60 30 5 2 0 0\n", "0 0 8 0\n", "3 m.txt 10 1 1 0 0 60 6 1 48 16 1 0 5 8 1\n", "0 0 8 0 x\n" };
        for (int i = 0; i < malformed.length; ++i) {
            try {
                switch (i) {
                    case 0: {
                        TowerInfo.parse(StartTest.stream(malformed[i]));
                        break;
                    }
                    case 1: {
                        MonsterInfo.parse(StartTest.stream(malformed[i]));
                        break;
                    }
                    case 3: {
                        GameInfo.parse(StartTest.stream(malformed[i]));
                        break;
                    }
                    default: {
                        LevelInfo.parse(StartTest.stream(malformed[i]));
                        break;
                    }
                }
                // Reached only when parse returned normally, failing with the offending line as
                // message.
                fail(malformed[i]);
            }
            catch (Exception ex) {
                assertNotNull(ex);
            }
        }
        // Parsing the shipped file again after the failures shows the refused lines leave nothing
        // behind that breaks a later parse.
        TowerInfo.parse(new DataInputStream(resources.getResourceAsStream("/towers.txt")));
    }
    
    @Test
    public void aWaveWhoseMobsAllEscapeEndsInGameOverAndContinueIsGone() throws Exception {
        this.start(2);
        ((Hashtable)GameTest.get(this.engine, "towers")).clear();
        // With no towers and 5 lives every mob of the wave escapes.
        GameTest.set(this.engine, "lives", new Integer(5));
        this.engine.nextWave();
        int lives = 5;
        for (int i = 0; i < 3000 && GameEngine.getState() != 5; ++i) {
            this.canvas.frame(50);
            // A 50 ms frame may cost at most one life; the loop ends at state 5 or after 3000
            // frames.
            assertTrue(this.number("lives") == lives || this.number("lives") == lives - 1);
            lives = this.number("lives");
        }
        assertEquals(0, lives);
        assertTrue(this.runUntilScreen(38, 60));
        assertFalse(GameEngine.inLevel);
        // From game-over screen 38, select returns to the menu with seven actions again.
        this.key(53);
        assertEquals(0, this.screen());
        assertEquals(7, ((Vector)GameTest.get(this.canvas, "actions")).size());
    }
}
