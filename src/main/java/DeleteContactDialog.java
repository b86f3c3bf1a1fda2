/**
 * Confirmation dialog for a user; replaces any dialog already open for that user.
 */

public class DeleteContactDialog extends ConfirmDialog {
  private User account;
  protected final void onConfirm() {
    BuddyList.instance.removeBuddy(account);
    TaskRegistry.runTask(5);
    dispose();
  }
  public DeleteContactDialog(User u) {
    super(Resources.getString(357), 
      Resources.getString(358, u.getLabel()));
    account = u;
    // Only one dialog per user is kept in historyWindow. Opening a new one closes the previous
    // one.
    if (u.historyWindow != null) u.historyWindow.dispose();
    u.historyWindow = this;
  }
}
