/*
 * Draws the contact list as canvas rows and turns mouse and key input into calls on the
 * BuddyListPanel that owns it. Each row is added through addRow, which gives the canvas the object
 * to draw and appends the object to act on to a parallel items vector; label and separator rows
 * get null there. Input handlers read that vector by row index, so on label or separator rows they
 * see null. Keys cover hotkeys, collapsing groups and type-ahead search, and a static pending
 * buddy lets a later addBuddyRow scroll to and select that contact.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.util.Vector;

public class ContactListView extends ListCanvas {
    /**
     * Receives selections, group toggles, popup requests and group dialog requests from the input
     * handlers.
     */
    private BuddyListPanel handler;
    /**
     * One entry per row added through addRow, in row order, so an index into the canvas rows is
     * also an index here.
     */
    private Vector items;
    /**
     * These icons are static but are assigned in the constructor, so each new view loads them
     * again.
     */
    private static Image closeIcon;
    private static Image openIcon;
    private static Image groupClosedIcon;
    private static Image groupOpenIcon;
    private static Image msgBlinkIcon;
    private static Image hasMsgIcon;

    /**
     * Type-ahead state: the prefix typed so far and the time of the last typed key, in
     * milliseconds.
     */
    private String searchBuffer;
    private long lastKeyTime;

    private static User pendingBuddy;
    private static boolean pendingSelectAfter;

    /**
     * selfBuddy is also a User, so the identity check has to run before the instanceof User test,
     * or it would be drawn as an ordinary buddy row. Any other type goes to the base class.
     */
    protected void drawItem(Graphics graphics, int yPos, Object item) {
        if (item == Session.selfBuddy)
            drawUinRow(graphics, yPos, (User) item);
        else if (item instanceof User)
            drawBuddyRow(graphics, yPos, (User) item);
        else if (item instanceof ContactGroup)
            drawGroupRow(graphics, yPos, (ContactGroup) item);
        else if (item instanceof NamedCounter)
            drawSeparator(graphics, yPos, (NamedCounter) item);
        else if (item instanceof String)
            drawLabel(graphics, yPos, (String) item);
        else super.drawItem(graphics, yPos, item);
    }

    /**
     * Sets isCollapsed on every group row, then runs task 6 once after the whole loop rather than
     * once per group.
     */
    public void setAllGroupsCollapsed(boolean flag) {
        // Walks the row indexes below itemCount and looks each one up in items, so both have to
        // stay the same length.
        for (int i = 0; i < itemCount; ++i) {
            Object item = items.elementAt(i);
            if (item instanceof ContactGroup) {
                ContactGroup group = (ContactGroup) item;
                group.isCollapsed = flag;
            }
        }
        TaskRegistry.runTask(6);
    }

    /**
     * Clears the canvas rows and the items vector together so the two stay index-aligned. The
     * gradient is on only while a forward target is set.
     */
    public void removeAll() {
        super.removeAll();
        items.removeAllElements();
        useGradient = (TocClient.forwardTarget != null);
    }

    /**
     * The caption ends at the x that drawText returns, and the number is drawn from there: green
     * while online, maroon otherwise.
     */
    public void drawUinRow(Graphics graphics, int yPos, User user) {
        graphics.setColor(Color.black);
        graphics.setFont(AppSettings.fontBold);
        int xPos = drawText(graphics, 3, yPos, "ICQ#: ");

        graphics.setColor(Session.online ? AppSettings.colorGreenish : AppSettings.colorMaroon);
        drawText(graphics, xPos, yPos, user.getLabel());
    }

    /**
     * Separator rows put null into items, so clicks and keys on them get no object.
     */
    public void addSeparatorRow(NamedCounter nc) {
        addRow(nc, null);
    }

    /**
     * Only users are passed on to the panel; groups, labels and separators are ignored.
     */
    protected void onActivate(int index) {
        Object item = items.elementAt(index);
        if (item instanceof User) {
            handler.setSelection(items.elementAt(index));
        }
    }

    /**
     * The item argument is replaced by the items entry for the row. A single press toggles a group
     * only while option 5 is off; with option 5 on, groups toggle on double click instead.
     */
    protected void onMouseDown(int mouseX, int mouseY, int index, Object item) {
        item = items.elementAt(index);
        if (item instanceof ContactGroup && !AppSettings.flagValues[5]) {
            handler.toggleGroup((ContactGroup) item);
        }
    }

    /**
     * Popups open only with option 4 set. On a label or separator row the panel is passed null.
     */
    protected void onPopupClick(int mouseX, int mouseY, int index, Object item) {
        if (AppSettings.flagValues[4]) {
            item = items.elementAt(index);
            handler.showPopup(mouseX, mouseY, item);
        }
    }

    /**
     * With option 5 set, a left click opens the same popup, and onDoubleClick takes over group
     * toggling.
     */
    protected void onLeftClick(int mouseX, int mouseY, int index, Object item) {
        if (AppSettings.flagValues[5]) {
            item = items.elementAt(index);
            handler.showPopup(mouseX, mouseY, item);
        }
    }

    protected void onDoubleClick(int mouseX, int mouseY, int index, Object item) {
        item = items.elementAt(index);
        if (item instanceof ContactGroup && AppSettings.flagValues[5])
            handler.toggleGroup((ContactGroup) item);
    }

    /**
     * Reached by the Delete key. A user opens a DeleteContactDialog and a group opens the group
     * dialog. Any other entry, including null, does nothing.
     */
    private void activateItem(Object item) {
        if (item instanceof User) {
            User user = (User) item;
            new DeleteContactDialog(user);
        } else if (item instanceof ContactGroup) {
            ContactGroup group = (ContactGroup) item;
            handler.showGroupDialog(group);
        }
    }

    /**
     * Returns true when the key was handled. Hotkeys are matched by key code first. Any unmatched
     * key held with Ctrl or Alt returns false, and any other printable key starts a prefix search.
     * For example, a plain F breaks out of the switch, becomes 'f' and is searched.
     */
    protected boolean consumeKey(KeyEvent evt, int index) {
        int keyCode = evt.getKeyCode();
        Object item = selectedItem();
        char keyChar;

        switch (keyCode) {
        case KeyEvent.VK_DELETE:
            activateItem(item);
            return true;

        // Ctrl+F and F3 both open the lookup dialog; a plain F falls through to the search.
        case KeyEvent.VK_F: {
            if (evt.isControlDown()) {
                new LookupDialog();
                return true;
            }
            break;
        }

        case KeyEvent.VK_F3:
            new LookupDialog();
            return true;

        case KeyEvent.VK_F4:
            // F4 asks to forward only when option 46 is set and the focused row is a user.
            if (AppSettings.flagValues[46] && item instanceof User) {
                User user = (User) item;
                new ConfirmDialog("Confirm Forwarding",
                        "Forward all messages to " + user.getDisplayName() + "?", user, 7001);
                return true;
            }
            break;

        case KeyEvent.VK_F5:
            // F5 clears the forward target without asking.
            TocClient.setForwardTarget(null);
            return true;

        case KeyEvent.VK_M:
            if (evt.isAltDown()) {
                new PrefsDialog(true);
                return true;
            }
            break;

        case KeyEvent.VK_G:
            // Alt+G moves to the next group only when group hotkeys are enabled.
            if (AppSettings.groupHotkeys && evt.isAltDown()) {
                selectNextGroup(index);
                return true;
            }
            break;

        case KeyEvent.VK_LEFT:
        case KeyEvent.VK_RIGHT:
            // Left sets isCollapsed to true and Right sets it to false.
            if (item instanceof ContactGroup) {
                ((ContactGroup) item).isCollapsed = keyCode == KeyEvent.VK_LEFT;
                TaskRegistry.runTask(6);
                return true;
            }
            break;

        case KeyEvent.VK_ADD:
        case KeyEvent.VK_SUBTRACT:
            if (item instanceof ContactGroup) {
                // Subtract sets every group's isCollapsed to true and Add sets it to false. Only
                // the focused row has to be a group.
                setAllGroupsCollapsed(keyCode == KeyEvent.VK_SUBTRACT);
                return true;
            }
            break;
        }
        if (evt.isControlDown() || evt.isAltDown()) return false;
        // Lowercased so that capitals typed by the user can match the lowercased group names.
        keyChar = Character.toLowerCase(evt.getKeyChar());
        // Arrows and other action keys carry CHAR_UNDEFINED, which is no control char on Java 2 and later.
        if (keyChar != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(keyChar)) {
            searchByPrefix(keyChar, index);
            return true;
        }
        return false;
    }

    /**
     * Starts at the row after selectedIndex, wraps to 0 and checks itemCount rows at most. With 5
     * rows and selectedIndex 3 it checks 4, 0, 1, 2 and 3. If no group is found the selection
     * stays; if the current row is the only group, it is selected again.
     */
    public void selectNextGroup(int selectedIndex) {
        for (int count = 0; count < itemCount; ++count) {
            ++selectedIndex;

            if (selectedIndex >= itemCount)
                selectedIndex = 0;

            Object item = items.elementAt(selectedIndex);
            if (item instanceof ContactGroup) {
                selectIndex(selectedIndex);
                return;
            }
        }
    }

    /**
     * Example: "a" then "b" within 350 ms gives "ab", and the search starts at the current row, so
     * that row stays selected if it still matches. Pressing "a" twice resets to "a" and starts one
     * row further on, cycling through the rows that start with "a".
     */
    public void searchByPrefix(char key, int index) {
        long now = System.currentTimeMillis();
        // Keys typed within 350 ms extend the prefix; repeating a single key moves on to the next match
        if ((now - lastKeyTime <= 350)
                && (searchBuffer.length() != 1 || searchBuffer.charAt(0) != key))
            searchBuffer += key;
        else {
            searchBuffer = "" + key;
            // A fresh prefix starts searching from the row after the current one.
            ++index;
        }
        lastKeyTime = now;

        // At most itemCount rows are checked. User filterNames are compared as they are, and group
        // names are compared lowercased. If nothing matches, the selection is unchanged, but the
        // buffer keeps the typed prefix.
        for (int count = 0; count < itemCount; ++count) {
            // Wraps to the top so the search can reach matches above the current row.
            if (index >= itemCount)
                index = 0;
            Object item = items.elementAt(index);

            String compare = null;
            if (item instanceof User) compare = ((User) item).filterName;
            else if (item instanceof ContactGroup) compare = ((ContactGroup) item).name.toLowerCase();
            if (compare != null && compare.startsWith(searchBuffer)) {
                selectIndex(index);
                return;
            }
            ++index;
        }
    }

    /**
     * Preferred width is 300 and minimum width 100; the height is 700 in both.
     */
    public Dimension getPreferredSize() {
        return new Dimension(300, 700);
    }

    public Dimension getMinimumSize() {
        return new Dimension(100, 700);
    }

    /**
     * searchBuffer must start as an empty string rather than null, because searchByPrefix reads
     * its length.
     */
    public ContactListView(BuddyListPanel handler) {
        items = new Vector();
        searchBuffer = "";
        lastKeyTime = 0;
        this.handler = handler;
        setBackground(AppSettings.colorWhite);
        drawBorder = true;
        addKeyListener(DebugLog.keyListener);

        closeIcon = Start.loadGif("close");
        openIcon = Start.loadGif("open");
        groupClosedIcon = Start.loadGif("g10");
        groupOpenIcon = Start.loadGif("g11");

        msgBlinkIcon = Start.loadGif("msg-blink");
        hasMsgIcon = Start.loadGif("hasmsg");
    }

    /**
     * item is what the canvas draws; replacement is what the input handlers receive for this row.
     */
    private void addRow(Object item, Object replacement) {
        addItem(item);
        items.addElement(replacement);
    }

    public void drawLabel(Graphics graphics, int yPos, String text) {
        graphics.setColor(Color.black);
        graphics.setFont(AppSettings.labelFont);
        drawText(graphics, 3, yPos, text);
    }

    /**
     * Label rows, like separators, put null into items.
     */
    public void addLabelRow(String label) {
        addRow(label, null);
    }

    /**
     * A count of 1 draws the name in white on a red box. Any other count centers the name between
     * etched lines. For width 300 and a caption 60 wide, the lines run from 0 to 116 and from 184
     * to 300, and the text starts at x 120.
     */
    public void drawSeparator(Graphics graphics, int yPos, NamedCounter nc) {
        int width;
        if (nc.count == 1) {
            graphics.setFont(AppSettings.fontBold12b);
            graphics.setColor(Color.red);
            int textWidth = graphics.getFontMetrics().stringWidth(nc.name);
            // The box starts at x 4, two pixels before the text at 6, and is 4 wider than the
            // text.
            graphics.fillRect(4, yPos + 1, textWidth + 4, rowHeight - 2);
            graphics.setColor(Color.white);

            drawText(graphics, 6, yPos, nc.name);
            return;
        }

        int midPoint = yPos + rowHeight / 2;
        width = getSize().width;
        int captionWidth = graphics.getFontMetrics().stringWidth(nc.name);

        graphics.setColor(Color.gray);
        graphics.drawLine(0, midPoint, (width - captionWidth) / 2 - 4, midPoint);
        graphics.drawLine((width + captionWidth) / 2 + 4, midPoint, width, midPoint);

        graphics.setColor(Color.white);
        // A white line one pixel under the gray one gives the etched look.
        midPoint++;
        graphics.drawLine(0, midPoint, (width - captionWidth) / 2 - 4, midPoint);
        graphics.drawLine((width + captionWidth) / 2 + 4, midPoint, width, midPoint);

        graphics.setColor(Color.black);
        graphics.setFont(AppSettings.labelFont);
        int xPos = width / 2 - captionWidth / 2;
        graphics.drawString(nc.name, xPos, midPoint + 3);
    }

    /**
     * The next addBuddyRow call for this same user scrolls to its row, also selects it when flag
     * is set, and then clears both fields.
     */
    public static void setPendingBuddy(User user, boolean flag) {
        pendingBuddy = user;
        pendingSelectAfter = flag;
    }

    /**
     * Groups are both drawn and acted on, so the same object goes into both lists.
     */
    public void addGroupRow(ContactGroup group) {
        addRow(group, group);
    }

    public void addBuddyRow(User buddy) {
        addRow(buddy, buddy);

        // Compared by identity, so only the very User object passed to setPendingBuddy matches.
        if (pendingBuddy != null && pendingBuddy == buddy) {
            // The row just added by addRow is the last one, so its index is size - 1.
            int lastIndex = super.items.size() - 1;
            scrollToIndex(lastIndex);
            if (pendingSelectAfter)
                selectIndex(lastIndex);
            pendingBuddy = null;
            pendingSelectAfter = false;
        }
    }

    /**
     * Server groups use the close and open icons, and other groups use the g10 and g11 icons. A
     * server group with pending members shows as "Friends - " followed by a blue pending count and
     * then "/total", for example 2 pending and 5 active gives a blue "2" and then "/7". With no
     * pending members it shows "Friends - 0/5". Other groups show their size.
     */
    public void drawGroupRow(Graphics graphics, int yPos, ContactGroup group) {
        Image icon;
        if (group.isServerGroup) icon = (group.isCollapsed ? closeIcon : openIcon);
        else icon = (group.isCollapsed ? groupClosedIcon : groupOpenIcon);

        int xPos = drawIcon(graphics, 0, yPos, icon);
        graphics.setColor(AppSettings.colorBlack2);
        graphics.setFont(AppSettings.fontBold13);
        StringBuffer label = new StringBuffer(group.name);
        boolean pending = true;
        int total = group.pendingCount + group.activeCount;
        label.append(" - ");

        if (!group.isServerGroup) {
            pending = false;
            label.append(group.size());
        } else if (group.pendingCount == 0) {
            pending = false;
            label.append(group.pendingCount);
            label.append("/");
            label.append(total);
        }

        xPos = drawText(graphics, xPos, yPos, label.toString());
        if (pending) {
            graphics.setColor(Color.blue);
            xPos = drawText(graphics, xPos, yPos, "" + group.pendingCount);
            graphics.setColor(AppSettings.colorBlack2);
            drawText(graphics, xPos, yPos, "/" + total);
        }
    }

    /**
     * The first icon is drawn from x 10, and the text starts at 32 unless a W or N letter moves
     * it.
     */
    public void drawBuddyRow(Graphics graphics, int yPos, User user) {
        Color fg = user.getStatusColor();
        String text = AppSettings.flagValues[9] ? user.getLabel() : user.getDisplayName();

        Image icon2 = null;

        Image icon1 = null;
        // With option 6, the status icon is replaced by the blink icon for a blinking user.
        // Otherwise a second, message icon marks queued messages or a visible session.
        if (AppSettings.flagValues[6]) {
            icon1 = StatusIcons.statusImage(user);
            if (user.isBlinking())
                icon1 = msgBlinkIcon;
            else if (user.messages != null || (user.chatWindow != null && user.chatWindow.isVisible()))
                icon2 = hasMsgIcon;
        } else if (user.chatWindow != null && user.chatWindow.isVisible())
            icon1 = Start.loadGif("msg");
        else icon1 = user.isBlinking() ? Start.loadGif("msg-blink") : StatusIcons.statusImage(user);

        int xPos = 10;
        int textStart = 32;
        xPos = drawIcon(graphics, xPos, yPos, icon1);

        // The letter is drawn at x 26, and the name then starts 4 pixels after the letter's end.
        if (!user.authorized) {
            if (AppSettings.flagValues[30]) {
                String classLabel = null;
                if (user.awaitingAuth) classLabel = "W";
                else if (user.isStandardContact()) classLabel = "N";

                if (classLabel != null) {
                    graphics.setColor(Color.black);
                    graphics.setFont(AppSettings.fontBold);
                    textStart = 4 + drawText(graphics, 26, yPos, classLabel);
                }
            }
        }

        if (icon2 != null)
            xPos = drawIcon(graphics, (16 - icon2.getWidth(this)) / 2, yPos, icon2);

        // For userType 3, a small green square is drawn unless the blink icon is shown.
        if (user.userType == 3 && icon1 != msgBlinkIcon) {
            graphics.setColor(Color.green);
            graphics.fillRect(18, yPos + 7, 5, 5);
        }
        graphics.setColor(fg);
        graphics.setFont(AppSettings.fontPlain4);

        xPos = drawText(graphics, textStart, yPos, text);
        if (user.phone != null) {
            // A phone number adds the sms icon. With option 24 the number follows in gray,
            // starting 6 pixels left of the icon's end.
            xPos = drawIcon(graphics, xPos, yPos, Start.loadGif("sms"));
            if (AppSettings.flagValues[24]) {
                graphics.setColor(Color.gray);
                xPos = drawText(graphics, xPos - 6, yPos, user.phone);
            }
        }

        // Capabilities are shown with option 23 when the user has some or is online, in bold
        // purple while needsRefresh is set.
        if (AppSettings.flagValues[23] && (user.capabilities != 0 || user.isOnline())) {
            graphics.setColor(!user.needsRefresh ? Color.gray : AppSettings.colorPurple2);
            if (user.needsRefresh)
                graphics.setFont(AppSettings.fontBold);

            // The label is built on first use and cached on the user.
            if (user.capsLabel == null)
                user.updateCaps();

            xPos = drawText(graphics, xPos + 6, yPos, user.capsLabel);
        }

        // With option 7, the note follows in brackets in the small font.
        if (AppSettings.flagValues[7] && user.note != null) {
            graphics.setColor(Color.gray);
            graphics.setFont(AppSettings.fontSmall);
            drawText(graphics, xPos + 7, yPos, "[" + user.note + "]");
        }
    }
}
