/*
 * Entry point: the canvas is created on the first startApp only, so later calls reuse it, make it
 * current and start it again; destroyApp stops it when one exists.
 */
package unnamed;

import javax.microedition.lcdui.Display;

import ru.newedge.general.MIDlet;

// The class the phone starts.
public final class TowerDefense extends MIDlet
{
    private GameCanvas canvas;
    
    protected final void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(this.canvas);
        this.canvas.start();
    }
    
    protected final void pauseApp() {
    }
    
    protected final void destroyApp(final boolean unconditional) {
        if (this.canvas != null) {
            this.canvas.stop();
        }
    }
}
