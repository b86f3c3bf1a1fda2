/**
 * Confirm dialog whose confirmation closes it, sets Session.exitOnCleanup and then asks the owning
 * MainWindow to shut down.
 */
public class CancelConfirmDialog extends ConfirmDialog {

	public final MainWindow owner;
	
	public CancelConfirmDialog(MainWindow owner) {
		super(Resources.getString(158), Resources.getString(159));
		this.owner = owner;
	}


	protected final void onConfirm(){
		dispose();
		Session.exitOnCleanup = true;
		owner.shutdown();
	}

}
