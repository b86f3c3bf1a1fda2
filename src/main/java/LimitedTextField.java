import java.awt.TextField;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * A TextField that takes at most maxLength typed characters, and only digits when digitsOnly is
 * set. Keys past the limit are dropped; text set by the program is not cut, so the callers'
 * own length checks still see it.
 */
public class LimitedTextField extends TextField {

    private int maxLength;
    private boolean digitsOnly;

    /** As wide as the limit, but at most 20 columns. */
    public LimitedTextField(int maxLength) {
        this("", Math.min(maxLength, 20), maxLength, false);
    }

    public LimitedTextField(int columns, int maxLength) {
        this("", columns, maxLength, false);
    }

    public LimitedTextField(int maxLength, boolean digitsOnly) {
        this("", maxLength, maxLength, digitsOnly);
    }

    public LimitedTextField(String text, int columns, int maxLength, boolean digitsOnly) {
        super(text, columns);
        this.maxLength = maxLength;
        this.digitsOnly = digitsOnly;
        addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                if (Character.isISOControl(c) || c == KeyEvent.CHAR_UNDEFINED)
                    return;
                int free = maxLength - getText().length() + getSelectedText().length();
                if (free <= 0 || (digitsOnly && !Character.isDigit(c)))
                    e.consume();
            }
        });
    }
}
