import java.awt.Frame;

/**
 * Confirmation dialog shown for a DisclaimerDialog
 */
public class FocusDialog extends ConfirmDialog {
  private User user;
  public final DisclaimerDialog mainFrame;
  /**
   * Logs out and re-enables the parent. The parent is hidden only when it is a Frame.
   */
  protected final void onConfirm() {
    Session.current.logout(false);
    mainFrame.parent.setEnabled(true);
    if (mainFrame.parent instanceof Frame) {
      mainFrame.parent.setVisible(false);
    }
    dispose();
  }
  protected final void close() {
    // Gives focus back to the disclaimer and re-enables it before closing this confirmation.
    DisclaimerDialog.instance.requestFocus();
    mainFrame.setEnabledState(true);
    dispose();
  }
  public FocusDialog(DisclaimerDialog facade) {
    super(Resources.getString(158), Resources.getString(159));
    mainFrame = facade;
    user = user;
  }
}
