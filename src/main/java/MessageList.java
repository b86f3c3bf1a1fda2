/*
 * Shows search results as fixed-width text rows with a status icon, plus red message lines. Until
 * addEntry sets hasResults, each addLine or rebuild call clears the list first, so only the latest
 * message remains. Clicks resolve the chosen row to a User, which opens the command popup or is
 * handed to the owning ResultsDialog.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Vector;

/**
 * Result rows are added by addEntry. items holds the matching Users in the same order, and
 * selectedUser reads it through the list's selectedIndex.
 */
public class MessageList extends ListCanvas {

    public Vector items = new Vector(40);
    private CommandPopupMenu menu = new ContactCommand(this);
    public User selected;
    private boolean hasResults = false;
    private ResultsDialog owner;
    /**
     * Shared by all instances and loaded by the first constructor. addEntry indexes it by
     * user.searchOnlineFlag, so that value must be 0 to 2.
     */
    public static Image[] statusIcons = new Image[3];

    public static int[] panelWidths = {190, 143};
    public static String[] sexLabels = {" ", "f", "m", "?"};
    public static int[] bodyOffsets = Resources.parseIntList("pBdy");
    private static final String[] authLabels = {"Auth", "Always", "None", ""};
    /**
     * Widths of the six columns, shared by result rows and buildHeader so the header lines up with
     * them.
     */
    private static int[] columnWidths = {9, 11, 10, 10, 7, 5};


    // opening one's own entry needs option 26
    public final void showUser(User user) {
        if (user.account.equals(Session.selfBuddy.account) && !AppSettings.flagValues[26]) {
            new ErrorDialog(790, 707);
            return;
        }
        new AddContactDialog(user);
    }

    public final void rebuild(boolean moreMatches) {
        if (!hasResults)
            removeAll();
        // Once results exist, these lines follow the result rows, so selectedIndex 0 still points
        // at the first result.
        addItem(Resources.getString(AppSettings.flagValues[4] ? 276 : 277));
        if (moreMatches) {
            String[] moreLines = Resources.splitTokens("233", "^");
            for (int i = 0; i < moreLines.length; i++)
                addItem(moreLines[i]);
        }
        this.selectedIndex = 0;
        repaint();
        requestFocus();
    }

    protected final void onLeftClick(int x, int y, int count, Object selection) {
        // Left clicks open the menu only when option 5 is on; popup clicks need option 4.
        if (!AppSettings.flagValues[5]) {
            return;
        }
        selected = this.selectedUser();
        if (selected != null)
            menu.show(this, x, y);
    }

    protected final void onDoubleClick(int x, int y, int count, Object selection) {
        // A double click passes the user straight to the owner without any option check.
        selected = this.selectedUser();
        if (selected != null)
            owner.addResult(selected);
    }

    protected final void onPopupClick(int x, int y, int count, Object selection) {
        if (!AppSettings.flagValues[4]) {
            return;
        }
        selected = selectedUser();
        if (selected != null)
            menu.show(this, x, y);
    }

    public final User selectedUser() {
        // Indexes past the stored users, such as message lines added after the results, give null.
        if (selectedIndex < items.size())
            return (User)items.elementAt(selectedIndex);
        return null;
    }

    public final void addEntry(User user, byte sex, int age) {
        
        if (!hasResults)
            removeAll();
        hasResults = true;

        // Out-of-range sex values are clamped to 0 to 3 so the label lookup stays in bounds; age
        // is not checked.
        if (sex < 0) sex = 0;
        if (sex > 3) sex = 3;
        String sexName = sexLabels[sex];

        // The dash appears only when both sex and age are positive. Examples: sex 1 and age 25 give
        // "f-25", while sex 0 and age 25 give "  25".
        sexName = sexName + (sex > 0 && age > 0 ? '-' : ' ');
        if (age > 0)
            sexName = sexName + age;
        
        FixedWidthRow row = new FixedWidthRow(57);
        // user.accessLevel picks from authLabels, so it must be 0 to 3, and 0 shows "Auth".
        String[] fields = {
                user.account,
                user.alias,
                user.firstName,
                user.lastName, 
                authLabels[user.accessLevel],
                sexName
            };

        for (int i = 0; i < fields.length; i++) {
            row.appendField(fields[i], columnWidths[i]);
        }

        Image icon = statusIcons[user.searchOnlineFlag];

        addItem(new BuddyNode(this, user, row.toString(), icon));
        items.addElement(user);
        // Repainting only when the row count is 1, 6, 11 and so on limits redraws while many
        // results arrive.
        if (getItemCount() % 5 == 1)
            repaint();
    }


    public final void addLine(String line) {
        if (!hasResults)
            removeAll();
        addItem(line);
        repaint();
    }
    
    public static final String buildHeader() {
        String[] labels = Resources.splitCommas("290");
        FixedWidthRow row = new FixedWidthRow(57);
        for (int i = 0; i < labels.length; i++)
            row.appendField(labels[i], columnWidths[i]);
        return row.toString();
    }
    

    public MessageList(ResultsDialog owner) {
        this.owner = owner;
        setFont(AppSettings.fontSans12);
        setBackground(AppSettings.colorWhite);
        add(menu);
        addItem(Resources.getString(148));
        // Each icon slot is loaded once and then shared by later lists.
        if (statusIcons[0] == null)
            statusIcons[0] = Start.loadGif("srch0");
        if (statusIcons[1] == null)
            statusIcons[1] = Start.loadGif("srch1");
        if (statusIcons[2] == null)
            statusIcons[2] = Start.loadGif("srch2");
    }


    protected final void drawItem(Graphics g, int y, Object entry) {
        if (entry instanceof BuddyNode) {
            BuddyNode node = (BuddyNode)entry;
            int x = 0;
            // drawIcon returns the x after the icon, where the row text starts.
            x = drawIcon(g, x, y, node.icon);
            drawText(g, x, y, node.name);
        }
        else if (entry instanceof String) {
            // Plain strings are messages and are drawn in red, indented by 3.
            g.setColor(Color.red);
            drawText(g, 3, y, (String)entry);
        }
        else
            super.drawItem(g, y, entry);
    }

    public final Dimension getPreferredSize() {
        return new Dimension(450, 300);
    }
    public final Dimension getMinimumSize() {
        return new Dimension(450, 150);
    }
}
