/*
 * Builds a right-click menu for one contact, whose entries depend on that contact's state, and
 * routes each chosen entry to a dialog or list action. The constructor first adds the owner's
 * label as a header, then picks entries. Hidden contacts get remove and info. Contacts with
 * userType 3 get open and delete. SMS contacts and regular contacts get fuller sets.
 * actionPerformed identifies the clicked entry by comparing object identity with the fields, so
 * labels never decide the action.
 */
import java.awt.Menu;
import java.awt.MenuComponent;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

/**
 * Context sensitive menu on an item in the list.
 */
public class ItemPopupMenu
    extends PopupMenu
    implements ActionListener {
    /**
     * Item this menu is in reference to.
     */
    private User owner;
    /**
     * Label is copied from owner.getLabel() once, in the constructor; clicking it opens a chat
     * just like openItem.
     */
    public MenuItem headerItem;
    public MenuItem openItem;
    public MenuItem smsItem;
    public MenuItem infoItem;
    public MenuItem deleteItem;
    public MenuItem renameItem;
    /**
     * Filled with one entry per buddy-list group, a separator and moveMenuIgnoreItem, only when
     * the owner is authorized or awaiting authorization.
     */
    public Menu moveMenu;
    public MenuItem moveMenuIgnoreItem;
    public MenuItem reminderItem;
    public MenuItem addToListItem;
    public MenuItem askAuthAgainItem;
    public MenuItem removeItem;
    public MenuItem ignoreItem;

    public ItemPopupMenu(User owner) {
        super();

        headerItem = new MenuItem();
        openItem = new MenuItem(Resources.getString(191));
        smsItem = new MenuItem(Resources.getString(164));
        infoItem = new MenuItem(Resources.getString(192));
        deleteItem = new MenuItem(Resources.getString(194));
        renameItem = new MenuItem(Resources.getString(195));
        moveMenu = new Menu(Resources.getString(196));
        moveMenuIgnoreItem = new MenuItem(Resources.getString(162));
        reminderItem = new MenuItem("Set Reminder...");
        addToListItem = new MenuItem(Resources.getString(197));
        askAuthAgainItem = new MenuItem(Resources.getString(198));
        removeItem = new MenuItem(Resources.getString(199));
        // Shares its label with moveMenuIgnoreItem; actionPerformed tells the two apart by identity
        // only.
        ignoreItem = new MenuItem(Resources.getString(162));

        // Kept for actionPerformed, which passes it to every action and dialog.
        this.owner = owner;
        this.headerItem.addActionListener(this);
        this.openItem.addActionListener(this);
        this.smsItem.addActionListener(this);
        this.infoItem.addActionListener(this);
        this.deleteItem.addActionListener(this);
        this.renameItem.addActionListener(this);
        this.addToListItem.addActionListener(this);
        this.askAuthAgainItem.addActionListener(this);
        this.ignoreItem.addActionListener(this);
        this.removeItem.addActionListener(this);
        // moveMenuIgnoreItem and the group entries get this listener only when the move menu is
        // built.
        this.reminderItem.addActionListener(this);

        this.headerItem.setLabel(owner.getLabel());
        add(this.headerItem);
        add("-");

        // The hidden and userType 3 branches return early, so their menus never get the reminder
        // entry even when flag 38 is set.
        if (owner.hidden) {
            add(this.removeItem);
            add(this.infoItem);
            return;
        } else if (owner.userType == 3) {
            add(this.openItem);
            add(this.deleteItem);
            return;
        } else if (owner.isSms()) {
            add(this.smsItem);
            if (owner.isStandardContact()) {
                add(this.addToListItem);
            } else {
                add(this.infoItem);
                add(this.renameItem);
            }
            add(this.deleteItem);
        } else {
            // Standard contacts get add-to-list and ignore ahead of a separator; a contact
            // awaiting authorization instead gets the ask-again entry.
            if (owner.isStandardContact()) {
                add(this.addToListItem);
                add(this.ignoreItem);
                add("-");
            } else if (owner.awaitingAuth) {
                add(this.askAuthAgainItem);
                add("-");
            }

            add(this.openItem);

            // Sending SMS is offered only to authorized contacts or ones awaiting authorization;
            // the same test governs the move menu below.
            if (owner.authorized || owner.awaitingAuth) {
                add(this.smsItem);
            }

            add(this.infoItem);
            add(this.renameItem);

            if (owner.authorized || owner.awaitingAuth) {
                add(moveMenu);

                // Builds the move entries fresh from BuddyList.instance.groups, each with this
                // listener.
                for (Enumeration e = BuddyList.instance.groups.elements(); e.hasMoreElements();) {
                    ContactGroup group = (ContactGroup) e.nextElement();

                    // The owner's current group is starred, so a group named Friends is shown as
                    // *Friends*.
                    String groupLabel =
                        (group == owner.group) ? ('*' + group.name + '*') : group.name;
                    MenuItem item = new MenuItem(groupLabel);
                    moveMenu.add(item);
                    item.addActionListener(this);
                }
                moveMenu.add("-");
                moveMenu.add(moveMenuIgnoreItem);
                moveMenuIgnoreItem.addActionListener(this);
            }
            add(this.deleteItem);
        }

        // The reminder entry is added last, for SMS and regular contacts, only when this setting
        // is on.
        if (AppSettings.flagValues[38]) {
            add(reminderItem);
        }
    }

    public final void actionPerformed(ActionEvent event) {
        // Every item that has this listener is a MenuItem, so the cast holds.
        final MenuComponent source = (MenuItem) event.getSource();

        // moveMenuIgnoreItem also sits in moveMenu, so it must be tested before the parent check
        // below, or it would be taken as a group name.
        if (source == this.moveMenuIgnoreItem) {
            new BuddyRemoveDialog(this.owner);
        } else if (source.getParent() == this.moveMenu) {
            // Because the items were built with no explicit action command, AWT uses the label as
            // the command. For the current group this passes the starred text, such as *Friends*.
            BuddyList.instance.moveToGroup(this.owner, event.getActionCommand());
        } else if (source == this.headerItem) {
            this.owner.openChat();
        } else if (source == this.openItem) {
            this.owner.openChat();
        } else if (source == this.smsItem) {
            new SmsComposeDialog(this.owner, null);
        } else if (source == this.infoItem) {
            this.owner.openDialog(false);
        } else if (source == this.deleteItem) {
            new DeleteContactDialog(this.owner);
        } else if (source == this.renameItem) {
            new ContactRenameDialog(this.owner);
        } else if (source == this.addToListItem) {
            new AddContactDialog(this.owner);
        } else if (source == this.askAuthAgainItem) {
            new AddContactDialog(this.owner, true);
        } else if (source == this.ignoreItem) {
            new BuddyRemoveDialog(this.owner);
        } else if (source == this.removeItem) {
            // Removes the owner from the list directly, with no dialog, then runs registered task
            // 5.
            BuddyList.instance.removeUser(this.owner);
            TaskRegistry.runTask(5);
        } else if (source == reminderItem) {
            ReminderDialog.openFor(owner);
        }
    }
}
