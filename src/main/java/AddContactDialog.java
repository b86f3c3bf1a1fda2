import java.awt.Choice;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.TextField;
import java.util.Vector;

/**
 * Puts a user on the contact list: account (typed when no user is given), nickname and group.
 * With resend, a listed buddy still waiting for authorization is asked again, in its own group.
 */
public class AddContactDialog extends ButtonDialog {

    /** Longest nickname, here and in UserInfoDialog. */
    public static int maxNicknameLength = 20;

    private User user;
    private boolean resend;
    private TextField accountField;
    private TextField nameField = new LimitedTextField(maxNicknameLength);
    private Choice groupChoice = new Choice();
    /** The groups offered, in the order of groupChoice. */
    private Vector groups = new Vector();

    /**
     * A typed account must be a number or a screen name; a listed contact is only pointed out.
     * SMS contacts go to the default group with toc2_add_ext_user, the others to the chosen
     * group with toc2_new_buddy, whose answer comes back as NEW_BUDDY_REPLY2.
     */
    protected final void onConfirm() {
        User target = user;
        if (target == null) {
            String account = accountField.getText().trim();
            target = BuddyList.instance.findUser(account);
            if (target == null)
                target = TocClient.isValidScreenName(account) ? new User(account, true) : User.createExternal(account);
            if (target == null) {
                ErrorDialog.showError("Please enter an account number or a screen name.");
                accountField.requestFocus();
                return;
            }
        }
        if (!resend && !target.isStandardContact()) {
            target.sendAlert();
            dispose();
            return;
        }
        // ':' separates the fields of the server's lines.
        String nickname = nameField.getText().trim().replace(':', ' ');
        if (nickname.length() > maxNicknameLength) {
            new ErrorDialog(900, 824);
            nameField.requestFocus();
            return;
        }
        if (!StringUtil.isBlank(nickname))
            target.displayName = nickname;

        ContactGroup group = resend ? target.group : (ContactGroup) groups.elementAt(groupChoice.getSelectedIndex());
        if (!resend) {
            if (target.isSms()) {
                group = BuddyList.instance.defaultGroup;
                target.authorized = true;
            }
            else
                target.awaitingAuth = true;   // listed, not yet authorized
            BuddyList.instance.addBuddyToGroup(group, target);
        }
        if (target.isSms())
            TocClient.instance.addExtUser(target);
        else
            TocClient.instance.addBuddy(target.account, group.name, target.displayName);
        TaskRegistry.runTask(5);
        dispose();
    }

    public AddContactDialog(User user) {
        this(user, false);
    }

    public AddContactDialog(User user, boolean resend) {
        super(Resources.getString(790), "add-contact");
        this.user = user;
        this.resend = resend;
        if (user == null)
            accountField = new LimitedTextField(10, 64);
        else {
            accountField = new TextField(user.account);
            accountField.setEditable(false);
            if (user.getBestName() != null)
                nameField.setText(user.getBestName());
        }

        // Server groups as in the group menu; the default group when there are none yet.
        Vector all = BuddyList.instance.groups;
        for (int i = 0; i < all.size(); i++) {
            ContactGroup g = (ContactGroup) all.elementAt(i);
            if (!g.isTemporary)
                groups.addElement(g);
        }
        if (groups.isEmpty())
            groups.addElement(BuddyList.instance.defaultGroup);
        for (int i = 0; i < groups.size(); i++) {
            ContactGroup g = (ContactGroup) groups.elementAt(i);
            groupChoice.add(g.name);
            if (user != null && g == user.group)
                groupChoice.select(i);
        }
        groupChoice.setEnabled(!resend && (user == null || !user.isSms()));

        contentPanel.setLayout(new GridLayout(3, 2));
        contentPanel.add(new Label(Resources.getString(115)));
        contentPanel.add(accountField);
        contentPanel.add(new Label(Resources.getString(387)));
        contentPanel.add(nameField);
        contentPanel.add(new Label(Resources.getString(464)));
        contentPanel.add(groupChoice);

        pack();
        centerOnScreen();
        setVisible(true);
        (user == null ? accountField : nameField).requestFocus();
    }
}
