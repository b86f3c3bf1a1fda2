import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.TextArea;

public class MessageDialog extends ButtonDialog
{
	public TextArea textArea;
	public static int[] buttonIds = {102};
	private FrameHandler listener;
	public static Point lastLocation = null;

	/**
	 * Closing resets the cascade, so the next dialog opens centred.
	 */
	protected final void onConfirm()
	{
		dispose();
		lastLocation = null;
	}

	/** Opens a message dialog at the next cascaded position.
	 * @param title The dialog title.
	 * @param text The message; '^' starts a new line. */
	public MessageDialog(String title, String text, String soundName, String iconName)
	{
		this(title, text, soundName, iconName, false, null);
	}

	/** Construct a notification dialog.
	 * @param title The dialog title.
	 * @param text The message; '^' starts a new line.
	 * @param atCorner If true, the dialog is placed at the top left corner.
	 * @param listener Optional handler for button actions. */
	public MessageDialog(String title, String text, String soundName, String iconName,
		boolean atCorner, FrameHandler listener)
	{
		super(title, buttonIds, soundName, iconName, false);
		this.listener = listener;
		DebugLog.logLine("[N] " + title + ": " + text);

		int rows, w, i, len;

		text = text.replace('^', '\n');
		String[] lines = Resources.splitChar(text, '\n');
		// One spare row is added beyond the line count.
		rows = lines.length + 1;

		// long lines wrap at this width
		w = 50;
		// A line of 50 or more characters adds j/50 rows and fixes the width at 50. For example, a
		// 120-character line adds 2 rows. Otherwise the width is the longest line, and the columns
		// are len+3.
		for (i = 0, len = 0; i < lines.length; i++) {
			int j = lines[i].length();
			if (j >= w) {
				rows += j/w;
				len = w;
			}
			else if (len < j) len = j;
		}

		textArea = new TextArea(text, rows, len+3, TextArea.SCROLLBARS_VERTICAL_ONLY);
		textArea.setFont(AppSettings.fontPlain2);
		textArea.setEditable(false);
		add(textArea, BorderLayout.CENTER);

		pack();
		if (atCorner) {
			setLocation(5, 5);
		}
		else {
			// The first dialog is centred, and each later one is offset 25,22 from the previous
			// one until lastLocation is cleared.
			if (lastLocation == null) {
				lastLocation = new Point(
					(AppSettings.windowWidth-getSize().width)/2,
					(AppSettings.windowHeight-getSize().height)/2);
			}
			else {
				lastLocation.x += 25;
				lastLocation.y += 22;
			}
			setLocation(lastLocation);
		}
		setVisible(true);
	}

	protected final void onAction(int id, String actionCommand)
	{
		switch (id) {
		case 483:
			Start.openUrl(Resources.getString(1420));
			dispose();
			break;

		default:
			if (listener != null) listener.handle(id, this);
			// Any button passed to the listener restarts the cascade. The 483 button does not.
			lastLocation = null;
			break;
		}
	}
}
