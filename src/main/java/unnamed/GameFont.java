package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameFont
{
    /**
     * The small plain system font is used for all text.
     */
    private final Font font;
    // White; the menus grey out the lines that cannot be chosen.
    public int color;
    
    public GameFont() {
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // White, 0xFFFFFF, is set on the Graphics before every string.
        this.color = 16777215;
    }
    
    // lcdui refuses VCENTER for text, so it becomes TOP with y moved up by half the height.
    public final void drawString(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        graphics.setFont(this.font);
        graphics.setColor(this.color);
        if ((anchor & Graphics.VCENTER) != 0) {
            // For example, with a font height of 14, a VCENTER string at y 100 is drawn TOP at 93.
            graphics.drawString(text, x, y - (this.font.getHeight() >> 1), (anchor & ~Graphics.VCENTER) | Graphics.TOP);
            return;
        }
        graphics.drawString(text, x, y, anchor);
    }
    
    public final int charWidth(final char c) {
        return this.font.charWidth(c);
    }
    
    public final int getHeight() {
        return this.font.getHeight();
    }
    
    public final int stringWidth(final String text) {
        return this.font.stringWidth(text);
    }
}
