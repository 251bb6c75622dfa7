/*
 * Wraps an image with its width and height, taken once when built, and draws it at a point
 * relative to the given anchor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    private final Image image;
    public short width;
    public short height;
    
    /**
     * The size is read from the image here and stored as shorts.
     */
    public Sprite(final Image image) {
        this.image = image;
        this.width = (short)image.getWidth();
        this.height = (short)image.getHeight();
    }
    
    public final void draw(final Graphics graphics, final int x, final int y, final int anchor) {
        graphics.drawImage(this.image, x, y, anchor);
    }
}
