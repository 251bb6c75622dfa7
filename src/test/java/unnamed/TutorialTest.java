/*
 * Plays the tutorial game type step by step and checks the hint text shown for the cell under the
 * cursor. The message helper requires state 6 with a given Texts entry and dismisses it with key
 * 53, so each step confirms the tutorial reached the expected message before going on. Hint checks
 * reset the hint counters through GameTest.set and then run one frame, so each call builds a hint
 * for the current cell from the same starting point.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// The tutorial from start to end, and the hints.
public final class TutorialTest extends GameTest
{
    // The engine's message, which select then dismisses.
    private void message(final int text) {
        assertEquals(6, GameEngine.getState());
        assertEquals(Texts.text[text], GameEngine.message);
        this.key(53);
    }
    
    @Test
    public void theTutorialIsWalkedThroughToItsEndWithAWrongChoiceRefused() throws Exception {
        // start(5) opens game type 3, the one StartTest shows opening in state 6.
        this.start(5);
        this.message(153);
        // Three presses of 54 and eight of 56 move the cursor before message 154 is expected.
        for (int i = 0; i < 3; ++i) {
            this.key(54);
        }
        for (int i = 0; i < 8; ++i) {
            this.key(56);
        }
        this.message(154);
        this.key(53);
        // Choosing 101 from screen 11 is refused and message 154 comes back; only 100 moves the
        // tutorial on to 155.
        assertEquals(11, this.screen());
        this.choose(101);
        this.frames(1);
        this.message(154);
        this.key(53);
        this.choose(100);
        this.frames(1);
        this.message(155);
        this.key(53);
        this.message(156);
        // Gold is 120 here and 0 once the tower is bought below.
        assertEquals(120, this.engine.getGold());
        this.key(53);
        this.choose(19);
        this.frames(1);
        this.message(169);
        this.key(53);
        this.choose(19);
        this.frames(1);
        this.message(170);
        this.cursorTo(5, 5);
        this.key(53);
        this.choose(104);
        // Choosing 104 puts the engine in state 28 before message 157.
        assertEquals(28, GameEngine.getState());
        this.key(53);
        this.message(157);
        assertEquals(0, this.engine.getGold());
        this.key(-7);
        // Entry 13 starts the wave, state 10, and the tutorial must reach screen 32 within 3000
        // frames.
        this.choose(13);
        assertEquals(10, GameEngine.getState());
        assertEquals(true, this.runUntilScreen(32, 3000));
    }
    
    private String hint() throws Exception {
        // Zeroing step, phase and timer makes the single frame below build the hint afresh for the
        // cell under the cursor.
        GameTest.set(this.engine, "hintStep", new Integer(0));
        GameTest.set(this.engine, "hintPhase", new Integer(0));
        GameTest.set(this.engine, "hintTimer", new Integer(0));
        this.frames(1);
        final StringBuffer text = new StringBuffer();
        final String[] lines = (String[])GameTest.get(this.engine, "hintLines");
        // Joining the wrapped lines with spaces and trimming lets the hint compare equal to one
        // Texts string.
        for (int i = 0; i < lines.length; ++i) {
            text.append(lines[i]).append(' ');
        }
        return text.toString().trim();
    }
    
    @Test
    public void theHintFollowsWhatIsUnderTheCursor() throws Exception {
        this.start(2);
        this.cursorTo(10, 2);
        assertEquals(Texts.text[137], this.hint());
        this.cursorTo(2, 0);
        assertEquals(Texts.text[139], this.hint());
        this.cursorTo(7, 1);
        assertEquals(Texts.text[138], this.hint());
        this.cursorTo(5, 8);
        // At (5, 8) successive hints alternate 183, 140, 183, while other cells give the same text
        // on every call.
        assertEquals(Texts.text[183], this.hint());
        assertEquals(Texts.text[140], this.hint());
        assertEquals(Texts.text[183], this.hint());
        this.cursorTo(10, 2);
        assertEquals(Texts.text[137], this.hint());
        // Drawing onto a 176 by 220 image must leave hintTimer above 0.
        this.engine.render(Image.createImage(176, 220).getGraphics());
        assertTrue(this.number("hintTimer") > 0);
    }
    
    @Test
    public void noHintShowsWithHintsOff() throws Exception {
        // Entry 7 turns hints off; 100 frames later the phase is still 0 and no hint lines exist.
        this.choose(7);
        assertFalse(GameCanvas.hintsEnabled);
        this.start(2);
        this.frames(100);
        assertEquals(0, this.number("hintPhase"));
        assertEquals(null, GameTest.get(this.engine, "hintLines"));
    }
}
