/*
 * Paints a black viewfinder screen that carries the photo form's back and camera commands, and
 * hands every command it gets to the MIDlet's own handler as though it came from the photo form,
 * so that one handler decides what each command does.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// The camera viewfinder; its commands are those of the photo form
public class CameraCanvas extends Canvas implements CommandListener {
    private final Main midlet;

    public CameraCanvas(Main midlet) {
        this.midlet = midlet;
        addCommand(midlet.cmdBackPhoto);
        addCommand(midlet.cmdCamera);
        setCommandListener(this);
    }

    protected void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
    }

    public void commandAction(Command command, Displayable displayable) {
        midlet.commandAction(command, midlet.photoForm);
    }
}
