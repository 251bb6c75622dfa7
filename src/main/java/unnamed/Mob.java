/*
 * A mob takes its speed, health, reward and flags from MonsterInfo, with health and reward scaled
 * by level. It stays inactive until spawn and then, on each update, applies poison, slowing and
 * walking, keeping millisecond remainders so that slow speeds still move. Death reports the reward
 * through onMobKilled; reaching the last waypoint reports through onMobEscaped.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A monster walking the waypoints of its path from its start point. Type 6 is the engine's dummy:
 * it has no MonsterInfo, is active from construction, moves one pixel per update and reports
 * nothing at the exit.
 */
public final class Mob
{
    public static final int DUMMY = 6;
    private final GameEngine engine;
    private final int type;
    private final int[] path;
    private int waypoint;
    private boolean active;
    private boolean variant;
    private int speed;
    private int health;
    private int reward;
    private boolean slowable;
    // Milliseconds times pixels per second not yet walked.
    private int walkRest;
    private int slowTime;
    private int poisonTime;
    private int poisonDamage;
    private int poisonOwner;
    private int poisonRest;
    public int x;
    public int y;
    public int pathIndex;
    public boolean flying;
    public boolean ignoresTraps;
    public boolean passedRollPoint;
    
    public Mob(final int type, final int level, final GameEngine engine, final int x, final int y, final int pathIndex) {
        this.engine = engine;
        this.type = type;
        this.x = x;
        this.y = y;
        this.pathIndex = pathIndex;
        this.path = engine.currentMap.paths[pathIndex];
        this.waypoint = 0;
        this.passedRollPoint = false;
        // A dummy skips MonsterInfo, so its speed, health and flags keep their default values.
        this.active = type == Mob.DUMMY;
        if (!this.active) {
            final MonsterInfo info = engine.getMonsterInfo(type);
            this.speed = info.speed;
            // For example, base health 100 with a step of 20 at level 2 gives 140.
            this.health = info.health + level * info.healthStep;
            this.reward = info.reward + level * info.rewardStep;
            this.flying = info.flying;
            this.ignoresTraps = info.ignoresTraps;
            this.slowable = info.slowable;
        }
    }
    
    // A variant mob has its own image and takes all lives when it escapes.
    public final void setVariant(final boolean variant) {
        this.variant = variant;
    }
    
    public final void spawn() {
        this.active = true;
    }
    
    public final boolean isActive() {
        return this.active;
    }
    
    public final boolean isSlowed() {
        return this.slowTime > 0;
    }
    
    public final boolean canBeSlowed() {
        return this.slowable;
    }
    
    public final boolean isPoisoned() {
        return this.poisonTime > 0;
    }
    
    public final void slow(final int time) {
        if (this.slowable) {
            this.slowTime = time;
        }
    }
    
    // Poison takes damage per second for the given time, credited to the player.
    public final void poison(final int damage, final int time, final int player) {
        this.poisonDamage = damage;
        this.poisonTime = time;
        this.poisonOwner = player;
    }
    
    public final void hurt(final int damage, final int player) {
        // Inactive mobs ignore damage, so a kill is reported only once.
        if (!this.active) {
            return;
        }
        this.health -= damage;
        if (this.health <= 0) {
            this.active = false;
            this.engine.onMobKilled(this.reward, player);
        }
    }
    
    public final void update(final long delta) {
        if (!this.active) {
            return;
        }
        if (this.type == Mob.DUMMY) {
            this.walk(1);
            return;
        }
        if (this.poisonTime > 0) {
            // Damage builds up as damage times milliseconds: 10 per second over 250 ms adds 2500,
            // which deals 2 and keeps 500.
            this.poisonTime -= (int)delta;
            this.poisonRest += this.poisonDamage * (int)delta;
            this.hurt(this.poisonRest / 1000, this.poisonOwner);
            this.poisonRest %= 1000;
        }
        int speed = this.speed;
        if (this.slowTime > 0) {
            this.slowTime -= (int)delta;
            // While slowed, the mob moves at half speed, rounded down.
            speed >>= 1;
        }
        this.walkRest += speed * (int)delta;
        this.walk(this.walkRest / 1000);
        this.walkRest %= 1000;
    }
    
    // Walks along the axis-parallel legs between waypoints; past the last one the mob has escaped.
    private void walk(final int distance) {
        int pixels = distance;
        // Each step covers x first, then y with the pixels left over, and moves on to the next
        // waypoint within the same call when pixels remain.
        while (pixels > 0 && this.active) {
            final int targetX = this.path[this.waypoint * 2];
            final int targetY = this.path[this.waypoint * 2 + 1];
            final int stepX = Math.min(pixels, Math.abs(targetX - this.x));
            this.x += (targetX < this.x) ? -stepX : stepX;
            final int stepY = Math.min(pixels - stepX, Math.abs(targetY - this.y));
            this.y += (targetY < this.y) ? -stepY : stepY;
            pixels -= stepX + stepY;
            // The waypoint index moves on only when both coordinates match the target; once it is
            // past the last x, y pair, the mob stops and escapes.
            if (this.x == targetX && this.y == targetY && ++this.waypoint * 2 >= this.path.length) {
                this.active = false;
                if (this.type != Mob.DUMMY) {
                    this.engine.onMobEscaped(this.variant);
                }
            }
        }
    }
    
    public final void draw(final Graphics graphics) {
        if (this.active) {
            // Map coordinates become screen coordinates by placing the camera's pixel at 88, 110.
            MonsterInfo.sprite.draw(graphics, this.x - this.engine.cameraX + 88, this.y - this.engine.cameraY + 110, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
