// Stand-in for the JSR-135 Manager, ahead of MicroEmulator's (which has no capture) on the class path:
// "capture://video" gives the stand-in camera, any other locator is refused.
package javax.microedition.media;

public final class Manager {
    public static Player createPlayer(String locator) throws MediaException {
        if ("capture://video".equals(locator)) {
            return new CameraPlayer();
        }
        throw new MediaException("No player for " + locator);
    }
}
