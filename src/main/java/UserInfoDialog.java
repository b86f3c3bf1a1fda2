/*
 * Shows a contact's details and lets the user edit its note, nickname and online notification. The
 * constructor closes any earlier dialog, and for regular users it registers for refresh ids 2 and
 * 20 and asks DbRelay for full info. rebuild then lays out components according to the user's
 * type. refresh fills in the tooltip text and phone number as replies arrive. Buttons reach
 * actionPerformed by resource number, and save writes back only changed values before disposing.
 */
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class UserInfoDialog extends BaseDialog implements ActionListener, RefreshableById
{
    private ButtonPanel buttons;
    private TextArea    textArea;
    private TextField   numberField;
    private GridBagLayout layout;
    private Button numberButton;
    private TextField   nicknameField;
    private User    user;
    private TextArea    noteArea;
    /**
     * The note as displayed, with '^' already turned into line breaks; save compares against it to
     * detect an edit.
     */
    private String originalNote;
    /**
     * Static, so opening a new dialog disposes of the one before.
     */
    private static UserInfoDialog instance = null;
    private Checkbox notifyOnlineBox = null;

    /** implements BaseDialog.close() */
    protected final void close()
    {
        dispose();
    }

    /** Drops the reply registrations, so a late reply does not rebuild a closed dialog. */
    public final void dispose()
    {
        TaskRegistry.removeTask(this);
        super.dispose();
    }

    public UserInfoDialog(User user, String title)
    {
        super(title, "user-info");
        layout = new GridBagLayout();
        numberButton = new Button(Resources.getString(348));
        numberField = new TextField();
        nicknameField = new LimitedTextField(20);
        // Starting height; updateTextArea can only raise it, up to 15.
        rows = 6;
        textArea = new TextArea("", rows, 40, TextArea.SCROLLBARS_VERTICAL_ONLY);
        super.dialogType = 5;

        if (instance != null)
        {
            instance.dispose();
        }

        instance = this;
        this.user = user;

        // Replies arrive through refresh(20) and refresh(2), and each one clears its own
        // registration; dispose clears those left.
        if (user.isRegularUser())
        {
            TaskRegistry.setTask(this, 2);
            TaskRegistry.setTask(this, 20);
            DbRelay.instance.requestFullInfo(user);
        }

        numberButton.addActionListener(this);
        numberField.setEditable(false);

        // Any window already held in user.historyWindow is disposed and replaced by this dialog.
        if (user.historyWindow != null)
        {
            user.historyWindow.dispose();
        }

        user.historyWindow = this;
        rebuild();
    }

    public int rows;

    public final void refresh(int id)
    {
        switch (id)
        {
        case 20:
            numberField.setText(user.phone);
            TaskRegistry.setTask(null, 20);
            break;

        case 2:
            updateTextArea();
            TaskRegistry.setTask(null, 2);
            break;

        default:
            // Other ids are only logged.
            DebugLog.logQa("Refresh", "HDIGO !?!?");
            break;
        }
    }

    private final void updateTextArea()
    {
        String tt = user.getTooltip(user == Session.selfBuddy);
        // Example: a 9-line tooltip raises rows to 9, a 20-line one is capped at 15, and a 3-line
        // one leaves rows at 6. pack then resizes the dialog to fit.
        int n = Resources.countLines(tt);

        if (rows < n)
        {
            rows = n;
        }

        if (rows > 15)
        {
            rows = 15;
        }

        textArea.setText(tt);
        textArea.setRows(rows);
        pack();
    }

    private final void addToLayout(Component component, int x, int y, int width)
    {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = x;
        constraints.gridy = y;
        constraints.gridwidth = width;
        constraints.gridheight = 1;
        constraints.weightx = 1.0;
        // The button row gets no extra height, the note area takes most of any spare vertical
        // space, and every other component shares the rest equally.
        constraints.weighty = (component == buttons)
         ? 0
         : ((component == noteArea)
          ? 20
          : 1);
        constraints.fill = GridBagConstraints.BOTH;
        layout.setConstraints(component, constraints);
        add(component);
    }

    /** implements ActionListener.actionPerformed() */
    public final void actionPerformed(ActionEvent ev)
    {
        if (ev.getSource() == numberButton)
        {
            // numberButton is not part of ButtonPanel; every other source carries a resource number as
            // its action command. Unknown numbers are ignored.
            new SmsTargetDialog(user, this);
        }
        else
        {
            switch (Integer.parseInt(ev.getActionCommand()))
            {
            case 102:
                save();
                break;

            case 103:
                dispose();
                break;

            case 123:
                new AddContactDialog(user);
                break;

            case 142:
                user.openChat();
                break;

            case 144:
                user.openDialog(true);
                break;

            case 145:
            case 149:
                user.requestRemoval();
                break;

            case 146:
                user.openDialog(true);
                break;

            case 164:
                new SmsComposeDialog(user, null);
                break;
            }
        }
    }

    /**
     * removeAll first, so each call rebuilds the whole layout. Synchronized, so two rebuilds
     * cannot interleave their adds.
     */
    private final synchronized void rebuild()
    {
        boolean selfUser = user == Session.selfBuddy;
        removeAll();
        textArea.setEditable(false);
        updateTextArea();

        if (user.note != null)
        {
            // note stores line breaks as '^', so "a^b" is shown on two lines. save reverses
            // this.
            originalNote = user.note.replace('^', '\n');
        }
        else
        {
            originalNote = "";
        }

        noteArea = new TextArea(originalNote, 2, 40, TextArea.SCROLLBARS_VERTICAL_ONLY);
        // Starts empty and adds buttons one by one, so their order follows the user type: save
        // first, then the type-specific buttons.
        buttons = new ButtonPanel(ButtonPanel.EMPTY_IDS, this);
        buttons.addButton(102);

        if (selfUser)
        {
            buttons.addButton(146);
            buttons.addButton(149);
        }
        else
        {
            if (!user.isStandardContact())
            {
                buttons.addButtonEnabled(103, true);
            }

            {
                // SMS users get the SMS button in place of the chat button.
                buttons.addButton(user.isSms() ? 164 : 142);
            }

            if (user.isRegularUser())
            {
                buttons.addButton(144);
                buttons.addButton(145);
            }

            if (user.isStandardContact())
            {
                buttons.addButtonEnabled(123, true);
            }
        }

        int y = 0;
        // y counts grid rows. The text area spans both columns. Each labelled row puts the label
        // in column 0 and the field in column 1, and y is only advanced after the second.
        addToLayout(textArea, 0, y++, 2);

        // Number, nickname, note and notify rows are added only for contacts that are neither this
        // session's own user nor standard contacts; for all others, the dialog shows just the text
        // and the buttons.
        if (!selfUser)
        {
            if (!user.isStandardContact())
            {
                if (user.phone != null)
                {
                    numberField.setText(user.phone);
                }

                // The phone field is read-only; changing the number goes through numberButton.
                addToLayout(numberButton, 0, y, 1);
                addToLayout(numberField, 1, y++, 1);

                if (user.displayName != null)
                {
                    nicknameField.setText(user.displayName);
                }

                addToLayout(new Label(Resources.getString(387)), 0, y, 1);
                addToLayout(nicknameField, 1, y++, 1);

                if (user.isSms() && AppSettings.hideSmsNote)
                {
                    // do nothing
                }
                else
                {
                    addToLayout(new Label(Resources.getString(388)), 0, y, 1);
                    addToLayout(noteArea, 1, y++, 1);
                }

                // notifyOnlineBox is created only here; it stays null otherwise, and save then leaves
                // notifyOnline unchanged.
                if (AppSettings.flagValues[32] && user.authorized && !user.isOnline() && !user.isSms())
                {
                    notifyOnlineBox = new FontCheckbox(Resources.getString(428));
                    notifyOnlineBox.setState(user.notifyOnline);
                    addToLayout(notifyOnlineBox, 0, y++, 2);
                }
            }
        }

        addToLayout(buttons, 0, y, 2);
        setBackground(AppSettings.colorGray);
        setLayout(layout);
        pack();
        setVisible(true);
        centerOnScreen();
        noteArea.requestFocus();
    }

    private final void save()
    {
        boolean buddyOptionsChanged = false;
        String newText = noteArea.getText();

        // Checked first: an over-long note shows an error and returns before anything is saved,
        // leaving the dialog open.
        if (newText.length() > 80)
        {
            new ErrorDialog(900, 845);
            noteArea.requestFocus();
            return;
        }

        if (!newText.equals(originalNote))
        {
            // Line breaks go back to '^', the reverse of what rebuild does.
            user.setNote(newText.replace('\n', '^'));
            buddyOptionsChanged = true;
            TaskRegistry.runTask(7);
        }

        String newName = nicknameField.getText().trim();
        // Colons become spaces, so "a:b" is saved as "a b".
        newName = newName.replace(':', ' ');

        // Names that are unchanged or blank are skipped.
        if (!newName.equals(user.displayName) && !StringUtil.isBlank(newName))
        {
            if (newName.length() > AddContactDialog.maxNicknameLength)
            {
                new ErrorDialog(900, 824); // contact name too long
                nicknameField.requestFocus();
                // Returns before dispose, so the dialog stays open; a changed note has already
                // been applied at this point.
                return;
            }

            BuddyList.instance.rename(user, newName);
            buddyOptionsChanged = false;
        }

        if (buddyOptionsChanged)
        {
            TocClient.instance.updateBuddyAttributes(user, user.group.name);
        }

        if (notifyOnlineBox != null)
        {
            user.notifyOnline = notifyOnlineBox.getState();
        }

        dispose();
    }
}
