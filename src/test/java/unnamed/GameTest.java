package unnamed;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Before;

/**
 * Test set-up: MicroEmulator's headless device with an in-memory record store, once per JVM, then
 * a fresh canvas and engine loaded up to the main menu for each test.
 */
public abstract class GameTest
{
    private static TowerDefense midlet;
    protected GameCanvas canvas;
    protected GameEngine engine;
    
    @Before
    public final void loadGame() throws Exception {
        // The emulator is set up once per JVM, and the same midlet serves every test.
        if (GameTest.midlet == null) {
            final org.microemu.app.Headless headless = new org.microemu.app.Headless();
            // The emulator field of Headless is private, so reflection is used to pass it the
            // parameters.
            final Field field = org.microemu.app.Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            final java.util.List params = new java.util.ArrayList();
            // Record stores are kept in memory, so tests write no files.
            params.add("--rms");
            params.add("memory");
            ((org.microemu.app.Common)field.get(headless)).initParams(params,
                    new org.microemu.app.util.DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    org.microemu.device.j2se.J2SEDevice.class);
            GameTest.midlet = new TowerDefense();
        }
        try {
            // Each test starts with nothing saved. The throw when the store does not exist yet is
            // expected.
            RecordStore.deleteRecordStore("TDStorage01");
        }
        catch (Exception ex) {
            // nothing saved yet
        }
        // This flag is static, so it is reset here in case an earlier test changed it.
        GameCanvas.hintsEnabled = true;
        this.canvas = new GameCanvas(GameTest.midlet);
        this.engine = this.canvas.engine;
        // 25 frames of 50 ms, about 1.25 seconds, bring the game to the main menu.
        this.frames(25);
    }
    
    protected final void frames(final int count) {
        for (int i = 0; i < count; ++i) {
            // Every frame is 50 ms so test timings are fixed: 20 frames make one second.
            this.canvas.frame(50);
        }
    }
    
    // One key press and release, then a frame.
    protected final void key(final int keyCode) {
        this.canvas.keyPressed(keyCode);
        this.canvas.keyReleased(keyCode);
        this.canvas.frame(50);
    }
    
    protected static final Object get(final Object target, final String name) throws Exception {
        // A Class target reads a static field. Any other target reads a field declared by its own
        // class, not an inherited one.
        final Field field = ((target instanceof Class) ? (Class)target : target.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
    
    protected static final void set(final Object target, final String name, final Object value) throws Exception {
        // There is no Class branch here, so set reaches only fields declared by the object's own
        // class.
        final Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
    
    // Chooses the item of the current menu whose action is given, with the down and select keys.
    protected final void choose(final int action) throws Exception {
        final java.util.Vector actions = (java.util.Vector)GameTest.get(this.canvas, "actions");
        // Integer compares by value, so indexOf finds the action.
        final int item = actions.indexOf(new Integer(action));
        org.junit.Assert.assertTrue("no item " + action + " in " + actions, item >= 0);
        // Only the down key is pressed, so the selection must reach the item by moving down.
        while (((Integer)GameTest.get(this.canvas, "selected")).intValue() != item) {
            this.key(56);
        }
        this.key(53);
    }
    
    // A game of the main menu's item 2 to 6, played up to its first build phase or message.
    protected final void start(final int action) throws Exception {
        this.choose(action);
        // Stops at state 4 or 6, or after 50 frames, and does not fail if neither state is
        // reached.
        for (int i = 0; i < 50 && GameEngine.getState() != 4 && GameEngine.getState() != 6; ++i) {
            this.canvas.frame(50);
        }
    }
    
    // Frames until the canvas shows the screen; false when it does not within the count.
    protected final boolean runUntilScreen(final int screen, final int count) throws Exception {
        for (int i = 0; i < count && this.screen() != screen; ++i) {
            this.canvas.frame(50);
        }
        return this.screen() == screen;
    }
    
    // Calls the engine's method that takes one argument.
    protected final Object call(final String name, final Class type, final Object argument) throws Exception {
        final java.lang.reflect.Method method = GameEngine.class.getDeclaredMethod(name, new Class[] { type });
        method.setAccessible(true);
        return method.invoke(this.engine, new Object[] { argument });
    }
    
    // Frames until the engine reaches the state.
    protected final void runUntilState(final int state, final int count) {
        for (int i = 0; i < count && GameEngine.getState() != state; ++i) {
            this.canvas.frame(50);
        }
        // Fails when the state is not reached within count frames.
        org.junit.Assert.assertEquals(state, GameEngine.getState());
    }
    
    // Puts the first player's cursor on the block at x, y.
    protected final void cursorTo(final int x, final int y) throws Exception {
        ((int[])GameTest.get(this.engine, "cursorX"))[0] = x;
        ((int[])GameTest.get(this.engine, "cursorY"))[0] = y;
    }
    
    protected final int number(final String name) throws Exception {
        return ((Integer)GameTest.get(this.engine, name)).intValue();
    }
    
    protected final int screen() throws Exception {
        return ((Integer)GameTest.get(this.canvas, "screen")).intValue();
    }
}
