/*
 * Drives directory search, user info and SMS through the program's dialogs while signed on as
 * 10001. Most steps go through opens: it records the windows already present, runs an action on
 * the event thread and waits for a new showing window of the requested type. Results are read
 * through rows, and dialogs are checked by the text their fields and labels show, gathered by text
 * and windowWithText. Saved changes are confirmed in the server's stored list text for 10001.
 */
import static org.junit.Assert.*;

import java.awt.Checkbox;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Directory search, user info and SMS through the program's own dialogs, signed on as 10001
 * against the stand-in (issue 9).
 */
public class DirectoryJobsTest {
    static ClientRig rig;

    @BeforeClass
    public static void signOn() throws Exception {
        rig = new ClientRig().startApplet();
        rig.signOn("10001", "alice1");
    }

    @AfterClass
    public static void stop() {
        rig.server.stop();
    }

    /** Opens the search dialog as the menu does, fills it in keyword mode and submits it. */
    static MessageList searchFor(String keyword) throws Exception {
        SearchDialog search = opens(SearchDialog.class, () -> CommandRouter.handleAction(11));
        // In keyword mode the first enabled TextField is taken as the keyword field. The button
        // with resource label 125 submits, and the new results dialog's list is returned.
        ClientRig.type(ClientRig.find(search, TextField.class, t -> t.isEnabled()), keyword);
        return opens(ResultsDialog.class, () -> ClientRig.press(search, Resources.getString(125))).resultsList;
    }

    /** The rows the results list shows: result rows as their text, other lines as they are. */
    static List<String> rows(MessageList list) {
        List<String> rows = new ArrayList<String>();
        // Items are read through ScrollableListPanel. BuddyNode rows give their name, and any
        // other line, such as a status text, gives its string form.
        for (Object o : ((ScrollableListPanel) list).items.toArray())
            rows.add(o instanceof BuddyNode ? ((BuddyNode) o).name : String.valueOf(o));
        return rows;
    }

    @Test(timeout = 30000)
    public void searchByNumberListsTheMatchWithItsColumns() throws Exception {
        MessageList list = searchFor("10002");
        ClientRig.waitFor("the last line", () -> rows(list).contains(Resources.getString(276)), 10000);
        // rows reads items through ScrollableListPanel, while this counts list.items as
        // MessageList declares it; one result is expected even though the shown rows also hold the
        // closing line.
        assertEquals(1, list.items.size());
        // The columns are padded with spaces, so the pattern allows any run of spaces between
        // columns and after the last one.
        assertTrue(rows(list).get(0), rows(list).get(0).matches("10002 +Bob +Bob +Jones +Always +m-35 *"));
    }

    @Test(timeout = 30000)
    public void searchByEmailFindsTheAccountAndSaysWhenNoneMatched() throws Exception {
        MessageList list = searchFor("dave@example.net");
        ClientRig.waitFor("Dave", () -> list.items.size() == 1, 10000);
        // Result items are User objects, so the account can be read straight off the first one.
        assertEquals("10004", ((User) list.items.get(0)).account);
        MessageList none = searchFor("nobody@example.net");
        ClientRig.waitFor("the no-match line", () -> rows(none).contains(Resources.getString(230)), 10000);
        assertTrue(none.items.isEmpty());
    }

    @Test(timeout = 30000)
    public void searchByDetailsSendsCountryAndGenderUnderTheirOwnFields() throws Exception {
        SearchDialog search = opens(SearchDialog.class, () -> CommandRouter.handleAction(11));
        Checkbox details = ClientRig.find(search, Checkbox.class, c -> c.getLabel().equals(Resources.getString(381)));
        // Selecting through the group makes the details mode the chosen radio button. Choices 1
        // and 3 are then set to a gender and a country.
        details.getCheckboxGroup().setSelectedCheckbox(details);
        SearchDialog.criteriaChoices[1].choice.select("Male");
        SearchDialog.criteriaChoices[3].choice.select("Germany");
        MessageList list = opens(ResultsDialog.class, () -> ClientRig.press(search, Resources.getString(125))).resultsList;
        // Either the closing line or the no-match line ends the wait, so a wrong answer fails on
        // the count rather than on a timeout.
        ClientRig.waitFor("the end of the results", () -> rows(list).contains(Resources.getString(276))
            || rows(list).contains(Resources.getString(230)), 10000);
        assertEquals(1, list.items.size());
        assertEquals("10002", ((User) list.items.get(0)).account);
    }

    @Test(timeout = 30000)
    public void searchWhoseChoicesFailedToBuildSaysSoAndOpensOnTheNextTry() throws Exception {
        // the first opening (no selectors built yet), with the selectors' names missing from the texts
        java.lang.reflect.Field lastLocale = SearchDialog.class.getDeclaredField("lastLocale");
        lastLocale.setAccessible(true);
        // Clearing the cached locale and choices makes the next opening build the choices again.
        lastLocale.set(null, null);
        SearchDialog.criteriaChoices = null;
        // The removed text is kept, so the finally block can put it back for the next opening.
        Object names = Resources.strings.remove("393");
        try {
            ErrorDialog error = opens(ErrorDialog.class, () -> CommandRouter.handleAction(11));
            assertTrue(text(error).contains(Resources.getString(860)));
            error.dispose();
            // the SMS number dialog takes its country codes from the same choices
            opens(ErrorDialog.class, () -> new SmsTargetDialog(null, null)).dispose();
        } finally {
            Resources.strings.put("393", names);
        }
        SearchDialog search = opens(SearchDialog.class, () -> CommandRouter.handleAction(11));
        // With the text restored, the next opening builds all four choices.
        assertEquals(4, SearchDialog.criteriaChoices.length);
        search.dispose();
    }

    @Test(timeout = 30000)
    public void invalidSearchInputKeepsTheDialogOpenAndSendsNothing() throws Exception {
        SearchDialog search = opens(SearchDialog.class, () -> CommandRouter.handleAction(11));
        TextField keyword = ClientRig.find(search, TextField.class, t -> t.isEnabled());
        // An eleven-digit number is refused: the field is cleared and the dialog stays open.
        ClientRig.type(keyword, "99999999999");
        ClientRig.press(search, Resources.getString(125));
        assertEquals("", keyword.getText());
        assertTrue(search.isShowing());
        Checkbox details = ClientRig.find(search, Checkbox.class, c -> c.getLabel().equals(Resources.getString(381)));
        details.getCheckboxGroup().setSelectedCheckbox(details);
        // Details mode with no criteria chosen fails validation, and the dialog stays.
        assertFalse(search.validateAndSearch());
        assertTrue(search.isShowing());
        search.dispose();
    }

    @Test(timeout = 30000)
    public void aResultRowOpensInfoAndAddThroughButtonsAndPopup() throws Exception {
        MessageList list = searchFor("10003");
        ClientRig.waitFor("the last line", () -> rows(list).contains(Resources.getString(276)), 10000);
        // The results dialog is found as the list's window ancestor, so its own buttons can be
        // pressed.
        ResultsDialog results = (ResultsDialog) javax.swing.SwingUtilities.getWindowAncestor(list);
        ClientRig.infoAnswered();
        UserInfoDialog info = opens(UserInfoDialog.class, () -> ClientRig.press(results, Resources.getString(190)));
        ClientRig.waitFor("Carol's details", () -> text(info).contains("carol@example.org"), 10000);
        info.dispose();
        // The selection is set directly, and the command then opens an add dialog filled with the
        // selected account.
        list.selected = (User) list.items.get(0);
        AddContactDialog add = opens(AddContactDialog.class,
            () -> new ContactCommand(list).actionPerformed(new java.awt.event.ActionEvent(list, 0, "123")));
        assertNotNull(ClientRig.find(add, TextField.class, t -> t.getText().equals("10003")));
        add.dispose();
    }

    @Test(timeout = 30000)
    public void buddyInfoShowsTheServerDetailsAndSavesTheNickname() throws Exception {
        User bob = BuddyList.instance.findUser("10002");
        ClientRig.infoAnswered();
        UserInfoDialog info = opens(UserInfoDialog.class, () -> bob.openDialog(false));
        ClientRig.waitFor("Bob's details", () -> text(info).contains("bob@example.org"), 10000);
        // The nickname field is a LimitedTextField. Saving stores it as Bob's alias in the stored
        // list text.
        ClientRig.type(ClientRig.find(info, LimitedTextField.class, t -> true), "Robert");
        ClientRig.press(info, Resources.getString(102));
        ClientRig.waitFor("the stored nickname", () -> rig.stored("10001").contains("b:10002:Robert"), 10000);
        assertEquals("Robert", bob.getDisplayName());
    }

    @Test(timeout = 30000)
    public void tooLongANoteShowsItsErrorAndKeepsTheDialog() throws Exception {
        ClientRig.infoAnswered();
        UserInfoDialog info = opens(UserInfoDialog.class, () -> BuddyList.instance.findUser("10004").openDialog(false));
        // The info answer goes to whichever info dialog is open; it is let in before the next one opens.
        ClientRig.waitFor("Dave's details", () -> text(info).contains("dave@example.net"), 10000);
        TextArea note = ClientRig.find(info, TextArea.class, t -> t.isEditable());
        // Builds 81 'n' characters: new char[81] is all '\0' until replace swaps each one. That is
        // too long for the note, so error 845 appears, the dialog stays and nothing is stored.
        ClientRig.type(note, new String(new char[81]).replace('\0', 'n'));
        ErrorDialog error = opens(ErrorDialog.class, () -> ClientRig.press(info, Resources.getString(102)));
        assertTrue(text(error).contains(Resources.getString(845)));
        assertTrue(info.isShowing());
        assertFalse(rig.stored("10001").contains("nnnnnnnnnn"));
        info.dispose();
    }

    @Test(timeout = 30000)
    public void ownInfoFromTheMenuShowsOwnDetails() throws Exception {
        ClientRig.infoAnswered();
        // Action 0 opens the user's own info, titled with resource 278.
        UserInfoDialog info = opens(UserInfoDialog.class, () -> CommandRouter.handleAction(0));
        assertEquals(Resources.getString(278), info.getTitle());
        ClientRig.waitFor("own details", () -> text(info).contains("alice@example.org"), 10000);
        info.dispose();
    }

    @Test(timeout = 40000)
    public void smsToANewNumberIsSentReportedAndKeptAsAnSmsContact() throws Exception {
        // Parts 49, 0171 and 1234567 are stored as +491711234567, because the area code's leading
        // 0 is dropped. The kept contact shows as "49 (171) 1234567".
        SmsComposeDialog compose = composeTo("49", "0171", "1234567");
        TextArea text = ClientRig.find(compose, TextArea.class, t -> t.isEditable());
        // The text includes &, < and >, so the message goes through with characters that need
        // escaping.
        text.append("see you at 8 & bring <cake>");
        // Sending, with the button labeled resource 160, also opens an add dialog offering to keep
        // the number as an SMS contact.
        AddContactDialog add = opens(AddContactDialog.class, () -> ClientRig.press(compose, Resources.getString(160)));
        ClientRig.waitFor("the stored SMS", () -> rig.stored("10001").contains("sms:"), 10000);
        assertTrue(rig.stored("10001").contains(":+491711234567:"));
        // The report dialog is found by either the number or the word "accepted" in its text.
        ClientRig.waitFor("the delivery report", () -> windowWithText("+491711234567") != null || windowWithText("accepted") != null, 10000);
        ClientRig.press(add, Resources.getString(102));
        ClientRig.waitFor("the stored SMS contact", () -> rig.stored("10001").contains("49 (171) 1234567"), 10000);

        // A failure report that carries no id still shows its dialog.
        User dave = BuddyList.instance.findUser("10004");
        // A report with a null id and a parsed deliverable of No must still bring up the failure
        // text: resource 321 formatted with Dave's description.
        SmsHelper.deliverReport(null, XmlUtil.parseTags("<sms_delivery_report><deliverable>No</deliverable></sms_delivery_report>"), dave);
        ClientRig.waitFor("the failure report", () -> windowWithText(Resources.getString(321, SmsHelper.describeContact(dave))) != null, 10000);
    }

    @Test(timeout = 30000)
    public void aWholeNumberTypedInOneFieldIsKeptInItsPlainForm() throws Exception {
        // The whole number typed into the third field is kept as 49-171-1234567: the plus is
        // dropped and the space inside 123 4567 is removed.
        SmsComposeDialog compose = composeTo("", "", "+49-171-123 4567");
        assertTrue(text(compose), text(compose).contains("49-171-1234567"));
        compose.dispose();
    }

    @Test(timeout = 30000)
    public void smsNumberAndLengthChecksShowTheirErrors() throws Exception {
        SmsTargetDialog target = opens(SmsTargetDialog.class, () -> new SmsTargetDialog(null, null));
        List<TextField> fields = fields(target);
        // Code 999 brings error 485; code 49 with an empty number brings error 347, and the dialog
        // stays open both times.
        ClientRig.type(fields.get(0), "999");
        ClientRig.type(fields.get(2), "1234567");
        ClientRig.press(target, Resources.getString(102));
        ClientRig.waitFor("the code error", () -> windowWithText(Resources.getString(485)) != null, 10000);
        ClientRig.type(fields.get(0), "49");
        ClientRig.type(fields.get(2), "");
        ClientRig.press(target, Resources.getString(102));
        ClientRig.waitFor("the number error", () -> windowWithText(Resources.getString(347)) != null, 10000);
        assertTrue(target.isShowing());
        target.dispose();
        User dave = BuddyList.instance.findUser("10004");
        String ascii = new String(new char[AppSettings.smsLengthLimits[0] + 1]).replace('\0', 'a');
        assertFalse(SmsComposeDialog.validateAndSend(dave, ascii, false));
        ClientRig.waitFor("the length error", () -> windowWithText(Resources.getString(836, "" + AppSettings.smsLengthLimits[0])) != null, 10000);
        String other = new String(new char[AppSettings.smsLengthLimits[1] + 1]).replace('\0', '\u00e9');
        assertFalse(SmsComposeDialog.validateAndSend(dave, other, false));
        ClientRig.waitFor("the non-ASCII length error", () -> windowWithText(Resources.getString(844)) != null, 10000);
        assertFalse(rig.stored("10001").contains("sms:"));
    }

    /** Types the number's three parts into a new SMS number dialog and presses OK: the compose dialog opens. */
    static SmsComposeDialog composeTo(String... parts) throws Exception {
        SmsTargetDialog target = opens(SmsTargetDialog.class, () -> new SmsTargetDialog(null, null));
        List<TextField> fields = fields(target);
        // Exactly three parts are expected; fewer would throw ArrayIndexOutOfBoundsException here.
        for (int i = 0; i < 3; i++)
            ClientRig.type(fields.get(i), parts[i]);
        return opens(SmsComposeDialog.class, () -> ClientRig.press(target, Resources.getString(102)));
    }

    static List<TextField> fields(java.awt.Container c) {
        List<TextField> found = new ArrayList<TextField>();
        // ArrayList.add returns true, so the predicate is always false: find visits every field
        // and collects them in order.
        ClientRig.find(c, TextField.class, t -> !found.add(t));
        return found;
    }

    /** All the text the window shows in its text areas, fields and labels. */
    static String text(java.awt.Container c) {
        StringBuilder sb = new StringBuilder();
        // The predicate returns false, so find walks every component. Text components and labels
        // each add their text on a line of its own.
        ClientRig.find(c, java.awt.Component.class, k -> {
            if (k instanceof java.awt.TextComponent) sb.append(((java.awt.TextComponent) k).getText()).append('\n');
            if (k instanceof java.awt.Label) sb.append(((java.awt.Label) k).getText()).append('\n');
            return false;
        });
        return sb.toString();
    }

    static Window windowWithText(String part) {
        // Returns the first showing window whose gathered text contains the part, or null, so
        // callers poll it through waitFor.
        for (Window w : Window.getWindows())
            if (w.isShowing() && text(w).contains(part)) return w;
        return null;
    }

    /**
     * Unlike Runnable, this lets the action throw checked exceptions; opens wraps any it throws in
     * a RuntimeException.
     */
    interface Action {
        void run() throws Exception;
    }

    /** The window of this type that the action opens. */
    static <T> T opens(Class<T> type, Action action) throws Exception {
        // The snapshot keeps an already open window of the same type from being returned as the
        // new one.
        java.util.Set<Window> before = new java.util.HashSet<Window>(java.util.Arrays.asList(Window.getWindows()));
        ClientRig.onEventThread(() -> {
            try {
                action.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        List<T> found = new ArrayList<T>();
        // Each poll scans every window. Once a new, showing window of the type is found, the first
        // one in getWindows order is returned.
        ClientRig.waitFor(type.getName(), () -> {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing() && !before.contains(w)) found.add(type.cast(w));
            return !found.isEmpty();
        }, 10000);
        return found.get(0);
    }
}
