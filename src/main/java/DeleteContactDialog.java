/**
 * Confirmation dialog for a user; replaces any dialog already open for that user.
 */

public class DeleteContactDialog extends ConfirmDialog {
  private User user;
  protected final void onConfirm() {
    BuddyList.instance.removeBuddy(user);
    TaskRegistry.runTask(5);
    dispose();
  }
  public DeleteContactDialog(User user) {
    super(Resources.getString(357), 
      Resources.getString(358, user.getLabel()));
    this.user = user;
    // Only one dialog per user is kept in historyWindow. Opening a new one closes the previous
    // one.
    if (user.historyWindow != null) user.historyWindow.dispose();
    user.historyWindow = this;
  }
}
