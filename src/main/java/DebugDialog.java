/*
 * Builds a diagnostics and settings dialog. Read-only areas show the version, locale, connection
 * address, contact count and selected system properties. Editable fields cover port/host, debug
 * levels, window name and log filter, checkboxes cover some AppSettings flags, and controls send
 * or inject raw TOC lines. onConfirm writes the fields back into FlapConnection, DebugLog and
 * AppSettings, then disposes the dialog and runs task 5. Only one dialog is kept: building a new
 * one disposes the previous. groupLabels and groupValues are parallel arrays that feed
 * groupChoice, and picking an entry copies its value into the command or reply field.
 */
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Locale;
import java.util.Vector;

public class DebugDialog extends ButtonDialog implements ActionListener,
		ItemListener {
	private static DebugDialog instance = null;
	private GridBagLayout layout = new GridBagLayout();
	private TextField hostField = new LimitedTextField("", 30, 80, false);
	private TextField debugField = new LimitedTextField(20);
	private TextField webNameField = new LimitedTextField(20);
	private TextField filterField = new TextField();
	private Checkbox[] checkboxes;
	private Checkbox statusBox = new Checkbox("Status",
			AppSettings.showStatus);
	private Choice groupChoice = new Choice();
	private TextField commandField = new TextField();
	private Button sendButton = new Button("Send TOC cmd");
	private Button sendUtfButton = new Button("Send TOC cmd - UTF");
	private TextField replyField = new TextField();
	private Button recvButton = new Button("Reciv TOC cmd");
	private Button recvUtfButton = new Button("Reciv TOC cmd - UTF");
	/**
	 * Static, so the last injected reply line is offered again in the next dialog.
	 */
	private static String replyText = "";
	private static String versionInfo = Resources.decodeUtf8(Base64Codec
			.decodeWithAlphabet(Resources.getString("1027").toCharArray()));
	/**
	 * Static, so once set it stays set for later dialogs. It decides whether statusBox is shown.
	 */
	private static boolean unlocked = false;
	/**
	 * groupValues' length drives the fill loop, so groupLabels must be at least as long.
	 */
	public static String[] groupLabels = { "" };
	public static String[] groupValues = { "" };

	protected final void onConfirm() {
		// The field is "port/host": "80/name" sets ports[0] to 80 and serverHost to "name". Text
		// with no slash changes only the port. A non-numeric port throws before anything is saved.
		String[] hostParts = Resources.splitChar(hostField.getText(), '/');
		FlapConnection.ports[0] = Integer.parseInt(hostParts[0]);
		if (hostParts.length == 2) {
			FlapConnection.serverHost = hostParts[1];
		}
		DebugLog.setLevels(debugField.getText());
		// Resets portIndex to 0, the slot the field just edited.
		FlapConnection.portIndex = 0;
		long hash = DebugLog.md5Long(webNameField.getText());
		// On a match, the field is reset to the current appName, so the typed text is not stored
		// as the name.
		if (hash == 4306489403047182967L) {
			unlocked = true;
			webNameField.setText(AppSettings.appName);
		}
		AppSettings.appName = webNameField.getText();
		DebugLog.filterStrings = Resources.splitChar(filterField.getText(), ',');

		// Only flags that got a checkbox are written back. The others keep their values.
		for (int i = 0; i < 51; ++i) {
			if (checkboxes[i] != null) {
				AppSettings.flagValues[i] = checkboxes[i].getState();
			}
		}
		AppSettings.showStatus = statusBox.getState();
		dispose();
		TaskRegistry.runTask(5);
	}

	public DebugDialog() {
		super("(T) " + LoginPanel.savedUser, "flower");
		// A dialog already open is closed, so only one exists at a time.
		if (DebugDialog.instance != null) {
			DebugDialog.instance.dispose();
		}
		DebugDialog.instance = this;
		String str = "Version: " + AppSettings.getVersion()
				+ "\nDefault language: "
				+ Locale.getDefault().getDisplayName(Locale.US);
		// Shows the probed active port when probing is on, otherwise the configured one. Port
		// 11111 switches the display to the AHP addresses.
		int fport = AppSettings.probePorts ? FlapConnection.activePort
				: AppSettings.port;

		if (fport == 11111) {
			str += ("\nAHP: " + AhpMonitorThread.ahpHost + ":" + AhpMonitorThread.ahpPort);
			str += ("\nTOC (thru AHP): " + AhpMonitorThread.tocHost + ":" + AhpMonitorThread.tocPort);
		} else {
			str += ("\nTOC (TCP): " + FlapConnection.serverHost + ":" + fport);
		}

		if (BuddyList.instance != null) {
			str += ("\n# contacts: " + BuddyList.instance.buddies.size());
		}

		String str2 = "";
		try {
			// Resource 1024 names the system properties to list. An exception appends its text and
			// ends the listing.
			String[] propList = Resources.splitCommas("1024");
			for (int i = 0; i < propList.length; ++i) {
				str2 += propList[i] + ": " + System.getProperty(propList[i])
						+ '\n';
			}
		} catch (Exception e) {
			str2 += e.toString();
		}
		// Each area gets as many rows as its text has lines, and 27 columns.
		TextComponent leftArea = new TextArea(str, Resources.countLines(str),
				27, TextArea.SCROLLBARS_HORIZONTAL_ONLY);
		leftArea.setEditable(false);
		TextComponent rightArea = new TextArea(str2, Resources.countLines(str2),
				27, TextArea.SCROLLBARS_HORIZONTAL_ONLY);
		rightArea.setEditable(false);
		int yCoord = 0;
		addCell(leftArea, 0, yCoord, 1);
		addCell(rightArea, 1, yCoord++, 1);
		debugField.setText("" + DebugLog.getLevels());
		addCell(new Label("debug:"), 0, yCoord, 1);
		addCell(debugField, 1, yCoord++, 1);
		hostField.setText(FlapConnection.ports[0] + "/"
				+ FlapConnection.serverHost);
		addCell(new Label("Port[0]/host:"), 0, yCoord, 1);
		addCell(hostField, 1, yCoord++, 1);
		webNameField.setText(AppSettings.appName);
		addCell(new Label("Web Window name:"), 0, yCoord, 1);
		addCell(webNameField, 1, yCoord++, 1);
		TextComponent fixedField = new TextField("Webbie,_self,_top,_parent,_blank");
		fixedField.setEditable(false);
		addCell(fixedField, 0, yCoord++, 2);
		String flagStr = "";
		for (int i = 0; i < DebugLog.filterStrings.length; ++i) {
			flagStr += DebugLog.filterStrings[i] + ",";
		}
		filterField.setText(flagStr);
		addCell(new Label("Filter:"), 0, yCoord, 1);
		addCell(filterField, 1, yCoord++, 1);
		// Only flags whose checkboxFlags entry has bit 4 set get a box. Flag 0 never does. Boxes
		// are stored by flag number so onConfirm maps them back.
		int targetFlags = 4;
		Vector activeChecks = new Vector();
		checkboxes = new Checkbox[51];
		try {
			for (int i = 0, flagIdx; i < 51; ++i) {
				flagIdx = AppSettings.flagOrder[i];
				if (flagIdx > 0 && (AppSettings.flagLevels[flagIdx] & targetFlags) != 0) {
					checkboxes[flagIdx] = new Checkbox(AppSettings.flagNames[flagIdx], AppSettings.flagValues[flagIdx]);
					activeChecks.addElement(checkboxes[flagIdx]);
				}
			}
		} catch (RuntimeException re) {
			DebugLog.logException(re);
		}
		// The first half, rounded up, goes in column 0 and the rest in column 1. With 7 boxes,
		// half is 4: boxes 0 to 3 go left and 4 to 6 go right, starting at the same row.
		int half = (activeChecks.size() + 1) / 2;
		for (int i = 0; i < activeChecks.size(); ++i) {
			if (i < half) {
				addCell((Checkbox) activeChecks.elementAt(i), 0, yCoord + i, 1);
			} else {
				addCell((Checkbox) activeChecks.elementAt(i), 1, yCoord + i
						- half, 1);
			}
		}
		yCoord += half;
		if (unlocked) {
			addCell(statusBox, 0, yCoord++, 2);
		}
		for (int i = 0; i < DebugDialog.groupValues.length; ++i) {
			groupChoice.addItem(groupLabels[i]);
		}
		addCell(groupChoice, 0, yCoord++, 2);
		addCell(commandField, 0, yCoord++, 2);
		addCell(sendButton, 0, yCoord, 1);
		addCell(sendUtfButton, 1, yCoord++, 1);
		replyField.setText(replyText);
		addCell(replyField, 0, yCoord++, 2);
		addCell(recvButton, 0, yCoord, 1);
		addCell(recvUtfButton, 1, yCoord++, 1);
		sendButton.addActionListener(this);
		sendUtfButton.addActionListener(this);
		recvButton.addActionListener(this);
		recvUtfButton.addActionListener(this);
		hostField.addActionListener(this);
		debugField.addActionListener(this);
		webNameField.addActionListener(this);
		groupChoice.addItemListener(this);
		setBackground(AppSettings.colorLightBg);
		// Constraints were stored in layout as cells were added, so installing it last still
		// applies them.
		contentPanel.setLayout(layout);
		pack();
		setLocation(1, 1);
		setVisible(true);
		hostField.requestFocus();
	}

	public final void itemStateChanged(ItemEvent event) {
		int n = groupChoice.getSelectedIndex();
		// Values starting with "t" go to the command field. Everything else goes to the reply
		// field.
		if (DebugDialog.groupValues[n].startsWith("t")) {
			commandField.setText(DebugDialog.groupValues[n]);
		} else {
			replyField.setText(DebugDialog.groupValues[n]);
		}
	}

	/**
	 * Cells fill their area but carry no weights, so the grid keeps preferred sizes.
	 */
	private final void addCell(Component component, int x, int y, int width) {
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = x;
		constraints.gridy = y;
		constraints.gridwidth = width;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.BOTH;
		layout.setConstraints(component, constraints);
		contentPanel.add(component);
	}

	public final void actionPerformed(ActionEvent event) {
		try {
			Object src = event.getSource();
			if (src == sendButton) {
				// The plain button passes a null charset and the UTF button "UTF8". Received text
				// is kept in replyText and sent as default-charset or UTF-8 bytes.
				TocClient.instance.sendCommandWithCharset(
						commandField.getText(), null, true, null);
			} else if (src == sendUtfButton) {
				TocClient.instance.sendCommandWithCharset(
						commandField.getText(), null, true, "UTF8");
			} else if (src == recvButton) {
				replyText = replyField.getText();
				TocClient.instance.handleTocLine(replyText.getBytes());
			} else if (src == recvUtfButton) {
				replyText = replyField.getText();
				TocClient.instance.handleTocLine(replyText.getBytes("UTF8"));
			} else {
				// Enter in the host, debug or window-name field confirms the dialog. Any exception
				// is logged and the dialog stays open.
				onConfirm();
			}
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}
}
