/*
 * Contact search dialog. Typing in searchField lowercases the text and hands it to resultList as a
 * filter. Up, Down and Enter are forwarded to the list, and the buttons act on the selected
 * contact. The static instance field keeps only one dialog open, because a new one disposes of the
 * previous one. If lookup is disabled, the constructor disposes the dialog before building any UI.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

public class LookupDialog extends ButtonDialog implements KeyListener, TextListener
{
    public LimitedTextField searchField;
    public ContactListPanel resultList;
    public PopupMenu popupMenu;
    /**
     * The same numbers that onAction switches on.
     */
    private static int [] commandIds = new int [] {
            103,
            190,
            164,
            142,
        };

    protected final void onConfirm()
    {
        close();
    }

    public LookupDialog(String pre)
    {
        // The no-argument constructor creates searchField even when lookup is disabled, so setting
        // the preset text is possible here. Calling textValueChanged directly applies the text as
        // the filter at once; the argument is never read.
        this();
        this.searchField.setText(pre);
        textValueChanged(null);
    }

    public final void keyTyped(KeyEvent ev)
    {
    }

    public LookupDialog()
    {
        super(Resources.getString(466), commandIds, "white");
        // These are created before the lookupEnabled check, so the early dispose and the preset
        // constructor always find them set.
        this.searchField = new LimitedTextField(15, 30);
        this.resultList = new ContactListPanel();
        this.popupMenu = null;

        dialogType = 9;

        if (!AppSettings.lookupEnabled)
        {
            dispose();
            return;
        }

        if (instance != null)
        {
            instance.dispose();
        }

        instance = this;

        Container searchRow = new Panel();
        searchRow.setLayout(new FlowLayout(FlowLayout.LEFT));
        searchRow.add(new Label(Resources.getString(460)));
        searchRow.add(searchField);

        contentPanel.setLayout(new BorderLayout());
        contentPanel.add(searchRow, BorderLayout.NORTH);
        contentPanel.add(resultList, BorderLayout.CENTER);

        searchField.addTextListener(this);
        searchField.addKeyListener(this);
        pack();
        centerOnScreen();
        setVisible(true);
    }

    public final void keyReleased(KeyEvent ev)
    {
    }

    public final void keyPressed(KeyEvent ev)
    {
        switch (ev.getKeyCode())
        {
        case KeyEvent.VK_UP:
        case KeyEvent.VK_DOWN:
        case KeyEvent.VK_ENTER:
            // Only these three keys reach the list; any other key is handled by the text field
            // alone.
            resultList.keyPressed(ev);
        }
    }

    protected final void onAction(int command, String param)
    {
        User user = (User)resultList.selectedItem();

        switch (command)
        {
            // 103 and any unlisted command return without acting.
            case 103:
            default:
            return;

            case 190:
            new UserInfoDialog(user, Resources.getString(211, user.getDisplayName()));
            break;

            case 164:
            new SmsComposeDialog(user, null);
            break;

            case 142:
            user.openChat();
            break;
        }

    }

    public static LookupDialog instance = null;

    public final void dispose()
    {
        TaskRegistry.removeTask(resultList);
        super.dispose();
    }

    public final void textValueChanged(TextEvent ev)
    {
        try
        {
            String stringToSearchWith = searchField.getText();
            stringToSearchWith = stringToSearchWith.toLowerCase();
            resultList.setFilter(stringToSearchWith);
        }
        catch (RuntimeException err)
        {
            DebugLog.logException(err);
        }
    }

    public final void showPopup(int x, int y, PopupMenu pm)
    {
        if (pm != null)
        {
            // The previous popup is removed first, so at most one popup is attached through this
            // method; a null menu changes nothing.
            if (popupMenu != null)
            {
                remove(popupMenu);
            }

            popupMenu = pm;
            add(popupMenu);
            popupMenu.show(resultList, x, y);
        }
    }
}
