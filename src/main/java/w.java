import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

// The MIDlet's display and the main menu's entry font
public class w {
    public static Display a_7;
    public static Font b = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
}
