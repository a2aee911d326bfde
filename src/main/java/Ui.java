import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

// The MIDlet's display and the main menu's entry font
public class Ui {
    public static Display display;
    public static Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
}
