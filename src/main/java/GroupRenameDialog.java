import java.awt.TextField;

/**
 * Renames a server group. A blank or unchanged name closes the dialog without a change.
 */
public class GroupRenameDialog extends ButtonDialog {

    private ContactGroup group;
    private TextField nameField = new LimitedTextField(30);

    protected final void onConfirm() {
        String name = nameField.getText().trim();
        if (!StringUtil.isBlank(name) && !name.equals(group.name)) {
            TocClient.instance.renameGroup(group.name, name);
            group.name = name;
            TaskRegistry.runTask(5);
        }
        dispose();
    }

    public GroupRenameDialog(ContactGroup group) {
        super(Resources.getString(252), "rename");
        this.group = group;
        nameField.setText(group.name);
        showField(464, nameField);
    }
}
