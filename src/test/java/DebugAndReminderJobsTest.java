/*
 * Starts the applet with the debug and na parameters, signs on as 10001 and keeps a second client
 * signed on as 10002. qaKey calls the debug key listener directly with Ctrl+Shift held. The tests
 * check that a wrong QA entry is refused, then force QA mode to use the log window's menus and
 * DebugDialog, which can send a raw command to the server or inject one as if it had come from it.
 * Reminders are set, edited and fired from Bob's popup menu. The methods have no fixed order, so
 * each one sets the flags it needs.
 */
import static org.junit.Assert.*;

import java.awt.Checkbox;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.TextField;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Debug tools (the QA keys, the log window and its menus, DebugDialog) and reminders (issue 10).
 * The QA unlock compares with a hidden value; only a wrong entry is tried here, and the tests of
 * the unlocked tools set QA mode as the unlock does.
 */
public class DebugAndReminderJobsTest {
    static ClientRig rig;
    /**
     * Signed on for the whole class and never closed here, so 10002 stays online while the tests
     * run.
     */
    static ClientRig.Peer bob;

    @BeforeClass
    public static void signOn() throws Exception {
        rig = new ClientRig();
        rig.params.put("debug", "w");
        rig.params.put("na", "3600,60,1200,120,1");
        rig.startApplet();
        rig.signOn("10001", "alice1");
        bob = rig.peer("10002", "bob2");
    }

    @AfterClass
    public static void stop() {
        rig.server.stop();
    }

    static void qaKey(int code) {
        // The event is handed straight to the listener rather than posted to the queue, so it is
        // handled before qaKey returns.
        DebugLog.keyListener.keyPressed(new KeyEvent(BuddyListPanel.instance, KeyEvent.KEY_PRESSED,
            System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, code, KeyEvent.CHAR_UNDEFINED));
    }

    @Test(timeout = 30000)
    public void aWrongQaEntryIsRefused() throws Exception {
        // F8 opens the number entry. 10001 is not the unlock value, so the dialog closes and QA
        // mode stays off.
        qaKey(KeyEvent.VK_F8);
        EnterUinDialog d = ClientRig.window(EnterUinDialog.class);
        ClientRig.type(ClientRig.find(d, TextField.class, t -> true), "10001");
        ClientRig.press(d, Resources.getString(102));
        assertFalse(d.isShowing());
        assertFalse(DebugLog.qaEnabled);
    }

    @Test(timeout = 60000)
    public void logWindowMenusAndDebugDialog() throws Exception {
        // QA mode is set as a successful unlock would set it; the finally block turns it off again
        // for the other tests.
        DebugLog.qaEnabled = true;
        try {
            qaKey(KeyEvent.VK_F10);
            Frame log = null;
            // Picks a showing Frame whose title starts with "Log "; if several match, the last one
            // in getWindows order is used.
            for (java.awt.Window w : java.awt.Window.getWindows())
                if (w instanceof Frame && ((Frame) w).getTitle().startsWith("Log ") && w.isShowing()) log = (Frame) w;
            assertNotNull("the log window shows", log);
            MenuBar bar = log.getMenuBar();
            // The last menu on the bar holds font names; choosing its first item must set the log
            // text area to that font.
            Menu fonts = bar.getMenu(bar.getMenuCount() - 1);
            ClientRig.choose(fonts.getItem(0));
            assertEquals(fonts.getItem(0).getLabel(), ClientRig.find(log, java.awt.TextArea.class, t -> true).getFont().getName());

            ClientRig.choose(ClientRig.item(bar.getMenu(0), "Debug Dialog"));
            DebugDialog d = ClientRig.window(DebugDialog.class);
            ClientRig.find(d, Checkbox.class, c -> c.getLabel().equals("Enable reminders")).setState(true);
            java.util.List<TextField> all = new java.util.ArrayList<TextField>();
            // The predicate always returns false, so find visits every field and all collects them
            // in order. The last two fields are the send and receive command lines.
            ClientRig.find(d, TextField.class, t -> { all.add(t); return false; });
            ClientRig.type(all.get(all.size() - 2), "toc2_set_client_pref probe \"1\"");
            ClientRig.press(d, "Send TOC cmd");
            // The raw command must reach the server, which records it in its state file as
            // cpref:probe:1.
            ClientRig.waitFor("the raw command on the server", () -> {
                try { return new String(java.nio.file.Files.readAllBytes(rig.server.getStateFile().toPath())).contains("cpref:probe:1"); }
                catch (java.io.IOException e) { return false; }
            }, 10000);
            // This line is handled as if the server had sent it: an incoming message from 10002
            // that opens Bob's chat window.
            ClientRig.type(all.get(all.size() - 1), "IM_IN_ENC2:10002:F:F:T: :F:L:en:injected line");
            ClientRig.press(d, "Reciv TOC cmd");
            User b = BuddyList.instance.findUser("10002");
            ClientRig.waitFor("the injected message", () -> b.chatWindow != null && b.chatWindow.isShowing(), 10000);
            ClientRig.press(d, Resources.getString(102));
            assertTrue(AppSettings.flagValues[38]);
        } finally {
            DebugLog.qaEnabled = false;
        }
    }

    @Test(timeout = 100000)
    public void reminderIsSetEditedAndFires() throws Exception {
        // The debug dialog's reminders checkbox sets this flag, as the log-window test asserts. It
        // is set directly here because the methods run in no fixed order.
        AppSettings.flagValues[38] = true;
        User b = BuddyList.instance.findUser("10002");
        java.awt.PopupMenu popup = b.createPopupMenu();
        ClientRig.choose(ClientRig.item((Menu) popup, "Set Reminder..."));
        ReminderDialog d = ClientRig.window(ReminderDialog.class);
        // A time that does not parse is refused with an error, and the dialog stays open.
        ClientRig.type(d.timeField, "25:xx");
        ClientRig.press(d, Resources.getString(102));
        assertTrue("a bad time is refused", d.isShowing());
        ClientRig.window(ErrorDialog.class).dispose();
        // The time is produced by ReminderDialog.formatTime, so it has the pattern the dialog
        // reads.
        ClientRig.type(d.timeField, ReminderDialog.formatTime(1, "HH:mm"));
        ClientRig.type(d.textField, "call Bob");
        ClientRig.press(d, Resources.getString(102));
        assertFalse(d.isShowing());

        // Opening Set Reminder again for Bob edits the existing reminder. Cancelling, with the
        // button labeled resource 103, after a refused entry must keep the reminder.
        ClientRig.choose(ClientRig.item((Menu) b.createPopupMenu(), "Set Reminder..."));
        ReminderDialog edit = ClientRig.window(ReminderDialog.class);
        ClientRig.type(edit.timeField, "xx");
        ClientRig.press(edit, Resources.getString(102));
        ClientRig.window(ErrorDialog.class).dispose();
        ClientRig.press(edit, Resources.getString(103));
        assertNotNull("a refused edit keeps the reminder", Reminder.findReminder(b));

        ClientRig.choose(ClientRig.item((Menu) b.createPopupMenu(), "Set Reminder..."));
        edit = ClientRig.window(ReminderDialog.class);
        assertEquals("call Bob", edit.textField.getText());
        // Accepting the unchanged edit still leaves exactly one reminder, not two.
        ClientRig.press(edit, Resources.getString(102));
        assertEquals(1, Reminder.reminders.size());

        // Waits up to 80 s for the reminder to fire, which empties the list.
        ClientRig.waitFor("the reminder", () -> Reminder.reminders.isEmpty(), 80000);
        MessageDialog fired = ClientRig.window(MessageDialog.class);
        assertTrue(fired.getTitle().endsWith("Reminder"));
        // The fired dialog stays open after this press, so its second button (resource 469) can
        // reopen the reminder dialog.
        ClientRig.press(fired, Resources.getString(142));
        ClientRig.waitFor("the chat with Bob", () -> b.chatWindow != null && b.chatWindow.isShowing(), 10000);
        ClientRig.press(fired, Resources.getString(469));
        assertNotNull(ClientRig.window(ReminderDialog.class));
    }
}
