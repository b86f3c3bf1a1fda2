/**
 * Asks the user to confirm removing a buddy. On confirm it unlists and removes the user, denies
 * and ignores the account on the connection, runs task 5, and closes.
 */
public class BuddyRemoveDialog extends ConfirmDialog {
    public User buddy;

    public void onConfirm() {
        BuddyList.instance.setListed(buddy, false);
        BuddyList.instance.removeBuddy(buddy);
        TocClient.instance.denyUser(buddy.account);
        TocClient.instance.addIgnore(buddy.account);
        TaskRegistry.runTask(5);
        dispose();
    }

    public BuddyRemoveDialog(User buddy) {
        super(Resources.getString(218), Resources.getString(219, buddy.getLabel()));
        this.buddy = buddy;
    }
}
