/*
 * Boots the Main MIDlet in MicroEmulator's headless host and works it through the lcdui API. Every
 * helper reaches the screen through current(), which first waits for the display's queued serial
 * calls, so presses, choices and typing act on the screen those events leave. The MIDlet is held
 * in a static field that every subclass shares, so start() must run before any other helper.
 * record and delete read or remove record stores directly, to check or reset what the MIDlet
 * saved.
 */
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet headless as the host does and works its screens as a user would
public abstract class Phone {
    protected static Main midlet;

    protected static void start() {
        Headless.main(new String[] {"--appclassloader", "system", "Main"});
        midlet = (Main) MIDletBridge.getCurrentMIDlet();
    }

    // What the screen shows once the display events before have run
    protected static Displayable current() throws Exception {
        Display display = Display.getDisplay(midlet);
        CountDownLatch idle = new CountDownLatch(1);
        // callSerially runs the countdown only after the display events queued before it, so a
        // finished wait means any pending screen change has been applied; after 5 seconds a
        // stalled event thread is reported instead.
        display.callSerially(idle::countDown);
        if (!idle.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("display events stopped");
        }
        return display.getCurrent();
    }

    // A soft key on the current screen, fired as the host fires it
    protected static void press(Command command) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command, current());
    }

    protected static void choose(int index) throws Exception {
        ((List) current()).setSelectedIndex(index, true);
        press(List.SELECT_COMMAND);
    }

    protected static void type(String text) throws Exception {
        ((TextField) ((Form) current()).get(0)).setString(text);
    }

    protected static String alertText() throws Exception {
        return ((Alert) current()).getString();
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for up to 12 seconds; an exception from the condition ends the wait at
        // once.
        long end = System.currentTimeMillis() + 12000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    protected static String record(String store) throws Exception {
        RecordStore records = RecordStore.openRecordStore(store, false);
        // Only record 1 is read, and it is decoded with the platform's default charset.
        String text = new String(records.getRecord(1));
        records.closeRecordStore();
        return text;
    }

    protected static void delete(String store) throws Exception {
        try {
            // Opening without creating throws RecordStoreNotFoundException for a missing store, so
            // deleting one that does not exist does nothing.
            RecordStore.openRecordStore(store, false).closeRecordStore();
            RecordStore.deleteRecordStore(store);
        } catch (RecordStoreNotFoundException none) {
            // nothing to delete
        }
    }
}
