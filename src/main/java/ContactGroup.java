import java.util.Vector;

/**
 * A named list of users. Kind 0 is a server group (isServerGroup), kind 1 a view group built by the
 * list panel, kind 2 one of BuddyList's own sections. isCollapsed hides the members.
 */
public class ContactGroup {
	public String name;
	public boolean isCollapsed = false;
	public boolean isServerGroup;
	public boolean isTemporary = false;
	public int pendingCount;
	public int activeCount;
	private Vector members = new Vector();

	public ContactGroup(String name) {
		this(name, 0);
	}

	public ContactGroup(String name, int kind) {
		this.name = name;
		isServerGroup = (kind == 0);
	}

	public final int size() {
		return members.size();
	}

	public final User getContact(int i) {
		return (User) members.elementAt(i);
	}

	/**
	 * A user already in the group is not added twice. User.group is left to User.moveToGroup.
	 */
	public final void addContact(User u) {
		if (!members.contains(u)) members.addElement(u);
	}

	public final void removeContact(User u) {
		members.removeElement(u);
	}

	public final void clearMembers() {
		members.removeAllElements();
	}

	/**
	 * True when no member is online; an empty group counts as all offline.
	 */
	public final boolean isAllOffline() {
		for (int i = 0; i < members.size(); i++) {
			if (getContact(i).isOnline()) return false;
		}
		return true;
	}

	public final String toString() {
		return name;
	}
}
