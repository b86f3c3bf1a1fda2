/*
 * Shows a message with two buttons. On confirm it reports callbackId and itself to an optional
 * FrameHandler, then closes, and the constructors build and display it at once.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;

public class ConfirmDialog extends ButtonDialog {
    
    public static int[] buttonIds = {105, 106};

    protected void onConfirm() {
        if (listener != null)
            listener.handle(callbackId, this);
        dispose();
    }

    public ConfirmDialog(String title, String message) {
        this(title, message, null, 0);
    }

    public int callbackId;
    public FrameHandler listener = null;
    
    public ConfirmDialog(String title, String message, FrameHandler listener, int callbackId) {
        super(title, buttonIds, "confirm");
        this.listener = listener;
        this.callbackId = callbackId;
        super.contentPanel.setLayout(new BorderLayout(4, 4));
        Container panel = new Panel();
        // Each '^' starts a new line shown as its own label in a one-column grid, so
        // "Delete?^Cannot undo" gives two rows.
        String[] lines = Resources.splitChar(message, '^');
        int lineCount = lines.length;
        panel.setLayout(new GridLayout(lineCount, 1));
        for (int i = 0; i < lineCount; i++)
            panel.add(new Label(lines[i]));
        super.contentPanel.add(panel, BorderLayout.CENTER);

        pack();
        centerOnScreen();
        setVisible(true);
    }



}
