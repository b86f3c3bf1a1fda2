/*
 * Shows a text resource read-only in a monospaced area with an acceptance checkbox, and disables
 * the given container while open.
 */
import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Container;
import java.awt.TextArea;

/**
 * Shown during login. Accepting it continues the connection, and closing it asks through
 * SignOffDialog instead.
 */
public class DisclaimerDialog extends ButtonDialog {

	public static int[] ids = { 102, 103 };
	public TextArea textArea;
	public Checkbox acceptBox = new FontCheckbox(Resources.getString(156));
	public static DisclaimerDialog instance;
	public Container parent;
	
	/**
	 * Continues login: the session is marked to go online, state is resent and a PostLoginTask
	 * starts. Default groups load only when none exist. The checkbox state is stored in flag 12,
	 * and client info is sent only when it is set.
	 */
	protected final void onConfirm() {
		TaskRegistry.runTask(18);
		Session.current.shouldGoOnline = true;
		TocClient.instance.resendState();
		new PostLoginTask(Session.current, true).start();
		if (BuddyList.instance.groups.size() == 0) {
			BuddyList.instance.loadDefaults();
		}

		TaskRegistry.runTask(5);
		AppSettings.flagValues[12] = acceptBox.getState();
		if (AppSettings.flagValues[12]) {
			TocClient.instance.sendClientInfo();
		}
		dispose();
	}

	protected final void close() {
		// This dialog is disabled before SignOffDialog opens with a reference to it.
		setEnabledState(false);
		new SignOffDialog(this);
	}

	public DisclaimerDialog(Container container) {
		super(Resources.getString(157), ids, "info");
		instance = this;
		parent = container;
		parent.setEnabled(false);
		String text = Start.loadText("r-dsclmr");
		textArea = new TextArea(text, 17, 92, TextArea.SCROLLBARS_VERTICAL_ONLY);
		textArea.setEditable(false);
		textArea.setFont(AppSettings.fontMono);
		contentPanel.setLayout(new BorderLayout(4, 4));
		contentPanel.add(textArea, "Center");
		contentPanel.add(acceptBox, "South");
		pack();
		centerOnScreen();
		setVisible(true);
	}

	public final void setEnabledState(boolean state) {
		setEnabled(state);
	}
}
