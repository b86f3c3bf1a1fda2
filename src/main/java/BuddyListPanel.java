/*
 * Builds and keeps the contact-list side panel: a top button, an optional web-search row, a header
 * with checkboxes, the contact list view, a status icon and status choice, and action buttons
 * stacked in one GridBagLayout. rebuildList empties listView and refills it through populate
 * (grouped) or populateAll (flat), which sort contacts into the shared scratch groups onlineGroup,
 * offlineGroup, awaitingAuthGroup, smsGroup and newMessagesGroup before adding rows. refresh(int)
 * handles the TaskRegistry numbers registered in the constructor and the codes 1001 to 1010 given
 * to the buttons' setListener. One panel is held in instance: getInstance creates it, and recreate
 * destroys it and builds a new one.
 */
import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

public class BuddyListPanel extends Panel implements RefreshableById, ItemListener, ActionListener {
	/**
	 * The current panel. getInstance and recreate set it, and destroy clears it only while it
	 * still points at the panel being destroyed.
	 */
	public static BuddyListPanel instance = null;
	private ContactListView listView = new ContactListView(this);
	/**
	 * Taken from BuddyList.instance by rebuildList and nulled by clearContacts. populate,
	 * populateAll and updateStatusIcon dereference it.
	 */
	private BuddyList      contacts      = null;
	/**
	 * Last item chosen through setSelection, showPopup or toggleGroup: null, a User or a
	 * ContactGroup.
	 */
	public  Object         selectedItem  = null;
	public  CheckboxPanel  header        = new CheckboxPanel(this);
	private static int[]   contactsKeys    = Resources.parseIntList("bCntcts");
	private static int[]   contactsEmbKeys = Resources.parseIntList("bCntctsEmb");
	private GridBagLayout  layout        = new GridBagLayout();
	public  ImageButton    statusIcon    = new ImageButton(22, 20, Color.white);
	public  ImageButton    searchButton  = new ImageButton(0, "ggl", 58, 20, false);
	public  TextField      searchField   = new LimitedTextField(200);
	/**
	 * flagValues[31] as it was when this panel was built. The search row exists only if it was
	 * false then, so refresh(25) compares it to detect a change.
	 */
	private boolean        hideSearch    = AppSettings.flagValues[31];
	private Choice         statusChoice   = new Choice();
	/**
	 * Records which list rebuildStatusChoice built last. itemStateChanged reads choice indices by
	 * it, and updateStatusIcon picks the offline icon by it.
	 */
	private boolean        offline;
	/**
	 * Contact that updateStatusIcon found blinking, or null. Clicking statusIcon (code 1008) opens
	 * its chat.
	 */
	public  User           blinkItem     = null;
	public  Controller     controller    = new Controller(this);
	/**
	 * Scratch groups whose members are cleared and refilled on each populate or populateAll, so
	 * they only reflect the last rebuild.
	 */
	public  ContactGroup   awaitingAuthGroup   = new ContactGroup(Resources.getString(204), 1);
	public  ContactGroup   onlineGroup     = new ContactGroup(Resources.getString(117), 1);
	public  ContactGroup   offlineGroup     = new ContactGroup(Resources.getString(118), 1);
	public  ContactGroup   newMessagesGroup   = new ContactGroup(Resources.getString(371), 1);
	public  ContactGroup   smsGroup  = new ContactGroup(Resources.getString(414), 1);
	/**
	 * Read at construction, so BuddyList.instance must already exist. populate resets it to
	 * contacts.defaultGroup.
	 */
	public  ContactGroup   currentGroup  = BuddyList.instance.defaultGroup;
	private static Insets  insetsTight   = new Insets(2, 3, 0, 3);
	private static Insets  insetsLoose   = new Insets(2, 3, 10, 3);
	private PopupMenu      popupMenu     = null;
	/**
	 * Released again in finalize.
	 */
	private int            trackingId    = DebugLog.registerObject(this);

	/**
	 * Chosen on every call, so a change to AppSettings.compactFlag shows at the next layout. The
	 * two static Insets are shared and must not be mutated.
	 */
	public final Insets getInsets() {
	    return (AppSettings.compactFlag) ? insetsTight : insetsLoose;
	}

	/**
	 * With separator, the header goes through addGroupRow and members follow only while
	 * group.isCollapsed is false. Without it, a NamedCounter of the group name goes to
	 * addSeparatorRow and members always follow.
	 */
	public final void addGroup(ContactGroup group, boolean separator) {
		if (separator) {
			listView.addGroupRow(group);
			if (group.isCollapsed) return;
		} else {
			listView.addSeparatorRow(new NamedCounter(group.name));
		}

		for (int i = 0; i < group.size(); i++) {
			User buddy = group.getContact(i);
			listView.addBuddyRow(buddy);
		}
	}

	/**
	 * The menu item's action command must parse as an int. The index counts positions after
	 * removal: with groups [A, B, C], moving A to 2 gives [B, C] and then [B, C, A]. An index past
	 * the shortened size throws before the server is told.
	 */
	public final void moveGroup(ContactGroup group, MenuItem item) {
		int newIndex = Integer.parseInt(item.getActionCommand());
		BuddyList.instance.groups.removeElement(group);
		BuddyList.instance.groups.insertElementAt(group, newIndex);
		TocClient.instance.orderGroup(group, newIndex);
		TaskRegistry.runTask(5);
	}

	/**
	 * Private: instances come only from getInstance and recreate.
	 */
	private BuddyListPanel() {
		setFont(AppSettings.fontSmall3);
		ImageButton buddiesButton = new ImageButton(0, "contacttop", 89, 39, false);
		buddiesButton.setListener(this, 1004);
		rebuildStatusChoice(false);
		statusChoice.addItemListener(this);
		statusChoice.addKeyListener(DebugLog.keyListener);
		statusIcon.setListener(this, 1008);
		setBackground(AppSettings.colorLightBg);
		setLayout(layout);
		// Each addRow takes the next grid row. The status icon and choice share one row, after the
		// list view.
		int yCoord = 0;
		addRow(buddiesButton, yCoord++);

		if (!AppSettings.flagValues[31]) {
			searchButton.setListener(this, 1010);
			searchField.addActionListener(this);
			Panel panel = new Panel();
			panel.setLayout(new BorderLayout());
			panel.add(searchField, "Center");
			panel.add(searchButton, "East");
			addRow(panel, yCoord++);
		}

		addRow(header, yCoord++);
		addRow(listView, yCoord++);
		// The icon takes column 0 and the choice columns 1 to 5. Both use weightx 0, unlike
		// full-width rows.
		addAt(statusIcon, 0, yCoord, 1);
		addAt(statusChoice, 1, yCoord, 5);
		yCoord++;
		ImageButton findButton = new ImageButton(130, "bx-find", 148, 28, true);
		findButton.setListener(this, 1001);
		addRow(findButton, yCoord);
		yCoord++;

		if (!AppSettings.simpleMode) {
			ImageButton settingsButton = new ImageButton(363, "bx-settings", 73, 28, true);
			settingsButton.setListener(this, 1002);
			ImageButton helpButton = new ImageButton(101, "bx-help", 73, 28, true);
			helpButton.setListener(this, 1003);
			Panel panel = new Panel(new GridLayout(1, 2, 2, 0));
			panel.add(settingsButton);
			panel.add(helpButton);
			addRow(panel, yCoord);
			yCoord++;
		}

		ImageButton smsButton = new ImageButton(356, 1);
		smsButton.setListener(this, 1009);
		addRow(smsButton, yCoord);
		yCoord++;
		// refresh(5) starts the controller again later. destroy releases it and nulls the field.
		controller.start();
		// Each task number registered here has a matching case in refresh(int).
		TaskRegistry.setTask(this, 7);
		TaskRegistry.setTask(this, 5);
		TaskRegistry.setTask(this, 6);
		TaskRegistry.setTask(this, 11);
		TaskRegistry.setTask(this, 16);
		TaskRegistry.setTask(this, 25);
		doLayout();
	}

	/**
	 * The meaning of index depends on which list rebuildStatusChoice built. Offline there are two
	 * entries, and only index 1 acts.
	 */
	public final void itemStateChanged(ItemEvent event) {
		int index = statusChoice.getSelectedIndex();
		Session session = Session.current;

		// Offline, the choice has only two entries, so the online status indices below do not
		// apply.
		if (offline) {
			if (index == 1) {
				if (session != null) session.logout(false);
				TaskRegistry.runTask(17);
			}
		} else if (index == StatusIcons.statusSignOff) {
			// Sign-off acts only when Session.state is 2. In any other state the selection does
			// nothing.
			if (Session.state == 2) {
				if (session != null) session.logout(false);
				TaskRegistry.runTask(17);
			}
		} else if (index == StatusIcons.statusGoOffline) {
			// Going offline calls logout(true) and does not run task 17, unlike sign-off.
			if (session != null) session.logout(true);
		} else if (session != null) {
			session.setStatus(index);
			updateStatusIcon();
		}
	}

	/**
	 * The online list holds every StatusIcons.codeNames entry except the last. With five names,
	 * the indices are 0 to 3. Offline, the choice holds the first two entries of the "396" list.
	 */
	private final void rebuildStatusChoice(boolean offline2) {
		offline = offline2;
		statusChoice.removeAll();

		if (!offline2) {
			for (int i = 0; i < StatusIcons.codeNames.length - 1; i++) {
				String name = StatusIcons.codeNames[i];
				statusChoice.addItem(name);
			}
		} else {
			String[] labels = Resources.splitCommas("396");
			statusChoice.addItem(labels[0]);
			statusChoice.addItem(labels[1]);
		}
	}

	public final void destroy() {
		// If removeAll or release throws, the trace is printed and instance is still cleared
		// below.
		try {
			removeAll();
			if (controller != null) {
				controller.release();
				controller = null;
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		if (instance == this) {
			instance = null;
		}
	}

	/**
	 * The new-messages and SMS groups are left as they are. With contacts null, populate and
	 * updateStatusIcon fail until rebuildList sets it again.
	 */
	public final void clearContacts() {
		awaitingAuthGroup.clearMembers();
		onlineGroup.clearMembers();
		offlineGroup.clearMembers();
		listView.removeAll();
		contacts = null;
		selectedItem = null;
	}

	/**
	 * gridwidth 0 is GridBagConstraints.REMAINDER, so the component ends its row and spans the
	 * remaining columns. weightx 1 lets it take extra width.
	 */
	private final void addRow(Component component, int y) {
		placeComponent(component, 0, y, 0, 1);
	}

	/**
	 * Places the component at an explicit column and width, with weightx 0.
	 */
	private final void addAt(Component component, int x, int y, int gridWidth) {
		placeComponent(component, x, y, gridWidth, 0);
	}

	public final void actionPerformed(ActionEvent event) {
		// Enter in the search field arrives here. Any other source must carry a numeric action
		// command, or parseInt throws.
		if (event.getSource() == searchField) {
			openWebSearch(searchField.getText());
		} else {
			switch (Integer.parseInt(event.getActionCommand())) {
				// 101, 130/132 and 131 act like refresh codes 1003, 1001 and 1002. Other numbers
				// are ignored.
				case 101:
					CommandRouter.handleAction(20);
					break;
				case 130:
				case 132:
					new SearchDialog();
					break;
				case 131:
					CommandRouter.handleAction(3);
					break;
			}
		}
	}

	/**
	 * Only listView gets vertical weight, so it takes all
	 * extra height.
	 */
	private final void placeComponent(Component component, int x, int y, int gridWidth, int weight) {
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = x;
		constraints.gridy = y;
		constraints.gridwidth = gridWidth;
		constraints.gridheight = 1;
		constraints.weightx = weight;
		constraints.weighty = (component == listView) ? 1 : 0;
		// Other components stretch only horizontally. listView fills both ways to use the extra
		// height weighty gives it.
		constraints.fill = GridBagConstraints.HORIZONTAL;
		if (component == listView) {
			constraints.fill = GridBagConstraints.BOTH;
		}
		layout.setConstraints(component, constraints);
		add(component);
	}

	public final void refresh() {
		// rebuildList sets contacts before updateStatusIcon reads contacts.buddies.
		rebuildList();
		updateStatusIcon();
		TaskRegistry.runTask(19);
	}

	/**
	 * awaitingAuthGroup collects awaitingAuth contacts from every group and is cleared once. onlineGroup and
	 * offlineGroup are cleared per group, so they hold only that group's members. pendingCount counts
	 * isAvailable contacts and activeCount counts the rest.
	 */
	public final void populate(boolean hideOffline) {
		currentGroup = contacts.defaultGroup;
		awaitingAuthGroup.clearMembers();

		for (int j = 0; j < contacts.groups.size(); j++) {
			ContactGroup group = (ContactGroup) contacts.groups.elementAt(j);
			onlineGroup.clearMembers();
			offlineGroup.clearMembers();
			group.pendingCount = 0;
			group.activeCount = 0;

			for (int i = 0; i < group.size(); i++) {
				User buddy = group.getContact(i);
				
				// Awaiting-auth contacts are tested first, so they count toward neither
				// pendingCount nor activeCount.
				if(buddy.awaitingAuth) {
					addIfVisible(buddy, awaitingAuthGroup);
				} else if (buddy.isAvailable()) {
					// Counted before addIfVisible, so a hidden external contact still adds to the
					// count.
					++group.pendingCount;
					addIfVisible(buddy, onlineGroup);
				} else {
					++group.activeCount;
					// With hideOffline, these contacts are counted but not listed.
					if (!hideOffline) {
						addIfVisible(buddy, offlineGroup);
					}
				}
			}

			// Added after the counts for this group are updated. A collapsed group gets only this
			// row.
			listView.addGroupRow(group);

			if (!group.isCollapsed) {
				// Online contacts are listed before offline ones.
				ContactGroup[] essentialGroups = { onlineGroup, offlineGroup };
				for (int i = 0; i <= 1; i++) {
					// A sub-header appears only with flag 14 and a non-empty list. The contacts
					// follow either way.
					if (AppSettings.flagValues[14] && essentialGroups[i].size() > 0) {
						listView.addSeparatorRow(new NamedCounter(essentialGroups[i].name));
					}

					for (int k = 0; k < essentialGroups[i].size(); k++) {
						User buddy = essentialGroups[i].getContact(k);
						listView.addBuddyRow(buddy);
					}
				}
			}
		}

		// Summary sections follow in this order: extra, default, awaiting authorization, ignore. The common header
		// appears only when flags[14] is set and one of them is non-empty.
		boolean showExtra = contacts.extraGroup.size() > 0;
		boolean showDefault = currentGroup.size() > 0;
		// Awaiting-auth members were collected above, but with hideOffline their section is left
		// out.
		boolean showAwaitingAuth = awaitingAuthGroup.size() > 0 && !hideOffline;
		boolean showIgnored = AppSettings.flagValues[18] && contacts.ignoreGroup.size() > 0;

		if (AppSettings.flagValues[14] && (showExtra || showAwaitingAuth || showIgnored || showDefault)) {
			listView.addSeparatorRow(new NamedCounter(Resources.getString(302)));
		}

		// Separator mode, so a collapsed section shows only its header row.
		if (showExtra) addGroup(contacts.extraGroup, true);
		if (showDefault) addGroup(currentGroup, true);
		if (showAwaitingAuth) addGroup(awaitingAuthGroup, true);
		if (showIgnored) addGroup(contacts.ignoreGroup, true);
	}

	public final void showGroupDialog(ContactGroup group) {
		// An empty group opens the delete dialog. An all-offline group passes its first contact's
		// label to the error dialog, and any other group gets the plain error.
		if (group.size() == 0) {
			new DeleteGroupDialog(group);
		} else if (group.isAllOffline()) {
			String name = group.getContact(0).getLabel();
			new ErrorDialog(900, 811, name);
		} else {
			new ErrorDialog(900, 808);
		}
	}

	/**
	 * null and the own entry stop here. For a User, openChat is called.
	 */
	public final void setSelection(Object item) {
		selectedItem = item;
		if (selectedItem == null) {
			return;
		}
		if (selectedItem == Session.selfBuddy) {
			return;
		}
		if (selectedItem instanceof User) {
			((User) selectedItem).openChat();
		}
	}

	protected final void finalize() {
		// Ends the DebugLog registration made for trackingId.
		DebugLog.unregisterObject(trackingId);
	}

	/**
	 * External contacts are dropped unless AppSettings.showExternal is set. Callers get no signal
	 * either way.
	 */
	public final void addIfVisible(User buddy, ContactGroup group) {
		if (buddy.isExternal() && !AppSettings.showExternal) {
			return;
		}
		group.addContact(buddy);
	}

	public final void refresh(int command) {
		switch (command) {
			case 5: {
				// destroy nulls controller, so a late task 5 would otherwise fail.
				if (controller != null) controller.start();
				break;
			}
			case 6: {
				rebuildList();
				break;
			}
			case 7: {
				listView.repaint();
				TaskRegistry.runTask(31);
				break;
			}
			case 11: {
				rebuildStatusChoice(true);
				break;
			}
			// Rebuilds the online status list and syncs the header checkboxes with the current
			// settings.
			case 16: {
				rebuildList();
				rebuildStatusChoice(false);
				header.hideOfflineBox.setState(AppSettings.hideOffline);
				header.showGroupsBox.setState(AppSettings.showGroups);
				break;
			}
			case 25: {
				// The search row is only built in the constructor, so the whole panel is recreated
				// when flag 31 changes.
				if (hideSearch != AppSettings.flagValues[31]) {
					hideSearch = AppSettings.flagValues[31];
					BuddyListPanel.recreate();
				}
				break;
			}
			case 1001: {
				new SearchDialog();
				break;
			}
			case 1002: {
				CommandRouter.handleAction(3);
				break;
			}
			case 1003: {
				CommandRouter.handleAction(20);
				break;
			}
			case 1004: {
				CommandRouter.handleAction(21);
				break;
			}
			case 1008: {
				if (blinkItem != null) {
					blinkItem.openChat();
				}
				break;
			}
			case 1009: {
				new SmsTargetDialog(null, null);
				break;
			}
			case 1010: {
				// The search button does the same as pressing Enter in the field.
				openWebSearch(searchField.getText());
			}
		}
	}

	public final void openWebSearch(String text) {
		try {
			// Blank text returns before anything is opened or cleared.
			if (StringUtil.isBlank(text)) {
				return;
			}
			// Each byte but an ASCII letter or digit becomes % plus two lowercase hex digits: "é" is
			// C3 A9, giving "%c3%a9", and a space gives "%20".
			byte[] buffer = text.getBytes("UTF8");
			StringBuffer buffer2 = new StringBuffer(buffer.length);
			// percent-encode every byte of the UTF-8 text but ASCII letters and digits
			for (int i = 0; i < buffer.length; ++i) {
				// Masking turns the signed byte into 0 to 255: -61 becomes 195 (0xC3).
				int ch = buffer[i] & 255;
				// The ch < 128 test keeps Latin-1 letters such as 0xE9, which isLetterOrDigit
				// accepts, percent-encoded.
				if (ch < 128 && Character.isLetterOrDigit(ch)) {
					buffer2.append((char) ch);
				} else {
					// 256 + ch always gives three hex digits, so dropping the first keeps a
					// leading zero: 10 gives "10a", then "0a", and 32 gives "120", then "20".
					buffer2.append("%" + Integer.toHexString(256 + ch).substring(1));
				}
			}
			// The encoded text is passed into resource 1418. The field is cleared and Statistics
			// marked only if openUrl does not throw.
			Start.openUrl(Resources.getString(1418, buffer2.toString()));
			searchField.setText("");
			Statistics.instance.dirty = true;
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}

	/**
	 * Synchronized on the panel, the same monitor showPopup uses while swapping menus.
	 */
	public final synchronized void rebuildList() {
		contacts = BuddyList.instance;
		listView.removeAll();
		if (!Session.online) {
			listView.addLabelRow(Resources.getString(822));
		}

		// The same NamedCounter, with count 1, is added at both the top and the bottom of the
		// list.
		NamedCounter forwardSeparator = null;
		if (TocClient.forwardTarget != null) {
			String label = "Forward: " + TocClient.forwardTarget.getLabel();
			forwardSeparator = new NamedCounter(label);
			forwardSeparator.count = 1;
			listView.addSeparatorRow(forwardSeparator);
		}

		if (!AppSettings.simpleMode) {
			// The own entry comes first unless simpleMode is on. setSelection ignores clicks on
			// it.
			listView.addBuddyRow(Session.selfBuddy);
		}

		if (AppSettings.showGroups) {
			populate(AppSettings.hideOffline);
		} else {
			populateAll(AppSettings.hideOffline);
		}

		if (!Session.online) {
			listView.addLabelRow(Resources.getString(822));
		} else {
			String[] tips = null;
			int count = contacts.buddies.size();
			// Tips appear only online: resource 271 for no contacts, 272 for one or two, none for
			// three or more.
			if (count == 0) {
				tips = Resources.splitTokens("271", "^");
			} else if (count <= 2) {
				tips = Resources.splitTokens("272", "^");
			}
			if (tips != null) {
				for (int k = 0; k < tips.length; ++k) {
					listView.addLabelRow(tips[k]);
				}
			}
		}
		if (TocClient.forwardTarget != null) {
			listView.addSeparatorRow(forwardSeparator);
		}
		listView.repaint();
	}

	public final void toggleGroup(ContactGroup group) {
		// Selects the group and flips its collapsed state. The list is rebuilt so its members
		// appear or vanish.
		selectedItem = group;
		group.isCollapsed = !group.isCollapsed;
		rebuildList();
	}

	public static final void recreate() {
		// Does nothing before the first getInstance. Otherwise the old panel is destroyed first,
		// so instance points at the new one.
		if (instance == null) {
			return;
		}
		instance.destroy();
		instance = new BuddyListPanel();
		TaskRegistry.runTask(18);
	}

	public final void updateStatusIcon() {
		// Unless flags[1] is set, the first blinking contact in buddies, then in extraGroup,
		// becomes blinkItem. Its early return skips the status choice update.
		if (!AppSettings.flagValues[1]) {
			blinkItem = null;
			Vector users = contacts.buddies;
			for (int i = 0; i < users.size(); ++i) {
				User buddy = (User) users.elementAt(i);
				if (buddy.isBlinking()) {
					blinkItem = buddy;
					statusIcon.setImage(Start.loadGif("msg-blink"));
					return;
				}
			}
			ContactGroup group = BuddyList.instance.extraGroup;
			for (int j = 0; j < group.size(); ++j) {
				User buddy2 = group.getContact(j);
				if (buddy2.isBlinking()) {
					blinkItem = buddy2;
					statusIcon.setImage(Start.loadGif("msg-blink"));
					return;
				}
			}
		}

		// Reached when no contact blinks or flag 1 is set. Offline, the choice is left as it is.
		Image status;
		if (offline) {
			status = Start.loadGif("offline");
			statusIcon.setImage(status);
		} else {
			// Session.statusCode must be an index of the online list built by rebuildStatusChoice.
			statusChoice.select(Session.statusCode);
			status = StatusIcons.statusImage(Session.selfBuddy);
			statusIcon.setImage(status);
			// Lays the panel out again after the icon change.
			validate();
		}
	}

	/**
	 * Precedence: a non-null messages field (with flags[15]), then isSms, then awaitingAuth, then
	 * isAvailable, else offline. newMessagesGroup is cleared only when flags[15] is set.
	 */
	public final void populateAll(boolean hideOffline) {
		onlineGroup.clearMembers();
		offlineGroup.clearMembers();
		awaitingAuthGroup.clearMembers();
		smsGroup.clearMembers();
		if (AppSettings.flagValues[15]) {
			newMessagesGroup.clearMembers();
		}

		Vector users = contacts.buddies;
		for (int i = 0; i < users.size(); i++) {
			User buddy = (User) users.elementAt(i);
			// With flag 15 off, contacts with messages fall through to the later tests.
			// newMessagesGroup then keeps old members, but it is never listed.
			if (AppSettings.flagValues[15] && buddy.messages != null) {
				addIfVisible(buddy, newMessagesGroup);
			} else if (buddy.isSms()) {
				addIfVisible(buddy, smsGroup);
			} else if (buddy.awaitingAuth) {
				// With hideOffline, awaiting-auth and offline contacts are dropped, not moved to
				// another group.
				if (!hideOffline) {
					addIfVisible(buddy, awaitingAuthGroup);
				}
			} else if (buddy.isAvailable()) {
				addIfVisible(buddy, onlineGroup);
			} else {
				if (!hideOffline) {
					addIfVisible(buddy, offlineGroup);
				}
			}
		}

		// Seven is the most entries: three leading groups, SMS, offline, awaiting authorization, ignore.
		ContactGroup[] groups = new ContactGroup[7];
		int groupCount = 0;

		// With flag 15, new-message contacts lead, then extra, then online. Otherwise online comes
		// before extra.
		if (AppSettings.flagValues[15]) {
			groups[groupCount++] = newMessagesGroup;
			groups[groupCount++] = contacts.extraGroup;
			groups[groupCount++] = onlineGroup;
		} else {
			groups[groupCount++] = onlineGroup;
			groups[groupCount++] = contacts.extraGroup;
		}
		groups[groupCount++] = smsGroup;
		if (!hideOffline) groups[groupCount++] = offlineGroup;
		if (!hideOffline) groups[groupCount++] = awaitingAuthGroup;
		if (AppSettings.flagValues[18]) groups[groupCount++] = contacts.ignoreGroup;

		for (int i = 0; i < groupCount; i++) {
			// Empty or null groups are skipped. addGroup in non-separator mode lists every member,
			// ignoring isCollapsed.
			if (groups[i] != null && groups[i].size() > 0) {
				addGroup(groups[i], false);
			}
		}
	}

	public final void showPopup(final int x, final int y, final Object item) {
		selectedItem = item;
		if (selectedItem == null) return;

		PopupMenu newMenu = null;

		// Users build their own menu and groups get a ContextMenu. Any other item stops here.
		if (selectedItem instanceof User) {
			User user = (User) selectedItem;
			newMenu = user.createPopupMenu();
		} else if (selectedItem instanceof ContactGroup) {
			newMenu = new ContextMenu(this, (ContactGroup) selectedItem);
		} else {
			System.out.println("Bug: Illegal item in buddy-list");
			return;
		}

		synchronized (this) {
			if (newMenu != null) {
				// The previous menu is detached first, so at most one popup is attached to the
				// panel. It is shown at x, y relative to listView.
				if (popupMenu != null) remove(popupMenu);
				popupMenu = newMenu;
				add(popupMenu);
				popupMenu.show(listView, x, y);
			}
		}
	}

	public static final BuddyListPanel getInstance() {
		// Built lazily on first use. recreate later replaces it.
		if (instance == null) {
			instance = new BuddyListPanel();
		}
		return instance;
	}
}
