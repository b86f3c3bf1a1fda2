/*
 * Represents one contact and holds what is shown or done for it: its names, presence and timing,
 * its message history and chat window, its group and usage counters. Three kinds are kept apart by
 * userType: 0 regular, 1 external (set by the constructor or createExternal for alphanumeric
 * names) and 2 SMS (set by createUser). Naming, tooltips, capability labels and actions branch on
 * that kind. Messages pass through appendMessage, which creates the vector lazily, strips tags,
 * plays a sound, appends under the object's lock and forwards to the chat window. updatePresence
 * applies status changes and fans them out to notifications, the chat window and the session's own
 * status.
 */
import java.awt.Color;
import java.awt.Frame;
import java.awt.PopupMenu;
import java.util.Date;
import java.util.Vector;

public
class User extends BaseContact
implements FrameHandler
{
    public String  account;
    public String  displayName;
    public String  alias;
    public String  firstName;
    public String  lastName;
    public String  email;
    public String  note;
    public String  phone;
    public Vector  extraLines;
    public String  filterName;
    /**
     * A lower-cased copy of note, kept in step by setNote; both are null together when the note is
     * blank.
     */
    public String  lowerNote;
    public boolean online = false;
    public int     presence = StatusIcons.statusUnknown;
    /**
     * Starts at -1, so the first updatePresence call with any other flags value counts as a
     * change.
     */
    public int     flags = -1;
    public int     searchOnlineFlag;
    /**
     * Counted in minutes since the epoch, since getTooltip compares it with currentTimeMillis /
     * 60000; 0 means not idle.
     */
    public long    idleSince = 0L;
    public int     accessLevel = 3;
    public int     userType = 0;
    public int     quietLevel = 0;
    public int     capabilities = 0;
    public long    lastUpdateTime;
    public boolean hidden = false;
    public boolean denied = false;
    public boolean permitted = false;
    public boolean awaitingAuth = false;
    public boolean authorized = false;
    public boolean awaySent = false;
    public boolean needsRefresh = false;
    public String  capsLabel = null;
    public boolean notifyOnline = false;
    public boolean shownInfo = false;
    /**
     * Null until the first message and reset to null by clearChat; openChat, sendPing and
     * hasPendingInvite treat null as having no conversation.
     */
    public Vector messages = null;
    public ChatWindow chatWindow = null;

    public BaseDialog historyWindow = null;
    public BaseDialog  archiveWindow = null;
    public ContactGroup group = null;
    public MessageDialog infoWindow = null;
    private boolean blinking = false;
    /**
     * These two flags make countStats count this contact at most once in each direction for the
     * life of the object.
     */
    private boolean statsOnlineCounted = false;
    private boolean statsOfflineCounted = false;

    public final void setNote(String s)
    {
        if ( StringUtil.isBlank(s) )
        {
            note = null;
            lowerNote = null;
        } else
        {
            note = s;
            lowerNote = s.toLowerCase();
        }
    }

    /**
     * With the flag set, a regular user gets a web page built from a resource prefix and the
     * account; in every other case the info dialog opens. The dialog counter rises either way.
     */
    public final void openDialog(boolean flag)
    {
        if ( flag && isRegularUser() )
        {
            Start.openUrl(Resources.getString(1408) + account);
        } else
        {
            new UserInfoDialog(this, Resources.getString(211, getLabel()));
        }

        Statistics.instance.dialogCount++;
    }

    /**
     * Nothing happens unless online or flags differ, so a presence-only change that keeps the same
     * online state and flags is ignored.
     */
    public final void updatePresence(boolean online, int newPresence, int flags)
    {
        if ( this.online != online || this.flags != flags )
        {
            this.flags = flags;
            // Compares the stored presence with the new one, so this must run before presence is
            // assigned below. The timer resets on a login or logout, or when crossing into or out
            // of the away codes 2 and 3.
            if ( this.online != online ||
                 isAwayStatus(presence) != isAwayStatus(newPresence) )
            {
                lastUpdateTime = System.currentTimeMillis();
                // The online alert fires once, because notifyOnline is cleared after the dialog
                // and has to be set again for the next one.
                if ( notifyOnline && online && !isAwayStatus(newPresence) )
                {
                    String message = Resources.getString(429, getDisplayName());
                    message += TimeFormatter.format(new Date());
                    new MessageDialog(Resources.getString(200), message,
                                      null, "g13", false, this)
                                     .showButton(142);
                    notifyOnline = false;
                    ContactListView.setPendingBuddy(this, true);
                }
            }
            // Shown at most once per contact object, since shownInfo is only ever set to true in
            // this class.
            if ( AppSettings.flagValues[36] &&
                 (flags & 0x80000) != 0 && !shownInfo )
            {
                MessageDialog dialog;
                dialog = new MessageDialog(Resources.getString(476), Resources.getString(477, getDisplayName()), null, "info", false, this);
                dialog.showButton(190);
                dialog.showButton(142);
                dialog.showButton(468);
                dialog.pack();
                shownInfo = true;
            }
            presence = newPresence;
            this.online = online;
            // Going offline also clears awaySent and the typing highlight.
            if ( !online )
            {
                awaySent = false;
                showTyping(false);
            }
            if ( AppSettings.showStatusChanges &&
                 messages != null &&
                 newPresence != StatusIcons.statusInvisible )
            {
                // Skipped while there is no history, so a status line never starts a conversation
                // by itself; the invisible status is never reported.
                addMessage(new Message(getDisplayName() + " is " + getPresenceLabel(), (short)2, false));
            }
            if ( chatWindow != null )
            {
                chatWindow.refreshStatus();
            }
            // Mirrors this contact's presence into the session's own status only if it is not
            // an away status, differs from the current status, and the current status is not invisible.
            if ( this == TocClient.forwardTarget &&
                 online &&
                 !isAwayStatus(newPresence) &&
                 newPresence != Session.statusCode &&
                 Session.statusCode != StatusIcons.statusInvisible )
            {
                Session.current.setStatus(newPresence);
                IdleTimeoutDialog.touch();
            }
            TaskRegistry.runTask(5);
        }
    }

    public final String getPresenceLabel()
    {
        // presence indexes codeNames directly, so it must be a valid index into that array
        // whenever the contact is online.
        return online ? StatusIcons.codeNames[presence] : Resources.getString(187);
    }

    /**
     * An SMS contact shows its display name and phone; any other contact shows the account
     * followed by the best name. Example: account alice with alias Al gives alice/Al, and with no
     * names at all just alice.
     */
    public final String getLabel()
    {
        if ( isSms() )
        {
            String s;
            s = "SMS#" + phone;
            if ( displayName != null )
            {
                s = displayName + "/" + s;
            }
            return s;
        }

        String bestName = getBestName();
        return bestName != null ? account + "/" + bestName : account;
    }
    
    /**
     * An empty argument keeps the old value, so details can be set or replaced here but not
     * cleared; the arguments must not be null. The level is always stored.
     */
    public final void setDetails(String newAlias, String newFirstName, String newLastName, String newEmail, int level)
    {
        if ( newAlias.length() > 0 )
        {
            alias = newAlias;
        }
        if ( newFirstName.length() > 0 )
        {
            firstName = newFirstName;
        }
        if ( newLastName.length() > 0 )
        {
            lastName = newLastName;
        }
        if ( newEmail.length() > 0 )
        {
            email = newEmail;
        }
        accessLevel = level;
    }

    /**
     * An SMS contact with no history gets a compose dialog, and null is returned, so callers must
     * handle null. A closed window is replaced by its duplicate instead of being reopened.
     */
    public final ChatWindow openChat()
    {
        if ( isSms() && messages == null )
        {
            new SmsComposeDialog(this, null);
            return null;
        }

        if ( chatWindow == null )
        {
            chatWindow = new ChatWindow(this, true);
        } else
        if ( chatWindow.isClosed() )
        {
            chatWindow = chatWindow.duplicate();
        }
        chatWindow.makeVisible();
        return chatWindow;
    }

    /**
     * With feature 8 off, presence is ignored. Presence 2 and 3 are the codes isAwayStatus accepts.
     */
    public final boolean isAvailable()
    {
        if ( !AppSettings.flagValues[8] )
        {
            return online;
        }

        return online &&
               presence != 2 &&
               presence != 3;
    }

    public final void setBlinking(boolean flag)
    {
        blinking = flag;
    }

    public final Color getStatusColor()
    {
        if ( !authorized )
        {
            return AppSettings.colorText;
        }

        if ( isSms() )
        {
            return AppSettings.colorPurple;
        }

        if ( awaitingAuth )
        {
            return AppSettings.colorNavy;
        }

        // Checked in order: not authorized, SMS, awaitingAuth, then availability.
        return isAvailable() ?
               AppSettings.colorPrimary :
               AppSettings.colorAlert;
    }

    /**
     * Gathers lines in a vector and joins them with newlines, so the text has no trailing newline
     * and each empty entry becomes a blank separator line.
     */
    public final String getTooltip(boolean flag)
    {
        String s;
        Vector lines;
        lines = new Vector();

        if ( isSms() )
        {
            lines.addElement("SMS#" + phone);
        } else
        {
            s = isRegularUser() ? Resources.getString(115) : Resources.getString(420);
            lines.addElement(s + " " + account);
        }

        String realName;
        realName = getRealName();
        if ( realName != null )
        {
            lines.addElement(Resources.getString(280) + realName);
        }
        if ( alias != null )
        {
            lines.addElement(Resources.getString(281) + alias);
        }
        if ( email != null )
        {
            lines.addElement(Resources.getString(284) + email);
        }
        if ( extraLines != null )
        {
            for ( int i = 0; i < extraLines.size(); i++ )
            {
                lines.addElement(extraLines.elementAt(i));
            }

        }
        lines.addElement("");
        // Under feature 16 a diagnostic block follows, with the group, capability label, time in
        // the current state and raw status with flags in hex.
        if ( AppSettings.flagValues[16] )
        {
            lines.addElement(Resources.getString(285));
            if ( group != null )
            {
                lines.addElement("Group: " + group.name);
            }
            // Refreshes capsLabel from capabilities before it is printed.
            updateCaps();
            lines.addElement("Caps: " + capabilities + "," + capsLabel);
            if ( lastUpdateTime > 0L )
            {
                String s1;
                // Seconds since the last state change; for example, 5400 renders as 1 hours, 30
                // minutes.
                long time = (System.currentTimeMillis() - lastUpdateTime) / 1000L;
                if ( online )
                {
                    s1 = isAwayStatus(presence) ?  "Away" : "Online";
                } else
                {
                    s1 = "Offline";
                }
                lines.addElement(s1 + " Time: " + formatDuration(time));
            }
            lines.addElement("");
            lines.addElement("Status: " + (online ? "On" : "Off") + "line, " + StatusIcons.codeNames[presence] + "," + Integer.toHexString(flags));
        }
        if ( permitted )
        {
            lines.addElement(Resources.getString(286));
        }
        if ( denied )
        {
            lines.addElement(Resources.getString(288));
        }

        String idleText;
        // Current minutes minus idleSince gives the idle minutes, which are scaled to seconds for
        // formatDuration; the line is added only when idleSince is set.
        long time = System.currentTimeMillis() / 60000L;
        idleText = formatDuration((time - idleSince) * 60L);
        if ( idleSince > 0L )
        {
            lines.addElement(Resources.getString(449, idleText));
        }
        StringBuffer text;
        text = new StringBuffer();

        for ( int i = 0; i < lines.size(); i++ )
        {
            if ( i != 0 )
            {
                text.append("\n");
            }
            text.append((String)lines.elementAt(i));
        }
        return text.toString();
    }

    public final String getDisplayName()
    {
        String bestName = getBestName();
        return bestName == null ? account : bestName;
    }

    public final void requestRemoval()
    {
        Start.openUrl(Resources.getString(1410) + account);
        Statistics.instance.removalCount++;
    }

    /**
     * The same test isAvailable makes when feature 8 is on, applied here regardless of the feature
     * switch.
     */
    public final boolean isReachable()
    {
        return online &&
               presence != 2 &&
               presence != 3;
    }

    /**
     * Runs only for messages not yet processed and only with sounds on; with sounds off, tags stay
     * in the text. For outgoing text, the tags are tried in array order, and the first one found
     * is removed (first occurrence only) and picks the paired sound. Outgoing text with no tag,
     * and every incoming message, get fixed default sounds. Example: "hi <moo>" becomes "hi " and
     * plays the sound paired with <moo>.
     */
    private final void stripMarkerTags(Message message)
    {
        if ( message.processed )
        {
            return;
        }
        if ( !AppSettings.soundsEnabled )
        {
            return;
        }
        String tag;

        tag = null;
        String text = message.text;
        if ( !message.incoming )
        {
            int index = -1;
            String strippedTags[] = { "<LOL>", "<moo>", "<kukuriku>", "<horse>" };
            String metricTypes[] = { "af17", "af18", "af19", "af20" };

            for ( int i = 0; i < strippedTags.length; i++ )
            {
                index = text.indexOf(strippedTags[i]);
                if ( index < 0 )
                {
                    continue;
                }
                tag = metricTypes[i];
                message.text = text.substring(0, index) + text.substring(index + strippedTags[i].length());
                break;
            }

            if ( tag == null )
            {
                tag = "af15";
            }
        } else
        {
            tag = "af16";
        }

        Start.playSound(tag);
    }

    private final void appendMessage(Message message)
    {
        // Tabs and carriage returns become spaces before the text is stored.
        message.text = message.text.replace('\t', ' ').replace('\r', ' ');
        if ( messages == null )
        {
            messages = new Vector();
            // The task runs only when the history vector is first created.
            if ( AppSettings.flagValues[15] && !AppSettings.jacoMode )
            {
                TaskRegistry.runTask(5);
            }
        }
        stripMarkerTags(message);
        // Appending and forwarding share the object's lock with addMessage, so the window receives
        // messages in the same order as the vector.
        synchronized (this)
        {
            messages.addElement(message);

            // With feature 1 on, an interactive message opens a window if none exists, marked
            // incoming or outgoing to match the message.
            if ( chatWindow == null &&
                 (message.isInteractive() && AppSettings.flagValues[1]) )
            {
                chatWindow = new ChatWindow(this, message.incoming);
            }

            if ( chatWindow != null )
            {
                chatWindow.appendMessage(message);
            }
        }
        countStats(message);
    }

    public final void onIncomingMessage(Message message)
    {
        // When the window is missing or not active, the contact blinks; without feature 1 it is
        // also marked pending, and in jaco mode its group (the awaiting group if it is awaiting
        // authorization) is expanded, so that group must not be null.
        if ( chatWindow == null || !chatWindow.isActive() )
        {
            setBlinking(true);
            if ( !AppSettings.flagValues[1] )
            {
                if ( AppSettings.jacoMode )
                {
                    (awaitingAuth ? BuddyListPanel.instance.awaitingAuthGroup : group).isCollapsed = false;
                }
                ContactListView.setPendingBuddy(this, false);
            }
            TaskRegistry.runTask(5);
        }
        showTyping(false);
        appendMessage(message);
        // While a forward target is set, non-system messages are also passed to TocClient for
        // display.
        if ( TocClient.forwardTarget != null && !message.isSystem() )
        {
            TocClient.instance.displayMessage(this, message);
        }
    }

    /**
     * Scans back for the newest incoming type-7 message; if it is under ten minutes old (600000
     * ms), no ping is sent. Only the newest one counts: an older one ends the scan and the ping
     * goes out.
     */
    public final void sendPing()
    {
        if ( messages != null )
        {
            for ( int i = messages.size() - 1; i >= 0; --i )
            {
                Message m = (Message)messages.elementAt(i);
                if ( m.incoming && m.type == 7 )
                {
                    if ( (new Date()).getTime() - m.time.getTime() < 600000L )
                    {
                        return;
                    }
                    break;
                }
            }
        }
        String s = Resources.getString(453);
        TocClient.instance.sendEncryptedIm(this, s, true, true);
        addMessage(new Message(Resources.getString(243, s), (short)7, true));
    }

    public final PopupMenu createPopupMenu()
    {
        PopupMenu menu = null;
        // The session's own contact gets the tray menu instead of the item menu.
        if ( this == Session.selfBuddy )
        {
            menu = new TrayMenu();
        } else
        {
            menu = new ItemPopupMenu(this);
        }
        return menu;
    }

    public final void showTyping(boolean flag)
    {
        if ( chatWindow != null )
        {
            chatWindow.highlightRecipient(flag);
        }
    }

    /**
     * The low 24 bits form a code, which is mapped to a short label; external contacts use their
     * own table, and unknown codes print as the number. For non-external contacts, bit 24 adds a
     * plus sign. Example: 0x1000057 gives code 87 and label b+.
     */
    public final void updateCaps()
    {
        int i = capabilities & 0xffffff;
        
        if ( isExternal() )
        {
            switch ( i )
            {
            default:
                capsLabel = "" + i;
                return;

            case 64:
                capsLabel = "L8";
                return;

            case 72:
                capsLabel = "P";
                return;

            case 8:
                capsLabel = "TT";
                return;

            case 490: 
                capsLabel = "TR";
                return;

            case 2538: 
                capsLabel = "M5";
                break;
            }
        } else
        {
            switch ( i )
            {
            default:
                capsLabel = "" + i;
                break;

            case 3:
                capsLabel = "i0";
                break;

            case 15:
                capsLabel = "i1";
                break;

            case 23:
                capsLabel = "i2";
                break;

            case 87:
                capsLabel = "b";
                break;

            case 16:
                capsLabel = "wp";
                break;

            case 11:
                capsLabel = "tr";
                break;

            case 208: 
                capsLabel = "W";
                break;

            case 210: 
                capsLabel = "Ws";
                break;

            case 50:
                capsLabel = "m";
                break;
            }
            if ( (capabilities & 0x1000000) != 0 )
            {
                capsLabel += '+';
            }
        }
    }

    /**
     * Disposes of the window and drops the history, so the next message starts a fresh vector.
     */
    public final void clearChat()
    {
        if ( chatWindow != null )
        {
            chatWindow.dispose();
            chatWindow = null;
        }
        messages = null;
    }

    /**
     * A runtime exception from either call is logged, and the group field keeps its old value.
     */
    public final void moveToGroup(ContactGroup newGroup)
    {
        try
        {
            if ( group != null )
            {
                group.removeContact(this);
            }
            newGroup.addContact(this);
            group = newGroup;
        }
        catch (RuntimeException e)
        {
            DebugLog.logException("moveToGroup: ", e);
        }
    }

    /**
     * In jaco mode this writes to the chosen group directly, so it must not be null; the error
     * text depends on awaitingAuth.
     */
    public final void sendAlert()
    {
        if ( AppSettings.jacoMode )
        {
            (awaitingAuth ? BuddyListPanel.instance.awaitingAuthGroup : group).isCollapsed = false;
        }
        ContactListView.setPendingBuddy(this, true);
        TaskRegistry.runTask(5);
        new ErrorDialog(900, awaitingAuth ? 825 : 812, getLabel());
    }

    /**
     * True when any stored message has type 3; false with no history.
     */
    public final boolean hasPendingInvite()
    {
        if ( messages != null )
        {
            for ( int i = 0; i < messages.size(); i++ )
            {
                if ( ((Message)messages.elementAt(i)).type == 3 )
                {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * A name that normalizes to an alphanumeric form makes an external user, keeping the original
     * spelling as displayName and the normalized form as the account. Info is requested only for
     * regular users while the session is online, and a runtime failure there is logged without
     * stopping construction.
     */
    public User(String name, boolean requestInfo)
    {
        account = name;
        String normalized = TocClient.normalizeName(name);
        if ( TocClient.isAlphaNumericName(normalized))
        {
            userType = 1;
            displayName = name;
            account = normalized;
        }
        if ( requestInfo && Session.online && isRegularUser() )
        {
            try
            {
                DbRelay.instance.requestInfoFor(this);
            }
            catch (RuntimeException e)
            {
                DebugLog.logException("User.User(" + name + ")", e);
            }
        }
    }

    public User(String s)
    {
        this(s, false);
    }

    public User(String s, int presence)
    {
        this(s, false);
        // Overrides the default unknown status after the delegated constructor has run.
        this.presence = presence;
    }

    /**
     * Codes 190, 142 and 468 are the buttons that updatePresence puts on its info dialog; unlisted
     * codes are ignored.
     */
    public final void handle(int i, Frame frame)
    {
        switch ( i )
        {
        default:
            break;

        case 190: 
            openDialog(false);
            break;

        case 142:
            openChat();
            break;

        case 468:
            Start.openUrl(Resources.getString(1419));
            break;

        case 7003:
            new AddContactDialog(this);
            break;

        case 7001:
            TocClient.setForwardTarget(this);
            break;
        }
    }

    /**
     * Like appendMessage but without text cleanup, sound, automatic window or statistics; it is
     * used here for status and ping lines.
     */
    public final void addMessage(Message message)
    {
        if ( messages == null )
        {
            messages = new Vector();
        }
        synchronized (this)
        {
            messages.addElement(message);
            if ( chatWindow != null )
            {
                chatWindow.appendMessage(message);
            }
        }
    }

    public final boolean isSms()
    {
        return userType == 2;
    }

    public final boolean isExternal()
    {
        return userType == 1;
    }

    public final boolean isRegularUser()
    {
        return userType == 0;
    }

    public final String toString()
    {
        return "User[" + getLabel() + "]";
    }

    /**
     * With feature 48 on, the phone must split into at least three dash-separated parts. Example:
     * 1-212-5551234 becomes +1 (212) 5551234 SMS; an empty middle part drops the parentheses.
     */
    public final String getFormattedPhone()
    {
        if ( phone != null && AppSettings.flagValues[48] )
        {
            String parts[] = Resources.splitChar(phone, '-');
            String result = "+" + parts[0] + ' ';
            if ( parts[1].length() > 0 )
            {
                result += "(" + parts[1] + ") ";
            }
            return result + parts[2] + " SMS";
        }

        return phone;
    }

    public static final boolean isAwayStatus(int i)
    {
        return i == 2 || i == 3;
    }

    /**
     * Under a minute the result is in seconds; otherwise whole minutes, with hours in front when
     * there are any. Example: 3725 gives 1 hours, 2 minutes, and the leftover seconds are dropped.
     */
    public static final String formatDuration(long seconds)
    {
        if ( seconds < 60L )
        {
            return seconds + " seconds";
        }

        long totalMinutes = seconds / 60L;
        long hours = totalMinutes / 60L;
        long minutes = totalMinutes % 60L;
        String s = minutes + " minutes";
        if ( hours > 0L )
        {
            s = hours + " hours, " + s;
        }

        return s;
    }

    /**
     * The constructor runs first, so an alphanumeric name is already normalized into the account
     * before userType is forced to 2; a blank display name is stored as null.
     */
    public static final User createUser(String name, String display, String phone)
    {
        User user;
        user = new User(name);
        user.displayName = StringUtil.isNullOrBlank(display) ? null : display;
        user.phone = phone;
        user.userType = 2;
        return user;
    }

    /**
     * Each message raises its direction's total; the per-user counters rise only on this contact's
     * first message in that direction, and the normal counter only if the contact is unauthorized
     * at that moment.
     */
    private final void countStats(Message message)
    {
        if ( message.incoming )
        {
            Statistics.instance.incomingCount++;
            if ( !statsOnlineCounted )
            {
                Statistics.instance.onlineUserCount++;
                if ( !authorized )
                {
                    Statistics.instance.onlineNormalCount++;
                }
                statsOnlineCounted = true;
            }
        } else
        {
            Statistics.instance.outgoingCount++;
            if ( !statsOfflineCounted )
            {
                Statistics.instance.offlineUserCount++;
                if ( !authorized )
                {
                    Statistics.instance.offlineNormalCount++;
                }
                statsOfflineCounted = true;
            }
        }
    }

    public final boolean isOnline()
    {
        return online;
    }

    public final void deliverMessage(Message message)
    {
        // The message is stored locally before TocClient sends it.
        appendMessage(message);
        TocClient.instance.sendMessage(this, message.text);
    }

    public final String getRealName()
    {
        if ( firstName != null && lastName != null )
        {
            return firstName + " " + lastName;
        } else
        if ( firstName != null )
        {
            return firstName;
        } else
        if ( lastName != null )
        {
            return lastName;
        } else
        {
            return null;
        }
    }

    public final boolean isStandardContact()
    {
        return !authorized && !awaitingAuth;
    }

    /**
     * The order is displayName, then the phone for SMS contacts, then alias, then real name; the
     * result is null when none exists.
     */
    public final String getBestName()
    {
        if ( displayName != null )
        {
            return displayName;
        } else
        if ( isSms() )
        {
            return "SMS#" + phone;
        }
        if ( alias != null )
        {
            return alias;
        }
        return getRealName();
    }

    public final boolean isBlinking()
    {
        return blinking;
    }

    /**
     * Returns null when the normalized name is not alphanumeric; otherwise the account is the
     * normalized form and the original spelling is kept for display.
     */
    public final static User createExternal(String s)
    {
        String normalized = TocClient.normalizeName(s);
        if ( !TocClient.isAlphaNumericName(normalized))
        {
            return null;
        }
        User user = new User(normalized, false);
        user.displayName = s;
        user.userType = 1;
        return user;
    }

    /**
     * The relay gets the original text; the stored copy, and the optional instant message, carry a
     * resource prefix added afterwards.
     */
    public final void sendSms(Message m, boolean alsoAsMessage)
    {
        DbRelay.instance.sendSms(Session.selfBuddy.account, phone, m.text, this);
        m.text = Resources.getString(317) + " " + m.text;
        appendMessage(m);
        if ( alsoAsMessage )
        {
            TocClient.instance.sendMessage(this, m.text);
        }
    }
}
