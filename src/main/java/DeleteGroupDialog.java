/**
 * Confirms deleting a contact group; on confirm it deletes the group by name through TocClient and
 * from the buddy list, runs task 5 and closes.
 */
public class DeleteGroupDialog extends ConfirmDialog {

    private ContactGroup group;

    public final void onConfirm() {
        TocClient.instance.deleteGroup(group.name);
        BuddyList.instance.remove(group);
        TaskRegistry.runTask(5);
        dispose();
    }

    public DeleteGroupDialog(ContactGroup group) {
        super(Resources.getString(359), Resources.getString(360, group.name));
        this.group = group;
    }

}
