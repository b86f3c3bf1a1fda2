/*
 * Lists the contacts of the ignore group by label and lets the selected one be removed. Button
 * code 199 removes the selection, reloads the list and then offers to add the user back.
 */
import java.awt.BorderLayout;
import java.awt.List;

public
class UserListDialog extends ButtonDialog
{
    public static int buttonCodes[] = { 102, 199 };
    public List userList = new List(12);

    private final void reloadList()
    {
        if (BuddyList.instance == null) return; // no list before the first sign-on
        ContactGroup list = BuddyList.instance.ignoreGroup;
        User u;

        // The list is cleared first, so reloading after a removal does not duplicate entries.
        userList.removeAll();

        for ( int i = 0; i < list.size(); i++ )
        {
            u = list.getContact(i);
            userList.addItem(u.getLabel());
        }
    }

    protected final void onConfirm()
    {
        dispose();
    }

    public UserListDialog()
    {
        super(Resources.getString(287), buttonCodes, "prefs");
        reloadList();
        contentPanel.setLayout(new BorderLayout(4, 4));
        contentPanel.add(userList, "Center");
        pack();
        centerOnScreen();
        setVisible(true);
    }

    protected final void onAction(int code, String title)
    {
        switch ( code )
        {
        case 199:
            try
            {
                User user;
                int index = userList.getSelectedIndex();
                user = BuddyList.instance.ignoreGroup.getContact(index);
                BuddyList.instance.removeUser(user);
                reloadList();
                TaskRegistry.runTask(5);
                // Passes the user with code 7003, which User.handle answers by opening an
                // add-contact dialog.
                new ConfirmDialog(Resources.getString(287), Resources.getString(484, user.getDisplayName()), user, 7003);
            }
            catch (RuntimeException e)
            {
            }
            break;

        default:
            break;
        }
    }
}
