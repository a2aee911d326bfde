import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

// An image item
public class u extends ImageItem {
    public u(String label, Image image, int layout, String altText) {
        super(label, image, layout, altText);
    }

    public final void a(String label) {
        setLabel(label);
    }

    public final void a(Image image) {
        setImage(image);
    }
}
