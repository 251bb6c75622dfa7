package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import ru.newedge.general.MIDlet;

/**
 * All per-game data lives in the instance, but state, returnState, levelType, message,
 * messageNextState and inLevel are static, so they are shared by every GameEngine and can be read
 * through getState without an instance.
 */
public final class GameEngine
{
    /**
     * Seeded from the clock once, when the class loads; startLevel draws both players' starting
     * gold from it.
     */
    public static Random random;
    /**
     * Upper bound in milliseconds for one update step; update clamps larger deltas to it, so a 200
     * ms stall advances the game by only 50 ms.
     */
    public static int maxFrameTime;
    /**
     * Fill colour for the selected tower's level disc, and the colour set before the hint panel is
     * drawn.
     */
    public static int selectColor;
    /**
     * Selector colour when the cursor cell can't be built on and holds no own tower; also used for
     * the crossed circle over the build button.
     */
    public static int blockedColor;
    public static int validColor;
    /**
     * State that update enters once map loading reaches its last step; startLevel sets it to 3
     * just before update reads it.
     */
    private static int returnState;
    /**
     * Current state of the machine in update and render; 0 is idle, and reset returns to it. Being
     * static, setState and getState act on one value for every engine.
     */
    private static int state;
    /**
     * Text shown while state is 6; clearMessage sets it back to null.
     */
    public static String message;
    /**
     * State that state 6 restores when the message is confirmed; showMessage stores it.
     */
    private static byte messageNextState;
    private Keys input;
    public GameCanvas canvas;
    public GameMap currentMap;
    public GameMap secondaryMap;
    public GameMap primaryMap;
    /**
     * 0 or 1. It indexes cursorX, cursorY and buildTimers and picks the player whose gold getGold
     * shows and whose gold builds, sales and upgrades change.
     */
    private int activePlayer;
    /**
     * Shared Integer 0 that stands for no tower. Real keys start at 1, so intValue() == 0 is the
     * test for no selection throughout.
     */
    private static final Integer noKey;
    /**
     * Key of the active player's tower under the cursor, or noKey; updateSelection recomputes it
     * each frame in the cursor and placement states.
     */
    private Integer selectedKey;
    /**
     * Whether the cursor cell accepts a new tower under the current rule; recomputed by
     * updateSelection and read by the build confirmations, the selector colour and the sell
     * button.
     */
    private boolean canBuildSelected;
    /**
     * Maps an Integer key to its Tower. Each key is also written into the tower's map cell by
     * GameMap.setTower, so the two must be changed together.
     */
    private Hashtable towers;
    /**
     * Towers kept sorted by row, then column, for painting. It stays null until the first tower is
     * added.
     */
    private Vector drawList;
    private int goldPlayerOne;
    private int goldPlayerTwo;
    /**
     * Starting gold that nextWave subtracts once when the first wave starts; zero unless
     * GameInfo.reserveStartGold is set.
     */
    private int reservedGoldOne;
    private int reservedGoldTwo;
    public int levelIndex;
    private int lives;
    /**
     * Copied from GameInfo in startLevel; when true, new towers must lie inside the range of one
     * of the builder's own towers.
     */
    private boolean limitRange;
    /**
     * Countdown in ms. State 5 waits on it before the next wave, and state 8 cycles it through
     * 1000 ms while a wave ends, which drives the blinking icon in render.
     */
    private int waveDelay;
    /**
     * Remaining build time in ms for each player, counted down in state 4; prepareWave refills
     * both.
     */
    private int[] buildTimers;
    /**
     * Key-repeat interval in ms for cursor movement: 100 after a fresh press, 25 once a key has
     * been held for a second.
     */
    private int holdThreshold;
    /**
     * Time in ms since the last repeated cursor step.
     */
    private int holdAccumulator;
    /**
     * Total time in ms the current direction key has been held; crossing 1000 switches
     * holdThreshold to 25.
     */
    private int holdTime;
    /**
     * On level type 3, a marker Tower describing the cell and type the script asks for; it is
     * never added to towers. startLevel leaves it null on other types.
     */
    private Tower selectedTower;
    /**
     * 0 while waiting to show a hint, 1 while it is shown; render draws the hint only in phase 1.
     */
    private int hintPhase;
    /**
     * Countdown in ms for the current hint phase.
     */
    private int hintTimer;
    /**
     * Hint text wrapped to 88 pixels by chooseHint.
     */
    private String[] hintLines;
    private int hintY;
    /**
     * Position in the 12-step hint cycle; chooseHint advances it and drawHint picks the arrow
     * layout from it.
     */
    private int hintStep;
    private int hintHeight;
    private int hintTargetY;
    private int hintTargetX;
    /**
     * True while the current hint points at the range edge of the selected tower instead of at its
     * centre or the cursor cell; chooseHint flips it so both hints alternate.
     */
    private boolean hintPointsAtTower;
    /**
     * Set by load for a negative type so startLevel uses the saved fields instead of GameInfo.
     */
    private boolean restored;
    /**
     * Filled by readState and applied only by startLevel(true).
     */
    private int savedLevel;
    private int savedLives;
    private int savedGoldOne;
    private int savedGoldTwo;
    private Hashtable savedTowers;
    /**
     * Per path, the point where mobs leave the last tower range; findRollPositions fills both
     * arrays and checkRollPosition compares mobs against them.
     */
    private int[] pathX;
    private int[] pathY;
    /**
     * True once every mob has spawned and all active ones are past their roll points; it enables
     * fast-forward and the wave-end hint.
     */
    private boolean waveEnding;
    /**
     * While true, towers stop firing and each mob is updated eight times per frame.
     */
    private boolean fastForward;
    /**
     * Tower type built in states 7, 24 and 28 and previewed by drawPlacementPreview; public so
     * other screens can set it.
     */
    public int selectedTowerType;
    /**
     * All mobs of the current wave, including those not yet spawned; only the first spawnedCount
     * are updated.
     */
    public Mob[] mobs;
    /**
     * Permutation of mob indices sorted by y for drawing; kept between frames so each sort starts
     * nearly in order.
     */
    public int[] drawOrder;
    public int spawnedCount;
    /**
     * Mobs neither killed nor escaped; state 8 ends the wave when it reaches 0.
     */
    private int aliveUnits;
    private int spawnInterval;
    private int spawnElapsed;
    /**
     * Twelve HUD sprites in the order added in initStep case 0; the draw methods index them by
     * that position.
     */
    private Sprite[] uiSprites;
    /**
     * Bar frame and bar segment for drawIndicator, loaded in the constructor so drawLoading works
     * before initStep.
     */
    private Sprite[] indicatorSprites;
    /**
     * Count of initStep calls made so far; drawLoading shows it as progress out of 20.
     */
    private int stepIndex;
    /**
     * World point shown at the screen centre. Drawing subtracts it and adds 88 and 110, half of
     * the 176 by 220 clip set in render.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Cursor column and row per player, in cells; converted to pixels by (cell + 1) <<
     * Globals.cellShift.
     */
    private int[] cursorX;
    private int[] cursorY;
    /**
     * Parsed tables from game.txt, levels.txt, towers.txt and monsters.txt; null until initStep
     * loads them.
     */
    private Vector games;
    private Vector levels;
    private Vector towerTypes;
    private Vector monsterTypes;
    
    /**
     * Game mode chosen by load: 2 is the two-player mode, 3 the guided mode, and 0 and 1 read
     * waves differently in prepareWave.
     */
    private static int levelType;
    /**
     * True from startLevel until the game ends in state 9 or the last level is finished.
     */
    public static boolean inLevel;
    
    static {
        GameEngine.random = new Random(System.currentTimeMillis());
        GameEngine.maxFrameTime = 50;
        GameEngine.selectColor = 2358;
        GameEngine.blockedColor = 16711680;
        GameEngine.validColor = 2130175;
        GameEngine.levelType = 0;
        noKey = new Integer(0);
    }
    
    /**
     * The maps are built before reset, because reset clears both of them. The indicator sprites
     * are loaded here so drawLoading can show progress while initStep runs. Ending in state 2
     * makes update drive initStep.
     */
    public GameEngine(final GameCanvas canvas, final Keys input) {
        this.activePlayer = 0;
        this.selectedKey = GameEngine.noKey;
        this.canBuildSelected = false;
        this.goldPlayerOne = 0;
        this.goldPlayerTwo = 0;
        this.reservedGoldOne = 0;
        this.reservedGoldTwo = 0;
        this.waveDelay = 2000;
        this.buildTimers = null;
        this.holdThreshold = 100;
        this.holdAccumulator = 0;
        this.holdTime = 0;
        this.hintPhase = 0;
        this.hintTimer = 1500;
        this.pathX = null;
        this.pathY = null;
        this.waveEnding = false;
        this.fastForward = false;
        this.selectedTowerType = 0;
        this.spawnedCount = 0;
        this.aliveUnits = 0;
        this.stepIndex = 0;
        this.cursorX = new int[2];
        this.cursorY = new int[2];
        this.games = null;
        this.levels = null;
        this.towerTypes = null;
        this.monsterTypes = null;
        this.hintStep = 0;
        GameEngine.inLevel = false;
        this.hintPointsAtTower = false;
        this.limitRange = false;
        this.canvas = canvas;
        this.input = input;
        this.currentMap = null;
        this.primaryMap = new GameMap(this);
        this.secondaryMap = new GameMap(this);
        try {
            final SpriteLoader loader;
            (loader = new SpriteLoader()).add(19);
            loader.add(18);
            // A failure here only logs; indicatorSprites stays null and drawIndicator's own catch
            // absorbs the resulting exceptions.
            this.indicatorSprites = loader.build();
        }
        catch (Exception ex) {
            Log.print(new StringBuffer().append("Engine::Constructor() error loading image -> ").append(ex).toString());
        }
        // Must exist before prepareWave writes both entries; its length of 2 matches the two
        // players.
        this.buildTimers = new int[2];
        this.reset();
        GameEngine.state = 2;
        Log.print("Engine: Ok");
    }
    
    // Performs one loading step per call; returns false once loading is finished or has failed.
    public final boolean initStep() {
        try {
            // stepIndex is post-incremented, so the nth call runs case n-1. Cases 0, 1 and 16 to
            // 19 do work, and the other indices only advance the counter that drawLoading shows
            // out of 20. The 21st call falls to the default, leaves stepIndex at 21 and returns
            // false.
            switch (this.stepIndex++) {
                case 0: {
                    final SpriteLoader loader;
                    (loader = new SpriteLoader()).add(14);
                    loader.add(6);
                    loader.add(7);
                    loader.add(17);
                    loader.add(16);
                    loader.add(15);
                    loader.add(8);
                    loader.add(9);
                    loader.add(21);
                    loader.add(20);
                    loader.add(22);
                    loader.add(23);
                    // These twelve positions are fixed: the draw methods refer to uiSprites[0] to
                    // [11] by index, so adding or reordering sprites here shifts every later
                    // index.
                    this.uiSprites = loader.build();
                    return true;
                }
                case 1: {
                    TowerInfo.init();
                    return true;
                }
                case 16: {
                    try {
                        final DataInputStream stream = new DataInputStream(MIDlet.getInstance().getClass().getResourceAsStream("/monsters.txt"));
                        // When parsing fails the table is nulled and false ends loading at once;
                        // update treats that false exactly like the false after the last step and
                        // calls onEngineReady.
                        this.monsterTypes = MonsterInfo.parse(stream);
                        stream.close();
                    }
                    catch (Exception ex) {
                        this.monsterTypes = null;
                        Log.print("global monsters parse error");
                    }
                    if (this.monsterTypes == null) {
                        return false;
                    }
                    return true;
                }
                case 17: {
                    try {
                        final DataInputStream stream = new DataInputStream(MIDlet.getInstance().getClass().getResourceAsStream("/levels.txt"));
                        this.levels = LevelInfo.parse(stream);
                        stream.close();
                    }
                    catch (Exception ex) {
                        this.levels = null;
                        Log.print(new StringBuffer().append("Engine::init = ").append(ex).toString());
                    }
                    if (this.levels == null) {
                        return false;
                    }
                    return true;
                }
                case 18: {
                    try {
                        final DataInputStream stream = new DataInputStream(MIDlet.getInstance().getClass().getResourceAsStream("/towers.txt"));
                        this.towerTypes = TowerInfo.parse(stream);
                        stream.close();
                    }
                    catch (Exception ex) {
                        this.towerTypes = null;
                        Log.print(new StringBuffer().append("Engine::init = ").append(ex).toString());
                    }
                    if (this.towerTypes == null) {
                        return false;
                    }
                    return true;
                }
                case 19: {
                    try {
                        final DataInputStream stream = new DataInputStream(MIDlet.getInstance().getClass().getResourceAsStream("/game.txt"));
                        this.games = GameInfo.parse(stream);
                        stream.close();
                    }
                    catch (Exception ex) {
                        this.games = null;
                        Log.print(new StringBuffer().append("Engine::init = ").append(ex).toString());
                    }
                    if (this.games == null) {
                        return false;
                    }
                    return true;
                }
                default: {
                    break;
                }
            }
        }
        catch (Exception ex) {
            Log.print(new StringBuffer().append("Engine::init() error -> ").append(ex).toString());
        }
        // Reached by indices without a case and by steps whose work threw, so an exception in case
        // 0 or 1 does not stop loading before the counter reaches 20.
        if (this.stepIndex < 20) {
            return true;
        }
        return false;
    }
    
    /**
     * Linear search of the parsed tower table by its type field. When nothing matches it logs and
     * returns null, and the callers in this class dereference the result directly.
     */
    public final TowerInfo getTowerInfo(final int type) {
        for (int i = 0; i < this.towerTypes.size(); ++i) {
            if (((TowerInfo)this.towerTypes.elementAt(i)).type == type) {
                return (TowerInfo)this.towerTypes.elementAt(i);
            }
        }
        Log.print(new StringBuffer().append("cant find tower info m_type - ").append(type).toString());
        return null;
    }
    
    /**
     * Same linear lookup over the monster table; a missing type gives null after a log line.
     */
    public final MonsterInfo getMonsterInfo(final int type) {
        for (int i = 0; i < this.monsterTypes.size(); ++i) {
            if (((MonsterInfo)this.monsterTypes.elementAt(i)).type == type) {
                return (MonsterInfo)this.monsterTypes.elementAt(i);
            }
        }
        Log.print(new StringBuffer().append("cant find monster m_type - ").append(type).toString());
        return null;
    }
    
    /**
     * Same linear lookup over the game modes parsed from game.txt.
     */
    public final GameInfo getGameInfo(final int type) {
        for (int i = 0; i < this.games.size(); ++i) {
            if (((GameInfo)this.games.elementAt(i)).type == type) {
                return (GameInfo)this.games.elementAt(i);
            }
        }
        Log.print(new StringBuffer().append("cant find game m_type - ").append(type).toString());
        return null;
    }
    
    /**
     * Plain index into levels in file order, unlike the type-keyed lookups above; an index at or
     * beyond levels.size() throws ArrayIndexOutOfBoundsException.
     */
    public final LevelInfo getLevelInfo(final int index) {
        return (LevelInfo)this.levels.elementAt(index);
    }
    
    // A negative type restores the game saved in the given record.
    public final void load(final int type, final int slot) {
        try {
            // reset runs first because it clears restored, currentMap and the tower table; only
            // afterwards is restored set for this load.
            this.reset();
            if (type < 0) {
                this.restored = true;
                // The level type comes from the saved record, and loadEngine also fills
                // savedLevel, savedLives, both saved golds and savedTowers, which startLevel
                // applies once the map has loaded.
                GameEngine.levelType = this.loadEngine(slot);
            }
            else {
                this.restored = false;
                GameEngine.levelType = type;
            }
            final GameInfo gameInfo = this.getGameInfo(GameEngine.levelType);
            // Type 2 uses secondaryMap and types 0, 1 and 3 use primaryMap. Any other type leaves
            // currentMap null, so the load call below throws, is logged, and state stays 0.
            switch (GameEngine.levelType) {
                case 0:
                case 1:
                case 3: {
                    this.currentMap = this.primaryMap;
                    break;
                }
                case 2: {
                    this.currentMap = this.secondaryMap;
                    break;
                }
                default: {
                    break;
                }
            }
            this.currentMap.load(new StringBuffer().append("/").append(gameInfo.mapFile).toString());
            // State 1 hands control to update, which steps the map loader and calls startLevel
            // when it finishes.
            GameEngine.state = 1;
        }
        catch (Exception ex) {
            Log.print(new StringBuffer().append("Engine::load = ").append(ex).toString());
        }
    }
    
    /**
     * Returns the engine to idle: empties both maps, drops the draw list, the selection and all
     * towers, puts the camera at 0,0 and sets state 0. Both maps must already exist.
     */
    public final void reset() {
        if (this.drawList != null) {
            this.drawList.removeAllElements();
        }
        this.drawList = null;
        this.selectedTower = null;
        this.restored = false;
        this.currentMap = null;
        this.primaryMap.clear();
        this.secondaryMap.clear();
        this.towers = null;
        // Replacing the table instead of clearing it leaves savedTowers intact when startLevel has
        // made the two the same object.
        this.towers = new Hashtable();
        this.cameraX = 0;
        this.cameraY = 0;
        this.hintTargetX = 0;
        this.hintTargetY = 0;
        this.limitRange = false;
        GameEngine.state = 0;
        // Asks the VM to reclaim the released towers and map data before a following load
        // allocates new ones.
        System.gc();
        this.hintStep = 0;
    }
    
    public final boolean canSave() {
        // Needs at least one finished wave (deleteTowers raises levelIndex), lives left, and a
        // level type other than 3. During the first build phase levelIndex is 0, so nothing can be
        // saved.
        return this.levelIndex > 0 && this.lives > 0 && GameEngine.levelType != 3;
    }
    
    /**
     * Returns the record id written, or -1 when saving is not allowed or fails. With storage >= 0
     * it overwrites that record; if setRecord throws, for example for an id that does not exist, a
     * new record is added and its new id is returned.
     */
    public final int saveEngine(int storage) {
        if (!this.canSave()) {
            return -1;
        }
        int recordId = -1;
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore("TDStorage01", true)) != null) {
                final ByteArrayOutputStream byteArrayOutputStream;
                // When writeState returns false, recordId stays -1, but the store is still closed
                // below.
                if (this.writeState(new DataOutputStream(byteArrayOutputStream = new ByteArrayOutputStream()))) {
                    final byte[] byteArray = byteArrayOutputStream.toByteArray();
                    if (storage >= 0) {
                        try {
                            store.setRecord(storage, byteArray, 0, byteArray.length);
                            recordId = storage;
                        }
                        catch (Exception ex) {
                            recordId = store.addRecord(byteArray, 0, byteArray.length);
                        }
                    }
                    else {
                        recordId = store.addRecord(byteArray, 0, byteArray.length);
                    }
                }
                Log.print(new StringBuffer().append("engine storage is: ").append(recordId).toString());
            }
        }
        catch (Exception ex2) {
            Log.print(new StringBuffer().append("Engine::saveEngine = ").append(ex2).toString());
            recordId = -1;
        }
        // Runs on success and on failure, so the store opened above is never left open.
        GameEngine.closeStore(store);
        return recordId;
    }
    
    /**
     * Layout: six ints (levelType, levelIndex, lives, both golds, tower count), then six ints per
     * tower (key, cellX, cellY, level, type, owner); readState must read the same order. Three
     * towers give 6*4 + 3*6*4 = 96 bytes. Reserved gold, mobs and timers are not written.
     */
    private boolean writeState(final DataOutputStream dataOutputStream) {
        if (!this.canSave()) {
            return false;
        }
        try {
            dataOutputStream.writeInt(GameEngine.levelType);
            dataOutputStream.writeInt(this.levelIndex);
            dataOutputStream.writeInt(this.lives);
            dataOutputStream.writeInt(this.goldPlayerOne);
            dataOutputStream.writeInt(this.goldPlayerTwo);
            dataOutputStream.writeInt(this.towers.size());
            // keys() and elements() are advanced together, which pairs each tower with its own key
            // because both walk the Hashtable in the same order; the same pattern recurs wherever
            // a tower's key is needed.
            final Enumeration elements = this.towers.elements();
            final Enumeration keys = this.towers.keys();
            while (elements.hasMoreElements()) {
                final Tower tower = (Tower)elements.nextElement();
                dataOutputStream.writeInt(((Integer)keys.nextElement()).intValue());
                dataOutputStream.writeInt(tower.cellX);
                dataOutputStream.writeInt(tower.cellY);
                dataOutputStream.writeInt(tower.level);
                dataOutputStream.writeInt(tower.type);
                dataOutputStream.writeInt(tower.owner);
            }
        }
        catch (Exception ex) {
            Log.print(new StringBuffer().append("Engine::saveToStorage = ").append(ex).toString());
            return false;
        }
        return true;
    }
    
    /**
     * Returns the saved levelType, or -1 when the store is empty or reading fails; on success the
     * saved fields hold the rest of the record.
     */
    public final int loadEngine(final int recordId) {
        int type = -1;
        RecordStore store = null;
        try {
            // Opening with create set to true makes a missing store exist empty, and the record
            // count check then returns -1 without reading.
            if ((store = RecordStore.openRecordStore("TDStorage01", true)) != null && store.getNumRecords() > 0) {
                final byte[] record = store.getRecord(recordId);
                type = this.readState(new DataInputStream(new ByteArrayInputStream(record)));
            }
        }
        catch (Exception ex) {
            Log.print(new StringBuffer().append("Engine::loadEngine = ").append(ex).toString());
            type = -1;
        }
        GameEngine.closeStore(store);
        return type;
    }
    
    // Closes the store that saveEngine or loadEngine opened, also when it was empty or a read or
    // write failed.
    private static void closeStore(final RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (Exception ex) {
            Log.print(new StringBuffer().append("Engine::closeStore = ").append(ex).toString());
        }
    }
    
    /**
     * Rebuilds Tower objects into a fresh savedTowers table but touches neither the map nor the
     * draw list; startLevel(true) does that. A record cut short throws inside the try and gives
     * -1, while saved fields read before the failure keep their new values.
     */
    private int readState(final DataInputStream dataInputStream) {
        int type;
        try {
            type = dataInputStream.readInt();
            this.savedLevel = dataInputStream.readInt();
            this.savedLives = dataInputStream.readInt();
            this.savedGoldOne = dataInputStream.readInt();
            this.savedGoldTwo = dataInputStream.readInt();
            final int count = dataInputStream.readInt();
            this.savedTowers = new Hashtable();
            for (int i = 0; i < count; ++i) {
                final int key = dataInputStream.readInt();
                final int x = dataInputStream.readInt();
                final int y = dataInputStream.readInt();
                final int level = dataInputStream.readInt();
                final int towerType = dataInputStream.readInt();
                final int owner = dataInputStream.readInt();
                final Tower tower;
                (tower = new Tower(towerType, x, y, this, owner)).setLevel(level);
                this.savedTowers.put(new Integer(key), tower);
            }
            Log.print(">> Engine loaded successfully!");
        }
        catch (Exception ex) {
            Log.print(new StringBuffer().append("Engine::loadFromStorage = ").append(ex).toString());
            type = -1;
        }
        return type;
    }
    
    /**
     * Prepares play once the map is loaded. A new game takes lives, gold and towers from GameInfo,
     * while a restore takes them from the saved fields. Both then place the cursors at the path
     * starts, prepare the first wave and set returnState so update moves to state 3.
     */
    private void startLevel(final boolean restore) {
        try {
            GameEngine.inLevel = true;
            this.spawnedCount = 0;
            if (this.drawList != null) {
                this.drawList.removeAllElements();
                this.drawList = null;
            }
            final GameInfo gameInfo = this.getGameInfo(GameEngine.levelType);
            this.limitRange = gameInfo.limitRange;
            this.selectedTower = null;
            if (!restore) {
                this.levelIndex = 0;
                this.lives = gameInfo.lives;
                // Draws a value from minGold to maxGold inclusive: with min 100 and max 150 the
                // modulus is 51, so the remainder 0 to 50 gives 100 to 150. maxGold below minGold
                // makes the modulus zero or negative.
                this.goldPlayerOne = gameInfo.minGold + Math.abs(GameEngine.random.nextInt()) % (gameInfo.maxGold - gameInfo.minGold + 1);
                this.goldPlayerTwo = gameInfo.minGold + Math.abs(GameEngine.random.nextInt()) % (gameInfo.maxGold - gameInfo.minGold + 1);
                // Reserved start gold is spendable in the first build phase and is subtracted
                // again when nextWave starts the first wave.
                if (gameInfo.reserveStartGold) {
                    this.reservedGoldOne = this.goldPlayerOne;
                    this.reservedGoldTwo = this.goldPlayerTwo;
                }
                else {
                    this.reservedGoldOne = 0;
                    this.reservedGoldTwo = 0;
                }
                if (GameEngine.levelType == 3) {
                    // the first configured tower only marks the cell the tutorial asks for
                    this.selectedTower = new Tower(gameInfo.towerTypes[0], gameInfo.towerX[0], gameInfo.towerY[0], this, gameInfo.towerOwners[0] - 1);
                    for (int i = 1; i < gameInfo.towerCount; ++i) {
                        final Tower tower;
                        (tower = new Tower(gameInfo.towerTypes[i], gameInfo.towerX[i], gameInfo.towerY[i], this, gameInfo.towerOwners[i] - 1)).setLevel(gameInfo.towerLevels[i] - 1);
                        // The table is empty after reset, so getFreeKey hands out 1, 2, 3 and so
                        // on in configuration order.
                        this.placeTower(this.getFreeKey(), tower);
                    }
                }
                else {
                    for (int j = 0; j < gameInfo.towerCount; ++j) {
                        final Tower tower;
                        (tower = new Tower(gameInfo.towerTypes[j], gameInfo.towerX[j], gameInfo.towerY[j], this, gameInfo.towerOwners[j] - 1)).setLevel(gameInfo.towerLevels[j] - 1);
                        this.placeTower(this.getFreeKey(), tower);
                    }
                }
            }
            else {
                this.levelIndex = this.savedLevel;
                this.lives = this.savedLives;
                this.goldPlayerOne = this.savedGoldOne;
                this.goldPlayerTwo = this.savedGoldTwo;
                // A save is made after the first wave, when no start gold is reserved any more.
                this.reservedGoldOne = 0;
                this.reservedGoldTwo = 0;
                // The saved table becomes the live one. Each tower is written into its map cell
                // under its saved key, so later keys from getFreeKey continue above the highest
                // saved key.
                this.towers = this.savedTowers;
                final Enumeration elements = this.towers.elements();
                final Enumeration keys = this.towers.keys();
                while (elements.hasMoreElements()) {
                    final Tower tower = (Tower)elements.nextElement();
                    final Integer key = (Integer)keys.nextElement();
                    // Keys were limited to 1 to 127 when created, so byteValue keeps them
                    // unchanged.
                    this.currentMap.setTower(tower.cellX, tower.cellY, key.byteValue());
                    this.addToDrawList(tower);
                }
            }
            for (int k = 0; k < gameInfo.startX.length; ++k) {
                // Start points are in pixels. For a shift of 4, a start x of 96 gives 96 >> 4 = 6
                // and cursor column 5; only as many players as GameInfo has start points get a
                // cursor.
                this.cursorX[k] = (gameInfo.startX[k] >> GameMap.tileShift) - 1;
                this.cursorY[k] = (gameInfo.startY[k] >> GameMap.tileShift) - 1;
            }
            // prepareWave must follow, because it reads levelIndex, which both branches set above.
            this.prepareWave();
            // update reads returnState only after startLevel returns, so state 3 positions the
            // camera next.
            GameEngine.returnState = 3;
        }
        catch (Exception ex) {
            Log.print(new StringBuffer().append("Engine::start = ").append(ex).toString());
        }
    }
    
    /**
     * Builds the mobs of the wave at levelIndex and resets the per-wave flags, the hint timer and
     * both build timers. Types 0 and 2 read the wave from the level table, and type 2 doubles the
     * count for two players. Types 1 and 3 derive the wave from the index alone.
     */
    private void prepareWave() {
        try {
            this.activePlayer = 0;
            this.waveEnding = false;
            this.fastForward = false;
            this.mobs = null;
            this.hintTimer = 1500;
            this.hintPhase = 0;
            final GameInfo gameInfo = this.getGameInfo(GameEngine.levelType);
            int monsterType = 0;
            int monsterLevel = 0;
            int count = 0;
            boolean variant = false;
            switch (GameEngine.levelType) {
                case 0: {
                    monsterType = this.getLevelInfo(this.levelIndex).monsterType;
                    monsterLevel = this.getLevelInfo(this.levelIndex).monsterLevel;
                    count = this.getLevelInfo(this.levelIndex).monsterCount;
                    variant = this.getLevelInfo(this.levelIndex).variant;
                    break;
                }
                case 1:
                case 3: {
                    // Cycles through six monster types and raises their level every six waves:
                    // levelIndex 13 gives type 13 % 6 = 1 at level 13 / 6 = 2.
                    monsterType = this.levelIndex % 6;
                    monsterLevel = this.levelIndex / 6;
                    count = gameInfo.mobCount;
                    variant = false;
                    break;
                }
                case 2: {
                    monsterType = this.getLevelInfo(this.levelIndex).monsterType;
                    monsterLevel = this.getLevelInfo(this.levelIndex).monsterLevel;
                    count = this.getLevelInfo(this.levelIndex).monsterCount * 2;
                    variant = this.getLevelInfo(this.levelIndex).variant;
                    break;
                }
                default: {
                    break;
                }
            }
            Log.print(new StringBuffer().append("m_type - ").append(monsterType).append(" lvl ").append(monsterLevel).append(" cnt ").append(count).toString());
            // Called before any Mob is created, with the wave's type and variant.
            MonsterInfo.load(monsterType, variant);
            this.mobs = new Mob[count];
            this.drawOrder = new int[count];
            int path = 0;
            // Mobs are dealt to paths in turn: five mobs on two paths start on paths 0, 1, 0, 1,
            // 0. drawOrder starts as the identity order.
            for (int i = 0; i < count; ++i) {
                this.mobs[i] = new Mob(monsterType, monsterLevel, this, gameInfo.startX[path], gameInfo.startY[path], path);
                this.mobs[i].setVariant(variant);
                this.drawOrder[i] = i;
                path = (path + 1) % gameInfo.pathCount;
            }
            // Time in ms between two spawns, taken from the monster type; updateMobs compares
            // spawnElapsed against it.
            this.spawnInterval = this.getMonsterInfo(monsterType).spawnInterval;
            this.spawnElapsed = 0;
            // Every created mob is counted as alive, including those not yet spawned, so a wave
            // cannot end before all have spawned and left.
            this.aliveUnits = count;
            // buildTime is given in seconds; a value of 30 gives each player 30000 ms, which state
            // 4 counts down by frame delta.
            this.buildTimers[0] = gameInfo.buildTime * 1000;
            this.buildTimers[1] = gameInfo.buildTime * 1000;
            // The first wave of a level starts without this notification.
            if (this.levelIndex > 0) {
                this.canvas.onWaveStart(0);
            }
        }
        catch (Exception ex) {
            Log.print(new StringBuffer().append("Engine::fillNextLevel = ").append(ex).toString());
        }
        System.gc();
    }
    
    /**
     * Ends a finished wave: drops the mobs, advances levelIndex and removes every temporary tower.
     * Keys are collected first and removed in a second pass, because the table must not change
     * while its enumerations are in use. A tower whose cell the map refuses to clear stays in both
     * the table and the draw list.
     */
    private void deleteTowers() {
        this.mobs = null;
        ++this.levelIndex;
        this.waveEnding = false;
        this.fastForward = false;
        final Vector vector = new Vector();
        final Enumeration elements = this.towers.elements();
        final Enumeration keys = this.towers.keys();
        while (elements.hasMoreElements()) {
            final Tower tower = (Tower)elements.nextElement();
            final Integer key = (Integer)keys.nextElement();
            if (tower.temporary) {
                vector.addElement(key);
            }
        }
        for (int i = 0; i < vector.size(); ++i) {
            final Integer key;
            final Tower tower = (Tower)this.towers.get(key = (Integer)vector.elementAt(i));
            if (this.currentMap.clearTower(tower.cellX, tower.cellY)) {
                this.removeFromDrawList(tower);
                this.towers.remove(key);
            }
        }
        Log.print(new StringBuffer().append("deleted [").append(vector.size()).append("] towers").toString());
    }
    
    /**
     * Credits the reward to the given player and counts the mob as gone, so state 8 can end the
     * wave when aliveUnits reaches 0.
     */
    public final void onMobKilled(final int reward, final int player) {
        this.addGold(player, reward);
        --this.aliveUnits;
    }
    
    /**
     * allLives drops lives straight to 0; otherwise one life is lost. In both cases the mob leaves
     * aliveUnits, so a wave ends only after every mob is killed or has escaped.
     */
    public final void onMobEscaped(final boolean allLives) {
        if (allLives) {
            this.lives = 0;
        }
        else {
            --this.lives;
        }
        --this.aliveUnits;
    }
    
    // A player must keep at least one ordinary tower.
    public final boolean canSellSelected() {
        if (this.selectedKey.intValue() == 0) {
            return false;
        }
        final Tower selected;
        // Traps can always be sold, whatever else the player owns.
        if (TowerInfo.isTrap((selected = this.getSelectedTower()).type)) {
            return true;
        }
        int count = 0;
        final Enumeration elements = this.towers.elements();
        while (elements.hasMoreElements()) {
            final Tower tower;
            // Counts the active player's non-trap towers and stops at the second one: a player
            // owning two ordinary towers gets true, one owning only the selected tower gets false.
            if ((tower = (Tower)elements.nextElement()).owner == this.activePlayer && !TowerInfo.isTrap(tower.type) && ++count > 1) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Refund is half of everything paid for the tower so far. With prices {10, 15, 20} and level
     * 1, the total is 10 + 15 = 25 and 25 >> 1 gives 12.
     */
    private int getSellPrice(final int type, final int level) {
        int total = 0;
        final TowerInfo info = this.getTowerInfo(type);
        for (int i = 0; i <= level; ++i) {
            total += info.prices[i];
        }
        return total >> 1;
    }
    
    /**
     * With no selection the lookup yields null, the call throws, and 0 is returned after a log
     * line.
     */
    public final int getTowerSellPrice() {
        try {
            final Tower tower = (Tower)this.towers.get(this.selectedKey);
            return this.getSellPrice(tower.type, tower.level);
        }
        catch (Exception ex) {
            Log.print(new StringBuffer().append("Engine::getTowerSellPrice = ").append(ex).toString());
            return 0;
        }
    }
    
    /**
     * Keys of 0 or below are ignored, which covers getFreeKey running out. The tower enters the
     * table and the draw list only when the map accepts it in that cell, so the two never disagree
     * about a placed tower.
     */
    private void placeTower(final byte key, final Tower tower) {
        if (key <= 0) {
            return;
        }
        try {
            if (this.currentMap.setTower(tower.cellX, tower.cellY, key)) {
                this.towers.put(new Integer(key), tower);
                this.addToDrawList(tower);
            }
        }
        catch (Exception ex) {
            Log.print(new StringBuffer().append("Engine::putTower = ").append(ex).toString());
        }
    }
    
    public final void sellSelectedTower() {
        try {
            final Tower tower;
            // Gold is refunded and the tower dropped only when the map frees the cell; otherwise
            // nothing changes.
            if (this.currentMap.clearTower((tower = (Tower)this.towers.get(this.selectedKey)).cellX, tower.cellY)) {
                this.addGold(this.activePlayer, this.getSellPrice(tower.type, tower.level));
                this.removeFromDrawList(tower);
                this.towers.remove(this.selectedKey);
            }
        }
        catch (Exception ex) {
            Log.print(new StringBuffer().append("Engine::sellTower = ").append(ex).toString());
        }
    }
    
    public final boolean canUpgradeSelected() {
        if (this.selectedKey.intValue() == 0) {
            return false;
        }
        // With a key selected the tower itself decides; a key whose tower is missing throws a
        // NullPointerException to the caller, since nothing here catches it.
        return ((Tower)this.towers.get(this.selectedKey)).canUpgrade();
    }
    
    /**
     * prices[level] is the cost of reaching that level, so prices[0] is the build price used by
     * getTowerPrice and the build states.
     */
    private int getPrice(final int type, final int level) {
        return this.getTowerInfo(type).prices[level];
    }
    
    public final int getUpgradePrice() {
        try {
            final Tower tower = (Tower)this.towers.get(this.selectedKey);
            // Price of the next level, tower.level + 1; with no selection the exception is caught
            // and 0 returned.
            return this.getPrice(tower.type, tower.level + 1);
        }
        catch (Exception ex) {
            Log.print(new StringBuffer().append("Engine::getTowerUpgradePrice = ").append(ex).toString());
            return 0;
        }
    }
    
    public final void upgradeSelectedTower() {
        try {
            final Tower tower;
            // The next level's price is charged before the level is raised; if the lookup throws,
            // neither happens.
            this.addGold(this.activePlayer, -this.getPrice((tower = (Tower)this.towers.get(this.selectedKey)).type, tower.level + 1));
            tower.setLevel(tower.level + 1);
        }
        catch (Exception ex) {
            Log.print(new StringBuffer().append("Engine::upgradeTower = ").append(ex).toString());
        }
    }
    
    private void removeFromDrawList(final Tower tower) {
        if (this.drawList == null) {
            return;
        }
        this.drawList.removeElement(tower);
    }
    
    // Keeps the draw list sorted by row, then by column.
    private void addToDrawList(final Tower tower) {
        // The first tower creates the list, so later calls always find it non-null.
        if (this.drawList == null) {
            (this.drawList = new Vector()).addElement(tower);
            return;
        }
        int index;
        // The scan runs from the end. index ends as the position of the first tower lying below, or
        // to the right on the same row. Setting i to -1 stops the scan at the first tower that is
        // not after the new one. Towers on rows 1, 3, 3 (at x 5) and a new one at row 3, x 2 are
        // inserted at index 1. Lower rows draw over higher ones.
        for (int i = (index = this.drawList.size()) - 1; i >= 0; --i) {
            final Tower other = (Tower)this.drawList.elementAt(i);
            Log.print(new StringBuffer().append(">> Check: ").append(tower.cellX).append(":").append(tower.cellY).append(" <> ").append(other.cellX).append(":").append(other.cellY).append(";").toString());
            if (other.cellY > tower.cellY) {
                index = i;
            }
            else if (other.cellY == tower.cellY) {
                if (other.cellX > tower.cellX) {
                    index = i;
                }
                else {
                    i = -1;
                }
            }
            else {
                i = -1;
            }
        }
        // When no tower lies after the new one, index stays at the list size and insertElementAt
        // appends.
        this.drawList.insertElementAt(tower, index);
    }
    
    /**
     * In the cursor states the keys move the cursor cell with key repeat and the camera aims at
     * it; in other states the keys scroll the camera freely. The target is then clamped to the map
     * and moveCamera eases toward it.
     */
    public final void handleInput(final long delta) {
        int targetX;
        int targetY;
        // States 4, 21, 22, 25 and 27 are the ones where the player points at cells.
        if (GameEngine.state == 4 || GameEngine.state == 21 || GameEngine.state == 22 || GameEngine.state == 25 || GameEngine.state == 27) {
            // A fresh press moves one cell and restarts the repeat timing. holdAccumulator,
            // holdTime and holdThreshold are shared by all four directions, so pressing another
            // direction resets the repeat for every one of them.
            if (this.input.isPressed(2048) || this.input.isPressed(32)) {
                this.holdAccumulator = 0;
                this.holdTime = 0;
                this.holdThreshold = 100;
                if (this.cursorX[this.activePlayer] > 0) {
                    --this.cursorX[this.activePlayer];
                }
            }
            else if (this.input.isDown(2048) || this.input.isDown(32)) {
                // While held, the cursor repeats every 100 ms, then every 25 ms once held for 1000
                // ms. With 50 ms frames that is one step every second frame, then one per frame,
                // since delta never exceeds 50.
                this.holdAccumulator += (int)delta;
                this.holdTime += (int)delta;
                if (this.holdTime >= 1000) {
                    this.holdThreshold = 25;
                }
                if (this.holdAccumulator >= this.holdThreshold) {
                    if (this.cursorX[this.activePlayer] > 0) {
                        --this.cursorX[this.activePlayer];
                    }
                    this.holdAccumulator = 0;
                }
            }
            if (this.input.isPressed(8192) || this.input.isPressed(64)) {
                this.holdAccumulator = 0;
                this.holdTime = 0;
                this.holdThreshold = 100;
                // The cursor stays within columns 0 to columns - 1 and rows 0 to rows - 1 of the
                // current map.
                if (this.cursorX[this.activePlayer] < this.currentMap.columns - 1) {
                    ++this.cursorX[this.activePlayer];
                }
            }
            else if (this.input.isDown(8192) || this.input.isDown(64)) {
                this.holdAccumulator += (int)delta;
                this.holdTime += (int)delta;
                if (this.holdTime >= 1000) {
                    this.holdThreshold = 25;
                }
                if (this.holdAccumulator >= this.holdThreshold) {
                    if (this.cursorX[this.activePlayer] < this.currentMap.columns - 1) {
                        ++this.cursorX[this.activePlayer];
                    }
                    this.holdAccumulator = 0;
                }
            }
            if (this.input.isPressed(512) || this.input.isPressed(8)) {
                this.holdAccumulator = 0;
                this.holdTime = 0;
                this.holdThreshold = 100;
                if (this.cursorY[this.activePlayer] > 0) {
                    --this.cursorY[this.activePlayer];
                }
            }
            else if (this.input.isDown(512) || this.input.isDown(8)) {
                this.holdAccumulator += (int)delta;
                this.holdTime += (int)delta;
                if (this.holdTime >= 1000) {
                    this.holdThreshold = 25;
                }
                if (this.holdAccumulator >= this.holdThreshold) {
                    if (this.cursorY[this.activePlayer] > 0) {
                        --this.cursorY[this.activePlayer];
                    }
                    this.holdAccumulator = 0;
                }
            }
            if (this.input.isPressed(32768) || this.input.isPressed(16)) {
                this.holdAccumulator = 0;
                this.holdTime = 0;
                this.holdThreshold = 100;
                if (this.cursorY[this.activePlayer] < this.currentMap.rows - 1) {
                    ++this.cursorY[this.activePlayer];
                }
            }
            else if (this.input.isDown(32768) || this.input.isDown(16)) {
                this.holdAccumulator += (int)delta;
                this.holdTime += (int)delta;
                if (this.holdTime >= 1000) {
                    this.holdThreshold = 25;
                }
                if (this.holdAccumulator >= this.holdThreshold) {
                    if (this.cursorY[this.activePlayer] < this.currentMap.rows - 1) {
                        ++this.cursorY[this.activePlayer];
                    }
                    this.holdAccumulator = 0;
                }
            }
            // Aims the camera at the same pixel point that isInTowerRange and the placement
            // preview use for a cell.
            targetX = this.cursorX[this.activePlayer] + 1 << Globals.cellShift;
            targetY = this.cursorY[this.activePlayer] + 1 << Globals.cellShift;
        }
        else {
            // Free scrolling aims one cellSize away from the current camera in each held
            // direction; opposite keys cancel. moveCamera still limits the actual step per frame.
            targetX = this.cameraX;
            targetY = this.cameraY;
            if (this.input.isDown(2048) || this.input.isDown(32)) {
                targetX -= Globals.cellSize;
            }
            if (this.input.isDown(8192) || this.input.isDown(64)) {
                targetX += Globals.cellSize;
            }
            if (this.input.isDown(512) || this.input.isDown(8)) {
                targetY -= Globals.cellSize;
            }
            if (this.input.isDown(32768) || this.input.isDown(16)) {
                targetY += Globals.cellSize;
            }
        }
        // 88 and 110 are half of the 176 by 220 view, so the view never shows past the map edge.
        // For a map narrower than 176 both x tests fire and the second wins, leaving x at
        // pixelWidth - 88.
        if (targetX < 88) {
            targetX = 88;
        }
        if (targetX > this.currentMap.pixelWidth - 88) {
            targetX = this.currentMap.pixelWidth - 88;
        }
        if (targetY < 110) {
            targetY = 110;
        }
        if (targetY > this.currentMap.pixelHeight - 110) {
            targetY = this.currentMap.pixelHeight - 110;
        }
        this.moveCamera(delta, targetX, targetY);
    }
    
    private void moveCamera(final long delta, final int targetX, final int targetY) {
        // Moves at 300 pixels per second on each axis separately: a 50 ms frame moves 15 pixels.
        // Deltas below 4 ms give a step of 0, and the camera does not move that frame.
        final int step = (int)(300L * delta) / 1000;
        if (this.cameraX != targetX) {
            if (this.cameraX < targetX) {
                this.cameraX += step;
                // Overshooting snaps to the target, so the camera always ends exactly on it; state
                // 10 depends on that exact match.
                if (this.cameraX > targetX) {
                    this.cameraX = targetX;
                }
            }
            else {
                this.cameraX -= step;
                if (this.cameraX < targetX) {
                    this.cameraX = targetX;
                }
            }
        }
        if (this.cameraY != targetY) {
            if (this.cameraY < targetY) {
                this.cameraY += step;
                if (this.cameraY > targetY) {
                    this.cameraY = targetY;
                }
            }
            else {
                this.cameraY -= step;
                if (this.cameraY < targetY) {
                    this.cameraY = targetY;
                }
            }
        }
    }
    
    /**
     * Returns the key of the tower at that cell owned by owner, or noKey when there is none;
     * towers of the other player at the same cell are not matched.
     */
    private Integer findTowerKey(final int x, final int y, final int owner) {
        final Enumeration elements = this.towers.elements();
        final Enumeration keys = this.towers.keys();
        while (elements.hasMoreElements()) {
            final Tower tower = (Tower)elements.nextElement();
            final Integer key = (Integer)keys.nextElement();
            if (tower.cellX == x && tower.cellY == y && tower.owner == owner) {
                return key;
            }
        }
        return GameEngine.noKey;
    }
    
    // With limited range, new towers may only be built inside the range of an own tower.
    private boolean isInTowerRange(final int owner, final int x, final int y) {
        if (!this.limitRange) {
            return true;
        }
        // Range is measured from the cell's pixel point to each own tower's centre, squared on
        // both sides: for range 30, offsets of 18 and 24 give 324 + 576 = 900, which equals 30 *
        // 30 and counts as inside.
        final int pixelX = x + 1 << Globals.cellShift;
        final int pixelY = y + 1 << Globals.cellShift;
        final Enumeration elements = this.towers.elements();
        while (elements.hasMoreElements()) {
            final Tower tower;
            if ((tower = (Tower)elements.nextElement()).owner == owner && this.distanceSquared(tower.getCenterX(), tower.getCenterY(), pixelX, pixelY) <= tower.getRange() * tower.getRange()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Recomputes selectedKey and canBuildSelected from the active cursor. The owner passed is the
     * player, so the other player's tower under the cursor is not selected.
     */
    private void updateSelection(final int player) {
        this.selectedKey = this.findTowerKey(this.cursorX[this.activePlayer], this.cursorY[this.activePlayer], player);
        if (GameEngine.state == 7) {
            final TowerInfo info = this.getTowerInfo(this.selectedTowerType);
            // While placing a chosen type, a type marked onPath needs a path cell; any other type
            // needs a free cell inside an own range when limitRange is set.
            this.canBuildSelected = (this.currentMap.isPathCell(this.cursorX[this.activePlayer], this.cursorY[this.activePlayer]) && info.onPath) || (!info.onPath && this.currentMap.isFreeCell(this.cursorX[this.activePlayer], this.cursorY[this.activePlayer]) && this.isInTowerRange(player, this.cursorX[this.activePlayer], this.cursorY[this.activePlayer]));
            return;
        }
        // Outside placement the cell counts as buildable when it is a path cell or a free cell
        // inside an own range, so the build menu opens before a type is chosen.
        this.canBuildSelected = this.currentMap.isPathCell(this.cursorX[this.activePlayer], this.cursorY[this.activePlayer]) || (this.currentMap.isFreeCell(this.cursorX[this.activePlayer], this.cursorY[this.activePlayer]) && this.isInTowerRange(player, this.cursorX[this.activePlayer], this.cursorY[this.activePlayer]));
    }
    
    /**
     * Returns the index of the mob the tower should hit, or -1. Traps skip mobs that ignore traps;
     * other towers need a matching air or ground ability. The first eligible mob is the default,
     * and modes 0 and 4 return it at once. Modes 1 to 3 look for a later eligible mob without the
     * effect they favour and keep the first only if none is found. With mode 2, mob 0 poisoned and
     * mob 3 not, both in range, index 3 is returned.
     */
    private int getBestMob(final Tower tower) {
        int best = -1;
        try {
            for (int i = 0; i < this.mobs.length; ++i) {
                final boolean canHit;
                if (this.mobs[i].ignoresTraps && TowerInfo.isTrap(tower.type)) {
                    canHit = false;
                }
                else {
                    canHit = (tower.hitsAir && this.mobs[i].flying) || (tower.hitsGround && !this.mobs[i].flying);
                }
                if (this.mobs[i].isActive() && canHit && this.inRange(tower, this.mobs[i])) {
                    if (best < 0) {
                        best = i;
                        if (tower.targetMode == 0 || tower.targetMode == 4) {
                            return best;
                        }
                    }
                    else {
                        switch (tower.targetMode) {
                            case 1: {
                                if (!this.mobs[i].isSlowed() && this.mobs[i].canBeSlowed()) {
                                    return i;
                                }
                                break;
                            }
                            case 2: {
                                if (!this.mobs[i].isPoisoned()) {
                                    return i;
                                }
                                break;
                            }
                            case 3: {
                                if (!this.mobs[i].isSlowed()) {
                                    return i;
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
            }
            return best;
        }
        catch (Exception ex) {
            Log.print(new StringBuffer().append("Engine::getBestMob = ").append(ex).toString());
            return best;
        }
    }
    
    private int distanceSquared(final int x1, final int y1, final int x2, final int y2) {
        // Squared distance avoids a square root; callers compare it with range * range. The result
        // stays within int while each offset is below 32768.
        return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
    }
    
    /**
     * Each tower's timer advances every frame, and a ready tower fires at most one shot, at
     * getBestMob's choice. During fast-forward no tower updates or fires.
     */
    private void updateTowers(final long delta) {
        if (this.fastForward) {
            return;
        }
        final Enumeration elements = this.towers.elements();
        while (elements.hasMoreElements()) {
            final Tower tower;
            (tower = (Tower)elements.nextElement()).update(delta);
            final int target;
            if (tower.isReady() && (target = this.getBestMob(tower)) >= 0) {
                tower.shoot(this.mobs[target]);
            }
        }
    }
    
    private void checkRollPosition(final Mob mob) {
        // pathIndex is the path the mob was created on, so findRollPositions must have filled
        // pathX and pathY for every path before mobs are checked.
        final int pathIndex = mob.pathIndex;
        // The point is passed once the mob is within one cell of it on both axes.
        if ((mob.x - this.pathX[pathIndex]) * (mob.x - this.pathX[pathIndex]) < Globals.cellSize * Globals.cellSize && (mob.y - this.pathY[pathIndex]) * (mob.y - this.pathY[pathIndex]) < Globals.cellSize * Globals.cellSize) {
            // The flag is set once and never cleared here; the mobs are rebuilt for each wave.
            mob.passedRollPoint = true;
            Log.print(new StringBuffer().append(">> Mob passed roll posotion ").append(pathIndex).toString());
        }
    }
    
    private void updateMobs(final long delta) {
        // At most one mob spawns per call, and spawnElapsed restarts at 0 instead of keeping the
        // remainder. With an interval of 500 and 50 ms frames, the total must exceed 500, so a
        // spawn comes every 550 ms.
        if (this.spawnedCount < this.mobs.length) {
            this.spawnElapsed += (int)delta;
            if (this.spawnElapsed > this.spawnInterval) {
                this.spawnElapsed = 0;
                this.mobs[this.spawnedCount].spawn();
                ++this.spawnedCount;
            }
        }
        // passed ends as 1 only when at least one spawned mob is active and every active one is
        // past its roll point. The first active mob short of its point sets -1, which no later mob
        // can change. It stays 0 during fast-forward.
        int passed = 0;
        for (int i = 0; i < this.spawnedCount; ++i) {
            if (!this.fastForward) {
                this.mobs[i].update(delta);
                if (this.mobs[i].isActive()) {
                    if (!this.mobs[i].passedRollPoint) {
                        this.checkRollPosition(this.mobs[i]);
                    }
                    if (passed >= 0) {
                        if (!this.mobs[i].passedRollPoint) {
                            passed = -1;
                        }
                        else {
                            passed = 1;
                        }
                    }
                }
            }
            else {
                // Fast-forward runs eight mob steps per frame and skips the roll-point checks, so
                // passed stays 0 and cannot start another wave end.
                for (int j = 0; j < 8; ++j) {
                    this.mobs[i].update(delta);
                }
            }
        }
        // Setting hintStep to 8 makes the next hint step 9, whose text differs while waveEnding is
        // set; the hint timer restarts so it appears 1500 ms later.
        if (!this.waveEnding && !this.fastForward && this.spawnedCount == this.mobs.length && passed == 1) {
            this.waveEnding = true;
            this.hintStep = 8;
            this.hintTimer = 1500;
            this.hintPhase = 0;
        }
    }
    
    /**
     * Swaps between players 0 and 1 only in the two-player mode; otherwise it forces player 0.
     */
    public final void toggleActivePlayer() {
        if (this.isMultiplayer()) {
            this.activePlayer = 1 - this.activePlayer;
            return;
        }
        this.activePlayer = 0;
    }
    
    private boolean inRange(final Tower tower, final Mob mob) {
        // The boundary counts as in range: a mob exactly range away can be hit.
        if (this.distanceSquared(tower.getCenterX(), tower.getCenterY(), mob.x, mob.y) <= tower.getRange() * tower.getRange()) {
            return true;
        }
        return false;
    }
    
    // Walks a dummy mob along each path and remembers the point where it leaves the last tower range.
    private void findRollPositions() {
        // Called from nextWave before each wave, so the roll points reflect the towers built in
        // the preceding build phase.
        this.waveEnding = false;
        this.fastForward = false;
        final GameInfo gameInfo;
        this.pathX = new int[(gameInfo = this.getGameInfo(GameEngine.levelType)).pathCount];
        this.pathY = new int[gameInfo.pathCount];
        for (int i = 0; i < gameInfo.pathCount; ++i) {
            this.pathX[i] = gameInfo.startX[i];
            this.pathY[i] = gameInfo.startY[i];
        }
        for (int j = 0; j < gameInfo.pathCount; ++j) {
            boolean covered = false;
            final Mob dummy = new Mob(Mob.DUMMY, 0, this, this.pathX[j], this.pathY[j], j);
            // The dummy walks every path in 0 ms steps until it stops being active. The last point
            // where it leaves the ranges of all non-kind-3 towers after being inside one becomes
            // that path's roll point. If no tower covers a path, the roll point stays at the path
            // start.
            while (dummy.isActive()) {
                boolean inside = false;
                final Enumeration elements = this.towers.elements();
                while (elements.hasMoreElements()) {
                    final Tower tower;
                    if ((tower = (Tower)elements.nextElement()).kind != 3) {
                        if (this.inRange(tower, dummy)) {
                            covered = true;
                            inside = true;
                        }
                    }
                }
                // covered means the dummy has entered some range since the last recorded exit.
                // Each exit overwrites the point, so only the last exit along the path stays.
                if (covered && !inside) {
                    this.pathX[j] = dummy.x;
                    this.pathY[j] = dummy.y;
                    covered = false;
                }
                dummy.update(0L);
            }
            Log.print(new StringBuffer().append("Engine::runDummy - found position: ").append(this.pathX[j]).append(", ").append(this.pathY[j]).toString());
        }
    }
    
    /**
     * Cycles between a 1500 ms wait and a 2000 ms display; chooseHint runs once at the start of
     * each display, so a new hint appears every 3500 ms.
     */
    private void updateHintTimer(final long delta) {
        if (this.hintPhase == 0) {
            this.hintTimer -= (int)delta;
            if (this.hintTimer <= 0) {
                this.hintPhase = 1;
                this.hintTimer = 2000;
                this.chooseHint();
            }
        }
        else if (this.hintPhase == 1) {
            this.hintTimer -= (int)delta;
            if (this.hintTimer <= 0) {
                this.hintPhase = 0;
                this.hintTimer = 1500;
            }
        }
    }
    
    /**
     * One frame of the state machine: each state updates its parts and may change state or open a
     * screen on the canvas. Exceptions from any state are caught and logged with the state number,
     * so a failing state repeats on the next frame.
     */
    public final void update(long delta) {
        if (delta > GameEngine.maxFrameTime) {
            delta = GameEngine.maxFrameTime;
        }
        try {
            stateSwitch: {
                switch (GameEngine.state) {
                    case 1: {
                        if (this.currentMap.loadNext()) {
                            this.currentMap.finishStep();
                            // Globals.loadProgress reaching 8 marks the last map step, which
                            // render shows out of 8. startLevel sets returnState to 3 before the
                            // next line reads it.
                            if (Globals.loadProgress == 8) {
                                this.startLevel(this.restored);
                                GameEngine.state = GameEngine.returnState;
                            }
                            else {
                                this.canvas.setScreen(0);
                            }
                        }
                        break stateSwitch;
                    }
                    case 2: {
                        // initStep returns false both after the last step and after a failed
                        // parse, and both lead to onEngineReady.
                        if (!this.initStep()) {
                            this.canvas.onEngineReady();
                        }
                        break stateSwitch;
                    }
                    case 3: {
                        this.activePlayer = 0;
                        // The camera jumps to the first player's cursor without easing and is
                        // clamped to the map with the same bounds handleInput uses.
                        this.cameraX = this.cursorX[this.activePlayer] + 1 << Globals.cellShift;
                        this.cameraY = this.cursorY[this.activePlayer] + 1 << Globals.cellShift;
                        if (this.cameraX < 88) {
                            this.cameraX = 88;
                        }
                        if (this.cameraX > this.currentMap.pixelWidth - 88) {
                            this.cameraX = this.currentMap.pixelWidth - 88;
                        }
                        if (this.cameraY < 110) {
                            this.cameraY = 110;
                        }
                        if (this.cameraY > this.currentMap.pixelHeight - 110) {
                            this.cameraY = this.currentMap.pixelHeight - 110;
                        }
                        Log.print(new StringBuffer().append("init camera at: ").append(this.cameraX).append(" : ").append(this.cameraY).toString());
                        if (GameEngine.levelType == 3) {
                            // Level type 3 shows its opening message, whose confirmation leads to
                            // state 21; other types go straight to building.
                            this.showMessage(Texts.text[153], (byte)21);
                            break stateSwitch;
                        }
                        GameEngine.state = 4;
                        break stateSwitch;
                    }
                    case 4: {
                        this.handleInput(delta);
                        this.updateSelection(this.activePlayer);
                        this.updateTowers(delta);
                        this.currentMap.update((int)delta, (short)this.cameraX, (short)this.cameraY);
                        if (GameCanvas.hintsEnabled) {
                            this.updateHintTimer(delta);
                        }
                        // Confirm opens screen 12 for an own tower under the cursor, or screen 11
                        // when a key is still free and the cell can be built on. The build itself
                        // happens in state 7.
                        if (this.input.isPressed(4) || this.input.isPressed(4096) || this.input.isPressed(1)) {
                            if (this.getSelectedTower() != null) {
                                this.canvas.setScreen(12);
                            }
                            else if (this.getFreeKey() != 0 && this.canBuildSelected) {
                                this.canvas.setScreen(11);
                            }
                        }
                        if (this.input.isPressed(2)) {
                            this.canvas.setScreen(14);
                        }
                        // Only the active player's timer runs. In the two-player mode player 0
                        // running out hands the turn to player 1, and player 1 running out starts
                        // the wave; otherwise the wave starts at once.
                        this.buildTimers[this.activePlayer] -= (int)delta;
                        if (this.buildTimers[this.activePlayer] <= 0) {
                            if (!this.isMultiplayer()) {
                                this.nextWave();
                            }
                            else if (this.activePlayer == 0) {
                                this.toggleActivePlayer();
                            }
                            else {
                                this.nextWave();
                            }
                        }
                        break stateSwitch;
                    }
                    // Pause after a wave. Mobs and towers keep updating until waveDelay runs out;
                    // then the game ends on zero lives or moves to the next build phase.
                    case 5: {
                        this.handleInput(delta);
                        this.currentMap.update((int)delta, (short)this.cameraX, (short)this.cameraY);
                        this.updateMobs(delta);
                        this.updateTowers(delta);
                        this.waveDelay -= (int)delta;
                        if (this.waveDelay <= 0) {
                            if (this.lives <= 0) {
                                GameEngine.state = 9;
                            }
                            else {
                                // deleteTowers raises levelIndex before the end test: with 20
                                // levels, finishing the wave at index 19 makes it 20, equal to
                                // levels.size(), and the level-complete screen follows.
                                this.deleteTowers();
                                GameEngine.state = 4;
                                switch (GameEngine.levelType) {
                                    case 0:
                                    case 2: {
                                        if (this.levelIndex == this.levels.size()) {
                                            GameEngine.inLevel = false;
                                            this.canvas.setScreen(18);
                                            break;
                                        }
                                        this.prepareWave();
                                        // Resets the spawn counter after prepareWave built the new
                                        // mobs, so updateMobs starts spawning from the first one.
                                        this.spawnedCount = 0;
                                        // A non-negative messageId in the level entry shows screen
                                        // 30 for the new level.
                                        if (this.canvas.engine.getLevelInfo(this.levelIndex).messageId >= 0) {
                                            this.canvas.showScreen(30, this.levelIndex);
                                        }
                                        break;
                                    }
                                    case 1: {
                                        // Type 1 has no last level: waves continue until lives run
                                        // out.
                                        this.prepareWave();
                                        this.spawnedCount = 0;
                                        break;
                                    }
                                    case 3: {
                                        // Level type 3 ends after its single wave.
                                        GameEngine.state = 9;
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            }
                        }
                        break stateSwitch;
                    }
                    case 6: {
                        // 4101 equals 4096 + 4 + 1, the three bits other states test one at a time
                        // for confirmation.
                        if (this.input.isPressed(4101)) {
                            this.clearMessage();
                            // clearMessage runs first, so message is null before the stored next
                            // state takes over.
                            GameEngine.state = GameEngine.messageNextState;
                        }
                        break stateSwitch;
                    }
                    case 7: {
                        this.updateSelection(this.activePlayer);
                        this.updateTowers(delta);
                        this.currentMap.update((int)delta, (short)this.cameraX, (short)this.cameraY);
                        // Without confirmation on a buildable cell, the cancel key returns to the
                        // build phase; otherwise the frame ends with nothing built.
                        if ((!this.input.isPressed(4) && !this.input.isPressed(4096) && !this.input.isPressed(1)) || !this.canBuildSelected) {
                            if (this.input.isPressed(2)) {
                                GameEngine.state = 4;
                            }
                            break stateSwitch;
                        }
                        // The build price is charged before placeTower, which then writes the
                        // tower into the map and the draw list under a new key.
                        final Tower tower = new Tower(this.selectedTowerType, this.cursorX[this.activePlayer], this.cursorY[this.activePlayer], this, this.activePlayer);
                        this.addGold(this.activePlayer, -this.getTowerInfo(this.selectedTowerType).prices[0]);
                        this.placeTower(this.getFreeKey(), tower);
                        GameEngine.state = 4;
                        break stateSwitch;
                    }
                    case 8: {
                        this.handleInput(delta);
                        this.currentMap.update((int)delta, (short)this.cameraX, (short)this.cameraY);
                        this.updateMobs(delta);
                        this.updateTowers(delta);
                        if (GameCanvas.hintsEnabled) {
                            this.updateHintTimer(delta);
                        }
                        // While the wave ends, waveDelay cycles through 1000 ms; render shows the
                        // fast-forward icon while it is above 500, so the icon blinks at 500 ms on
                        // and 500 ms off.
                        if (this.waveEnding) {
                            this.waveDelay -= (int)delta;
                            if (this.waveDelay <= 0) {
                                this.waveDelay = 1000;
                            }
                        }
                        // With all mobs gone and lives left, the pause starts with a fresh 2000
                        // ms. On zero lives state 5 also follows, with waveDelay left at its
                        // current value.
                        if (this.aliveUnits <= 0 && this.lives > 0) {
                            this.activePlayer = 0;
                            this.waveDelay = 2000;
                            this.hintTimer = 1500;
                            this.hintPhase = 0;
                            GameEngine.state = 5;
                        }
                        else if (this.lives <= 0) {
                            this.hintTimer = 1500;
                            this.hintPhase = 0;
                            GameEngine.state = 5;
                        }
                        // Confirm during the end of a wave starts fast-forward and clears
                        // waveEnding, so it cannot be triggered twice.
                        if ((!this.input.isPressed(4) && !this.input.isPressed(4096) && !this.input.isPressed(1)) || !this.waveEnding) {
                            break stateSwitch;
                        }
                        this.waveEnding = false;
                        this.fastForward = true;
                        break stateSwitch;
                    }
                    case 9: {
                        // state 0 stops further updates; the screen depends on the mode and, for
                        // type 1 and 3, on the result.
                        GameEngine.inLevel = false;
                        GameEngine.state = 0;
                        switch (GameEngine.levelType) {
                            case 0:
                            case 2: {
                                this.canvas.setScreen(38);
                                break;
                            }
                            case 1: {
                                if (this.goldPlayerOne > 0) {
                                    // Type 1 reports player one's gold as the score, and only when
                                    // it is positive.
                                    this.canvas.setScore(this.goldPlayerOne);
                                    this.canvas.setScreen(36);
                                    break;
                                }
                                this.canvas.setScreen(38);
                                break;
                            }
                            case 3: {
                                if (this.lives > 0) {
                                    this.canvas.setScreen(32);
                                    break;
                                }
                                this.canvas.setScreen(33);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break stateSwitch;
                    }
                    // Pans the camera toward the active player's spawn start, clamped like the
                    // cursor target. The wave starts only when both axes match exactly, which
                    // moveCamera's snapping guarantees.
                    case 10: {
                        this.hintPhase = 0;
                        this.hintTimer = 1500;
                        final GameInfo gameInfo;
                        int targetX;
                        if ((targetX = (gameInfo = this.getGameInfo(GameEngine.levelType)).startX[this.activePlayer]) < 88) {
                            targetX = 88;
                        }
                        if (targetX > this.currentMap.pixelWidth - 88) {
                            targetX = this.currentMap.pixelWidth - 88;
                        }
                        int targetY;
                        if ((targetY = gameInfo.startY[this.activePlayer]) < 110) {
                            targetY = 110;
                        }
                        if (targetY > this.currentMap.pixelHeight - 110) {
                            targetY = this.currentMap.pixelHeight - 110;
                        }
                        this.moveCamera(delta, targetX, targetY);
                        if (this.cameraX == targetX && this.cameraY == targetY) {
                            GameEngine.state = 8;
                        }
                        this.currentMap.update((int)delta, (short)this.cameraX, (short)this.cameraY);
                        this.updateTowers(delta);
                        break stateSwitch;
                    }
                    // Level type 3: the player moves the cursor until it rests on the marker
                    // tower's cell, then a message leads to state 22.
                    case 21: {
                        this.handleInput(delta);
                        this.updateSelection(this.activePlayer);
                        this.updateTowers(delta);
                        this.currentMap.update((int)delta, (short)this.cameraX, (short)this.cameraY);
                        if (GameCanvas.hintsEnabled) {
                            this.updateHintTimer(delta);
                        }
                        if (this.cursorX[this.activePlayer] == this.selectedTower.cellX && this.cursorY[this.activePlayer] == this.selectedTower.cellY) {
                            this.showMessage(Texts.text[154], (byte)22);
                        }
                        break stateSwitch;
                    }
                    case 22: {
                        this.handleInput(delta);
                        this.updateSelection(this.activePlayer);
                        this.updateTowers(delta);
                        this.currentMap.update((int)delta, (short)this.cameraX, (short)this.cameraY);
                        if (GameCanvas.hintsEnabled) {
                            this.updateHintTimer(delta);
                        }
                        // Confirm on the marker cell opens the build menu, and state 23 checks the
                        // chosen type once it closes.
                        if ((!this.input.isPressed(4) && !this.input.isPressed(4096) && !this.input.isPressed(1)) || this.cursorX[this.activePlayer] != this.selectedTower.cellX || this.cursorY[this.activePlayer] != this.selectedTower.cellY) {
                            break stateSwitch;
                        }
                        this.canvas.setScreen(11);
                        GameEngine.state = 23;
                        break stateSwitch;
                    }
                    case 23: {
                        // The matching type leads through a message to state 24, any other type
                        // back to 22. showMessage sets state 6, and the plain break below then
                        // also runs the shared block after the switch for this frame.
                        if (this.selectedTowerType == this.selectedTower.type) {
                            this.showMessage(Texts.text[155], (byte)24);
                            // A plain break leaves only the inner switch, so states 23 and 24 fall
                            // through to the block after it instead of leaving stateSwitch.
                            break;
                        }
                        this.showMessage(Texts.text[154], (byte)22);
                        break;
                    }
                    // Does nothing itself; its plain break sends it to the shared block after the
                    // switch, which waits for confirmation on the marker cell.
                    case 24: {
                        break;
                    }
                    // Confirm on an own tower opens the tower screen; the scripted steps continue
                    // from state 26.
                    case 25: {
                        this.handleInput(delta);
                        this.updateSelection(this.activePlayer);
                        this.updateTowers(delta);
                        this.currentMap.update((int)delta, (short)this.cameraX, (short)this.cameraY);
                        if (GameCanvas.hintsEnabled) {
                            this.updateHintTimer(delta);
                        }
                        if ((!this.input.isPressed(4) && !this.input.isPressed(4096) && !this.input.isPressed(1)) || this.getSelectedTower() == null) {
                            break stateSwitch;
                        }
                        this.canvas.setScreen(12);
                        break stateSwitch;
                    }
                    // Chooses the next step from the selected tower's level. Level 1 goes back to
                    // 25 through a message, the top level moves on through a message to 27, and
                    // other levels return to 25 directly. With no selection the field access
                    // throws and the state stays 26.
                    case 26: {
                        final Tower tower;
                        if ((tower = this.getSelectedTower()).level == 1) {
                            this.showMessage(Texts.text[169], (byte)25);
                            break stateSwitch;
                        }
                        if (tower.level == this.getTowerInfo(tower.type).maxLevel - 1) {
                            this.showMessage(Texts.text[170], (byte)27);
                            break stateSwitch;
                        }
                        GameEngine.state = 25;
                        break stateSwitch;
                    }
                    // Waits for confirmation on a path cell, then opens the build menu and moves
                    // to 28 to place there.
                    case 27: {
                        this.handleInput(delta);
                        this.updateSelection(this.activePlayer);
                        this.updateTowers(delta);
                        this.currentMap.update((int)delta, (short)this.cameraX, (short)this.cameraY);
                        if (GameCanvas.hintsEnabled) {
                            this.updateHintTimer(delta);
                        }
                        if ((!this.input.isPressed(4) && !this.input.isPressed(4096) && !this.input.isPressed(1)) || !this.currentMap.isPathCell(this.cursorX[this.activePlayer], this.cursorY[this.activePlayer])) {
                            break stateSwitch;
                        }
                        this.canvas.setScreen(11);
                        GameEngine.state = 28;
                        break stateSwitch;
                    }
                    // Works like state 7, but cancelling returns to 27 and a successful build
                    // shows a message that leads to state 29.
                    case 28: {
                        this.updateSelection(this.activePlayer);
                        this.updateTowers(delta);
                        this.currentMap.update((int)delta, (short)this.cameraX, (short)this.cameraY);
                        if ((!this.input.isPressed(4) && !this.input.isPressed(4096) && !this.input.isPressed(1)) || !this.canBuildSelected) {
                            if (this.input.isPressed(2)) {
                                GameEngine.state = 27;
                            }
                            break stateSwitch;
                        }
                        final Tower tower = new Tower(this.selectedTowerType, this.cursorX[this.activePlayer], this.cursorY[this.activePlayer], this, this.activePlayer);
                        this.addGold(this.activePlayer, -this.getTowerInfo(this.selectedTowerType).prices[0]);
                        this.placeTower(this.getFreeKey(), tower);
                        this.showMessage(Texts.text[157], (byte)29);
                        break stateSwitch;
                    }
                    // Free play after the script; the cancel key opens screen 14 as in state 4.
                    case 29: {
                        this.handleInput(delta);
                        this.updateSelection(this.activePlayer);
                        this.updateTowers(delta);
                        this.currentMap.update((int)delta, (short)this.cameraX, (short)this.cameraY);
                        if (GameCanvas.hintsEnabled) {
                            this.updateHintTimer(delta);
                        }
                        if (this.input.isPressed(2)) {
                            this.canvas.setScreen(14);
                        }
                        break stateSwitch;
                    }
                    default: {
                        break stateSwitch;
                    }
                }
                // tutorial states 23 and 24: build the chosen tower on the marked cell
                this.updateSelection(this.activePlayer);
                this.updateTowers(delta);
                this.currentMap.update((int)delta, (short)this.cameraX, (short)this.cameraY);
                // Builds only with confirmation and the cursor on the marker cell; a message then
                // leads to state 25.
                if ((this.input.isPressed(4) || this.input.isPressed(4096) || this.input.isPressed(1)) && this.cursorX[this.activePlayer] == this.selectedTower.cellX && this.cursorY[this.activePlayer] == this.selectedTower.cellY) {
                    final Tower tower = new Tower(this.selectedTowerType, this.cursorX[this.activePlayer], this.cursorY[this.activePlayer], this, this.activePlayer);
                    this.addGold(this.activePlayer, -this.getTowerInfo(this.selectedTowerType).prices[0]);
                    this.placeTower(this.getFreeKey(), tower);
                    this.showMessage(Texts.text[156], (byte)25);
                }
            }
            // In every other state the cancel key opens screen 0. States 4 and 29 use it for
            // screen 14 themselves, and states 0, 1, 2 and 6 are excluded.
            if (GameEngine.state != 1 && GameEngine.state != 2 && GameEngine.state != 0 && GameEngine.state != 4 && GameEngine.state != 6 && GameEngine.state != 29 && this.input.isPressed(2)) {
                this.canvas.setScreen(0);
            }
        }
        catch (Exception ex) {
            Log.print(new StringBuffer().append("Engine::update [").append(GameEngine.state).append("]= ").append(ex).toString());
        }
    }
    
    /**
     * Advances hintStep and fills hintLines for the next hint; drawHint later places the box and
     * arrow from hintStep, the hint target and hintY.
     */
    private void chooseHint() {
        try {
            // A hint refers to a tower only while one is selected.
            if (this.getSelectedTower() == null) {
                // Without a selected tower the alternation flag is cleared, so the next context
                // hint aims at the cursor cell.
                this.hintPointsAtTower = false;
            }
            // Steps run 1 to 11 and wrap from 12 to 0. Steps 0 to 4 all give the context hint and
            // set hintStep to 4, so the cycle is: context hint, then steps 5 to 11, then the
            // context hint again.
            ++this.hintStep;
            if (this.hintStep >= 12) {
                this.hintStep = 0;
            }
            String hint = null;
            switch (this.hintStep) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4: {
                    // In the wave states the context hint is the general text 181 at a fixed
                    // height instead of one about the cursor.
                    if (GameEngine.state != 8 && GameEngine.state != 29) {
                        final Tower tower;
                        if ((tower = this.getSelectedTower()) != null) {
                            if (TowerInfo.isTrap(tower.type)) {
                                hint = Texts.text[141];
                            }
                            else if (!this.hintPointsAtTower) {
                                final int screenX = tower.toScreenX(tower.getCenterX());
                                final int screenY = tower.toScreenY(tower.getCenterY());
                                final int range = tower.getRange();
                                // Offsets of the tower's screen position from the screen centre at
                                // 88, 110 decide which range edge the arrow points at.
                                final int dx = Math.abs(screenX - 88);
                                final int dy = Math.abs(screenY - 110);
                                // A tower at screen x 40, y 100 gives dx 48 and dy 10. Since dx >=
                                // dy and dx < 88, the arrow aims at centre x + range, the range
                                // edge on the screen-centre side.
                                if (dx >= dy && dx < 88) {
                                    Log.print("Hint RADIUS X");
                                    hint = Texts.text[183];
                                    this.hintPointsAtTower = true;
                                    this.hintTargetY = tower.getCenterY();
                                    if (screenX <= 88) {
                                        this.hintTargetX = tower.getCenterX() + range;
                                    }
                                    else {
                                        this.hintTargetX = tower.getCenterX() - range;
                                    }
                                }
                                else if (dy > dx && dy < 110) {
                                    Log.print("Hint RADIUS Y");
                                    hint = Texts.text[183];
                                    this.hintPointsAtTower = true;
                                    this.hintTargetX = tower.getCenterX();
                                    if (screenY <= 110) {
                                        this.hintTargetY = tower.getCenterY() + range;
                                    }
                                    else {
                                        this.hintTargetY = tower.getCenterY() - range;
                                    }
                                }
                                else {
                                    Log.print("Hint TOWER");
                                    hint = Texts.text[140];
                                    this.hintPointsAtTower = false;
                                }
                            }
                            else {
                                Log.print("Hint TOWER");
                                hint = Texts.text[140];
                                this.hintPointsAtTower = false;
                            }
                        }
                        else if (this.currentMap.isFreeCell(this.cursorX[this.activePlayer], this.cursorY[this.activePlayer])) {
                            hint = Texts.text[137];
                        }
                        else if (this.currentMap.isPathCell(this.cursorX[this.activePlayer], this.cursorY[this.activePlayer])) {
                            hint = Texts.text[139];
                        }
                        else {
                            hint = Texts.text[138];
                        }
                        // Unless the arrow aims at a range edge, it aims at the cursor cell's
                        // point.
                        if (!this.hintPointsAtTower) {
                            this.hintTargetX = this.cursorX[this.activePlayer] + 1 << GameMap.tileShift;
                            this.hintTargetY = this.cursorY[this.activePlayer] + 1 << GameMap.tileShift;
                        }
                    }
                    else {
                        hint = Texts.text[181];
                        this.hintY = 55;
                    }
                    // Forces the following hint to be step 5, whatever context step was reached.
                    this.hintStep = 4;
                    break;
                }
                case 5: {
                    if (GameEngine.state != 8 && GameEngine.state != 29) {
                        hint = Texts.text[142];
                    }
                    else {
                        hint = Texts.text[180];
                    }
                    this.hintY = 55;
                    break;
                }
                case 6: {
                    hint = Texts.text[143];
                    this.hintY = 55;
                    break;
                }
                case 7: {
                    hint = Texts.text[144];
                    this.hintY = 55;
                    break;
                }
                case 8: {
                    hint = Texts.text[145];
                    final GameInfo gameInfo = this.getGameInfo(GameEngine.levelType);
                    // Points the arrow at the active player's spawn start, in world pixels.
                    this.hintTargetX = gameInfo.startX[this.activePlayer];
                    this.hintTargetY = gameInfo.startY[this.activePlayer];
                    break;
                }
                case 9: {
                    if (GameEngine.state != 8 && GameEngine.state != 29) {
                        hint = Texts.text[146];
                        this.hintY = 110;
                        break;
                    }
                    if (this.waveEnding) {
                        hint = Texts.text[182];
                        this.hintY = 110;
                        break;
                    }
                    // In the wave states without a wave end, step 9 shows the step-10 text and
                    // jumps to 10, so that text is not shown twice in a row.
                    this.hintStep = 10;
                    hint = Texts.text[147];
                    this.hintY = 110;
                    break;
                }
                case 10: {
                    hint = Texts.text[147];
                    this.hintY = 110;
                    break;
                }
                case 11: {
                    hint = Texts.text[168];
                    this.hintY = 110;
                    break;
                }
                default: {
                    break;
                }
            }
            // Wrapped to the 88-pixel width of the box drawn by drawHint; hintHeight is what that
            // box adds its padding to.
            this.hintLines = TextUtil.wrap(hint, GameCanvas.font, 88);
            this.hintHeight = this.hintLines.length * GameCanvas.font.getHeight();
        }
        catch (Exception ex) {
            Log.print(new StringBuffer().append("Engine::choiseHint [").append(this.hintStep).append("] = ").append(ex).toString());
        }
    }
    
    // Draws the hint box and an arrow from the box to the point the hint refers to.
    private void drawHint(final Graphics graphics) {
        final int paddingX = Panel.paddingX();
        final int paddingY = Panel.paddingY(true);
        // The box spans x 44 to 132 plus padding on each side, centred on the screen's x of 88.
        final int boxX = 44 - paddingX;
        int boxY = this.hintY - paddingY;
        final int boxWidth = 88 + paddingX + paddingX;
        final int boxHeight = this.hintHeight + paddingY + paddingY;
        int targetX = 0;
        int targetY = 0;
        int startY = 0;
        int startX = boxX + (boxWidth >> 1);
        switch (this.hintStep) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: {
                if (GameEngine.state != 8 && GameEngine.state != 29) {
                    targetX = this.hintTargetX - this.cameraX + 88;
                    // World target minus camera plus half the view gives screen coordinates. A
                    // target in the upper half moves the box two tiles below the centre with the
                    // arrow leaving its top; otherwise the box sits at y 27 with the arrow leaving
                    // its bottom.
                    if ((targetY = this.hintTargetY - this.cameraY + 110) <= 110) {
                        this.hintY = 110 + (GameMap.tileSize << 1);
                        startY = boxY = this.hintY - paddingY;
                        break;
                    }
                    this.hintY = 27;
                    startY = (boxY = this.hintY - paddingY) + boxHeight;
                    break;
                }
                // In the wave states the context arrow runs from the box's right edge to the
                // middle of the screen's right side.
                targetX = 176;
                targetY = 110;
                startY = boxY + (boxHeight >> 1);
                startX = boxX + boxWidth;
                break;
            }
            case 5: {
                targetX = 0;
                targetY = 110;
                startY = boxY + (boxHeight >> 1);
                startX = boxX;
                break;
            }
            case 6: {
                targetX = 0;
                targetY = 0;
                startY = boxY;
                break;
            }
            case 7: {
                targetX = 176;
                targetY = 0;
                startY = boxY;
                break;
            }
            case 8: {
                targetX = this.hintTargetX - this.cameraX + 88;
                if ((targetY = this.hintTargetY - this.cameraY + 110) <= 110) {
                    this.hintY = 110 + (GameMap.tileSize << 1);
                    startY = boxY = this.hintY - paddingY;
                    break;
                }
                this.hintY = 27;
                startY = (boxY = this.hintY - paddingY) + boxHeight;
                break;
            }
            case 9: {
                targetX = 0;
                targetY = 220;
                // The box is raised 55 pixels whenever its bottom reaches the screen bottom. hintY
                // keeps the change, so this repeats on later frames until the box fits.
                if (boxY + boxHeight >= 220) {
                    this.hintY -= 55;
                    boxY = this.hintY - paddingY;
                }
                startY = boxY + boxHeight;
                break;
            }
            case 10:
            case 11: {
                targetX = 176;
                targetY = 220;
                if (boxY + boxHeight >= 220) {
                    this.hintY -= 55;
                    boxY = this.hintY - paddingY;
                }
                startY = boxY + boxHeight;
                break;
            }
            default: {
                break;
            }
        }
        // Draws only when the target lies on the 176 by 220 screen, and, for a range-edge hint,
        // while a tower is still selected.
        if (targetX >= 0 && targetX <= 176 && targetY >= 0 && targetY <= 220 && (!this.hintPointsAtTower || this.getSelectedTower() != null)) {
            final Sprite[] arrow = TowerInfo.getSprites(2);
            for (int i = 0; i < 10; ++i) {
                // Ten points are interpolated from start to target: from x 88 to 148, point 5 is
                // (5*148 + 5*88) / 10 = 118.
                final int x = (i * targetX + (10 - i) * startX) / 10;
                final int y = (i * targetY + (10 - i) * startY) / 10;
                // The arrow frame grows along the line: with five frames, points 0 to 9 use frames
                // 0,0,1,1,2,2,3,3,4,4, and the last frame is drawn again at the target.
                arrow[i * arrow.length / 10].draw(graphics, x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
            arrow[arrow.length - 1].draw(graphics, targetX, targetY, Graphics.HCENTER | Graphics.VCENTER);
            graphics.setColor(GameEngine.selectColor);
            Panel.draw(graphics, boxX, boxY, boxWidth, boxHeight, true, true);
            int lineY = this.hintY;
            for (int j = 0; j < this.hintLines.length; ++j) {
                GameCanvas.font.drawString(graphics, this.hintLines[j], 88, lineY, Graphics.TOP | Graphics.HCENTER);
                lineY += GameCanvas.font.getHeight();
            }
            return;
        }
        // A hint that can't be drawn zeroes its timer, so updateHintTimer ends the display on the
        // next frame.
        this.hintTimer = 0;
    }
    
    private void drawIndicator(final Graphics graphics, final int value, final int max) {
        try {
            // Centres the bar frame horizontally. The fill starts 9 pixels in and is 80 * value /
            // max wide, so 10 of 20 gives 40 pixels, tiled in segment-width steps that can run up
            // to one segment past that end. A max of 0 throws and is logged.
            final int x = (176 - this.indicatorSprites[0].width) / 2;
            this.indicatorSprites[0].draw(graphics, x, 183, Graphics.TOP | Graphics.LEFT);
            int barX = x + 9;
            final int barEnd = barX + 80 * value / max;
            for (; barX < barEnd; barX += this.indicatorSprites[1].width) {
                this.indicatorSprites[1].draw(graphics, barX, 187, Graphics.TOP | Graphics.LEFT);
            }
        }
        catch (Exception ex) {
            Log.print(new StringBuffer().append("Engine::drawIndicators = ").append(ex).toString());
        }
    }
    
    private void drawCursor(final Graphics graphics) {
        final int size = Globals.cellSize << 1;
        // The cursor sprite is drawn one cellSize right of the cell's top-left screen point.
        final int x = (this.cursorX[this.activePlayer] << Globals.cellShift) - this.cameraX + 88;
        final int y = (this.cursorY[this.activePlayer] << Globals.cellShift) - this.cameraY + 110;
        this.uiSprites[0].draw(graphics, x + (size >> 1), y, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Outlines the cursor cell as a square twice cellSize wide, in the valid colour when building
     * is allowed or an own tower is selected, and in the blocked colour otherwise.
     */
    private void drawSelector(final Graphics graphics) {
        try {
            final int width = Globals.cellSize << 1;
            final int height = Globals.cellSize << 1;
            final int x = (this.cursorX[this.activePlayer] << Globals.cellShift) - this.cameraX + 88;
            final int y = (this.cursorY[this.activePlayer] << Globals.cellShift) - this.cameraY + 110;
            if (this.canBuildSelected) {
                graphics.setColor(GameEngine.validColor);
            }
            else {
                if (this.getSelectedTower() != null) {
                    graphics.setColor(GameEngine.validColor);
                }
                else {
                    graphics.setColor(GameEngine.blockedColor);
                }
            }
            graphics.drawRect(x, y, width, height);
        }
        catch (Exception ex) {
            Log.print(new StringBuffer().append("Engine::drawSelector = ").append(ex).toString());
        }
    }
    
    /**
     * Shown only in the placement states 7, 24 and 28. Traps are centred on the cell point, while
     * other towers are drawn with their bottom one cell lower, so they rise above the cell.
     */
    private void drawPlacementPreview(final Graphics graphics) {
        if (GameEngine.state != 7 && GameEngine.state != 24 && GameEngine.state != 28) {
            return;
        }
        final int x = (this.cursorX[this.activePlayer] + 1 << Globals.cellShift) - this.cameraX + 88;
        if (TowerInfo.isTrap(this.selectedTowerType)) {
            TowerInfo.getSprite(this.selectedTowerType, false).draw(graphics, x, (this.cursorY[this.activePlayer] + 1 << Globals.cellShift) - this.cameraY + 110, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        TowerInfo.getSprite(this.selectedTowerType, false).draw(graphics, x, (this.cursorY[this.activePlayer] + 2 << Globals.cellShift) - this.cameraY + 110, Graphics.BOTTOM | Graphics.HCENTER);
    }
    
    private void drawPlayerBar(final Graphics graphics) {
        final short width = this.uiSprites[3].width;
        final GameInfo gameInfo = this.getGameInfo(GameEngine.levelType);
        // Build time left as a bar up to 46 pixels high: with buildTime 20, 10000 ms left gives 46
        // * 10000 / 20000 = 23 pixels, filled upward from y 133.
        final int barHeight = 46 * this.buildTimers[this.activePlayer] / (gameInfo.buildTime * 1000);
        graphics.setColor(255);
        if (this.activePlayer == 0) {
            this.uiSprites[3].draw(graphics, 0, 110, Graphics.VCENTER | Graphics.LEFT);
            // + binds tighter than >>, so the y is (220 + sprite height) / 2, just below the
            // vertically centred panel.
            this.uiSprites[10].draw(graphics, 0, 220 + this.uiSprites[3].height >> 1, Graphics.TOP | Graphics.LEFT);
            graphics.fillRect((width >> 1) - 1, 133 - barHeight, 3, barHeight);
            return;
        }
        // Player 1's bar mirrors player 0's at the right screen edge.
        this.uiSprites[3].draw(graphics, 176, 110, Graphics.VCENTER | Graphics.RIGHT);
        this.uiSprites[10].draw(graphics, 176, 220 + this.uiSprites[3].height >> 1, Graphics.TOP | Graphics.RIGHT);
        graphics.fillRect(176 - (width >> 1) - 1, 133 - barHeight, 3, barHeight);
    }
    
    private void drawWaveBar(final Graphics graphics) {
        try {
            this.uiSprites[4].draw(graphics, 176, 110, Graphics.VCENTER | Graphics.RIGHT);
            // The mobs gauge uses 60 percent of the panel height: a 50-pixel panel gives 30.
            final int barHeight = this.uiSprites[4].height * 6 / 10;
            final short width = this.uiSprites[4].width;
            final int bottom;
            int y = bottom = 220 + barHeight >> 1;
            // Height filled in proportion to living mobs: 30 pixels with 4 of 12 mobs alive gives
            // 10, tiled upward from the bottom.
            final int filled = barHeight * this.aliveUnits / this.mobs.length;
            for (; y > bottom - filled; y -= this.uiSprites[5].height) {
                this.uiSprites[5].draw(graphics, 176 - (width >> 1), y, Graphics.BOTTOM | Graphics.HCENTER);
            }
            this.uiSprites[3].draw(graphics, 0, 110, Graphics.VCENTER | Graphics.LEFT);
            this.uiSprites[11].draw(graphics, 0, 220 + this.uiSprites[3].height >> 1, Graphics.TOP | Graphics.LEFT);
            final short livesWidth = this.uiSprites[3].width;
            // Lives are drawn against a full scale of 100: 50 lives give 23 of 46 pixels.
            final int livesHeight = 46 * this.lives / 100;
            graphics.setColor(16711680);
            graphics.fillRect((livesWidth >> 1) - 1, 133 - livesHeight, 3, livesHeight);
        }
        catch (Exception ex) {
            Log.print(new StringBuffer().append("Engine::drawBars = ").append(ex).toString());
        }
    }
    
    private void drawBottomLabels(final Graphics graphics) {
        GameCanvas.font.drawString(graphics, Texts.text[28], 5, 217, Graphics.BOTTOM | Graphics.LEFT);
        GameCanvas.font.drawString(graphics, Texts.text[29], 171, 217, Graphics.BOTTOM | Graphics.RIGHT);
    }
    
    private void drawUpgradeButton(final Graphics graphics) {
        this.uiSprites[6].draw(graphics, 171, 217, Graphics.BOTTOM | Graphics.RIGHT);
    }
    
    /**
     * With an own tower selected the sell button is shown; otherwise the build button, crossed out
     * when the cell can't be built on.
     */
    private void drawSellButton(final Graphics graphics) {
        if (this.selectedKey.intValue() != 0) {
            this.uiSprites[9].draw(graphics, 5, 217, Graphics.BOTTOM | Graphics.LEFT);
            return;
        }
        this.uiSprites[8].draw(graphics, 5, 217, Graphics.BOTTOM | Graphics.LEFT);
        if (!this.canBuildSelected) {
            // crossed-out circle over the build button
            graphics.setColor(GameEngine.blockedColor);
            final int radius = Math.max(this.uiSprites[8].width, this.uiSprites[8].height) >> 1;
            final int centerX = 5 + (this.uiSprites[8].width >> 1);
            final int centerY = 217 - (this.uiSprites[8].height >> 1);
            graphics.drawArc(centerX - radius, centerY - radius, radius << 1, radius << 1, 0, 360);
            // 5/7 is close to 1/sqrt(2), so the diagonal ends lie about on the circle.
            final int offset = radius * 5 / 7;
            graphics.drawLine(centerX - offset, centerY - offset, centerX + offset, centerY + offset);
        }
    }
    
    private boolean isVisible(final Tower tower) {
        // Only upper bounds are tested, relative to the camera. Towers left of or above the view
        // still reach draw and are cut by the clip set in render.
        if ((tower.cellX << Globals.cellShift) - this.cameraX <= 176 && (tower.cellY << Globals.cellShift) - this.cameraY <= 220) {
            return true;
        }
        return false;
    }
    
    private void drawTowers(final Graphics graphics) {
        final Tower selected = this.getSelectedTower();
        if (this.drawList != null) {
            for (int i = 0; i < this.drawList.size(); ++i) {
                final Tower tower;
                if (this.isVisible(tower = (Tower)this.drawList.elementAt(i))) {
                    tower.draw(graphics);
                    // The selected non-trap tower gets a disc with its level counted from 1,
                    // except in the wave states 5 and 8.
                    if (tower == selected && GameEngine.state != 8 && GameEngine.state != 5 && !TowerInfo.isTrap(tower.type)) {
                        graphics.setColor(GameEngine.selectColor);
                        final int x = tower.toScreenX(tower.getCenterX());
                        final int y = tower.toScreenY(tower.getCenterY());
                        final byte size = Globals.cellSize;
                        graphics.fillArc(x - (size >> 1), y - (size >> 1), size, size, 0, 360);
                        GameCanvas.font.drawString(graphics, String.valueOf(tower.level + 1), x, y, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
        }
    }
    
    /**
     * Drawn in a separate pass after the mobs, so the shots appear on top of them.
     */
    private void drawTowerOverlays(final Graphics graphics) {
        if (this.drawList != null) {
            for (int i = 0; i < this.drawList.size(); ++i) {
                if (this.isVisible((Tower)this.drawList.elementAt(i))) {
                    ((Tower)this.drawList.elementAt(i)).drawShots(graphics);
                }
            }
        }
    }
    
    /**
     * Bubble sorts drawOrder by y every frame, then draws lower mobs last so they overlap higher
     * ones. Mobs with y 50, 20 and 30 are drawn in order 1, 2, 0.
     */
    private void drawMobs(final Graphics graphics) {
        for (int i = 0; i < this.mobs.length; ++i) {
            for (int j = 0; j < this.mobs.length - 1; ++j) {
                if (this.mobs[this.drawOrder[j]].y > this.mobs[this.drawOrder[j + 1]].y) {
                    final int swap = this.drawOrder[j];
                    this.drawOrder[j] = this.drawOrder[j + 1];
                    this.drawOrder[j + 1] = swap;
                }
            }
        }
        for (int k = 0; k < this.mobs.length; ++k) {
            this.mobs[this.drawOrder[k]].draw(graphics);
        }
    }
    
    private void drawHud(final Graphics graphics) {
        this.uiSprites[1].draw(graphics, 0, 0, Graphics.TOP | Graphics.LEFT);
        this.uiSprites[2].draw(graphics, 176, 0, Graphics.TOP | Graphics.RIGHT);
        // The wave is shown counting from 1, and the gold shown is the active player's.
        GameCanvas.font.drawString(graphics, String.valueOf(this.levelIndex + 1), 176 - GameCanvas.font.charWidth(' '), 2, Graphics.TOP | Graphics.RIGHT);
        GameCanvas.font.drawString(graphics, String.valueOf(this.getGold()), 15, 2, Graphics.TOP | Graphics.LEFT);
        // In the two-player mode a label with the active player's number, 1 or 2, is shown during
        // building and placing.
        if (this.isMultiplayer() && (GameEngine.state == 4 || GameEngine.state == 7)) {
            GameCanvas.font.drawString(graphics, new StringBuffer().append("\u0418\u0433\u0440\u043e\u043a ").append(this.activePlayer + 1).toString(), 88, this.uiSprites[2].height + 2, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    public final void drawLoading(final Graphics graphics) {
        // Progress of initStep out of its 20 steps.
        this.drawIndicator(graphics, this.stepIndex, 20);
    }
    
    /**
     * Draws the frame for the current state inside a 176 by 220 clip; states without a case draw
     * nothing here.
     */
    public final void render(final Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        try {
            switch (GameEngine.state) {
                case 1: {
                    this.drawIndicator(graphics, Globals.loadProgress, 8);
                    break;
                }
                case 4:
                case 6:
                case 21:
                case 22:
                case 25:
                case 26:
                case 27:
                case 29: {
                    this.currentMap.draw(graphics);
                    final Tower selected;
                    if ((selected = this.getSelectedTower()) != null && !TowerInfo.isTrap(selected.type)) {
                        selected.drawRange(graphics);
                    }
                    // States 21 and 22 outline the marker tower's cell so the player knows where
                    // to go.
                    if (GameEngine.state == 21 || GameEngine.state == 22) {
                        final int width = Globals.cellSize << 1;
                        final int height = Globals.cellSize << 1;
                        final int x = (this.selectedTower.cellX << Globals.cellShift) - this.cameraX + 88;
                        final int y = (this.selectedTower.cellY << Globals.cellShift) - this.cameraY + 110;
                        graphics.setColor(16776960);
                        graphics.drawRect(x, y, width, height);
                    }
                    this.drawSelector(graphics);
                    this.drawTowers(graphics);
                    this.drawCursor(graphics);
                    this.drawSellButton(graphics);
                    this.drawUpgradeButton(graphics);
                    this.drawHud(graphics);
                    this.drawPlayerBar(graphics);
                    if (GameCanvas.hintsEnabled && this.hintPhase == 1) {
                        this.drawHint(graphics);
                    }
                    break;
                }
                case 5:
                case 8:
                case 10: {
                    this.currentMap.draw(graphics);
                    this.drawTowers(graphics);
                    this.drawMobs(graphics);
                    this.drawTowerOverlays(graphics);
                    this.drawHud(graphics);
                    this.drawWaveBar(graphics);
                    this.drawUpgradeButton(graphics);
                    // The fast-forward icon blinks with waveDelay cycling in state 8, and in state
                    // 5 it shows until the pause is almost over.
                    if (this.waveEnding && this.waveDelay > 500) {
                        this.uiSprites[7].draw(graphics, 5, 217, Graphics.BOTTOM | Graphics.LEFT);
                        this.uiSprites[7].draw(graphics, 5 + this.uiSprites[7].width, 217, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    if (GameCanvas.hintsEnabled && this.hintPhase == 1) {
                        this.drawHint(graphics);
                    }
                    break;
                }
                case 7:
                case 23:
                case 24:
                case 28: {
                    this.currentMap.draw(graphics);
                    if (GameEngine.state == 24) {
                        final int width = Globals.cellSize << 1;
                        final int height = Globals.cellSize << 1;
                        final int x = (this.selectedTower.cellX << Globals.cellShift) - this.cameraX + 88;
                        final int y = (this.selectedTower.cellY << Globals.cellShift) - this.cameraY + 110;
                        graphics.setColor(16776960);
                        graphics.drawRect(x, y, width, height);
                    }
                    this.drawSelector(graphics);
                    this.drawTowers(graphics);
                    this.drawPlacementPreview(graphics);
                    this.drawBottomLabels(graphics);
                    this.drawHud(graphics);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        catch (Exception ex) {
            Log.print(new StringBuffer().append("Engine::render = ").append(ex).toString());
        }
    }
    
    public final int getTowerPrice(final int type) {
        return this.getTowerInfo(type).prices[0];
    }
    
    /**
     * Returns false only in the two-player mode while player 0 is active; it is true in every
     * other mode.
     */
    public final boolean isMyTurn() {
        if (this.isMultiplayer() && this.activePlayer != 1) {
            return false;
        }
        return true;
    }
    
    /**
     * Returns null for no selection; the public accessors below dereference the result and so need
     * a tower to be selected.
     */
    private Tower getSelectedTower() {
        if (this.selectedKey.intValue() == 0) {
            return null;
        }
        return (Tower)this.towers.get(this.selectedKey);
    }
    
    // Keys must fit into a byte; 0 means no free key.
    private byte getFreeKey() {
        final int key;
        // 127 is the largest byte value, so a highest key of 127 leaves no free key even after
        // lower keys are freed.
        if ((key = this.computeNextKey()) > 127) {
            return 0;
        }
        return (byte)key;
    }
    
    /**
     * Returns one more than the highest key in use, without filling gaps: keys {1, 2, 5} give 6,
     * and an empty table gives 1.
     */
    private int computeNextKey() {
        if (this.towers == null) {
            return 1;
        }
        final Enumeration keys;
        if ((keys = this.towers.keys()) == null) {
            return 1;
        }
        int max = 0;
        while (keys.hasMoreElements()) {
            final int key = ((Integer)keys.nextElement()).intValue();
            if (max < key) {
                max = key;
            }
        }
        return max + 1;
    }
    
    public final int getGold() {
        if (this.activePlayer == 0) {
            return this.goldPlayerOne;
        }
        return this.goldPlayerTwo;
    }
    
    /**
     * A negative amount charges the player; a player index other than 0 or 1 changes nothing.
     */
    public final void addGold(final int player, final int amount) {
        switch (player) {
            case 0: {
                this.goldPlayerOne += amount;
                return;
            }
            case 1: {
                this.goldPlayerTwo += amount;
                return;
            }
            default: {
                return;
            }
        }
    }
    
    /**
     * Range, damage and fire rate are read from the tower's type entry at its current level; a
     * tower must be selected.
     */
    public final int getSelectedTowerRange() {
        final Tower selected = this.getSelectedTower();
        return this.getTowerInfo(selected.type).ranges[selected.level];
    }
    
    public final int getSelectedTowerDamage() {
        final Tower selected = this.getSelectedTower();
        return this.getTowerInfo(selected.type).damages[selected.level];
    }
    
    public final int getSelectedTowerFireRate() {
        final Tower selected = this.getSelectedTower();
        return this.getTowerInfo(selected.type).fireRates[selected.level];
    }
    
    public final boolean selectedTowerTargetsAir() {
        return this.getSelectedTower().hitsAir;
    }
    
    public final boolean selectedTowerTargetsGround() {
        return this.getSelectedTower().hitsGround;
    }
    
    public final int getSelectedTowerCost() {
        return this.getTowerInfo(this.getSelectedTower().type).cost;
    }
    
    public final int getSelectedTowerLevel() {
        return this.getSelectedTower().level;
    }
    
    /**
     * Sets the static state shared by every engine; the next update acts on it.
     */
    public final void setState(final int state) {
        GameEngine.state = state;
    }
    
    public final int getLevelType() {
        return GameEngine.levelType;
    }
    
    public final boolean isMultiplayer() {
        return GameEngine.levelType == 2;
    }
    
    /**
     * Computes this wave's roll points from the current towers, subtracts the reserved start gold
     * once, arms a 1000 ms delay and hands over to state 10, which pans to the spawn before the
     * wave starts.
     */
    public final void nextWave() {
        this.findRollPositions();
        this.goldPlayerOne -= this.reservedGoldOne;
        this.goldPlayerTwo -= this.reservedGoldTwo;
        this.reservedGoldOne = 0;
        this.reservedGoldTwo = 0;
        this.waveDelay = 1000;
        GameEngine.state = 10;
    }
    
    public final int getSelectedTowerMaxLevel() {
        return this.getTowerInfo(this.getSelectedTower().type).maxLevel;
    }
    
    /**
     * Stores the text and the state to return to; state 6 holds until the player confirms and then
     * restores nextState.
     */
    private void showMessage(final String message, final byte nextState) {
        GameEngine.message = message;
        GameEngine.state = 6;
        this.canvas.onMessageShown();
        GameEngine.messageNextState = nextState;
    }
    
    private void clearMessage() {
        GameEngine.message = null;
        this.canvas.onMessageHidden();
    }
    
    public static final int getState() {
        return GameEngine.state;
    }
    
    /**
     * Same path and free-cell test as placement in updateSelection, but without the range limit;
     * the cell is the active player's cursor cell.
     */
    public final boolean canPlaceType(final int type) {
        final TowerInfo info = this.getTowerInfo(type);
        return (this.currentMap.isPathCell(this.cursorX[this.activePlayer], this.cursorY[this.activePlayer]) && info.onPath) || (!info.onPath && this.currentMap.isFreeCell(this.cursorX[this.activePlayer], this.cursorY[this.activePlayer]));
    }
    
    public final int getCurrentState() {
        return GameEngine.state;
    }
}
