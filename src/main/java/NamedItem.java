/**
 * Holds a string that toString returns, so lists display it as that text.
 */
public class NamedItem {
    public String text;
    
    public NamedItem(String s) {
        text = s;
    }

    public final String toString() {
        return text;
    }
}
