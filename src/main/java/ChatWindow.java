import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

/**
 * Chat window for one user: transcript, input area and buttons.
 */
public class ChatWindow extends BaseDialog implements RefreshableById, TextListener, ItemListener, ActionListener
{
	/**
	 * The user this window talks to. The constructor sets user.chatWindow back to this window.
	 */
	public User user;
	private ImageCanvas statusIcon = new ImageCanvas(18, 18, null);
	private Panel inputPanel = new Panel(); // status icon, recipient name, character count, date and history boxes
	private TextField recipientField = new LimitedTextField(16);
	private TextField charCountField = new TextField(3);
	public TextArea inputArea = new TextArea("",3,50,TextArea.SCROLLBARS_VERTICAL_ONLY);
	public MessageListPanel transcriptPane = null;
	/**
	 * Initialised from flag 13. itemStateChanged writes it back, so the choice carries over to
	 * later windows.
	 */
	public boolean dateStamps = AppSettings.flagValues[13];
	private Checkbox dateCheckbox = new FontCheckbox( Resources.getString(368), dateStamps );
	public boolean historyEnabled = true;
	private Checkbox historyCheckbox = new FontCheckbox( Resources.getString(369), historyEnabled );
	private static int[] awaitingAuthButtonIds = {101,161,103,164,160,-1};
	private static int[] otherButtonIds = Resources.parseIntList("bNil");
	private static int[] authorizedButtonIds = {101,161,103,164,160,-1};
	/**
	 * SMS users get only these buttons.
	 */
	private static int[] smsButtonIds = {103,164,-1};
	private ButtonPanel buttonPanel;
	private Flasher flasher = null;
	private Rectangle savedBounds = null;
	/**
	 * Shared by all chat windows as the base for cascading new ones.
	 */
	private static Rectangle lastBounds = null;
	private GridBagLayout layout = new GridBagLayout();
	private boolean typing = false;

	public final String buddyTitle()
	{
		if (user.isSms()) return Resources.getString(262, user.getLabel());
		else return Resources.getString(262, user.getDisplayName());
	}

	/** Method refreshStatus. */
	public final void refreshStatus()
	{
		statusIcon.setImage( StatusIcons.statusImage(user) );
	}

	/** Replaces this window with a new one, keeping input and settings. */
	public final ChatWindow duplicate()
	{
		DebugLog.log('6',"reproduce ChatUI");
		ChatWindow window = new ChatWindow(user, false, savedBounds);
		window.inputArea.setText( inputArea.getText() );
		window.historyEnabled = historyEnabled;
		window.dateStamps = dateStamps;
		window.historyCheckbox.setState(historyEnabled);
		window.dateCheckbox.setState(dateStamps);
		dispose();
		return window;
	}

	/**
	 * @see #sendMessage()
	 */
	public final void clearInput()
	{
		charCountField.setText("");
		inputArea.setText("");
	}

	/** Override escape to just hide the dialog.
	 * @see BaseDialog
	 */
	protected final void close()
	{
		hideWindow();
	}

	public ChatWindow(User user, boolean showNow) { this(user, showNow, null); }

	public final void itemStateChanged(ItemEvent event)
	{
		// Toggling history rebuilds and flushes the transcript, if the window has one yet.
		// Toggling date also stores the choice in flag 13.
		if (event.getSource() == historyCheckbox) {
			historyEnabled = historyCheckbox.getState();
			if (transcriptPane != null) {
				transcriptPane.rebuildList(" History (y/n) ");
				transcriptPane.requestRelayout();
			}
		}
		else{
			dateStamps = dateCheckbox.getState();
			AppSettings.flagValues[13] = dateStamps;
			if (transcriptPane != null) transcriptPane.rebuildList(" Date (y/n) ");
		}
	}

	public ChatWindow(User user, boolean showNow, Rectangle bounds)
	{
		super("", "chat");
		super.dialogType = 2;
		DebugLog.log('6', "new ChatUI #1 (id=" + super.dialogId + "): " + user.getDisplayName());

		TaskRegistry.setTask(this, 12);
		this.user = user;
		user.chatWindow = this;

		setBackground(Color.lightGray);

		updateTitle();
		clearInput();
		inputArea.setFont(AppSettings.fontSans14);
		charCountField.setEditable(false);
		charCountField.setBackground( getBackground() );
		recipientField.setText(user.getLabel());
		recipientField.setEditable(false);
		recipientField.setBackground( getBackground() );
		inputPanel.add(statusIcon);
		inputPanel.add(new TextLabel(263));
		inputPanel.add(recipientField);
		if (! user.isSms()) {
			inputPanel.add(new TextLabel(264));
			inputPanel.add(charCountField);
		}
		inputPanel.add(dateCheckbox);
		inputPanel.add(historyCheckbox);

		// Checks run in order: SMS, then authorized, then awaitingAuth. Anything else uses the list from
		// resources.
		int[] buttons;
		if (user.isSms()) buttons = smsButtonIds;
		else if (user.authorized) buttons = authorizedButtonIds;
		else if (user.awaitingAuth) buttons = awaitingAuthButtonIds;
		else buttons = otherButtonIds;
		buttonPanel = new ButtonPanel(buttons, this);

		layoutComponents();
		// If placeWindow rejects these bounds, the window is neither packed nor positioned here.
		if (bounds != null) {
			placeWindow(bounds);
			DebugLog.logLine("reproducing, bounds=" + bounds);
		}
		else {
			pack();
			positionWindow(true);
		}
		inputArea.addTextListener(this);
		inputArea.addKeyListener(
				new OwnerKeyAdapter(this));
		dateCheckbox.addItemListener(this);
		historyCheckbox.addItemListener(this);

		addComponentListener(
				new BoundsTrackingAdapter(this));

		// The window is shown now if requested or if flag 1 is set. Otherwise it stays hidden.
		if (showNow || AppSettings.flagValues[1]) makeVisible();

		// newly created, need to update status
		refreshStatus();
	}

	/**
	 * @param yes If true, overwrites contact title and highlights field.
	 */
	public final void highlightRecipient(boolean yes)
	{
		if (yes) {
			recipientField.setText( Resources.getString(433, user.getDisplayName()) );
			recipientField.setBackground(Color.yellow);
		}
		else {
			recipientField.setText(user.getLabel());
			recipientField.setBackground(AppSettings.colorGray3);
		}
	}

	/** Hides the window. */
	public final void hideWindow()
	{
		setVisible(false);
		TaskRegistry.runTask(5);
	}

	/** Method updateBuddyName. */
	public final void updateTitle()
	{
		try {
			setTitle(buddyTitle());
			recipientField.setText(user.getLabel());
			if (transcriptPane != null) transcriptPane.rebuildList("updateBuddyName");
		}
		catch(RuntimeException eq) {
			DebugLog.logLine("updateBuddyName: " + eq);
		}
		inputArea.requestFocus();
	}

	/// These methods override methods in Component class.

	/** Method placeWindow. */
	public final void placeWindow(Rectangle bounds)
	{
		//apply the request only if it's visible on screen.
		if ((bounds.x < 0) || (bounds.x > AppSettings.windowWidth) ||
		 (bounds.y < 0) || (bounds.y > AppSettings.windowHeight)) {
		 	return;
		 }
		setBounds(bounds);
		rememberBounds(bounds);
	}

	/** Method positionWindow.
	 * Manages the offset for a cascaded pattern of windows.
	 * @param initial If true, this is a new window (offset from previous).
	 */
	public final void positionWindow(boolean initial)
	{
		if (initial) {
			int x, y;
			// Each new window opens 25 right and 22 down from the last remembered one. The first
			// opens a quarter of the free width across, for example (1024-424)/4 = 150, and half
			// the free height down.
			if (lastBounds != null) {
				x = lastBounds.x + 25;
				y = lastBounds.y + 22;
			}
			else{
				x = (AppSettings.windowWidth - getSize().width) / 4;
				y = (AppSettings.windowHeight - getSize().height) / 2;
			}
			setLocation(x, y);
			rememberBounds( getBounds() );
		}
		else {
			Rectangle bounds = getBounds();
			/* if doesn't fit on screen */
			if (bounds.y > AppSettings.windowHeight - 20 - bounds.height) {
				bounds.y = AppSettings.windowHeight - 20 - bounds.height;
				placeWindow(bounds);
			}
			else rememberBounds(bounds);
		}
	}

	/** Adds a Component and its GridBagConstraints to the Layout. */
	private final void addGridRow(Component comp, int x, int y, int weightY)
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x; gbc.gridy = y;
		// A gridwidth of REMAINDER makes each component take a full row.
		// Weights of 30 and 10 split extra height 3:1 between transcript and input.
		gbc.gridwidth = GridBagConstraints.REMAINDER; gbc.gridheight = 1;
		gbc.weightx = 1; gbc.weighty = weightY;
		gbc.fill = GridBagConstraints.BOTH;
		layout.setConstraints(comp, gbc);
		add(comp);
	}

	/**
	 * @see #inputArea
	 * @see #clearInput()
	 */
	public final void sendMessage()
	{
		// Checks run in order: hidden user, blank text, offline session, then length.
		if (user.hidden) {
			String name = user.getDisplayName();
			new ErrorDialog(833, 839, name);
			return;
		}
		String message = inputArea.getText();

		if (StringUtil.isBlank(message)) {
			Start.playSound("af10");
			return;
		}
		if (! Session.online) {
			new ErrorDialog(900, 842);
			return;
		}

		// For SMS users nothing is delivered here, and the input is just cleared.
		if (! user.isSms()) {
			// offline messages are limited to 450 characters
			boolean offline = !user.isOnline();
			// A non-SMS message is rejected if it exceeds 450 characters to an offline user, or
			// 1900 characters in any case.
			if (offline && (message.length() > 450)) {
				new ErrorDialog(826, 827);
				return;
			}
			if (message.length() > 1900) {
				new ErrorDialog(833, 834);
				return;
			}

			// While invisible, the recipient is given a temporary permit first.
			if (Session.statusCode == StatusIcons.statusInvisible) TocClient.instance.addTempPermit(user.account);

			Message outgoing = new Message(message, (short) 1, true);
			user.deliverMessage(outgoing);
		}
		clearInput();
		inputArea.requestFocus();
		// Flag 11 hides the window after each send.
		if (AppSettings.flagValues[11]) {
			close();
		}
		if (user.isExternal() && ! user.isOnline()) {
			if (user.authorized) {
				new ErrorDialog(709, 710);
			}
		}
	}

	public final void actionPerformed(ActionEvent event)
	{
		// Action commands must be numeric ids, because parseInt throws on any other text.
		int commandId = Integer.parseInt(event.getActionCommand());
		switch (commandId) {
		case 161: user.openDialog(false);
		break;
		case 162: new BuddyRemoveDialog(user);
		break;
		case 163: new AddContactDialog(user);
		break;

		case 160: sendMessage();
		break;
		case 164:
			new SmsComposeDialog(user, inputArea.getText());
		break;
		case 103: close();
		break;
		case 101: Start.openHelp(1405);
			Statistics.instance.chatCount++;
		break;
		}
	}

	protected final void onIconified()
	{
		if (AppSettings.autoClose) hideWindow();
	}

	/** A flagged message arrived: mark the user and start flashing. */
	private final void notifyNewMessage()
	{
		// If flag 1 is set and this window is inactive, the flashing goes to the window returned
		// by user.openChat(), which may be a different one.
		if (! isActive()) {
			user.setBlinking(true);
		}
		ChatWindow target = this;
		if ((! isActive()) && AppSettings.flagValues[1]) {
			target = user.openChat();
			target.transcriptPane.requestRelayout();
		}
		if (! target.isActive()) {
			target.setFlashing(true);
		}
	}

	/** Stops flashing and clears the user's focus mark. */
	protected final void onActivated()
	{
		if (isVisible()) {
			setFlashing(false);
			if (user.isBlinking()) {
				user.setBlinking(false);
				TaskRegistry.runTask(5);
			}
		}
	}

	/** Shows the window and brings it to the front. */
	public final void makeVisible()
	{
		// Does nothing unless the current session is going online. Hiding and then showing makes
		// an already visible window appear again.
		if (! Session.current.shouldGoOnline) return;
		DebugLog.log('6', "ChatUI-" + super.dialogId + ".makeVisible() " + user.getDisplayName());
		user.setBlinking(false);
		TaskRegistry.runTask(5);
		setVisible(false);
		setVisible(true);
		toFront();
		requestFocus();

		inputArea.requestFocus();
	}

	/** Model is ready for garbage collection. */
	public final void dispose()
	{
		// A failure while stopping the flasher is logged, so super.dispose still runs. After this
		// call user is null, and the window must not be reused.
		try {
			if (flasher != null) {
				flasher.stopFlashing();
				flasher = null;
			}
		}
		catch (RuntimeException eq) {
			DebugLog.logException("ChatUI.dispose", eq);
		}
		user = null;
		if (transcriptPane != null) {
			transcriptPane.user = null;
		}
		transcriptPane = null;
		super.dispose();
	}

	// RefreshableById interface implementation /////////////////////////

	/** RefreshableById interface implementation. */
	public final void refresh(int eventId)
	{
		updateTitle();
	}

	/** Remembers the bounds if they are on screen. */
	public final void rememberBounds(Rectangle bounds)
	{
		// Uses the same on-screen test as placeWindow. The Rectangle reference itself is stored in
		// both fields.
		if ((bounds.x < 0) || (bounds.x > AppSettings.windowWidth) ||
		 (bounds.y < 0) || (bounds.y > AppSettings.windowHeight))
 		{
		 	return;
		}
		savedBounds = bounds;
		lastBounds=bounds;
	}

	private final void layoutComponents()
	{
		setLayout(layout);
		// removeAll lets this run again from appendMessage. A transcript exists only when the user
		// has a message list.
		removeAll();

		// Add the transcript
		int y = 0;
		if (user.messages != null) {
			if (transcriptPane==null) transcriptPane = new MessageListPanel(user);
			addGridRow(transcriptPane, 0, y++, 30);
		}

		// Add the input sections
		addGridRow(inputPanel, 0, y++, 0);
		if (!user.isSms()) {
			addGridRow(inputArea, 0, y++, 10);
		}
		addGridRow(buttonPanel, 0, y++, 0);

		requestFocus();
		inputArea.requestFocus();
	}

	public final void textValueChanged(TextEvent event)
	{
		int count = inputArea.getText().length();
		charCountField.setText(""+count);
		// Capability bit 0x40 enables typing notifications.
		if ((user.capabilities & 0x40) != 0) {
			setTyping(count > 0);
		}
	}

	public final void appendMessage(Message message)
	{
		// On the first message to a window built without a transcript, the layout is rebuilt,
		// packed and refitted on screen.
		if (transcriptPane==null) {
			layoutComponents();
			validate();
			pack();
			positionWindow(false);
		}
		// An urgent message to an offline authorized user is flagged, which triggers
		// notifyNewMessage.
		if (message.urgent && (! user.isOnline()) && (user.authorized)) {
			message.flagged = true;
		}
		transcriptPane.appendMessage(message);
		transcriptPane.requestRelayout();
		if (message.isFlagged()) notifyNewMessage();
		inputArea.requestFocus();
	}

	public final void setFlashing(boolean flashing)
	{
		// The Flasher is created once and then paused or resumed. Turning flashing off without a
		// flasher does nothing.
		if (flashing && (flasher == null)) {
			flasher = new Flasher(this);
			flasher.start();
		}
		if (flasher == null) return;

		if (flashing) flasher.resume();
		else flasher.pause();
	}

	public final void setTyping(boolean yes)
	{
		// A notice is sent only on change: 2 when typing starts and 0 when the input empties.
		if (typing != yes) {
			typing = yes;
			TocClient.instance.sendClientEvent(user, typing ? 2 : 0);
		}
	}
}
