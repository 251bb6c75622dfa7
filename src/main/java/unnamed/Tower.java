/*
 * Holds one placed tower or trap: its block, level and owner, with flags copied from its TowerInfo
 * type when created. update counts the reload and shot timers down by the elapsed milliseconds,
 * isReady reports when the reload has run out, and shoot hits a mob and restarts the reload from
 * the level's fire rate. Drawing maps world pixels to the screen around the engine camera and
 * shows the sprite, the shot line while shotTime lasts, and the range circle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// A tower or trap standing on the 2 x 2 block whose top-left cell is cellX, cellY.
public final class Tower
{
    private static final int SLOW_TIME = 2000;
    private static final int POISON_TIME = 3000;
    private static final int SHOT_TIME = 150;
    private final GameEngine engine;
    private final TowerInfo info;
    public int cellX;
    public int cellY;
    public int level;
    public int type;
    public int owner;
    public boolean temporary;
    public boolean hitsAir;
    public boolean hitsGround;
    public int targetMode;
    public int kind;
    // Milliseconds until the next shot.
    private int reload;
    // Milliseconds that the last shot stays drawn.
    private int shotTime;
    private Mob target;
    
    public Tower(final int type, final int cellX, final int cellY, final GameEngine engine, final int owner) {
        this.engine = engine;
        this.info = engine.getTowerInfo(type);
        this.type = type;
        this.cellX = cellX;
        this.cellY = cellY;
        this.owner = owner;
        this.level = 0;
        // These are copies of the type's values, so changing them on one tower leaves the type and
        // other towers unchanged.
        this.temporary = this.info.temporary;
        this.hitsAir = this.info.hitsAir;
        this.hitsGround = this.info.hitsGround;
        this.targetMode = this.info.targetMode;
        this.kind = this.info.kind;
    }
    
    public final void setLevel(final int level) {
        this.level = level;
    }
    
    public final int getCenterX() {
        // Shift binds looser than plus, so this is (cellX + 1) << cellShift, the pixel at the
        // shared corner of the 2 x 2 block, which is its centre; if cellShift were 4, cellX 3
        // would give 64.
        return this.cellX + 1 << Globals.cellShift;
    }
    
    public final int getCenterY() {
        return this.cellY + 1 << Globals.cellShift;
    }
    
    public final int getRange() {
        // level indexes the per-level arrays, so it must stay below maxLevel, the limit canUpgrade
        // keeps.
        return this.info.ranges[this.level];
    }
    
    public final boolean canUpgrade() {
        return this.level < this.info.maxLevel - 1;
    }
    
    public final int toScreenX(final int pixel) {
        // The camera position lands at screen point 88, 110.
        return pixel - this.engine.cameraX + 88;
    }
    
    public final int toScreenY(final int pixel) {
        return pixel - this.engine.cameraY + 110;
    }
    
    public final void update(final long delta) {
        if (this.reload > 0) {
            // The timers may go below zero; isReady and the drawing code only test whether they
            // are above zero.
            this.reload -= (int)delta;
        }
        if (this.shotTime > 0) {
            this.shotTime -= (int)delta;
        }
    }
    
    public final boolean isReady() {
        return this.reload <= 0;
    }
    
    // Kind 1 also slows the mob and kind 2 only poisons it, for a fixed time; a kill pays the owner.
    public final void shoot(final Mob mob) {
        // E.g. a fire rate of 500 with update deltas of 50 makes the tower ready again after ten
        // updates.
        this.reload = this.info.fireRates[this.level];
        this.shotTime = Tower.SHOT_TIME;
        this.target = mob;
        final int damage = this.info.damages[this.level];
        // Kind 2 returns here, so its damage goes only through poison and hurt is never called for
        // it.
        if (this.kind == 2) {
            mob.poison(damage, Tower.POISON_TIME, this.owner);
            return;
        }
        if (this.kind == 1) {
            mob.slow(Tower.SLOW_TIME);
        }
        mob.hurt(damage, this.owner);
    }
    
    // Towers stand bottom-centre on their block, traps lie centred on it.
    public final void draw(final Graphics graphics) {
        final Sprite sprite = TowerInfo.getSprite(this.type, this.shotTime > 0);
        if (this.info.onPath) {
            sprite.draw(graphics, this.toScreenX(this.getCenterX()), this.toScreenY(this.getCenterY()), Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        // cellY + 2 is the block's bottom edge, so the tower's base sits on its lower boundary.
        sprite.draw(graphics, this.toScreenX(this.getCenterX()), this.toScreenY(this.cellY + 2 << Globals.cellShift), Graphics.BOTTOM | Graphics.HCENTER);
    }
    
    public final void drawShots(final Graphics graphics) {
        // The target is kept after the shot, so the line follows the mob's current position for
        // the 150 ms.
        if (this.shotTime > 0 && this.target != null) {
            graphics.setColor(16776960);
            graphics.drawLine(this.toScreenX(this.getCenterX()), this.toScreenY(this.getCenterY()), this.toScreenX(this.target.x), this.toScreenY(this.target.y));
        }
    }
    
    public final void drawRange(final Graphics graphics) {
        final int range = this.getRange();
        graphics.setColor(GameEngine.validColor);
        // drawArc takes a bounding box, so its corner is the centre minus range and its size twice
        // the range.
        graphics.drawArc(this.toScreenX(this.getCenterX()) - range, this.toScreenY(this.getCenterY()) - range, range << 1, range << 1, 0, 360);
    }
}
