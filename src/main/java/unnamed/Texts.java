/*
 * Reads the whole text resource line by line into a static array. On any failure the error is
 * logged and text keeps its earlier value, which is null before the first load.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import ru.newedge.general.MIDlet;

// Line i of the UTF-8 resource /texts.txt is text[i].
public final class Texts
{
    public static String[] text;
    
    public static final void load() {
        try {
            final InputStream stream = MIDlet.getInstance().getClass().getResourceAsStream("/texts.txt");
            final Vector lines = new Vector();
            String line;
            while ((line = TextUtil.readLine(stream)) != null) {
                lines.addElement(line);
            }
            stream.close();
            // The array is built only after every line was read, so a failed read never leaves it
            // half filled.
            Texts.text = new String[lines.size()];
            lines.copyInto(Texts.text);
        }
        catch (Exception ex) {
            Log.print(new StringBuffer().append("Texts::load = ").append(ex).toString());
        }
    }
}
