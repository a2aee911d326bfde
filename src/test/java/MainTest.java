/*
 * Drives the MIDlet end to end through Phone's helpers. One headless start serves the whole class,
 * and before each test the password and image record stores are deleted and the main menu is
 * shown, so no test depends on what another one left behind. A local HTTP server on a free
 * loopback port serves a small PNG and a text file for the download tests. The tests cover the
 * free-version marker, creating, changing and deleting the password, unlocking the images menu,
 * downloading, camera capture, listing, the slideshow, the four-picture limit, the unlock code and
 * help.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

public class MainTest extends Phone {
    private static HttpServer server;
    private static String site;

    @BeforeClass
    public static void startAll() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 30 by 20 RGB picture; the download test checks the width 30 to show the shown
        // image is this one.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, which is read back below to build site.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/img/pic.png", png.toByteArray());
        serve("/notes.txt", "not a picture".getBytes());
        server.start();
        site = "http://127.0.0.1:" + server.getAddress().getPort();
        // The MIDlet starts once for all tests, after the server is up, and keeps its state
        // between them apart from the two stores cleared before each.
        start();
    }

    private static void serve(String path, byte[] body) {
        // The server matches contexts by path prefix, so each request under this path gets status
        // 200 and the fixed body, and the body length is sent as the content length.
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @AfterClass
    public static void stopAll() {
        server.stop(0);
    }

    @Before
    public void mainMenu() throws Exception {
        // Removing both stores means each test starts with no password and no pictures; the
        // "Mejorar" store is kept, so the free-version marker stays.
        delete("Contrase\u00f1a");
        delete("Im\u00e1genes");
        Display.getDisplay(midlet).setCurrent(midlet.mainMenu);
        // Waits until the setCurrent above has taken effect, so the test's first choose acts on
        // the main menu and not on a screen from an earlier test.
        current();
    }

    /**
     * Returns the current List's texts in display order; it fails with a ClassCastException if the
     * screen is not a List.
     */
    private static String[] entries() throws Exception {
        List list = (List) current();
        String[] texts = new String[list.size()];
        for (int index = 0; index < texts.length; index++) {
            texts[index] = list.getString(index);
        }
        return texts;
    }

    private static void newPassword(String password) throws Exception {
        // Main menu entry 1 opens the password menu, and that menu's entry 0 opens the
        // new-password form; the confirmation alert is then dismissed.
        choose(1);
        choose(0);
        type(password);
        press(midlet.cmdSaveNewPassword);
        press(Alert.DISMISS_COMMAND);
    }

    private static void openImagesMenu() throws Exception {
        // Works only with no password stored: the warning alert appears first, and dismissing it
        // leads to the images menu.
        choose(0);
        press(Alert.DISMISS_COMMAND);
        assertSame(midlet.imagesMenu, current());
    }

    // From the main menu: photos taken with the camera, back at the images menu
    private static void takePhotos(String... names) throws Exception {
        openImagesMenu();
        // Images-menu entry 1 opens the camera canvas; each save ends with an OK that returns to
        // the canvas, and the back command then returns to the images menu.
        choose(1);
        for (String name : names) {
            press(midlet.cmdCamera);
            type(name);
            press(midlet.cmdSave);
            assertEquals("Im\u00e1gen guardada.", alertText());
            press(midlet.cmdOkPhotoSaved);
        }
        press(midlet.cmdBackPhoto);
    }

    private static void download(String path) throws Exception {
        // Entry 0 of the images menu opens the address form; the helper then polls until the
        // downloading flag clears, whether the download worked or failed.
        choose(0);
        type(site + path);
        press(midlet.cmdDownload);
        assertSame(midlet.downloadForm, current());
        waitFor(() -> !midlet.downloading);
    }

    private static int images() throws Exception {
        // The store is opened without creating it, so this throws if no picture was ever saved;
        // call it only after at least one save.
        RecordStore store = RecordStore.openRecordStore("Im\u00e1genes", false);
        int count = store.getNumRecords();
        store.closeRecordStore();
        return count;
    }

    @Test
    public void startMarksTheFreeVersionAndShowsTheMainMenu() throws Exception {
        // Starting the MIDlet writes "No actualizado" as the first record of "Mejorar", which
        // marks the free version.
        assertEquals("No actualizado", record("Mejorar"));
        assertEquals("iLock", current().getTitle());
        assertArrayEquals(new String[] {"Im\u00e1genes", "Contrase\u00f1a", "Introduce el c\u00f3digo", "Ayuda"}, entries());
    }

    @Test
    public void nuevaSavesOneNumericPassword() throws Exception {
        choose(1);
        choose(0);
        // An empty field is refused: the form stays current and nothing is stored.
        press(midlet.cmdSaveNewPassword);
        assertSame(midlet.newPasswordForm, current());
        type("1234");
        press(midlet.cmdSaveNewPassword);
        assertEquals("Establecer contrase\u00f1a.", alertText());
        assertEquals("1234", record("Contrase\u00f1a"));
        // After a successful save the field is emptied, so the next visit starts blank.
        assertEquals("", midlet.newPasswordField.getString());
        press(Alert.DISMISS_COMMAND);

        choose(1);
        choose(0);
        // A second attempt to create a password is refused while one exists, and the stored "1234"
        // stays.
        assertEquals("Ya hay contrase\u00f1a. Use modificar la contrase\u00f1a.", alertText());
        assertEquals("1234", record("Contrase\u00f1a"));
    }

    @Test
    public void modificarChecksTheOldPasswordThenReplacesIt() throws Exception {
        choose(1);
        choose(1);
        assertTrue(alertText().startsWith("\u00a1No hay contrase\u00f1a!"));
        press(Alert.DISMISS_COMMAND);
        // After the no-password alert is dismissed, this back command is what leads to the main
        // menu, where newPassword expects to start.
        press(midlet.cmdBackPassword);

        newPassword("1234");
        choose(1);
        choose(1);
        type("4321");
        press(midlet.cmdNextOldPassword);
        assertEquals("Contrase\u00f1a incorrecta.", alertText());
        // After a wrong old password the alert returns to the old-password form, so the next type
        // call reaches its field.
        press(Alert.DISMISS_COMMAND);
        type("1234");
        press(midlet.cmdNextOldPassword);
        assertSame(midlet.changePasswordForm, current());
        type("555");
        press(midlet.cmdSaveChangedPassword);
        assertEquals("Contrase\u00f1a cambiada.", alertText());
        assertEquals("555", record("Contrase\u00f1a"));
    }

    @Test
    public void borrarChecksThePasswordThenDeletesIt() throws Exception {
        newPassword("1234");
        choose(1);
        choose(2);
        type("1");
        press(midlet.cmdDeletePassword);
        assertEquals("Contrase\u00f1a incorrecta.", alertText());
        press(Alert.DISMISS_COMMAND);
        type("1234");
        press(midlet.cmdDeletePassword);
        assertEquals("Contrase\u00f1a borrada.", alertText());
        try {
            // Deleting the password removes the whole store, so reading it throws
            // RecordStoreNotFoundException rather than giving an empty text.
            record("Contrase\u00f1a");
            fail("password store kept");
        } catch (RecordStoreNotFoundException deleted) {
            // expected
        }
    }

    @Test
    public void imagenesWarnsWithoutPasswordAndUnlocksWithIt() throws Exception {
        choose(0);
        assertEquals("Atenci\u00f3n: No hay contrase\u00f1a, cree una nueva.", alertText());
        // The warning is never dismissed here; the test polls until the display moves on to the
        // images menu by itself.
        waitFor(() -> current() == midlet.imagesMenu);

        Display.getDisplay(midlet).setCurrent(midlet.mainMenu);
        newPassword("1234");
        choose(0);
        assertSame(midlet.unlockForm, current());
        // "12" is neither empty nor the stored "1234", so it gets the retry alert, and after
        // dismissing it the unlock form takes the right password.
        type("12");
        press(midlet.cmdUnlock);
        assertEquals("\u00a1Contrase\u00f1a incorrecta, int\u00e9ntelo de nuevo!", alertText());
        press(Alert.DISMISS_COMMAND);
        type("1234");
        press(midlet.cmdUnlock);
        assertSame(midlet.imagesMenu, current());
    }

    @Test
    public void urlDownloadsShowsAndSavesAPicture() throws Exception {
        openImagesMenu();
        download("/img/pic.png");
        assertEquals("Descarga completada.", midlet.downloadStatus.getText());
        // A finished download leaves the gauge at its maximum.
        assertEquals(midlet.downloadGauge.getMaxValue(), midlet.downloadGauge.getValue());
        press(midlet.cmdOkDownload);
        assertSame(midlet.viewForm, current());
        // The label is the last path segment of the address, "pic.png" from "/img/pic.png".
        assertEquals("pic.png", midlet.viewImageItem.getLabel());
        assertEquals(30, midlet.viewImageItem.getImage().getWidth());
        press(midlet.cmdSaveView);
        assertEquals("Im\u00e1gen guardada.", alertText());
        assertEquals(1, images());
    }

    @Test
    public void urlReportsFailedDownloadsAndUnknownFormats() throws Exception {
        openImagesMenu();
        // No context covers "/missing.png", so the server answers 404 and the MIDlet shows its
        // download error alert.
        download("/missing.png");
        assertSame(midlet.downloadErrorAlert, current());
        press(midlet.cmdOkDownloadError);

        press(midlet.cmdBackUrl);
        download("/notes.txt");
        // The text file downloads with status 200; the failure only shows when OK tries to decode
        // it as a picture.
        press(midlet.cmdOkDownload);
        assertEquals("Formato de im\u00e1gen desconocido o no soportado.", alertText());
    }

    @Test
    public void camaraTakesAPhotoThatVerOpens() throws Exception {
        openImagesMenu();
        choose(1);
        assertSame(midlet.cameraCanvas, current());
        press(midlet.cmdCamera);
        assertSame(midlet.saveForm, current());
        // the keypad still works in the name field
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(Canvas.KEY_NUM1);
        // Saving before a name is typed leaves the save form showing.
        press(midlet.cmdSave);
        assertSame(midlet.saveForm, current());
        type("foto");
        press(midlet.cmdSave);
        assertEquals("Im\u00e1gen guardada.", alertText());
        press(midlet.cmdOkPhotoSaved);
        assertSame(midlet.cameraCanvas, current());
        press(midlet.cmdBackPhoto);
        assertSame(midlet.imagesMenu, current());
        // Leaving the camera releases the player, so each camera visit creates a new one.
        assertNull(midlet.player);

        choose(2);
        // Entry 2, "Ver", lists the saved picture under the name typed for it.
        assertArrayEquals(new String[] {"foto"}, entries());
        choose(0);
        assertSame(midlet.imageForm, current());
        assertEquals("foto", midlet.imageItem.getLabel());
        assertNotNull(midlet.imageItem.getImage());
    }

    @Test
    public void verListsByNameAndDeletes() throws Exception {
        openImagesMenu();
        choose(2);
        assertEquals("No hay im\u00e1genes que se encuentran en la base de datos", alertText());
        press(midlet.cmdOkNoImages);
        press(midlet.cmdBackImages);

        takePhotos("b", "c", "a");
        choose(2);
        // The pictures were saved as b, c, a but are listed sorted by name.
        assertArrayEquals(new String[] {"a", "b", "c"}, entries());
        choose(1);
        // Entry 1 of the sorted list opens "b", the middle name, not the second picture saved.
        assertEquals("b", midlet.imageItem.getLabel());
        press(midlet.cmdDelete);
        assertEquals("Im\u00e1gen borrada.", alertText());
        press(midlet.cmdOkDeleted);
        // After the OK the list is shown again without the deleted name.
        assertArrayEquals(new String[] {"a", "c"}, entries());
    }

    @Test
    public void presentarShowsEachPictureUntilParar() throws Exception {
        takePhotos("a", "b", "c");
        choose(3);
        assertSame(midlet.previewForm, current());
        // Each waitFor allows up to 12 seconds, so the slideshow must reach "a" and then "b"
        // within that time.
        waitFor(() -> "a".equals(midlet.previewItem.getLabel()));
        waitFor(() -> "b".equals(midlet.previewItem.getLabel()));
        press(midlet.cmdStopPreview);
        assertSame(midlet.imagesMenu, current());
        // After stopping, the preview is cleared without delay to no label and no image, and the
        // display stays on the images menu.
        waitFor(() -> !"b".equals(midlet.previewItem.getLabel()));
        assertEquals("", midlet.previewItem.getLabel());
        assertNull(midlet.previewItem.getImage());
        assertSame(midlet.imagesMenu, current());
    }

    @Test
    public void freeVersionRefusesAFifthPicture() throws Exception {
        // Four pictures fill the free version; a fifth save from the camera is refused with a
        // message about buying the code.
        takePhotos("1", "2", "3", "4");
        assertEquals(4, images());
        choose(1);
        press(midlet.cmdCamera);
        type("5");
        press(midlet.cmdSave);
        assertTrue(alertText().startsWith("Para guardar m\u00e1s im\u00e1genes debe comprar el c\u00f3digo."));
        press(Alert.DISMISS_COMMAND);

        openImagesMenu();
        download("/img/pic.png");
        press(midlet.cmdOkDownload);
        press(midlet.cmdSaveView);
        // A downloaded picture is refused too, through its own alert, and the count stays at four.
        assertSame(midlet.viewSaveErrorAlert, current());
        assertEquals(4, images());
    }

    @Test
    public void codigoRefusesAWrongCode() throws Exception {
        choose(2);
        press(midlet.cmdUnlockCode);
        assertSame(midlet.codeForm, current());
        type("11111");
        // "11111" is not accepted, and the "Mejorar" record still marks the free version.
        press(midlet.cmdUnlockCode);
        assertEquals("\u00a1C\u00f3digo incorrecto!", alertText());
        assertEquals("No actualizado", record("Mejorar"));
    }

    @Test
    public void ayudaShowsTheHelpText() throws Exception {
        choose(3);
        // Main menu entry 3 opens the help text, and its OK returns to the main menu.
        assertTrue(midlet.helpText.getText().startsWith("Te recomiendo"));
        press(midlet.cmdOkHelp);
        assertSame(midlet.mainMenu, current());
    }
}
