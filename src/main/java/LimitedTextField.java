import java.awt.TextField;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

/**
 * A TextField that keeps at most maxLength characters, and only digits when digitsOnly is set.
 * Extra characters are cut off as they arrive and the caret goes to the end.
 */
public class LimitedTextField extends TextField implements TextListener {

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
        addTextListener(this);
    }

    public final void textValueChanged(TextEvent e) {
        String text = getText();
        StringBuffer kept = new StringBuffer();
        for (int i = 0; i < text.length() && kept.length() < maxLength; i++) {
            char c = text.charAt(i);
            if (!digitsOnly || Character.isDigit(c))
                kept.append(c);
        }
        if (kept.length() != text.length()) {
            setText(kept.toString());
            setCaretPosition(kept.length());
        }
    }
}
