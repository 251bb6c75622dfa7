package unnamed;

// Key bits: pressed since the last frame, and held down.
public final class Keys
{
    /**
     * A press survives until clear(), so a quick press and release between frames still counts.
     */
    private int pressed;
    private int down;
    
    public final void press(final int mask) {
        this.pressed |= mask;
        this.down |= mask;
    }
    
    public final void release(final int mask) {
        // Only the held bit is cleared; the press stays until clear().
        this.down &= ~mask;
    }
    
    // Called after each frame.
    public final void clear() {
        this.pressed = 0;
    }
    
    public final boolean isPressed(final int mask) {
        return (this.pressed & mask) != 0;
    }
    
    public final boolean isDown(final int mask) {
        return (this.down & mask) != 0;
    }
}
