import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

// A form screen holding the items below
public class q extends Form {
    public q(String title, j[] items) {
        super(title);
        for (int index = 0; index < items.length; index++) {
            a_5(items[index]);
        }
    }

    public final void a() {
        deleteAll();
    }

    public final void a_5(j item) {
        append((Item) item);
    }
}
