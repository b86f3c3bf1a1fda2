import java.awt.BorderLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;

public class AuthDialog extends ButtonDialog implements Refreshable
{
	/** Longest reason the field takes. */
	private static int reasonMaxLength = 180;

	/** The user we are dealing with. */
	public User user;

	/** Buttons for ordinary users. */
	public static int[] buttonIds = Resources.parseIntList("bAuth");

	/** Buttons for authorized users. */
	public static int[] authorizedButtonIds = Resources.parseIntList("bAuthB");

	/** Reason sent with a denial. */
	public TextField reasonField = new LimitedTextField(50, reasonMaxLength);

	public Panel inputPanel = new Panel();

	/** The request text. */
	public String message;

	/**
	 * A close is counted before the dialog is disposed.
	 */
	protected final void close()
	{
		Statistics.instance.closeCount++;
		dispose();
	}

	private AuthDialog(User user, String message, int[] flags)
	{
		super( Resources.getString(258), flags, "af12", "g13", true );
		this.user = user;
		this.message = message;
		String sn = user.getBestName();
		// wait for the name before building the layout
		if (sn == null) new DelayedTask(1500, this);
		else buildLayout();
	}

	public final void refresh()
	{
		buildLayout();
	}

	public static final AuthDialog create(User user, String message)
	{
		int[] flags = (user == null || !user.authorized)
			? buttonIds : authorizedButtonIds;
		return new AuthDialog(user, message, flags);
	}

	private final void buildLayout()
	{
		contentPanel.setLayout( new BorderLayout() );
		String s = Resources.getString(386, user.getLabel());
		contentPanel.add( new Label(s), BorderLayout.NORTH );
		// Rows are two-thirds of the line count plus one, clamped to 3..8. For example, 4 lines
		// give 3 rows and 9 lines give 7.
		int i = ((Resources.countLines(message)*2)/3) + 1;
		if (i < 3) i = 3;
		if (i > 8) i = 8;
		TextArea ta = new TextArea(message, i, 40, TextArea.SCROLLBARS_VERTICAL_ONLY);
		ta.setEditable(false);
		ta.setBackground( contentPanel.getBackground() );
		contentPanel.add(ta, BorderLayout.CENTER);

		// reason field for the Deny button
		inputPanel.setLayout( new BorderLayout() );
		inputPanel.add( new Label( Resources.getString(260) ),
			BorderLayout.WEST );
		inputPanel.add(reasonField, BorderLayout.CENTER);
		contentPanel.add(inputPanel, BorderLayout.SOUTH);

		pack();
		centerOnScreen();
		setVisible(true);
		reasonField.requestFocus();

		// Add the request to the user's messages
		if (! StringUtil.isNullOrBlank(message)) s = s + "\n\"" + message + "\"";
		// One entry is added each time buildLayout runs.
		user.addMessage( new Message(s, (short) 6, false) );
	}

	protected final void onAction(int id, String text)
	{
		TocClient toc = TocClient.instance;
		// The reason is read for every button but sent only with a denial (112).
		String reason = reasonField.getText();
		switch (id) {

		case 110:
			toc.acceptNewBuddy(user.account, true, null);
			Statistics.instance.acceptCount++;
		break;

		case 111:
			// For an authorized user, 111 sends an alert and keeps the dialog open.
			if (user != null && user.authorized) {
				user.sendAlert();
				return;
			}
			toc.acceptNewBuddy(user.account, true, null);
			new AddContactDialog(user);
			Statistics.instance.acceptCount++;
		break;

		case 112:
			toc.acceptNewBuddy(user.account, false, reason);
			Statistics.instance.rejectCount++;
		break;

		case 113:
			Statistics.instance.closeCount++;
		break;

		case 142:
			user.openChat();
			// Buttons 142 and 190 return without disposing. Every other id closes the dialog.
			return;

		case 190:
			user.openDialog(false);
			return;
		}
		dispose();
	}
}
