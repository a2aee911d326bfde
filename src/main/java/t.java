import javax.microedition.lcdui.Gauge;

// A gauge
public class t extends Gauge {
    public t(String label, boolean interactive, int maxValue, int initialValue) {
        super(label, interactive, maxValue, initialValue);
    }

    public final void b(int maxValue) {
        setMaxValue(maxValue);
    }

    public final void a(int value) {
        setValue(value);
    }
}
