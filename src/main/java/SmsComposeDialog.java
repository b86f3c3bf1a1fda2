/*
 * Dialog for writing an SMS to a User, with a read-only number field, a live character count and a
 * text area seeded with a sender header plus optional text. Sending (command 160, Alt+S or
 * Ctrl+Enter) goes to SmsTargetDialog when the target has no number, and that dialog calls refresh
 * here once a number is saved; otherwise validateAndSend checks and sends the text, and the dialog
 * closes on success.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

public class SmsComposeDialog
		extends ButtonDialog implements ActionListener, TextListener, KeyListener, RefreshableById {

	private TextArea messageArea;
	private Button numberButton;
	private TextField numberField;
	private TextLabel countLabel;
	private TextField countField;

	private Checkbox sendCheckbox;
	private User target;

	private static int[] buttonIds = {
		103,
		160,
		-1,
	};

	public SmsComposeDialog(User target, String initialText) {
		super((target == null? Resources.getString(356)
			: Resources.getString(342, target.getDisplayName())
				),
			buttonIds,
			null,
			"smsevent",
			false);


		numberButton = new Button(Resources.getString(350));
		numberField = new TextField();
		countLabel = new TextLabel(Resources.getString(351));
		countField = new TextField(4);
		sendCheckbox = new FontCheckbox(Resources.getString(370));

		// A null target becomes a new blank user here, so target is never null afterwards; the
		// title above has already used the generic text.
		if (target == null) target = User.createUser(null, null, null);
		this.target = target;

		String initialContent = buildHeader();

		if (initialText != null) {
			initialContent += initialText;
		}

		Container toolstrip = new Panel();
		toolstrip.setLayout(new FlowLayout(FlowLayout.LEFT));
		toolstrip.add(numberButton);
		toolstrip.add(numberField);
		toolstrip.add(countLabel);
		toolstrip.add(countField);

		// Fills numberField with the phone or a placeholder before both toolstrip fields are made
		// read-only.
		refresh(0);
		numberField.setEditable(false);
		countField.setEditable(false);

		// The checkbox is shown only when isSms() is false, but submit still passes its state as
		// the repeater flag.
		if (!target.isSms()) super.buttons.add(sendCheckbox);

		messageArea = new TextArea(initialContent, 5, 60, TextArea.SCROLLBARS_VERTICAL_ONLY);
		messageArea.setFont(AppSettings.fontSans14);
		messageArea.addTextListener(this);
		// Called once with a null event, which it ignores, so the counter and its color are set
		// before any typing.
		textValueChanged(null);

		this.add(toolstrip, BorderLayout.NORTH);
		this.add(messageArea, BorderLayout.CENTER);

		numberButton.addActionListener(this);

		messageArea.addKeyListener(this);

		pack();
		centerOnScreen();
		setVisible(true);

		requestFocus();
		messageArea.requestFocus();
		messageArea.setCaretPosition(initialContent.length());

		TaskRegistry.setTask(this, 20);

	}  // constructor

	/**
	 * Checks run in order, and each failure returns false: blank text plays a sound, offline shows
	 * an error, then the length must fit smsLengthLimits[0] for all-ASCII text or [1] otherwise;
	 * only the ASCII error names the limit.
	 */
	public final static boolean validateAndSend(User target, String message, boolean repeater) {
		if (StringUtil.isBlank(message)) {
			Start.playSound("af10");
			return false;
		}
		if (!(Session.online)) {
			new ErrorDialog(900, 842);
			return false;
		}
		if (Resources.isAscii(message)){
			if (message.length() > AppSettings.smsLengthLimits[0]){
				new ErrorDialog(833, 836, "" + AppSettings.smsLengthLimits[0]);
				return false;
			}
		}
		else if (message.length() > AppSettings.smsLengthLimits[1]) {
			new ErrorDialog(833, 844);
			return false;
		}
		target.sendSms(new Message(message, (short) 3, true), repeater);

		// A target missing from the buddy list is added after sending, and AddContactDialog is
		// offered for it.
		if (BuddyList.instance.findUser(target.account) == null) {
			BuddyList.instance.addUser(target);
			TaskRegistry.runTask(5);
			new AddContactDialog(target);
		}
		return true;
	}

	private final void submit() {
		// With no number, SmsTargetDialog asks for one and calls refresh on this dialog, which
		// stays open.
		if (target.phone == null) {
			new SmsTargetDialog(target, this);
		}
		else {
			// Closes only on success, so the text survives a failed check.
			if (validateAndSend(target, messageArea.getText(), sendCheckbox.getState())) {
				this.dispose();
			}
		}
	}

	public void keyTyped(KeyEvent evt) { return; }
	public void keyReleased(KeyEvent evt) { return; }

	public final void keyPressed(KeyEvent evt){
		int keyCode = evt.getKeyCode();
		if ((keyCode == KeyEvent.VK_S && evt.isAltDown()) ||
				(keyCode == KeyEvent.VK_ENTER && evt.isControlDown())) {
			submit();
			evt.consume();
		}
		else if (keyCode == KeyEvent.VK_ESCAPE) dispose();
	}

	public final static String buildHeader() {
		// E.g. own display name "me" gives "(me, ICQ):\n".
		return "(" + Session.selfBuddy.getDisplayName() + ", ICQ" + "):\n";
	}

	protected final void onAction(int parsedCmd, String cmd){
		switch(parsedCmd){
			case 160: submit(); break;
		}
	}

	/**
	 * The number button opens the number dialog; sending goes through command 160 or the keys.
	 */
	public final void actionPerformed(ActionEvent evt) {
		new SmsTargetDialog(target, this);
	}

	public final void refresh(int reason) {
		numberField.setText(target.phone != null? target.phone : Resources.getString(349));
	}

	public final void textValueChanged(TextEvent evt){
		String s = messageArea.getText();
		int len = s.length();
		boolean ascii = Resources.isAscii(s);

		countField.setText("" + len);
		int limit = ascii? AppSettings.smsLengthLimits[0] : AppSettings.smsLengthLimits[1];
		// A length equal to the limit stays white; one character more turns the count red.
		countField.setBackground(len <= limit? AppSettings.colorWhite2 : Color.red);
	}

}
