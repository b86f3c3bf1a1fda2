/*
 * Filters the buddy list by a space-separated query and shows the matching users as rows with
 * aligned columns. setFilter clears the items, adds the panel itself as a header row at index 0,
 * parses the g:, i: and r: terms, and adds each buddy that matches. The flags set during
 * filtering, including one that matches() sets on an account hit, decide which optional columns
 * drawItem paints for both the header and the user rows. Unless fitText is set, paint recomputes
 * the static column widths from the current rows before ListCanvas draws them. The panel registers
 * under task id 31, and refresh(31) re-applies the stored filter.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.util.Vector;

public class ContactListPanel extends ListCanvas implements RefreshableById
{
    /**
     * The query as last passed to setFilter; refresh(31) re-applies it unchanged.
     */
    public String filter = "";

    /* set if user filter has an i: term or matches an account */
    public boolean hasNumberFilter;

    /** set if user filter contains group */
    public boolean hasGroupFilter;
    /**
     * Set when any matching user has a phone value; it turns on the phone column in the header and
     * in the user rows.
     */
    public boolean hasSmsMatch;

    // how much space to use when layed out
    public static int nameColumnWidth = 100;
    /**
     * The widths are static, so every instance shares them; measureColumns overwrites the name,
     * group and phone widths on each paint unless fitText is true.
     */
    public static int groupColumnWidth = 65;
    public static int idColumnWidth = 70;
    public static int smsColumnWidth = 92;
    /**
     * When true, paint skips measureColumns and drawCell cuts text down to the fixed widths
     * instead.
     */
    public static boolean fitText = false;



    /**
     * Rebuilds the rows from the current buddies: header first, then each user for which matches()
     * returns true, in buddy-list order. An empty result still leaves the header row.
     */
    public final void setFilter(String newFilter)
    {
        this.filter = newFilter;

        // re-add all items
        super.removeAll();
        // The panel itself becomes item 0, which drawItem paints as the column header, so users
        // always start at index 1.
        super.addItem(this);

        // A blank query shows only the header; the three column flags are not reset here and keep
        // their earlier values.
        if (StringUtil.isBlank(filter))
        {
            repaint();
            return;
        }
        String groupFilter = null;
        String numberFilter = null;
        String noteFilter = null;

        // but remember if we found a number filter term, so we display the
        // icq# column.
        String tokens[] = Resources.splitChar(filter, ' ');
        // The flags are cleared before parsing, because the term loop below and matches() only
        // ever set them to true.
        hasNumberFilter = false;
        hasGroupFilter = false;
        hasSmsMatch = false;

        for (int i = 0; i < tokens.length; i++)
        {
            if (tokens[i].startsWith("g:"))
            {
                hasGroupFilter = true;
                // "g:" with nothing after it still sets hasGroupFilter, so the group column
                // appears, but the group filter stays null and matches nobody.
                groupFilter = tokens[i].substring(2);
                groupFilter = StringUtil.isBlank(groupFilter) ? null
                                : groupFilter;
                tokens[i] = null;
            }
            else if (tokens[i].startsWith("i:"))
            {
                hasNumberFilter = true;
                numberFilter = tokens[i].substring(2);
                // An i: or r: term needs at least two characters after the prefix, so "i:5" leaves
                // numberFilter null while still showing the id column.
                numberFilter = numberFilter.length() < 2 ? null : numberFilter;
                tokens[i] = null;
            }
            else if (tokens[i].startsWith("r:"))
            {
                noteFilter = tokens[i].substring(2);
                noteFilter = noteFilter.length() < 2 ? null : noteFilter;
                tokens[i] = null;
            }
            // Prefixed terms and blank tokens become null, and matches() skips null entries, so
            // only plain words are matched against names, phones and accounts.
            if (StringUtil.isNullOrBlank(tokens[i]))
            {
                tokens[i] = null;
            }
        }

        Vector users = BuddyList.instance.buddies;

        for (int i = 0; i < users.size(); i++)
        {
            User u = (User) users.elementAt(i);
            if (matches(u, tokens, groupFilter, numberFilter, noteFilter))
            {
                super.addItem(u);
                if (u.phone != null)
                {
                    hasSmsMatch = true;
                }
            }
        }

        // select first item
        if (selectedIndex < 1 || selectedIndex >= super.itemCount)
        {
            selectIndex(1);
        }
        repaint();
    }



    /**
     * Resets the name and group widths to 40 and the phone width to 80, then widens each to the
     * widest text among the user rows. For example, names 30 px and 72 px wide give
     * nameColumnWidth 72; if all are under 40 it stays 40. idColumnWidth is only set, never reset,
     * and only when the id column is shown.
     */
    public final void measureColumns(FontMetrics fm)
    {
        try
        {
            if (hasNumberFilter)
            {
                idColumnWidth = fm.stringWidth("100000000");
            }
            nameColumnWidth = 40;
            groupColumnWidth = 40;
            smsColumnWidth = 80;

            // itemCount is synced with the items vector before the loop so the loop covers exactly
            // the current rows, starting after the header.
            super.itemCount = super.items.size();
            for (int i = 1; i < itemCount; i++)
            {
                User u = (User) super.items.elementAt(i);
                int dw = fm.stringWidth(u.getDisplayName());
                if (nameColumnWidth < dw)
                {
                    nameColumnWidth = dw;
                }
                // u.group must be non-null here; any RuntimeException is logged and stops the
                // loop, leaving the widths as far as they were computed.
                dw = fm.stringWidth(u.group.name);
                if (groupColumnWidth < dw)
                {
                    groupColumnWidth = dw;
                }
                if (u.phone != null)
                {
                    dw = fm.stringWidth(u.phone);
                    if (smsColumnWidth < dw)
                    {
                        smsColumnWidth = dw;
                    }
                }
            }
        }
        catch (RuntimeException e)
        {
            DebugLog.logException(e);
        }
    }



    public ContactListPanel()
    {
        setBackground(AppSettings.colorLightGray2);
        super.drawBorder = true;
        // Id 31 is the same id that refresh(int) checks for.
        TaskRegistry.setTask(this, 31);
    }



    public final void paint(Graphics g)
    {
        // The font is set before measuring so the widths are computed with the font drawItem uses
        // for user rows.
        g.setFont(AppSettings.fontSans12);
        if (!fitText)
        {
            measureColumns(g.getFontMetrics());
        }
        super.paint(g);
    }



    /**
     * Delete opens a DeleteContactDialog for the item at index; a RuntimeException, such as the
     * failed cast when that item is the header row, is dropped and the key still counts as
     * consumed. Other keys are passed on.
     */
    protected final boolean consumeKey(KeyEvent e, int index)
    {
        Object item = super.items.elementAt(index);
        switch (e.getKeyCode())
        {
        case KeyEvent.VK_DELETE:
            try
            {
                new DeleteContactDialog((User) item);
            }
            catch (RuntimeException exc)
            {}
            return true;
        default:
            return false;
        }
    }



    /**
     * An OR match: a user is kept on the first hit by any plain token, or by the group, note or
     * account filter. For tokens ["ann"], "jo_ann" matches by name; for ["55"], a phone "0555"
     * matches because the phone is searched anywhere.
     */
    private final boolean matches(User u, 
                    String tokens[], 
                    String groupFilter, 
                    String numberFilter,
                    String noteFilter)
    {
        for (int i = 0; i < tokens.length; i++)
        {
            String token = tokens[i];
            if (token == null) continue;

            // match screen names, skipping matches preceded by a letter
            int prev = -1;
            while (true)
            {
                // The token must occur in filterName at index 0 or right after a non-letter. So "ann"
                // matches "ann" and "jo_ann" but not "joann". Every occurrence is tried.
                prev = u.filterName.indexOf(token, prev + 1);
                if (prev < 0)
                {
                    break;
                }
                else if (prev == 0 || !Character.isLetter(u.filterName.charAt(prev - 1)))
                {
                    return true;
                }
            }
            // One-character tokens only check filterName.
            if (token.length() > 1)
            {
                // Phones match anywhere in the string, but accounts only by prefix.
                if (u.phone != null && u.phone.indexOf(token) >= 0)
                {
                    return true;
                }
                // an account match also shows the icq# column
                if (u.account != null && u.account.startsWith(token))
                {
                    // A side effect during matching: an account hit turns on the id column even
                    // without an i: term.
                    hasNumberFilter = true;
                    return true;
                }

            }
        }
        // The group name is lowercased before the prefix test, while the g: term is compared as
        // typed.
        if (groupFilter != null && u.group.name.toLowerCase().startsWith(groupFilter))
        {
            return true;
        }

        // Notes are searched as substrings of lowerNote.
        if (noteFilter != null && u.lowerNote != null && u.lowerNote.indexOf(noteFilter) >= 0)
        {
            return true;
        }
        if (numberFilter != null && u.account != null && u.account.startsWith(numberFilter))
        {
            return true;
        }
        return false;
    }



    /**
     * Only user rows open a chat; activating the header row does nothing.
     */
    protected final void onActivate(int sel)
    {
        Object o = selectedItem();
        if (o instanceof User)
        {
            User u = (User) o;
            u.openChat();
        }
    }



    protected final void onPopupClick(int x, int y, int index, Object item)
    {
        try
        {
            // The popup depends on flag 4 and is built for the selected item, not for the item
            // passed in.
            if (AppSettings.flagValues[4])
            {
                Object o = selectedItem();
                if (o instanceof User)
                {
                    LookupDialog.instance.showPopup(x, y,
                                    ((User) o).createPopupMenu());
                }
            }
        }
        catch (RuntimeException e)
        {
            DebugLog.logException(e);
        }
    }



    public final Dimension getPreferredSize()
    {
        return new Dimension(500, 220);
    }



    public final Dimension getMinimumSize()
    {
        return new Dimension(350, 110);
    }



    /** Refresh method called by task registry. */
    public final void refresh(int id)
    {
        // Only id 31 triggers a refilter; any other id is ignored.
        if (id == 31)
        {
            setFilter(this.filter);
        }
    }



    // custom item drawing

    protected final void drawItem(Graphics g, int top, Object item)
    {
        // Centers the font ascent in the row: with rowHeight 20 and ascent 12 the baseline is top
        // + 15.
        int baseline = top + (super.rowHeight + g.getFontMetrics().getAscent())/ 2 - 1;
        if (item instanceof User)
        {
            // icon
            User u = (User) item;
            // The status icon sits at x=10 and the text columns start at 32; the pending-message
            // icon is drawn at x=2.
            drawIcon(g, 10, top, StatusIcons.statusImage(u));
            int ix = 32;
            g.setFont(AppSettings.fontSans12);
            g.setColor(u.getStatusColor());
            // Each drawCell returns the next column's x as ix + width + 10, so a 100 px name
            // column starting at 32 puts the next column at 142; the widths are static, so columns
            // line up across rows.
            ix = drawCell(g, ix, nameColumnWidth, baseline, u.getDisplayName());

            g.setColor(Color.black);
            if (hasNumberFilter)
            {
                ix = drawCell(g, ix, idColumnWidth, baseline, u.account);
            }
            if (hasGroupFilter)
            {
                ix = drawCell(g, ix, groupColumnWidth, baseline, u.group.name);
            }
            if (hasSmsMatch)
            {
                ix = drawCell(g, ix, smsColumnWidth, baseline, u.phone);
            }

            // The note column is last and capped at 800 px when fitText truncates.
            ix = drawCell(g, ix, 800, baseline, u.note);

            // show the pending icon if messages are queued
            // or the chat window is visible
            if (u.messages != null || (u.chatWindow != null && u.chatWindow.isVisible()))
            {
                drawIcon(g, 2, top, Start.loadGif("hasmsg"));
            }
        }
        else if (item == this)
        {
            // The header follows the same column sequence and flags as the user rows so each
            // heading sits over its column.
            g.setFont(AppSettings.fontSans);
            g.setColor(Color.black);
            int ix = 32;
            ix = drawCell(g, ix, nameColumnWidth, baseline, Resources.getString(461));
            if (hasNumberFilter)
            {
                ix = drawCell(g, ix, idColumnWidth, baseline,
                                Resources.getString(465));
            }
            if (hasGroupFilter)
            {
                ix = drawCell(g, ix, groupColumnWidth, baseline,
                                Resources.getString(464));
            }
            if (hasSmsMatch)
            {
                ix = drawCell(g, ix, smsColumnWidth, baseline,
                                Resources.getString(462));
            }
            ix = drawCell(g, ix, 800, baseline, Resources.getString(463));
        }
    }



    /** truncate text if needed, draw, and return the next column's x */
    protected final int drawCell(Graphics g, int ix, int maxWidth, int baseline, String s)
    {
        // Truncation removes one character at a time until the text fits and only happens when
        // fitText is set. A null string draws nothing but still advances x, so later columns stay
        // aligned.
        if (fitText && s != null)
        {
            FontMetrics fm = g.getFontMetrics();
            while (fm.stringWidth(s) > maxWidth)
            {
                s = s.substring(0, s.length() - 1);
            }
        }
        if (s != null)
        {
            g.drawString(s, ix, baseline);
        }
        final int padding = 10;
        return ix + maxWidth + padding;
    }
}
