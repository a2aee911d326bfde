// Stand-in for the phone's camera (JSR-135 capture, which MicroEmulator lacks): a player that is its own
// VideoControl and whose snapshots are PNG frames it draws itself.
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

class CameraPlayer extends BasicPlayer implements VideoControl {
    private Canvas canvas;
    private int frames;

    public void close() {
        setState(CLOSED);
    }

    public String getContentType() {
        return "image/png";
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        return "VideoControl".equals(type) ? this : null;
    }

    public Object initDisplayMode(int mode, Object container) {
        canvas = (Canvas) container;
        return null;
    }

    public void setVisible(boolean visible) {
        // the viewfinder canvas paints itself
    }

    /**
     * Ignores imageType and returns a drawn PNG at the canvas size, or 160 by 120 before
     * initDisplayMode, whereas a real camera encodes a captured frame in the requested format.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        int width = canvas == null ? 160 : canvas.getWidth();
        int height = canvas == null ? 120 : canvas.getHeight();
        BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = frame.createGraphics();
        frames++;
        graphics.setColor(Color.getHSBColor(frames * 0.15f, 0.5f, 0.9f));
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.BLACK);
        graphics.drawString("Foto " + frames, 10, height / 2);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(frame, "png", png);
        } catch (IOException ex) {
            throw new MediaException(ex.getMessage());
        }
        return png.toByteArray();
    }
}
