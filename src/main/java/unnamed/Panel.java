package unnamed;

import javax.microedition.lcdui.Graphics;

// The box behind menus, messages and hints.
public final class Panel
{
    public static final int paddingX() {
        return 4;
    }
    
    public static final int paddingY(final boolean framed) {
        if (framed) {
            return 4;
        }
        return 2;
    }
    
    // Fills with the current colour and frames in white.
    public static final void draw(final Graphics graphics, final int x, final int y, final int width, final int height, final boolean filled, final boolean framed) {
        if (filled) {
            graphics.fillRect(x, y, width, height);
        }
        if (framed) {
            // This leaves the colour set to white for whatever draws next.
            graphics.setColor(16777215);
            // drawRect covers width + 1 by height + 1 pixels, so subtracting one keeps the frame
            // inside the box.
            graphics.drawRect(x, y, width - 1, height - 1);
        }
    }
}
