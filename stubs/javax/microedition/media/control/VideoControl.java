// Stand-in for the JSR-135 (Mobile Media API) VideoControl interface, which no registry serves:
// only the members Main calls.
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    int USE_GUI_PRIMITIVE = 0;
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object container);

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
