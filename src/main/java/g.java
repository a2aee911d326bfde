import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

// A list screen; entries appended without a font take the screen's
public class g extends List {
    public static Command a_18 = List.SELECT_COMMAND;

    private Font font;

    public g(String title, int type) {
        super(title, type);
    }

    public g(String title, int type, Font font) {
        super(title, type);
        this.font = font;
    }

    public g(String title, int type, String[] items, Image[] images) {
        super(title, type, items, images);
    }

    public final void a(String text, Image image) {
        a(text, image, font);
    }

    public final void a(String text, Image image, Font font) {
        int index = append(text, image);
        if (font != null) {
            setFont(index, font);
        }
    }

    public final int a_5() {
        return getSelectedIndex();
    }

    public final String a(int index) {
        return getString(index);
    }

    public final void a() {
        deleteAll();
    }
}
