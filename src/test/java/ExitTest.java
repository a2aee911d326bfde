import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Runs in a JVM of its own (surefire reuseForks=false): Salir ends the MIDlet
public class ExitTest extends Phone {
    @Test
    public void salirDestroysTheMidlet() throws Exception {
        start();
        assertSame(midlet.mainMenu, current());
        press(midlet.cmdExit);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
