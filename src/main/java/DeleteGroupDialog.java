public class DeleteGroupDialog extends ConfirmDialog {

    private ContactGroup contact;

    /**
     * Deletes on the server before the local list, then runs task 5 and closes.
     */
    public final void onConfirm() {
        TocClient.instance.deleteGroup(contact.name);
        BuddyList.instance.remove(contact);
        TaskRegistry.runTask(5);
        dispose();
    }

    public DeleteGroupDialog(ContactGroup contact) {
        super(Resources.getString(359), Resources.getString(360, contact.name));
        this.contact = contact;
    }

}
