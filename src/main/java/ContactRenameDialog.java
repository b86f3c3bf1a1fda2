import java.awt.TextField;

/**
 * Changes a listed contact's nickname with the same rules as UserInfoDialog: ':' becomes a space,
 * and a blank or unchanged name changes nothing.
 */
public class ContactRenameDialog extends ButtonDialog {

    private User user;
    private TextField nameField = new LimitedTextField(AddContactDialog.maxNicknameLength);

    protected final void onConfirm() {
        String name = nameField.getText().trim().replace(':', ' ');
        if (!StringUtil.isBlank(name) && !name.equals(user.getDisplayName())) {
            if (name.length() > AddContactDialog.maxNicknameLength) {
                new ErrorDialog(900, 824); // contact name too long
                nameField.requestFocus();
                return;
            }
            // Sends the new alias to the server and re-titles the list and the chat window.
            BuddyList.instance.rename(user, name);
        }
        dispose();
    }

    public ContactRenameDialog(User user) {
        super(Resources.getString(195), "rename");
        this.user = user;
        nameField.setText(user.getDisplayName());
        showField(387, nameField);
    }
}
