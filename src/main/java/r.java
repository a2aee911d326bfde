import javax.microedition.lcdui.StringItem;

// A string item
public class r extends StringItem {
    public r(String label, String text) {
        super(label, text);
    }

    public final void b(String text) {
        setText(text);
    }
}
