package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// Queues image ids and loads /<id>.png for each, in that order.
public final class SpriteLoader
{
    private final Vector ids;
    
    public SpriteLoader() {
        this.ids = new Vector();
    }
    
    public final void add(final int id) {
        this.ids.addElement(new Integer(id));
    }
    
    // Throws when an image is missing.
    public final Sprite[] build() throws IOException {
        // Sprites come back in the order the ids were added. With no ids, the array is empty.
        final Sprite[] sprites = new Sprite[this.ids.size()];
        for (int i = 0; i < sprites.length; ++i) {
            // The id is printed in decimal, so id 65 loads /65.png.
            sprites[i] = new Sprite(Image.createImage(new StringBuffer().append("/").append(this.ids.elementAt(i)).append(".png").toString()));
        }
        return sprites;
    }
}
