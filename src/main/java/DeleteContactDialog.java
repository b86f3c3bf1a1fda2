public class DeleteContactDialog extends ConfirmDialog {

    private Contact contact;

    /**
     * Deletes on the server before the local list, then runs task 5 and closes.
     */
    public final void onOpen() {
        TocSession.instance.deleteGroup(contact.name);
        ContactList.instance.remove(contact);
        TaskRegistry.runTask(5);
        dispose();
    }

    public DeleteContactDialog(Contact contact) {
        super(Messages.getString(359), Messages.getString(360, contact.name));
        this.contact = contact;
    }

}
