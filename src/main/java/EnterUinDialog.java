/*
 * Shows a one-field dialog as soon as it is constructed; pressing Enter runs onConfirm, which
 * hashes the typed text with DebugLog.md5Long. On a match it switches on QA, window, console and
 * general logging, then replays the stored key event to the stored listener. The dialog is
 * disposed whether or not the hash matched.
 */
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Reads up to 25 characters. Pressing Enter in the field calls onConfirm.
 */
public class EnterUinDialog extends ButtonDialog
	implements
	ActionListener
{
	private TextField uinField;
	public KeyListener keyListener;
	public KeyEvent keyEvent;

	public final void onConfirm() {
		// the entered text unlocks QA logging when its hash matches
		if (DebugLog.md5Long(uinField.getText())==2200229671256741898L) {
			DebugLog.qaEnabled = true;
			DebugLog.windowEnabled = true;
			DebugLog.consoleEnabled = true;
			DebugLog.loggingEnabled = true;
			// Runs after all four flags are set, so the listener handles the saved key press again
			// with QA already on.
			keyListener.keyPressed( keyEvent );
		}
		dispose();
	}

	public EnterUinDialog( KeyListener keyListener, KeyEvent keyEvent )
	{
		super("Enter");
		this.keyListener = keyListener;
		this.keyEvent = keyEvent;
		uinField = new LimitedTextField( 25 );
		uinField.addActionListener(this);
		super.contentPanel.add(new Label("Enter ICQ#: ") );
		super.contentPanel.add( uinField );
		pack();
		setVisible(true);
	}

	public final void actionPerformed(ActionEvent actionEvent)
	{
		onConfirm();
	}

}
