import java.util.Vector;

/**
 * The contact list of one session, made at login step 4. groups holds the server groups in server
 * order and buddies every user on the server list. defaultGroup, extraGroup (users not on the
 * server list) and ignoreGroup (hidden users) are shown as sections of their own and are not in
 * groups; extraGroup and ignoreGroup members are not in buddies.
 */
public class BuddyList {
	public static BuddyList instance;

	public Vector groups = new Vector();
	public Vector buddies = new Vector();
	public ContactGroup defaultGroup = new ContactGroup(Resources.getString("gDefault"), 2);
	public ContactGroup extraGroup = new ContactGroup(Resources.getString("gExtra"), 2);
	public ContactGroup ignoreGroup = new ContactGroup(Resources.getString("gIgnore"), 2);

	public BuddyList() {
		instance = this;
	}

	// filterName is what the list filter and the type-ahead compare with
	private static void setChatId(User u) {
		u.filterName = u.getDisplayName().toLowerCase();
	}

	private static User findIn(Vector users, String account) {
		for (int i = 0; i < users.size(); i++) {
			User u = (User) users.elementAt(i);
			if (account.equals(u.account)) return u;
		}
		return null;
	}

	private static User findIn(ContactGroup group, String account) {
		for (int i = 0; i < group.size(); i++) {
			User u = group.getContact(i);
			if (account.equals(u.account)) return u;
		}
		return null;
	}

	/**
	 * Looks in buddies, then in extraGroup, then in ignoreGroup; null if absent.
	 */
	public final User findUser(String name) {
		String account = TocClient.normalizeName(name);
		User u = findIn(buddies, account);
		if (u == null) u = findIn(extraGroup, account);
		if (u == null) u = findIn(ignoreGroup, account);
		return u;
	}

	/**
	 * A user whose phone has the same digits as phone, other than exclude. phone may be in the
	 * "a-b-c" form or the "+digits" form of the SMS replies. null if none.
	 */
	public final User findBuddy(String phone, User exclude) {
		String digits = SmsHelper.extractDigits(phone);
		int n = buddies.size();
		for (int i = 0; digits != null && i < n + extraGroup.size(); i++) {
			User u = (i < n) ? (User) buddies.elementAt(i) : extraGroup.getContact(i - n);
			if (u != exclude && u.phone != null && digits.equals(SmsHelper.extractDigits(u.phone))) return u;
		}
		return null;
	}

	/**
	 * Records a user who is not on the server list; nothing is sent.
	 */
	public final void addUser(User u) {
		extraGroup.addContact(u);
		setChatId(u);
	}

	/**
	 * A hidden (ignored) user from the config; kept in ignoreGroup unless already known.
	 */
	public final void saveUser(User u) {
		if (findUser(u.account) == null) {
			ignoreGroup.addContact(u);
			setChatId(u);
		}
	}

	public final void addGroup(ContactGroup g) {
		groups.addElement(g);
	}

	/**
	 * Local only; a user leaving extraGroup for a group becomes a buddy.
	 */
	public final void addBuddyToGroup(ContactGroup g, User u) {
		extraGroup.removeContact(u);
		u.moveToGroup(g);
		if (!buddies.contains(u)) buddies.addElement(u);
		setChatId(u);
	}

	/**
	 * The server has added the buddy without asking for authorization.
	 */
	public final void confirmAdded(String account) {
		User u = findUser(account);
		if (u == null) return;
		u.authorized = true;
		u.awaitingAuth = false;
		u.denied = false;
		TaskRegistry.runTask(5);
	}

	/**
	 * Takes the user off the ignore and deny lists, on the server and here.
	 */
	public final void removeUser(User u) {
		TocClient.instance.removeIgnore(u.account);
		TocClient.instance.removeDeny(u.account);
		u.hidden = false;
		ignoreGroup.removeContact(u);
	}

	/**
	 * Deletes the user from the server list (an SMS user from the external list), then here; the
	 * user is then a standard contact again, whom AddContactDialog can add back.
	 */
	public final void removeBuddy(User u) {
		if (u.isSms()) TocClient.instance.removeExtUser(u);
		else if (u.group != null && groups.contains(u.group)) TocClient.instance.removeBuddy(u, u.group);

		if (u.group != null) u.group.removeContact(u);
		u.group = null;
		u.authorized = u.awaitingAuth = false;
		buddies.removeElement(u);
		extraGroup.removeContact(u);
	}

	/**
	 * The local side of ignoring: listed false hides the user and keeps it in ignoreGroup.
	 */
	public final void setListed(User u, boolean listed) {
		u.hidden = !listed;
		if (listed) {
			ignoreGroup.removeContact(u);
		} else {
			ignoreGroup.addContact(u);
			setChatId(u);
		}
	}

	/**
	 * label is a group name; "*name*" marks the current group and changes nothing.
	 */
	public final void moveToGroup(User u, String label) {
		if (label.startsWith("*")) return;
		for (int i = 0; i < groups.size(); i++) {
			ContactGroup g = (ContactGroup) groups.elementAt(i);
			if (g.name.equals(label)) {
				TocClient.instance.moveBuddy(u.account, u.group.name, g.name);
				u.moveToGroup(g);
				TaskRegistry.runTask(5);
				return;
			}
		}
	}

	/**
	 * Sends the new alias itself; task 12 re-titles an open chat window.
	 */
	public final void rename(User u, String newName) {
		u.displayName = newName;
		setChatId(u);
		if (u.isSms()) TocClient.instance.changeExtUserAttrs(u);
		else TocClient.instance.updateBuddyAttributes(u, u.group.name);
		TaskRegistry.runTask(5);
		TaskRegistry.runTask(12);
	}

	// the caller has deleted the group on the server
	public final void remove(ContactGroup g) {
		groups.removeElement(g);
	}

	/**
	 * Used when the server list has no group: makes the default group there and here.
	 */
	public final void loadDefaults() {
		String name = defaultGroup.name;
		TocClient.instance.addGroup(name);
		addGroup(new ContactGroup(name));
	}

	/**
	 * Closes every user's chat window and empties all lists.
	 */
	public final void clear() {
		ContactGroup[] own = { defaultGroup, extraGroup, ignoreGroup };
		for (int i = 0; i < buddies.size(); i++) ((User) buddies.elementAt(i)).clearChat();
		for (int j = 0; j < own.length; j++) {
			for (int i = 0; i < own[j].size(); i++) own[j].getContact(i).clearChat();
			own[j].clearMembers();
		}
		for (int i = 0; i < groups.size(); i++) ((ContactGroup) groups.elementAt(i)).clearMembers();
		groups.removeAllElements();
		buddies.removeAllElements();
	}

	/**
	 * The label of a known user, else the account as given.
	 */
	public static final String nameOf(String account) {
		User u = (instance == null) ? null : instance.findUser(account);
		return (u == null) ? account : u.getLabel();
	}
}
