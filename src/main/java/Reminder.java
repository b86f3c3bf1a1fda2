/*
 * Keeps a shared list of time-of-day reminders for contacts and shows each one in a dialog once
 * its time has passed. addReminder builds and stores a reminder, checkDue, called from the
 * keep-alive loop, fires and removes due ones, and handle reacts to the alert dialog's buttons.
 */
import java.awt.Color;
import java.awt.Frame;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class Reminder implements FrameHandler {

    private static long MILLIS_PER_DAY = 86400000L;
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    public static Vector reminders = new Vector();
    
    private long dueMillis;
    private User contact;
    public String text;
    public String timeText;

    
    public static final boolean addReminder(User contact, String timeText, String text) {
        try {
            // A time string that cannot be parsed throws here, so nothing is stored and false is
            // returned.
            Reminder r = new Reminder(contact, timeText, text);
            reminders.addElement(r);
            return true;
        } catch (RuntimeException t) {
            DebugLog.logLine("" + t);
            return false;
        }
    }

    public final String toString() {
        return "At " + timeText + " for " + contact.getDisplayName() + ".  Text: " + text;
    }

    public final void handle(int action, Frame dlg) {
        switch (action) {
        case 469:
            // Button 469 opens a ReminderDialog for this reminder and closes the alert, while
            // button 142 opens a chat and leaves the alert open.
            new ReminderDialog(contact, this, true);
            dlg.dispose();
            break;
        case 142:
            contact.openChat();
            break;
        }
    }

    public Reminder(User contact, String timeString, String text) {
        this.contact = contact;
        this.timeText = timeString;
        this.text = text;

        // "HH:mm:ss"
        String[] time = Resources.splitChar(timeFormat.format(new Date()), ':');
        int hh = Integer.parseInt(time[0]);
        int mm = Integer.parseInt(time[1]);
        int ss = Integer.parseInt(time[2]);
        // Only the hours and minutes of the given time are read; anything after them is ignored.
        time = Resources.splitChar(timeString, ':');
        int dueHour = Integer.parseInt(time[0]);
        int dueMinute = Integer.parseInt(time[1]);
        int nowSec = hh * 3600 + mm * 60 + ss;
        int remSec = dueHour * 3600 + dueMinute * 60;
        // A time not later than now means that time tomorrow. Example: at 23:30:00 (84600 s), a
        // reminder for 08:15 (29700 s) becomes 116100 s, so it is due 31500 s (8 h 45 min) from
        // now.
        if (remSec <= nowSec)
            remSec += 3600 * 24;
        // The due time is stored as an absolute clock value, so checkDue only compares it with the
        // current time.
        dueMillis = System.currentTimeMillis() + 1000L * (remSec - nowSec);
    }

    public static final void showReminders() {

        String text = "There are " + reminders.size() + " active reminders" + "\n";

        for (int i = 0; i < reminders.size(); i++) {
            Reminder reminder = (Reminder)reminders.elementAt(i);
            text = text + reminder + "\n";
        }

        Vector buddies = BuddyList.instance.buddies;
        String list = "";
        int count = 0;
        for (int i = 0; i < buddies.size(); i++) {
            User user = (User)buddies.elementAt(i);
            // Only contacts with notifyOnline set are counted and listed.
            if (user.notifyOnline) {
                list = list + user.getDisplayName() + "\n";
                count++;
            }
        }

        text = text + "\nYou have defined Online Alerts for " + count + " users" + "\n" + list;

        new MessageDialog("Reminders and Online Alerts", text, null, "info");
    }

    public static final Reminder findReminder(User contact) {
        for (int i = 0; i < reminders.size(); i++) {
            Reminder rem = (Reminder)reminders.elementAt(i);
            // Contacts are compared by identity, and the first matching reminder is returned.
            if (rem.contact == contact)
                return rem;
        }
        return null;
    }

    public static final void checkDue() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < reminders.size(); i++) {
            Reminder rem = (Reminder)reminders.elementAt(i);
            // A due reminder is shown once and then removed from the list.
            if (now > rem.dueMillis) {
                String name = rem.contact.getDisplayName();
                String text = "Reminder for: " + name;
                text = text + "\nTime: " + rem.timeText;
                text = text + "\n\n" + rem.text;
                MessageDialog dialog = new MessageDialog(name + " - Reminder", text, "af10", "g13", false, rem);
                dialog.setBackground(Color.cyan);
                dialog.showButton(469);
                dialog.showButton(142);
                dialog.pack();
                reminders.removeElement(rem);
                DebugLog.logLine("Active reminders left: " + reminders.size());
            }
        }
    }
}
