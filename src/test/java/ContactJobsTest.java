/*
 * Runs contact-list jobs as the user would, signed on once as 10001. Each test is checked against
 * the server's stored list text through waitStored, using markers such as "g:" for groups, "b:",
 * "a:", "d:" and "i:". The methods run in name order and build on each other: the group Kin is
 * created and deleted within b, Dave is moved in c, deleted and re-added in d, and Bob is hidden
 * and restored in h. press and key send AWT events to the list canvas on the event thread, and
 * rows reads the canvas's private row vector through reflection to find where an item is drawn.
 */
import static org.junit.Assert.*;

import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs on the contact list, its groups and authorization, run as the user runs them (issue 8):
 * each change must reach the stand-in's stored list (its state file), which is what the next
 * sign-on gets in CONFIG2.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactJobsTest {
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

    static void waitStored(String what, java.util.function.Predicate<String> test) throws Exception {
        ClientRig.waitFor(what + " in the stored list", () -> {
            // An exception while reading the stored list counts as "not yet", so a failed read is
            // retried until the 10 s limit.
            try { return test.test(rig.stored("10001")); } catch (Exception e) { return false; }
        }, 10000);
    }

    static ContactGroup group(String name) {
        // A linear search by exact name. It returns null when no group matches, which b uses to
        // confirm a deleted group is gone.
        for (Object g : BuddyList.instance.groups) if (((ContactGroup) g).name.equals(name)) return (ContactGroup) g;
        return null;
    }

    /** The list's canvas, where the user clicks and types. */
    static ContactListView view() {
        // The predicate accepts anything, so the first ContactListView found under the panel is
        // used.
        return ClientRig.find(BuddyListPanel.instance, ContactListView.class, v -> true);
    }

    /** The items of the list's rows, top to bottom, as drawn now. */
    static java.util.Vector rows() {
        try {
            // items is a private field of ContactListView, so it is read by reflection. The Vector
            // is cloned, so the caller gets a snapshot that later redraws do not change.
            java.lang.reflect.Field rows = ContactListView.class.getDeclaredField("items");
            rows.setAccessible(true);
            return (java.util.Vector) ((java.util.Vector) rows.get(view())).clone();
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /** Presses a mouse button on the row of the item, as the user does. */
    static void press(Object item, int button, int mask) throws Exception {
        ContactListView view = view();
        // The row may not be drawn yet after a change, so the item's appearance among the rows is
        // awaited first.
        ClientRig.waitFor("the row", () -> rows().indexOf(item) >= 0, 5000);
        // The y position comes only from the row index: index times rowHeight plus 2, so the press
        // lands just inside the row's top. For example, index 3 with rowHeight 16 gives y = 50, at
        // x = 20. Rows are therefore assumed to start at y = 0.
        int y = rows().indexOf(item) * view.rowHeight + 2;
        // invokeAndWait returns only after the handler has run on the event thread. The
        // popupTrigger flag is true only for button 3.
        java.awt.EventQueue.invokeAndWait(() -> view.dispatchEvent(
            new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, mask, 20, y, 1, button == 3, button)));
    }

    @Test(timeout = 30000)
    public void a_rightClickOnAContactOpensItsPopup() throws Exception {
        User bob = BuddyList.instance.findUser("10002");
        // Clearing the selection first means the assertSame below proves that the press itself
        // selected Bob.
        BuddyListPanel.instance.selectedItem = null;
        press(bob, MouseEvent.BUTTON3, java.awt.event.InputEvent.BUTTON3_DOWN_MASK);
        assertSame(bob, BuddyListPanel.instance.selectedItem);
    }

    @Test(timeout = 60000)
    public void b_groupsAreAddedRenamedReorderedAndDeleted() throws Exception {
        // The dialog is built on the event thread; ClientRig.window then finds it once it is
        // showing.
        ClientRig.onEventThread(() -> new AddGroupDialog());
        AddGroupDialog add = ClientRig.window(AddGroupDialog.class);
        ClientRig.type(ClientRig.find(add, TextField.class, t -> true), "Family");
        ClientRig.press(add, Resources.getString(102));
        waitStored("the new group", s -> s.contains("g:Family"));

        ClientRig.onEventThread(() -> new GroupRenameDialog(group("Family")));
        GroupRenameDialog ren = ClientRig.window(GroupRenameDialog.class);
        ClientRig.type(ClientRig.find(ren, TextField.class, t -> true), "Kin");
        ClientRig.press(ren, Resources.getString(102));
        waitStored("the renamed group", s -> s.contains("g:Kin") && !s.contains("g:Family"));

        AppSettings.flagValues[44] = true;
        BuddyListPanel.instance.selectedItem = group("Kin");
        ContextMenu menu = new ContextMenu(BuddyListPanel.instance, group("Kin"));
        // The menu item's label is resource 480 formatted with "Friends". Choosing it puts Kin
        // ahead of Friends, at index 0 in memory and earlier in the stored text.
        ClientRig.choose(ClientRig.item(menu, Resources.getString(480, "Friends")));
        assertEquals(0, BuddyList.instance.groups.indexOf(group("Kin")));
        waitStored("the group first", s -> s.indexOf("g:Kin") < s.indexOf("g:Friends"));

        // A group with a member refuses; an empty one is deleted after the confirmation.
        BuddyListPanel.instance.showGroupDialog(group("Work"));
        assertNotNull(ClientRig.window(ErrorDialog.class));
        BuddyListPanel.instance.showGroupDialog(group("Kin"));
        ClientRig.press(ClientRig.window(DeleteGroupDialog.class), Resources.getString(105));
        waitStored("the group gone", s -> !s.contains("g:Kin"));
        assertNull(group("Kin"));
    }

    @Test(timeout = 30000)
    public void c_contactIsMovedAndRenamed() throws Exception {
        User dave = BuddyList.instance.findUser("10004");
        BuddyListPanel.instance.selectedItem = dave;
        ClientRig.choose(ClientRig.item(new ItemPopupMenu(dave), "Friends"));
        assertSame(group("Friends"), dave.group);
        // The stored text lists a group's marker before its members, so Dave's entry between the
        // Friends and Work markers places him in Friends.
        waitStored("Dave in Friends", s -> s.indexOf("b:10004") > s.indexOf("g:Friends") && s.indexOf("b:10004") < s.indexOf("g:Work"));

        ClientRig.onEventThread(() -> new ContactRenameDialog(dave));
        ContactRenameDialog ren = ClientRig.window(ContactRenameDialog.class);
        TextField name = ClientRig.find(ren, TextField.class, t -> true);
        ClientRig.type(name, "Dave Brown of the Southern Office");   // pasted past the typing limit
        ClientRig.press(ren, Resources.getString(102));
        // The over-long alias brings up an error; after that is closed, the rename dialog must
        // still be open for the second try.
        ClientRig.window(ErrorDialog.class).dispose();
        assertTrue(ren.isShowing());
        ClientRig.type(name, "Dave Brown");
        ClientRig.press(ren, Resources.getString(102));
        // The alias is stored after the account, as "b:10004:Dave Brown".
        waitStored("the new alias", s -> s.contains("b:10004:Dave Brown"));
        assertEquals("Dave Brown", dave.getDisplayName());
    }

    @Test(timeout = 60000)
    public void d_contactIsDeletedAndAddedBackWithoutAuthorization() throws Exception {
        User dave = BuddyList.instance.findUser("10004");
        // A left press selects Dave, so the Delete key below acts on him.
        press(dave, MouseEvent.BUTTON1, java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
        ContactListView view = view();
        view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
        ClientRig.press(ClientRig.window(DeleteContactDialog.class), Resources.getString(105));
        // soon, before the keep-alive's 10 s tick could redraw the list anyway
        ClientRig.waitFor("Dave's row gone", () -> !rows().contains(dave), 1500);
        waitStored("Dave deleted", s -> !s.contains("10004"));
        assertFalse(BuddyList.instance.buddies.contains(dave));

        ClientRig.onEventThread(() -> new AddContactDialog(null));
        AddContactDialog add = ClientRig.window(AddContactDialog.class);
        // The predicate picks the editable field, skipping any read-only one the dialog also
        // holds.
        ClientRig.type(ClientRig.find(add, TextField.class, t -> t.isEditable()), "10004");
        ClientRig.press(add, Resources.getString(102));
        waitStored("Dave back", s -> s.contains("b:10004"));
        User back = BuddyList.instance.findUser("10004");
        // Dave is added back with no authorization step, so he becomes authorized and not
        // awaiting.
        ClientRig.waitFor("Dave authorized", () -> back.authorized && !back.awaitingAuth, 10000);
    }

    @Test(timeout = 60000)
    public void e_contactNeedingAuthorizationIsAskedRefusedAndAskedAgain() throws Exception {
        // Carol signs on as a second client, so the test can read what Alice's client sends her
        // and answer as Carol.
        ClientRig.Peer carol = rig.peer("10003", "carol3");
        ClientRig.onEventThread(() -> new AddContactDialog(null));
        AddContactDialog add = ClientRig.window(AddContactDialog.class);
        ClientRig.type(ClientRig.find(add, TextField.class, t -> t.isEditable()), "10003");
        ClientRig.press(add, Resources.getString(102));
        // Carol needs authorization, so adding her opens the reason dialog, and the typed reason
        // travels in the request.
        ReasonDialog reason = ClientRig.window(ReasonDialog.class);
        ClientRig.type(ClientRig.find(reason, TextArea.class, t -> true), "it is Alice");
        ClientRig.press(reason, Resources.getString(102));
        assertEquals("NEW_BUDDY_REQUEST2:10001:it is Alice", carol.expect("NEW_BUDDY_REQUEST2"));
        waitStored("Carol awaiting authorization", s -> s.contains("a:10003"));
        User c = BuddyList.instance.findUser("10003");
        assertTrue(c.awaitingAuth);

        // F refuses; the quoted reason must appear in the dialog Alice sees.
        carol.send("toc2_accept_new_buddy 10001 F \"no thanks\"");
        MessageDialog refused = ClientRig.window(MessageDialog.class);
        assertTrue(ClientRig.find(refused, TextArea.class, t -> true).getText().contains("no thanks"));
        refused.dispose();

        // The two-argument dialog reopens the add for the existing contact to ask again, with no
        // new typing.
        ClientRig.onEventThread(() -> new AddContactDialog(c, true));
        ClientRig.press(ClientRig.window(AddContactDialog.class), Resources.getString(102));
        ReasonDialog again = ClientRig.window(ReasonDialog.class);
        ClientRig.press(again, Resources.getString(102));
        carol.expect("NEW_BUDDY_REQUEST2:10001");
        // T accepts; Carol's stored entry changes from "a:" to "b:".
        carol.send("toc2_accept_new_buddy 10001 T \"\"");
        ClientRig.waitFor("Carol authorized", () -> c.authorized && !c.awaitingAuth, 10000);
        waitStored("Carol on the list", s -> s.contains("b:10003"));
        carol.close();
    }

    @Test(timeout = 60000)
    public void f_authorizationRequestIsDeniedWithAReasonOrAccepted() throws Exception {
        ClientRig.Peer dave = rig.peer("10004", "dave4");
        dave.send("toc2_new_buddy_reason 10001 \"General\" \"may I?\" \"\"");
        AuthDialog ask = ClientRig.window(AuthDialog.class);
        assertTrue(ClientRig.find(ask, TextArea.class, t -> true).getText().contains("may I?"));
        ClientRig.type(ask.reasonField, "not today");
        // The button with resource label 112 refuses, and the reply carries the reason typed into
        // reasonField.
        ClientRig.press(ask, Resources.getString(112));
        assertEquals("NEW_BUDDY_REPLY2:10001:refuse:not today", dave.expect("NEW_BUDDY_REPLY2"));

        dave.send("toc2_new_buddy_reason 10001 \"General\" \"please\" \"\"");
        // window throws while no new AuthDialog shows; that counts as false. The check also
        // requires a dialog other than the first one.
        ClientRig.waitFor("the second request", () -> { try { AuthDialog d = ClientRig.window(AuthDialog.class); return d != ask; } catch (Exception e) { return false; } }, 10000);
        // The button with resource label 110 accepts, and the reply becomes "added".
        ClientRig.press(ClientRig.window(AuthDialog.class), Resources.getString(110));
        assertEquals("NEW_BUDDY_REPLY2:10001:added", dave.expect("NEW_BUDDY_REPLY2"));
        dave.close();
    }

    @Test(timeout = 30000)
    public void g_youWereAddedNoticeOffersInfo() throws Exception {
        ClientRig.Peer bob = rig.peer("10002", "bob2");
        // Bob reports that he added Alice. The notice is tied to Bob's User, and its button with
        // resource label 190 opens his info.
        bob.send("toc2_new_buddy \"10001\" \"Friends\"");
        MessageViewDialog notice = ClientRig.window(MessageViewDialog.class);
        assertSame(BuddyList.instance.findUser("10002"), notice.contact);
        ClientRig.press(notice, Resources.getString(190));
        assertNotNull(ClientRig.window(UserInfoDialog.class));
        bob.close();
    }

    @Test(timeout = 60000)
    public void h_ignoredUserIsShownAgainFromTheOwnMenuAndAddedBack() throws Exception {
        User bob = BuddyList.instance.findUser("10002");
        BuddyListPanel.instance.selectedItem = bob;
        ClientRig.choose(ClientRig.item(new ItemPopupMenu(bob), Resources.getString(162)));
        // Confirming the removal leaves Bob denied and ignored in the stored text, and hidden in
        // memory.
        ClientRig.press(ClientRig.window(BuddyRemoveDialog.class), Resources.getString(105));
        waitStored("Bob denied and ignored", s -> s.contains("d:10002") && s.contains("i:10002") && !s.contains("b:10002"));
        assertTrue(bob.hidden);

        // The own entry's popup holds the menu bar's commands; "Hidden Users..." lists them.
        press(Session.selfBuddy, MouseEvent.BUTTON3, java.awt.event.InputEvent.BUTTON3_DOWN_MASK);
        // The own entry's popup is built again here, so the test holds the menu object and can
        // choose its item.
        java.awt.PopupMenu own = (java.awt.PopupMenu) Session.selfBuddy.createPopupMenu();
        ClientRig.choose(ClientRig.item(own, "Hidden Users..."));
        UserListDialog hidden = ClientRig.window(UserListDialog.class);
        // Selects the first row, which relies on Bob being the only hidden user at this point.
        hidden.userList.select(0);
        ClientRig.press(hidden, Resources.getString(199));
        waitStored("Bob no longer ignored nor denied", s -> !s.contains("i:10002") && !s.contains("d:10002"));
        // Un-hiding Bob is followed first by a confirmation and then by an add dialog; both are
        // accepted to put him back on the list.
        ClientRig.press(ClientRig.window(ConfirmDialog.class), Resources.getString(105));
        ClientRig.press(ClientRig.window(AddContactDialog.class), Resources.getString(102));
        waitStored("Bob back on the list", s -> s.contains("b:10002"));
        ClientRig.waitFor("Bob authorized", () -> bob.authorized, 10000);
    }

    static void key(int code, int modifiers, char c) throws Exception {
        ContactListView view = view();
        // Only KEY_PRESSED is sent, with the given modifiers and key char; the list's handler must
        // act on the press alone.
        java.awt.EventQueue.invokeAndWait(() -> view.dispatchEvent(
            new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, modifiers, code, c)));
        Thread.sleep(400); // the list is rebuilt by task 6 as a user's next key would find it
    }

    @Test(timeout = 30000)
    public void i_groupsCollapseAndExpandByClickAndKeys() throws Exception {
        // The group view is switched on and the list rebuilt with task 6; the pause lets the
        // rebuild finish before group rows are clicked.
        AppSettings.showGroups = true; // the group view checkbox
        TaskRegistry.runTask(6);
        Thread.sleep(500);
        ContactGroup friends = group("Friends");
        // Friends starts expanded, so one click on its row collapses it.
        press(friends, MouseEvent.BUTTON1, java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
        Thread.sleep(500);
        assertTrue(friends.isCollapsed);
        // Right expands and Left collapses the selected group; + and - expand or collapse every
        // group, as the Work checks show.
        key(KeyEvent.VK_RIGHT, 0, KeyEvent.CHAR_UNDEFINED);
        assertFalse(friends.isCollapsed);
        key(KeyEvent.VK_LEFT, 0, KeyEvent.CHAR_UNDEFINED);
        assertTrue(friends.isCollapsed);
        key(KeyEvent.VK_ADD, 0, '+');
        assertFalse(friends.isCollapsed || group("Work").isCollapsed);
        key(KeyEvent.VK_SUBTRACT, 0, '-');
        assertTrue(friends.isCollapsed && group("Work").isCollapsed);
        key(KeyEvent.VK_ADD, 0, '+');
        assertFalse(friends.isCollapsed || group("Work").isCollapsed);

        // Section headers on and off from the group popup.
        BuddyListPanel.instance.selectedItem = friends;
        ContextMenu menu = new ContextMenu(BuddyListPanel.instance, friends);
        // Resource items 255 and 256 switch the section headers on and off, which shows in
        // flagValues[14].
        ClientRig.choose(ClientRig.item(menu, Resources.getString(255)));
        assertTrue(AppSettings.flagValues[14]);
        ClientRig.choose(ClientRig.item(menu, Resources.getString(256)));
        assertFalse(AppSettings.flagValues[14]);
    }

    @Test(timeout = 30000)
    public void j_lookupFiltersTheOwnListAndTypeAheadSelects() throws Exception {
        User dave = BuddyList.instance.findUser("10004");
        press(dave, MouseEvent.BUTTON1, java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
        key(KeyEvent.VK_F, java.awt.event.InputEvent.CTRL_DOWN_MASK, 'f');
        LookupDialog lookup = ClientRig.window(LookupDialog.class);
        // Each pair holds a query and the account that must appear among its results.
        String[][] cases = { { "g:friends", "10004" }, { "i:1000", "10004" }, { "10004", "10004" } };
        for (String[] c : cases) {
            ClientRig.type(lookup.searchField, c[0]);
            // The filter runs from textValueChanged, which is called directly here to apply the
            // typed query.
            lookup.textValueChanged(null);
            boolean found = false;
            // Rows that are not a User are skipped; any User row with the expected account sets
            // found.
            for (Object o : lookup.resultList.items.toArray()) found |= o instanceof User && ((User) o).account.equals(c[1]);
            assertTrue(c[0], found);
        }
        lookup.dispose();

        view().requestFocus();
        // With the list focused, typing w selects the next item whose name starts with w, here the
        // Work group.
        key(KeyEvent.VK_W, 0, 'w');
        assertSame(group("Work"), view().selectedItem());
    }

    @Test(timeout = 30000)
    public void k_lookupWithTextFittingDrawsContactsWithoutANote() throws Exception {
        // fitText is static, so the finally block restores it and later tests draw as before.
        ContactListPanel.fitText = true;
        try {
            key(KeyEvent.VK_F, java.awt.event.InputEvent.CTRL_DOWN_MASK, 'f');
            LookupDialog lookup = ClientRig.window(LookupDialog.class);
            ClientRig.type(lookup.searchField, "i:1000");
            lookup.textValueChanged(null);
            // Drawing goes to an off-screen 500x20 image. The test passes as long as drawing every
            // result row on the event thread throws nothing.
            java.awt.Graphics g = new java.awt.image.BufferedImage(500, 20, java.awt.image.BufferedImage.TYPE_INT_RGB).getGraphics();
            for (Object row : lookup.resultList.items.toArray())
                ClientRig.onEventThread(() -> lookup.resultList.drawItem(g, 0, row));
            lookup.dispose();
        } finally {
            ContactListPanel.fitText = false;
        }
    }
}
