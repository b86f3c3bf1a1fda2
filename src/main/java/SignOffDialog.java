/*
 * Asks the user to confirm signing off from a DisclaimerDialog: confirming logs out the current
 * session and restores the disclaimer's parent, while closing hands focus and enabled state back
 * to the disclaimer.
 */
import java.awt.Frame;

/**
 * Sign-off confirmation shown when a DisclaimerDialog is closed
 */
public class SignOffDialog extends ConfirmDialog {
  public final DisclaimerDialog disclaimer;
  protected final void onConfirm() {
    Session.current.logout(false);
    disclaimer.parent.setEnabled(true);
    // Only a Frame parent is hidden after logout; any other parent stays visible, re-enabled.
    if (disclaimer.parent instanceof Frame) {
      disclaimer.parent.setVisible(false);
    }
    dispose();
  }
  protected final void close() {
    DisclaimerDialog.instance.requestFocus();
    disclaimer.setEnabledState(true);
    dispose();
  }
  public SignOffDialog(DisclaimerDialog disclaimer) {
    super(Resources.getString(158), Resources.getString(159));
    this.disclaimer = disclaimer;
  }
}
