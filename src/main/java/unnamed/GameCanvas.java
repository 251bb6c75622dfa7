/*
 * Runs the game on its own thread: each frame either advances the engine while the game view
 * shows, or lets the current menu or message screen react to the keys, then repaints and sleeps
 * out the rest of GameEngine.maxFrameTime. Key events are turned into bit masks in a Keys object,
 * which a frame reads and then clears. setScreen rebuilds the lines and actions vectors; choose
 * acts on the selected action, and drawPanel draws those lines over the engine's picture. The
 * public hooks showScreen, setScore, onWaveStart and the message hooks let other code switch
 * screens, save, or show a message box.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's one screen: the frame thread, the keys, the game view with the engine's messages, and
 * the menus and message screens. A menu item's action is the Texts index of its label (100 + type
 * in the build menu).
 */
public final class GameCanvas extends Canvas implements Runnable
{
    // The one save slot: the first record of the engine's store.
    public static final int SAVE_RECORD = 1;
    /**
     * No panel shows and the engine is updated each frame.
     */
    private static final int GAME_VIEW = -1;
    /**
     * A message screen built by notice; being negative, setScreen's default branch adds no Texts
     * line for it.
     */
    private static final int NOTICE = -2;
    /**
     * Static so addText and drawPanel share it; it is created in the constructor before the
     * engine.
     */
    public static GameFont font;
    /**
     * Flipped by action 7, which also decides whether the main menu shows label 7 or 8.
     */
    public static boolean hintsEnabled;
    public GameEngine engine;
    private final TowerDefense midlet;
    private final Keys keys;
    /**
     * The loop in run keeps going only while this field refers to the running thread, so setting
     * it to null ends the loop after the current frame.
     */
    private Thread thread;
    /**
     * GAME_VIEW, NOTICE, or a Texts index naming a menu or message screen.
     */
    private int screen;
    // The title and text lines of the screen, then the labels of its items.
    private final Vector lines;
    // One Integer per item; -1 greys the item out.
    private final Vector actions;
    /**
     * Indexes actions, not lines; drawPanel adds the count of title lines to find the row to
     * highlight.
     */
    private int selected;
    // Where a message screen leaves to.
    private int nextScreen;
    // The engine's message, wrapped; null while none shows.
    private Vector messageLines;
    /**
     * Shown only by screen 36, so setScore must come before that screen is set.
     */
    private int score;
    
    static {
        // Hints start switched on.
        GameCanvas.hintsEnabled = true;
    }
    
    /**
     * The screen starts as the game view with no panel; onEngineReady later switches it to the
     * main menu. Texts are loaded first because every screen label comes from them.
     */
    public GameCanvas(final TowerDefense midlet) {
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.lines = new Vector();
        this.actions = new Vector();
        this.screen = GameCanvas.GAME_VIEW;
        Texts.load();
        GameCanvas.font = new GameFont();
        this.keys = new Keys();
        // Created last so that the engine gets this canvas and the same Keys object that the key
        // events fill.
        this.engine = new GameEngine(this, this.keys);
    }
    
    public final void start() {
        // A second call while a thread is running starts nothing.
        if (this.thread == null) {
            (this.thread = new Thread(this)).start();
        }
    }
    
    public final void stop() {
        this.thread = null;
    }
    
    /**
     * The delta passed to frame runs from one frame's start to the next, so it includes the sleep.
     */
    public final void run() {
        final Thread current = Thread.currentThread();
        long last = System.currentTimeMillis();
        while (this.thread == current) {
            final long now = System.currentTimeMillis();
            try {
                this.frame(now - last);
                this.repaint();
                this.serviceRepaints();
                final long spent = System.currentTimeMillis() - now;
                // Pads the frame to the limit: a frame that takes 30 ms under a limit of 50 sleeps
                // 20 ms; a slower frame does not sleep at all.
                if (spent < GameEngine.maxFrameTime) {
                    Thread.sleep(GameEngine.maxFrameTime - spent);
                }
            }
            catch (Exception ex) {
                // Any exception, including an interrupted sleep, is logged and the loop goes on
                // with the next frame.
                Log.print(new StringBuffer().append("GameCanvas::run = ").append(ex).toString());
            }
            // Updated even after an exception, so one failing frame does not add its time to the
            // next delta.
            last = now;
        }
    }
    
    // One frame: the engine runs while the game view shows, the current screen handles the keys otherwise.
    public final void frame(final long delta) {
        // The else-if chain handles at most one key per frame, with up taking priority over down,
        // fire and back.
        if (this.screen == GameCanvas.GAME_VIEW) {
            this.engine.update(delta);
        }
        else if (this.keys.isPressed(8 | 512) && this.actions.size() > 0) {
            // Adding size - 1 before the modulo keeps the index from going negative: with 3 items,
            // 0 moves to (0 + 2) % 3 = 2, the last item.
            this.selected = (this.selected + this.actions.size() - 1) % this.actions.size();
        }
        else if (this.keys.isPressed(16 | 32768) && this.actions.size() > 0) {
            this.selected = (this.selected + 1) % this.actions.size();
        }
        else if (this.keys.isPressed(1 | 4 | 4096)) {
            this.choose();
        }
        else if (this.keys.isPressed(2) && this.screen != 0) {
            // Mask 2 comes from key code -7, and it does nothing on the main menu. On a screen
            // without items it leaves to nextScreen; on a menu it goes back to the game view.
            this.setScreen(this.actions.isEmpty() ? this.nextScreen : GameCanvas.GAME_VIEW);
        }
        // Dropped after every frame, so a press that no branch handled this frame is lost.
        this.keys.clear();
    }
    
    protected final void keyPressed(final int keyCode) {
        this.keys.press(this.toMask(keyCode));
    }
    
    protected final void keyReleased(final int keyCode) {
        this.keys.release(this.toMask(keyCode));
    }
    
    /**
     * Digits 0 to 9 map to bits 7 to 16, because the + binds before the shift: '5' (53) gives 1 <<
     * 12 = 4096. Unknown keys give 0, which sets no bit.
     */
    private int toMask(final int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            return 1 << 7 + keyCode - 48;
        }
        // These codes are checked before getGameAction, so they keep their own masks whatever game
        // action the device gives them.
        switch (keyCode) {
            case -6: {
                return 1;
            }
            case -7: {
                return 2;
            }
            case -5: {
                return 4;
            }
            default: {
                break;
            }
        }
        // lcdui's getGameAction throws IllegalArgumentException for a code that is not a valid
        // key; the exception is logged and the key maps to 0.
        try {
            switch (this.getGameAction(keyCode)) {
                case Canvas.FIRE: {
                    return 4;
                }
                case Canvas.UP: {
                    return 8;
                }
                case Canvas.DOWN: {
                    return 16;
                }
                case Canvas.LEFT: {
                    return 32;
                }
                case Canvas.RIGHT: {
                    return 64;
                }
                default: {
                    break;
                }
            }
        }
        catch (Exception ex) {
            Log.print(new StringBuffer().append("GameCanvas::key ").append(keyCode).append(" = ").append(ex).toString());
        }
        return 0;
    }
    
    /**
     * Appends one element per wrapped line at width 150, which is narrower than the 168-wide panel
     * that drawPanel draws.
     */
    private void addText(final Vector target, final String text) {
        final String[] wrapped = TextUtil.wrap(text, GameCanvas.font, 150);
        for (int i = 0; i < wrapped.length; ++i) {
            target.addElement(wrapped[i]);
        }
    }
    
    /**
     * lines and actions both grow here, so action i belongs to line firstItem + i. A disabled item
     * is stored as -1, which choose ignores and drawPanel greys out.
     */
    private void addItem(final String label, final int action, final boolean enabled) {
        this.lines.addElement(label);
        this.actions.addElement(new Integer(enabled ? action : -1));
    }
    
    /**
     * For example, label 22 with 5 gives the label's text, a space, and "5".
     */
    private String withNumber(final int textIndex, final int number) {
        return new StringBuffer().append(Texts.text[textIndex]).append(" ").append(number).toString();
    }
    
    /**
     * Selection resets to the first item and nextScreen resets to the main menu. Callers that need
     * a different exit, such as notice, must set it after this call. Title and text lines are
     * added without an action, so they can never be selected.
     */
    public final void setScreen(final int screen) {
        this.screen = screen;
        this.selected = 0;
        this.nextScreen = 0;
        this.lines.removeAllElements();
        this.actions.removeAllElements();
        switch (screen) {
            case GameCanvas.GAME_VIEW: {
                break;
            }
            // main menu
            case 0: {
                this.lines.addElement(Texts.text[16]);
                // The resume item appears only while a level is in progress.
                if (GameEngine.inLevel) {
                    this.addItem(Texts.text[1], 1, true);
                }
                // Labels 2 to 6 keep their own numbers as actions; choose maps 2 to 5 to game
                // types 0 to 3, and 6 to the saved game.
                for (int i = 2; i <= 6; ++i) {
                    this.addItem(Texts.text[i], i, true);
                }
                // The label shows the current hint setting, but the action is 7 either way.
                this.addItem(Texts.text[GameCanvas.hintsEnabled ? 7 : 8], 7, true);
                this.addItem(Texts.text[9], 9, true);
                break;
            }
            // build menu: a type can be chosen when the gold suffices and it may stand on the cursor's block
            case 11: {
                this.lines.addElement(Texts.text[28]);
                for (int i = 0; i < TowerInfo.types.size(); ++i) {
                    final int type = ((TowerInfo)TowerInfo.types.elementAt(i)).type;
                    final int price = this.engine.getTowerPrice(type);
                    // With type 3 costing 50, the label is text 43 followed by 50, and the action
                    // is 103. The item is enabled only when the gold is at least 50 and
                    // canPlaceType(3) holds.
                    this.addItem(this.withNumber(40 + type, price), 100 + type, this.engine.getGold() >= price && this.engine.canPlaceType(type));
                }
                break;
            }
            // tower menu
            case 12: {
                // The level is shown as the engine's value plus one, out of the maximum level.
                this.lines.addElement(new StringBuffer().append(this.withNumber(21, this.engine.getSelectedTowerLevel() + 1)).append(" / ").append(this.engine.getSelectedTowerMaxLevel()).toString());
                this.lines.addElement(this.withNumber(22, this.engine.getSelectedTowerRange()));
                this.lines.addElement(this.withNumber(23, this.engine.getSelectedTowerDamage()));
                this.lines.addElement(this.withNumber(24, this.engine.getSelectedTowerFireRate()));
                // Text 34 or 35 follows the label, depending on whether the tower can hit air
                // units; the next line does the same for ground units.
                this.lines.addElement(new StringBuffer().append(Texts.text[25]).append(" ").append(Texts.text[this.engine.selectedTowerTargetsAir() ? 34 : 35]).toString());
                this.lines.addElement(new StringBuffer().append(Texts.text[26]).append(" ").append(Texts.text[this.engine.selectedTowerTargetsGround() ? 34 : 35]).toString());
                this.lines.addElement(this.withNumber(27, this.engine.getSelectedTowerCost()));
                // The upgrade item is always the first item, so sell and back keep their places;
                // without a possible upgrade it shows greyed and without a price.
                if (this.engine.canUpgradeSelected()) {
                    final int price = this.engine.getUpgradePrice();
                    this.addItem(this.withNumber(19, price), 19, this.engine.getGold() >= price);
                }
                else {
                    this.addItem(Texts.text[19], 19, false);
                }
                this.addItem(this.withNumber(20, this.engine.getTowerSellPrice()), 20, this.engine.canSellSelected());
                this.addItem(Texts.text[17], 17, true);
                break;
            }
            // game menu
            case 14: {
                this.lines.addElement(Texts.text[30]);
                this.addItem(Texts.text[1], 1, true);
                // Only one of these two items appears, depending on whose turn it is.
                if (this.engine.isMyTurn()) {
                    this.addItem(Texts.text[13], 13, true);
                }
                else {
                    this.addItem(Texts.text[14], 14, true);
                }
                this.addItem(Texts.text[15], 15, true);
                this.addItem(Texts.text[16], 16, true);
                break;
            }
            case 36: {
                // No items, so fire or back leaves to nextScreen, which setScreen has just set to
                // the main menu.
                this.addText(this.lines, this.withNumber(36, this.score));
                break;
            }
            // the message screens 18, 32, 33 and 38 and the canvas's own notices
            default: {
                // Negative screens add nothing here; notice fills the lines itself afterwards.
                if (screen >= 0) {
                    this.addText(this.lines, Texts.text[screen]);
                }
                break;
            }
        }
    }
    
    // A message screen that leaves to the given screen.
    private void notice(final String text, final int next) {
        // setScreen comes first because it clears the lines and nextScreen; the text and exit are
        // then written over that reset.
        this.setScreen(GameCanvas.NOTICE);
        this.addText(this.lines, text);
        this.nextScreen = next;
    }
    
    public final void showScreen(final int screen, final int param) {
        // Screen 30 shows the text given by messageId in the level info for param, and then
        // returns to the game view. Other screens ignore param.
        if (screen == 30) {
            this.notice(Texts.text[this.engine.getLevelInfo(param).messageId], GameCanvas.GAME_VIEW);
            return;
        }
        this.setScreen(screen);
    }
    
    public final void setScore(final int score) {
        this.score = score;
    }
    
    // A new build phase after a wave: the game is saved (the engine refuses when it may not be).
    public final void onWaveStart(final int player) {
        // The player argument and the save result are both ignored.
        this.engine.saveEngine(GameCanvas.SAVE_RECORD);
    }
    
    public final void onMessageShown() {
        // Rebuilt from GameEngine.message each time, so each new message replaces the old box.
        this.messageLines = new Vector();
        this.addText(this.messageLines, GameEngine.message);
    }
    
    public final void onMessageHidden() {
        this.messageLines = null;
    }
    
    public final void onEngineReady() {
        this.setScreen(0);
    }
    
    // A new game of the type, or the saved one for -1; the previous game ends either way.
    private void startGame(final int type, final int slot) {
        // inLevel is cleared before loading, so the resume item stays hidden unless the load sets
        // it again.
        GameEngine.inLevel = false;
        this.engine.load(type, slot);
        // If the engine's state is 0 after loading, a notice with text 10 is shown, leaving to the
        // main menu instead of the game.
        if (GameEngine.getState() == 0) {
            this.notice(Texts.text[10], 0);
            return;
        }
        this.setScreen(GameCanvas.GAME_VIEW);
    }
    
    private void choose() {
        // A screen with no items is a message screen, and fire leaves it just as back does.
        if (this.actions.isEmpty()) {
            this.setScreen(this.nextScreen);
            return;
        }
        // A greyed item holds -1, so choosing it does nothing.
        final int action = ((Integer)this.actions.elementAt(this.selected)).intValue();
        switch (action) {
            case -1: {
                break;
            }
            case 1:
            case 17: {
                this.setScreen(GameCanvas.GAME_VIEW);
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5: {
                // Actions 2 to 5 start game types 0 to 3 in slot 0.
                this.startGame(action - 2, 0);
                break;
            }
            case 6: {
                // Type -1 asks the engine to load from the save record instead of starting a new
                // game.
                this.startGame(-1, GameCanvas.SAVE_RECORD);
                break;
            }
            case 7: {
                GameCanvas.hintsEnabled = !GameCanvas.hintsEnabled;
                // Rebuilding the main menu resets the selection to the first item, so it is
                // restored to keep the cursor on the item whose label just changed.
                final int item = this.selected;
                this.setScreen(0);
                this.selected = item;
                break;
            }
            case 9: {
                // The frame loop is stopped before the MIDlet tells the platform it has finished.
                this.stop();
                this.midlet.notifyDestroyed();
                break;
            }
            case 13: {
                this.engine.nextWave();
                this.setScreen(GameCanvas.GAME_VIEW);
                break;
            }
            case 14: {
                this.engine.toggleActivePlayer();
                this.setScreen(GameCanvas.GAME_VIEW);
                break;
            }
            case 15: {
                // A negative result from saveEngine shows text 12; any other result shows text 11.
                this.notice(Texts.text[(this.engine.saveEngine(GameCanvas.SAVE_RECORD) < 0) ? 12 : 11], GameCanvas.GAME_VIEW);
                break;
            }
            case 16: {
                this.setScreen(0);
                break;
            }
            case 19: {
                this.engine.upgradeSelectedTower();
                // The engine moves from state 25 to 26 only when an upgrade is chosen in state 25;
                // other states are left as they are.
                if (GameEngine.getState() == 25) {
                    this.engine.setState(26);
                }
                this.setScreen(GameCanvas.GAME_VIEW);
                break;
            }
            case 20: {
                this.engine.sellSelectedTower();
                this.setScreen(GameCanvas.GAME_VIEW);
                break;
            }
            default: {
                // Only the build menu's actions reach this branch: 103 selects tower type 3. State
                // 4 then moves to 7.
                this.engine.selectedTowerType = action - 100;
                if (GameEngine.getState() == 4) {
                    this.engine.setState(7);
                }
                this.setScreen(GameCanvas.GAME_VIEW);
                break;
            }
        }
    }
    
    protected final void paint(final Graphics graphics) {
        // The screen is cleared to black first, so while state 2 shows a menu, only the panel
        // appears.
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (GameEngine.getState() == 2) {
            if (this.screen == GameCanvas.GAME_VIEW) {
                this.engine.drawLoading(graphics);
            }
        }
        else {
            this.engine.render(graphics);
        }
        if (this.screen != GameCanvas.GAME_VIEW) {
            // The items come after the title and text lines: a build menu with 4 types has 5 lines
            // and 4 actions, so the items start at row 1.
            this.drawPanel(graphics, this.lines, this.lines.size() - this.actions.size());
        }
        else if (this.messageLines != null) {
            // Passing the size as firstItem means no row is highlighted or treated as an item, so
            // actions is never read for message lines.
            this.drawPanel(graphics, this.messageLines, this.messageLines.size());
        }
    }
    
    // The lines in a box in the middle of the screen; the lines from firstItem on are the items.
    private void drawPanel(final Graphics graphics, final Vector text, final int firstItem) {
        // The box height is the lines plus padding at top and bottom, centred on y 110 of the
        // 220-pixel layout. For example, 5 lines of 12 px with padding 4 give a height of 68, a
        // box top of 76, and the first line at 80.
        final int lineHeight = GameCanvas.font.getHeight();
        final int height = text.size() * lineHeight + (Panel.paddingY(true) << 1);
        final int top = 110 - (height >> 1) + Panel.paddingY(true);
        // Resets the clip to the full 176 x 220 area that the fixed layout assumes.
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        Panel.draw(graphics, 4, 110 - (height >> 1), 168, height, true, true);
        for (int i = 0; i < text.size(); ++i) {
            if (i == firstItem + this.selected) {
                graphics.setColor(GameEngine.selectColor);
                // The highlight bar is drawn before the text so that the text stays on top of it.
                graphics.fillRect(5, top + i * lineHeight, 166, lineHeight);
            }
            if (i >= firstItem && ((Integer)this.actions.elementAt(i - firstItem)).intValue() < 0) {
                GameCanvas.font.color = 8421504;
            }
            // 88 is the horizontal centre of the 176-wide layout.
            GameCanvas.font.drawString(graphics, (String)text.elementAt(i), 88, top + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
            GameCanvas.font.color = 16777215;
        }
    }
}
