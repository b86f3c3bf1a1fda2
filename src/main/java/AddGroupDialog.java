import java.awt.TextField;

/**
 * Makes a new server group. The server does not answer toc2_new_group, so the group is added to
 * the local list at once.
 */
public class AddGroupDialog extends ButtonDialog {

    private TextField nameField = new LimitedTextField(30);

    protected final void onConfirm() {
        String name = nameField.getText().trim();
        if (StringUtil.isBlank(name)) {
            Start.playSound("af10");
            nameField.requestFocus();
            return;
        }
        TocClient.instance.addGroup(name);
        BuddyList.instance.addGroup(new ContactGroup(name));
        TaskRegistry.runTask(5);
        dispose();
    }

    public AddGroupDialog() {
        super(Resources.getString(251), "rename");
        showField(464, nameField);
    }
}
