import javax.microedition.lcdui.TextField;

// A text field
public class v extends TextField {
    public v(String label, String text, int maxSize, int constraints) {
        super(label, text, maxSize, constraints);
    }

    public final String b() {
        return getString();
    }

    public final void c(String text) {
        setString(text);
    }
}
