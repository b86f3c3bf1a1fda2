/*
 * Shows one user's chat history as wrapped rows, where each row is an Object[] of fonts, colors,
 * strings, smiley images and NamedItem links that ListCanvas draws in sequence. rebuildList clears
 * the rows and re-appends the messages; appendMessage wraps each message to the panel width and
 * puts a time and sender prefix on its first row; splitLinks cuts each line into plain text, links
 * and images. During painting drawLink records a HitRegion for each link, and update clears that
 * list before every repaint; the mouse handlers use linkAt to show a hand cursor and to open URLs
 * or icq# contacts. An icq# link to an unknown user creates a new User and a DelayedTask under
 * task id 2.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.StringTokenizer;
import java.util.Vector;

public class MessageListPanel extends ListCanvas implements RefreshableById, MouseMotionListener, Refreshable
{
    public User user;
    private Font boldFont = null;

    // track hyperlinks
    //
    private Vector links = new Vector();
    private int lineCounter = 0;

    private Color textColor;
    private Font currentFont;

    private CommandPopupMenu popupMenu;

    /**
     * Parallel arrays: the code at index i is replaced by the image named at the same index, and
     * the first code in array order that occurs in a segment is handled first.
     */
    public static String[]smileyCodes = new String[] { ":-)", ":-(", ";-)", "=new=",  "=icq="   };
    public static String[]smileyIcons = new String[] { "ico1", "ico2", "ico3", "ico4", "rgflower" };

    // for link baseline "tuning"
    //
    public int baselineOffset;

    /**
     * Set by openIcqContact and opened by refresh() in an AddContactDialog.
     */
    private User linkedUser;
    private DelayedTask timer = null;

    public final static Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
    public final static Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);



    /**
     * Reads user.messages while holding the user's lock. Without history only the newest message
     * is appended: count 5 gives start 4. needsLayout then makes the next paint lay the rows out
     * again.
     */
    public final void rebuildList(String cause)
    {
        DebugLog.log('6', "rebuildList (" + cause + "): " + this.user.getDisplayName());

        // items are plain objects for text, NamedItem for links.
        synchronized (user)
        {
            super.items.removeAllElements();
            if (user.messages != null)
            {
                int start;
                int count = user.messages.size();
                if (user.chatWindow.historyEnabled || count == 0)
                {
                    start = 0;
                }
                else
                {
                    start = count - 1;
                }
                for (int i = start; i < count; i++)
                {
                    appendMessage((Message) user.messages.elementAt(i));
                }
            }
        }

        super.needsLayout = true;
        repaint();

    }



    public final void mouseDragged(MouseEvent e)
    {}



    public MessageListPanel(User user)
    {
        this.user = user;
        setBackground(AppSettings.colorLightGray2);
        setSize(180, 220);
        // The body font goes into the inherited font field; the bold copy, with the same face and
        // size, renders the sender name.
        Font plain = font = AppSettings.fontBody;
        boldFont = new Font(plain.getName(), Font.BOLD, plain.getSize());
        super.fullRowHighlight = false;
        clickPassThrough = false;
        addMouseMotionListener(this);
        super.gap = 1;
    }



    // Hand cursor over links.
    //
    public final void mouseMoved(MouseEvent e)
    {
        // Depends on the links recorded by the last paint, so a row that has not been drawn shows
        // no hand cursor.
        if (linkAt(e.getX(), e.getY()) != null)
        {
            setCursor(handCursor);
        }
        else
        {
            setCursor(defaultCursor);
        }
    }



    public final void copyToClipboard(String s)
    {
        StringSelection stringSelection = new StringSelection(s);
        Clipboard clipboard = getToolkit().getSystemClipboard();
        // The StringSelection is passed as both the contents and the clipboard owner.
        clipboard.setContents(stringSelection, stringSelection);
    }



    // opens the dialog for the user of the last icq# link
    public final void refresh()
    {
        // linkedUser is the user that openIcqContact last set.
        new AddContactDialog(linkedUser);
    }



    /**
     * Only Ctrl+Shift+F8 is consumed, starting a BangEffect; every other key is passed on.
     */
    protected final boolean consumeKey(KeyEvent e, int index)
    {
        if (e.isControlDown())
        {
            int keyCode = e.getKeyCode();
            if (e.isShiftDown() && (keyCode == KeyEvent.VK_F8))
            {
                new BangEffect(this);
                return true;
            }

        }
        return false;
    }



    public final void appendMessage(Message msg)
    {
        // Without history each new message clears the rows first, so only the latest one is shown.
        if (!user.chatWindow.historyEnabled)
        {
            super.removeAll();
        }
        boolean showTime = user.chatWindow.dateStamps;
        String msgTime = showTime ? TimeFormatter.format(msg.time) : "";
        currentFont = AppSettings.fontBody;
        // The graphics context is only used for font metrics and is disposed at once.
        Graphics g = getGraphics();
        FontMetrics metrics = g.getFontMetrics(currentFont);
        g.dispose();

        // set up the prefix of the first row and the width it takes.
        String msgText;
        Object prefix[];
        int lineLen;

        // Notices and warnings are magenta with a time-only prefix; normal messages are black from
        // self and red otherwise, with a bold " <name> " after the time. The font and color
        // entries in a prefix switch style within the row.
        if (msg.isNotice())
        {
            textColor = Color.magenta;
            msgText = " *** " + msg.text;
            prefix = new Object[] { currentFont, textColor, msgTime };
            lineLen = metrics.stringWidth(msgTime);
        }
        else if (msg.isWarning())
        {
            textColor = Color.magenta;
            msgText = " *** " + msg.text + " ***";
            prefix = new Object[] { currentFont, textColor, msgTime };
            lineLen = metrics.stringWidth(msgTime);
        }
        else
        {
            textColor = msg.fromSelf ? Color.black : Color.red;
            msgText = msg.text;

            String message = " <" + (msg.fromSelf ? Session.selfBuddy.getDisplayName() : user.getDisplayName()) + "> ";
            prefix = new Object[] { currentFont, textColor, msgTime, boldFont, message, currentFont };
            // lineLen starts as the width the prefix takes, so the first row has less room and
            // wraps earlier than the rows after it.
            lineLen = metrics.stringWidth(msgTime + message + " ");
        }

        // 17 px are kept as a margin, and the scrollbar's width is also taken off when it is
        // showing.
        int maxWidth = getSize().width - 17;
        if (scrollBar.isShowing())
        {
            maxWidth -= scrollBar.getSize().width;
        }

        // The added "\n" makes sure the last line is flushed, and returning delimiters turns each
        // newline into its own token.
        StringTokenizer lines = new StringTokenizer(msgText + "\n", "\n", true);

        // the wrapped lines of the message
        Vector newline = new Vector();

        // store the current accumulated line of text
        // so we can start a new line if it gets too wide.
        String line = "";

        while (lines.hasMoreTokens())
        {
            String word = lines.nextToken();
            if (word.equals("\n"))
            {
                newline.addElement(line);
                lineLen = 0;
                line = "";
            }
            else
            {
                StringTokenizer words = new StringTokenizer(word, " ", false);
                line = "";
                while (words.hasMoreTokens())
                {
                    word = words.nextToken();
                    // Words build up the line until adding one would pass maxWidth; the line is
                    // then stored and the word starts the next one. With maxWidth 200 and a 80 px
                    // prefix, the first row holds about 120 px of words. Lines built this way
                    // carry a leading space.
                    int w = metrics.stringWidth(line + word);
                    if (w + lineLen > maxWidth)
                    {
                        newline.addElement(line);
                        lineLen = 0;
                        line = word;
                    }
                    else
                    {
                        line += " " + word;
                    }
                }
            }
        }

        boolean firstPrint = true;

        for (int k = 0; k < newline.size(); k++)
        {
            String line0 = (String) newline.elementAt(k);

            Vector v = new Vector();
            splitLinks(v, line0);
            // The first row gets the whole prefix; continuation rows start with textColor so the
            // text color is restored after a link on the row above.
            int n0 = firstPrint ? prefix.length : 1;
            Object[] rowContent = new Object[n0 + v.size()];

            if (firstPrint)
            {
                System.arraycopy(prefix, 0, rowContent, 0, prefix.length);
            }
            else
            {
                // make sure text starts with default color...
                rowContent[0] = textColor;
            }
            int ix = n0;
            for (int i = 0; i < v.size(); i++)
            {
                rowContent[ix++] = v.elementAt(i);
            }

            addItem(rowContent);
            firstPrint = false;
        }

        // An own pending message of kind 1 gets a trailing status row, worded by whether the
        // user is external.
        if (msg.offline && msg.fromSelf && msg.type == 1)
        {
            super.addItem(new Object[] { Resources.getString(user.isExternal() ? 203
                            : 202) });
        }
    }



    public final void update(Graphics g)
    {
        // Clearing the link regions before repainting drops regions from rows that may have moved;
        // drawLink adds them back as links are drawn.
        lineCounter = 0;
        links.removeAllElements();
        super.update(g);
    }



    private final void openIcqContact(String text)
    {
        // Removes the 4-character "icq#" prefix. A known user opens a LookupDialog or gets an
        // alert, depending on lookupEnabled; an unknown one becomes a new User, with task id 2
        // registered and a 3000 DelayedTask started.
        String name = text.substring(4, text.length());
        linkedUser = BuddyList.instance.findUser(name);
        if (linkedUser != null)
        {
            if (AppSettings.lookupEnabled)
            {
                new LookupDialog(name);
            }
            else
            {
                linkedUser.sendAlert();
            }
        }
        else
        {
            TaskRegistry.setTask(this, 2);
            linkedUser = new User(name, true);
            timer = new DelayedTask(3000, this);
        }
    }

    /**
     * Copies the last count messages: with size 10 and count 3 that is indices 7 to 9. A count of
     * 1 copies the bare text; otherwise each line is "name: text". If the clipboard throws
     * SecurityException, the dialog still shows the text selected and editable so it can be copied
     * by hand.
     */
    public final void copyLastMessages(int count)
    {
        int size = user.messages.size();
        if (size == 0)
        {
            return;
        }
        StringBuffer sb = new StringBuffer();
        int start = size > count ? size - count : 0;
        while (start < size)
        {
            Message m0 = (Message) user.messages.elementAt(start++);
            String who = m0.fromSelf ? Session.selfBuddy.getDisplayName() : user.getDisplayName();
            if (count == 1)
            {
                sb.append(m0.text + "\n");
            }
            else
            {
                sb.append(who + ": " + m0.text + "\n");
            }
        }
        String message = sb.toString();
        try
        {
            copyToClipboard(message);
        }
        catch (SecurityException se)
        {
        }
        MessageDialog md = new MessageDialog(Resources.getString(108), message, null, "info");
        md.textArea.selectAll();
        md.textArea.requestFocus();
        md.textArea.setEditable(true);
    }



    public final void showPopup(int x, int y)
    {
        // The popup is created once, added to this component, and reused.
        if (popupMenu == null)
        {
            popupMenu = new ChatPopupMenu(this);
            add(popupMenu);
        }
        popupMenu.show(this, x, y);
    }

    /** Splits text recursively into plain text, links and smiley images. */
    private final void splitLinks(Vector result, String text)
    {
        int linkStart = -1;
        String lowerText = text.toLowerCase();
        if (linkStart < 0) linkStart = lowerText.indexOf("http:");
        if (linkStart < 0) linkStart = lowerText.indexOf("https:");
        if (linkStart < 0) linkStart = lowerText.indexOf("www.");
        if (linkStart < 0) linkStart = lowerText.indexOf("icq#");

        if (linkStart < 0)
        {
            // search for smileys
            for (int i = 0; i < smileyCodes.length; i++)
            {
                String code = smileyCodes[i];
                int index = text.indexOf(code);
                if (index >= 0)
                {
                    int index2 = index + code.length();
                    String s1 = text.substring(0, index);
                    String s3 = text.substring(index2, text.length());
                    splitLinks(result, s1);
                    result.addElement(Start.loadGif(smileyIcons[i]));
                    splitLinks(result, s3);
                    return;
                }
            }
            // default
            result.addElement(text);
            return;
        }

        // found link text (icq# or www or http)
        try
        {
            int linkEnd = text.indexOf(' ', linkStart);
            if (linkEnd == -1)
            {
                linkEnd = text.length();
            }
            String s1 = text.substring(0, linkStart);
            String s2 = text.substring(linkStart, linkEnd);
            String s3 = text.substring(linkEnd, text.length());

            splitLinks(result, s1);

            if (isLinkText(s2))
            {
                result.addElement(new NamedItem(s2));
            }
            else
            {
                result.addElement(s2);
            }
            splitLinks(result, s3);
        }
        catch (Exception e)
        {
            // If an exception is thrown, it is logged and the parts not yet added for this line
            // are lost.
            DebugLog.logException(e);
        }
    }

    public final Dimension getPreferredSize()
    {
        return new Dimension(240, 160);
    }



    public final Dimension getMinimumSize()
    {
        return new Dimension(160, 80);
    }



    protected final void recreateBuffer()
    {
        super.recreateBuffer();
        // A resize changes the width available, so every message is wrapped again.
        rebuildList("onResize");
    }



    /** @param text text to display as link */
    private final int drawLink(Graphics g, int left, int top, Object text)
    {
        String s = text.toString();
        Color previousColor = g.getColor();
        g.setColor(AppSettings.colorBlue2);
        int nameWidth = g.getFontMetrics().stringWidth(s);
        baselineOffset = (super.rowHeight + g.getFontMetrics().getAscent())/ 2;
        g.drawString(s, left, top + baselineOffset);
        g.drawLine(left, top + baselineOffset + 1, left + nameWidth, top + baselineOffset + 1);
        g.setColor(previousColor);
        links.addElement(new HitRegion(this, left, left + nameWidth, top, top + super.rowHeight, s));
        return left + nameWidth;
    }



    public final void refresh(int id)
    {
        // Stops the pending DelayedTask and clears the registration for task id 2 that
        // openIcqContact made.
        timer.cancel();
        TaskRegistry.setTask(null, 2);
    }



    /**
     * Each prefix must be followed by at least one more character, and for icq# that character
     * must not be whitespace.
     */
    private final boolean isLinkText(String s)
    {
        if (s.startsWith("www.") && s.length() > 4) { return true; }
        if (s.startsWith("http:") && s.length() > 5) { return true; }
        if (s.startsWith("https:") && s.length() > 6) { return true; }
        if (s.startsWith("icq#") && s.length() > 4)
        {
            if (!Character.isWhitespace(s.charAt(4))) { return true; }
        }
        return false;
    }



    protected final int drawRow(Graphics g, int x, int y, Object item)
    {
        // Link items are drawn here so their HitRegions are recorded; every other item is drawn by
        // ListCanvas.
        if (item instanceof NamedItem)
        {
            return drawLink(g, x, y, item);
        }
        else
        {
            return super.drawRow(g, x, y, item);
        }
    }



    protected final void onMouseDown(int x, int y, int index, Object item)
    {
        HitRegion hr = linkAt(x, y);
        if (hr != null)
        {
            Graphics g = getGraphics();
            g.setColor(AppSettings.colorLavender);
            g.fillRect(hr.left, hr.top, hr.right - hr.left,
                            hr.bottom - hr.top);
            g.setColor(Color.red);
            String s = hr.label;
            g.drawString(s, hr.left, hr.top + baselineOffset);
            g.dispose();

            if (s.startsWith("icq#"))
            {
                openIcqContact(s);
            }
            else
            {
                Start.openUrl(s.startsWith("http") ? s : "http://" + s);
            }

            try
            {
                Thread.sleep(100);
            }
            catch (Exception e)
            {
            }

            repaint();
        }
        else if (AppSettings.flagValues[5])
        {
            // When the click misses every link, flag 5 decides whether it opens the chat popup.
            showPopup(x, y);
        }
    }



    protected final void onPopupClick(int x, int y, int index, Object item)
    {
        if (AppSettings.flagValues[4])
        {
            showPopup(x, y);
        }
    }



    /**
     * @return null if no link is at the point
     */
    public final HitRegion linkAt(int x, int y)
    {
        // Returns the first recorded region, in drawing order, that contains the point.
        for (int i = 0; i < links.size(); i++)
        {
            HitRegion hr = (HitRegion) links.elementAt(i);
            if (hr.contains(x, y))
            {
                return hr;
            }
        }
        return null;
    }
}
