/*
 * Shows error text in a read-only pink dialog and logs it, and showServerError turns a
 * colon-separated server error into such a dialog. Each registered dialog closes the one opened
 * before it, so only the newest stays on screen.
 */
import java.awt.BorderLayout;
import java.awt.TextArea;

public class ErrorDialog extends ButtonDialog {

    protected final void onConfirm() {
        dispose();
    }
    protected final void close() {
        dispose();
    }

    public boolean registered = true;
    public TextArea textArea;
    private static ErrorDialog current = null;

    public static int[] buttonIds = {102};

    public ErrorDialog(int titleId, int id) {
        this(titleId, id, Resources.getString(id), null);
    }
    public ErrorDialog(int titleId, int id, String text) {
        this(titleId, id, Resources.getString(id, text), null);
    }
    public ErrorDialog(int titleId, int id, String text, String details) {
        super(Resources.getString(titleId), buttonIds, null, "error", false);
        String prefix = details == null ? "" : details + ": ";
        DebugLog.logLine("Error: " + prefix + text);

        
        setBackground(AppSettings.colorPink);
        registered = true;
        if (registered) {
            if (current != null)
                current.dispose();
            current = this;
        }
        text = text.replace('^', '\n');
        // Details go above the message only when showErrorDetails is set; otherwise they reach
        // only the log line.
        if (details != null && AppSettings.showErrorDetails)
            text = details + "\n\n" + text;
        String[] lines = Resources.splitChar(text, '\n');
        int maxlen = 0;
        for (int x = 0; x < lines.length; x++)
            if (maxlen < lines[x].length())
                maxlen = lines[x].length();
        // Width is the longest line plus 3 and height is the line count plus 1; wider text is
        // capped at 55 columns, with one row added per 55. Example: 2 lines with the longest at
        // 120 give 123 columns and 3 rows, which become 55 columns and 5 rows.
        int cols = maxlen + 3;
        int rows = lines.length + 1;
        if (cols > 55) {
            rows += cols / 55;
            cols = 55;
        }
        textArea = new TextArea(text, rows, cols, TextArea.SCROLLBARS_VERTICAL_ONLY);
        textArea.setFont(AppSettings.fontPlain2);
        textArea.setEditable(false);
        add(textArea, BorderLayout.CENTER);
        pack();
        centerOnScreen();
        setVisible(true);
    }

    /**
     * Show server error dialog.
     * @param errorType Error type.
     * @param details Server error details.
     */
    public static final void showServerError(int errorType, String details) {
        String[] components = Resources.splitChar(details, ':');
        int code = -1;
        String extra = "";
        try {
            // Which field holds the numeric code depends on errorType. A missing or non-numeric
            // field is caught below and leaves code at -1, so no code text is added.
            switch(errorType) {
            case 933:
            case 938:
                code = Integer.parseInt(components[2]);
                break;
            case 931:
            case 932:
            case 934:
                code = Integer.parseInt(components[3]);
                break;
            case 964:
                extra = Resources.getString(367, components[3]);
                break;
            }
        } catch (RuntimeException er) {
        }
        if (code >= 0)
            extra = Resources.getString(367, code < errorNames.length ? errorNames[code] : "" + code);

        String msg = (components.length > 2) ? Resources.getString(errorType, components[2]) : Resources.getString(errorType);
        msg = msg + extra;
        String title = "Error " + components[1];
        new ErrorDialog(900, 0, msg, title);
        DebugLog.logQa("Error 9xx", title + "\n" + msg + "\nLast TOC: " + TocClient.lastSentLine);
    }
    /**
     * Show generic error dialog.
     * @param message Message.
     */
    public static final void showError(String message) {
    	new ErrorDialog(900, 0, message, null);
    }


    public static String[] errorNames = Resources.splitCommas("366");
}
