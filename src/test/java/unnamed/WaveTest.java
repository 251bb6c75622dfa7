/*
 * Builds single towers, mobs and waves on a started engine and checks damage, slowing, poison,
 * kill rewards, target choice, wave progress and end screens. Test mobs start at pixel (48, 16)
 * and are spawned by the mob helper; target choice is read by calling the engine's getBestMob
 * through GameTest.call after the engine's mob array has been replaced by one mob. Most wave tests
 * clear the tower table first so every mob escapes and lives alone decide the outcome.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

// Towers and traps fire, kills pay, waves follow each other, fast forward, the end screens.
public final class WaveTest extends GameTest
{
    private Mob mob(final int type) {
        final Mob mob = new Mob(type, 0, this.engine, 48, 16, 0);
        mob.spawn();
        return mob;
    }
    
    private int best(final Tower tower, final Mob mob) throws Exception {
        // With one mob in the array, getBestMob returns 0 when the tower would target it and -1
        // when not.
        this.engine.mobs = new Mob[] { mob };
        return ((Integer)this.call("getBestMob", Tower.class, tower)).intValue();
    }
    
    @Test
    public void eachTowerKindAgainstAMob() throws Exception {
        this.start(2);
        final int gold = this.engine.getGold();
        final int goldTwo = this.number("goldPlayerTwo");
        final Mob walker = this.mob(0);
        final Tower cannon = new Tower(0, 1, 0, this.engine, 0);
        // Four cannon shots leave a type 0 mob alive, the fifth kills it and pays 5 gold to player
        // one.
        for (int i = 0; i < 4; ++i) {
            cannon.shoot(walker);
            assertTrue(walker.isActive());
        }
        cannon.shoot(walker);
        assertFalse(walker.isActive());
        assertEquals(gold + 5, this.engine.getGold());
        final Tower frost = new Tower(2, 1, 0, this.engine, 0);
        final Mob slowed = this.mob(0);
        final Mob armoured = this.mob(3);
        // Frost slows a type 0 mob but not a type 3 one.
        frost.shoot(slowed);
        frost.shoot(armoured);
        assertTrue(slowed.isSlowed());
        assertFalse(armoured.isSlowed());
        slowed.update(1000);
        // Slowed, the mob moves 15 pixels in 1000 ms, from y 16 to 31.
        assertEquals(16 + 15, slowed.y);
        // Owned by player two at level 1, the poison kills within 60 updates of 50 ms without
        // another shot, and the 4 gold goes to goldPlayerTwo while player one's gold is unchanged.
        final Tower poison = new Tower(3, 1, 0, this.engine, 1);
        poison.setLevel(1);
        final Mob runner = this.mob(1);
        poison.shoot(runner);
        assertTrue(runner.isPoisoned());
        for (int i = 0; i < 60; ++i) {
            runner.update(50);
        }
        assertFalse(runner.isActive());
        assertEquals(gold + 5, this.engine.getGold());
        assertEquals(goldTwo + 4, this.number("goldPlayerTwo"));
        final Tower spikes = new Tower(4, 2, 0, this.engine, 0);
        // Spikes target type 0 but not type 4; the cannon ignores type 2 while kind 1 targets it.
        assertEquals(0, this.best(spikes, this.mob(0)));
        assertEquals(-1, this.best(spikes, this.mob(4)));
        assertEquals(-1, this.best(cannon, this.mob(2)));
        assertEquals(0, this.best(new Tower(1, 1, 0, this.engine, 0), this.mob(2)));
    }
    
    @Test
    public void aClearedWaveRaisesTheLevelAndPaysForItsKills() throws Exception {
        this.start(2);
        final int gold = this.engine.getGold();
        this.key(-7);
        this.choose(13);
        this.runUntilState(5, 3000);
        this.runUntilState(4, 100);
        // The wave has eight mobs and each life lost below 20 is one escape, so 17 lives left
        // means 5 kills and 25 gold.
        final int kills = 8 - (20 - this.number("lives"));
        assertTrue(kills > 0);
        assertEquals(gold + kills * 5, this.engine.getGold());
        assertEquals(1, this.engine.levelIndex);
        assertEquals(0, this.engine.spawnedCount);
    }
    
    @Test
    public void eachOfTwoPathsHasItsRollPoint() throws Exception {
        // start(4) opens type 2 on the secondary map; player two's towers are removed before the
        // wave.
        this.start(4);
        final Hashtable towers = (Hashtable)GameTest.get(this.engine, "towers");
        for (final Enumeration keys = towers.keys(); keys.hasMoreElements();) {
            final Object key = keys.nextElement();
            if (((Tower)towers.get(key)).owner == 1) {
                towers.remove(key);
            }
        }
        this.engine.nextWave();
        final int[] pathX = (int[])GameTest.get(this.engine, "pathX");
        final int[] pathY = (int[])GameTest.get(this.engine, "pathY");
        // With its towers gone, path 1's roll point stays at its start, 304 and 16.
        assertEquals(304, pathX[1]);
        assertEquals(16, pathY[1]);
        // the road leaves the tower's range (56 around 80, 112) for the last time on its leg at y 160
        assertEquals(109, pathX[0]);
        assertEquals(160, pathY[0]);
        // A mob 10 pixels right of and above path 0's roll point must count as past it.
        final Mob mob = new Mob(0, 0, this.engine, 109 + 10, 160 - 10, 0);
        this.call("checkRollPosition", Mob.class, mob);
        assertTrue(mob.passedRollPoint);
    }
    
    @Test
    public void selectAtTheEndOfAWaveRunsItFast() throws Exception {
        this.start(2);
        ((Hashtable)GameTest.get(this.engine, "towers")).clear();
        this.engine.nextWave();
        for (int i = 0; i < 400 && !((Boolean)GameTest.get(this.engine, "waveEnding")).booleanValue(); ++i) {
            this.canvas.frame(50);
        }
        // All eight mobs have spawned once waveEnding is set; select then turns on fast forward
        // and the wave ends within 100 frames.
        assertEquals(8, this.engine.spawnedCount);
        this.key(53);
        assertTrue(((Boolean)GameTest.get(this.engine, "fastForward")).booleanValue());
        this.runUntilState(5, 100);
    }
    
    @Test
    public void levelMessagesAndTheCampaignsEnd() throws Exception {
        this.start(2);
        ((Hashtable)GameTest.get(this.engine, "towers")).clear();
        // 100 lives keep the game going; level index 1 ends on message screen -2, whose first line
        // only has to start like Texts 60.
        GameTest.set(this.engine, "lives", new Integer(100));
        this.engine.levelIndex = 1;
        this.engine.nextWave();
        assertTrue(this.runUntilScreen(-2, 3000));
        assertEquals(Texts.text[60].substring(0, 10), ((String)((Vector)GameTest.get(this.canvas, "lines")).elementAt(0)).substring(0, 10));
        this.key(53);
        assertEquals(-1, this.screen());
        // Index 9, the tenth level, ends on screen 18 and leaves the level.
        this.engine.levelIndex = 9;
        this.engine.nextWave();
        assertTrue(this.runUntilScreen(18, 3000));
        assertFalse(GameEngine.inLevel);
    }
    
    @Test
    public void endlessGameOverShowsTheGoldAsScore() throws Exception {
        this.start(3);
        ((Hashtable)GameTest.get(this.engine, "towers")).clear();
        // In type 1 with one life the first escape ends the game, and screen 36 shows Texts 36
        // with the gold, 120, as the score.
        GameTest.set(this.engine, "lives", new Integer(1));
        this.engine.nextWave();
        assertTrue(this.runUntilScreen(36, 3000));
        assertEquals(Texts.text[36] + " 120", ((Vector)GameTest.get(this.canvas, "lines")).elementAt(0) + " " + ((Vector)GameTest.get(this.canvas, "lines")).elementAt(1));
    }
}
