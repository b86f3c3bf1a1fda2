/*
 * Runs messaging scenarios against one shared rig. Alice's applet is the client under test, Bob is
 * a scripted peer, and Dave stays offline until a later test signs him on. The static rig, Bob's
 * peer, his User object and the captured server log are shared by all tests. Tests run in name
 * order (a_ through j_) because each relies on state left by earlier ones, such as Bob's open chat
 * window, his message list and the hide-offline checkbox being off.
 */
import static org.junit.Assert.*;

import java.awt.*;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 7, messages: Alice signs on through the applet start, Bob is a raw peer, Dave starts
 * signed off. The tests share one session and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessagingJobsTest {
    static ClientRig rig;
    static ClientRig.Peer bob;
    static final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    static User bobUser;

    @BeforeClass
    public static void signOn() throws Exception {
        rig = new ClientRig();
        // The server log is redirected before anyone connects, so every line it writes lands in
        // serverLog for serverSaw to search.
        rig.server.log = new PrintStream(serverLog, true);
        bob = rig.peer("10002", "bob2");
        // Bob sends before Alice's applet exists, so this message reaches her only at sign-on;
        // test a checks that it is marked offline.
        bob.send("toc2_send_im 10001 \"sent while you were out\"");
        rig.startApplet();
        rig.signOn("10001", "alice1");
        // Resolved once and reused, so later tests see the same User whose chatWindow and messages
        // they inspect.
        bobUser = BuddyList.instance.findUser("10002");
        ClientRig.waitFor("Bob online", () -> bobUser.isOnline(), 10000);
    }

    @AfterClass
    public static void stop() {
        rig.server.stop();
    }

    /**
     * Polls the whole accumulated log for up to 10 s; the buffer is never cleared, so a match from
     * an earlier test also satisfies it.
     */
    static void serverSaw(String text) throws InterruptedException {
        ClientRig.waitFor("the stand-in to log " + text, () -> serverLog.toString().contains(text), 10000);
    }

    static ContactListView listView() {
        // Takes the first ContactListView inside the buddy list panel, since the predicate accepts
        // any.
        return ClientRig.find(BuddyListPanel.instance, ContactListView.class, v -> true);
    }

    static java.util.Vector items() {
        // Casts to ScrollableListPanel to read the rows currently listed, which is what hiding
        // offline contacts changes.
        return ((ScrollableListPanel) listView()).items;
    }

    /**
     * AWT's Checkbox.setState does not notify item listeners, so this builds a SELECTED event and
     * calls each registered listener directly on the event thread.
     */
    static void fire(ItemSelectable c) throws Exception {
        java.awt.event.ItemEvent e = new java.awt.event.ItemEvent(c, java.awt.event.ItemEvent.ITEM_STATE_CHANGED, c, java.awt.event.ItemEvent.SELECTED);
        edt(() -> { for (java.awt.event.ItemListener l : ((Component) c).getListeners(java.awt.event.ItemListener.class)) l.itemStateChanged(e); });
    }

    /** Runs on the event thread, where a user's clicks and keys run. */
    static void edt(Runnable r) throws Exception {
        EventQueue.invokeAndWait(r);
    }

    static void key(Component c, int code) throws Exception {
        // The synthetic KEY_PRESSED goes straight to the component's key listeners, so the
        // component does not need keyboard focus.
        KeyEvent e = new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
        edt(() -> { for (java.awt.event.KeyListener l : c.getKeyListeners()) l.keyPressed(e); });
    }

    static Message lastMessage(User u) {
        // Assumes a non-empty message list; on an empty Vector lastElement throws
        // NoSuchElementException.
        return (Message) u.messages.lastElement();
    }

    @Test(timeout = 30000)
    public void a_offlineMessageShownAtSignOnWithDateAndDeleted() throws Exception {
        // The list is checked for null first because a user's messages stay null until a first
        // message exists, as test d0 shows for Dave.
        ClientRig.waitFor("the offline message", () -> bobUser.messages != null && !bobUser.messages.isEmpty(), 10000);
        Message m = (Message) bobUser.messages.firstElement();
        assertTrue(m.text, m.text.contains("sent while you were out"));
        assertTrue(m.offline);
        assertNotNull(m.time);
        // After showing the offline message, the client must ask the server to delete it.
        serverSaw("10001 -> toc2_del_offline_msg");
    }

    @Test(timeout = 30000)
    public void b_contactListFollowsPresenceAndHidesOffline() throws Exception {
        User dave = BuddyList.instance.findUser("10004");
        assertFalse(dave.isOnline());
        // Dave is offline but still listed while the hide checkbox is clear.
        assertTrue(items().contains(dave));
        Checkbox hide = ClientRig.find(BuddyListPanel.instance, Checkbox.class, c -> c.getLabel().equals(Resources.getString(268)));
        // Found by its label; both setState and fire are needed, because setState alone would run
        // no listeners.
        hide.setState(true);
        fire(hide);
        ClientRig.waitFor("Dave hidden", () -> !items().contains(dave), 5000);
        assertTrue(items().contains(bobUser));
        int before = bobUser.presence;
        // Only the change in Bob's presence matters here, not the value this status line carries.
        bob.send("toc2_set_sp 268435457 4");
        ClientRig.waitFor("Bob's new status", () -> bobUser.presence != before, 10000);
        // Cleared again so later tests, such as i_, find Dave's row in the list.
        hide.setState(false);
        fire(hide);
        ClientRig.waitFor("Dave shown", () -> items().contains(dave), 5000);
    }

    @Test(timeout = 30000)
    public void c_ownStatusIsSentAndSeen() throws Exception {
        // The own-status Choice is picked as the panel's only Choice with more than 7 items.
        Choice status = ClientRig.find(BuddyListPanel.instance, Choice.class, c -> c.getItemCount() > 7);
        SessionJobsTest.choose(status, 2);
        assertEquals(2, Session.statusCode);
        String away = bob.expect("UPDATE_BUDDY2:10001:T");
        SessionJobsTest.choose(status, 0);
        String online = bob.expect("UPDATE_BUDDY2:10001:T");
        // Each expect returns the next matching line Bob receives; comparing the text after the
        // last colon proves the away and online updates carried different status values.
        assertNotEquals(away.substring(away.lastIndexOf(':')), online.substring(online.lastIndexOf(':')));
    }

    @Test(timeout = 30000)
    public void d0_dateAndHistoryBoxesOfAChatWithNoMessagesYet() throws Exception {
        User dave = BuddyList.instance.findUser("10004");
        assertNull(dave.messages);
        ChatWindow[] w = new ChatWindow[1];
        edt(() -> w[0] = dave.openChat());
        for (int id : new int[] { 368, 369 }) {
            Checkbox box = ClientRig.find(w[0], Checkbox.class, c -> c.getLabel().equals(Resources.getString(id)));
            // Each box is toggled twice, with listeners fired each time, so it ends in its
            // starting state after both paths have run.
            for (int i = 0; i < 2; i++) {
                edt(() -> box.setState(!box.getState()));
                fire(box);
            }
        }
        assertTrue(w[0].historyEnabled);
        edt(() -> w[0].hideWindow());
    }

    @Test(timeout = 30000)
    public void d_chatFromTheListSendsAndKeepsItsChecks() throws Exception {
        ContactListView view = listView();
        // Bob's row is selected by setting the index directly, and then Enter opens his chat.
        view.selectedIndex = items().indexOf(bobUser);
        key(view, KeyEvent.VK_ENTER);
        ClientRig.waitFor("the chat window", () -> bobUser.chatWindow != null && bobUser.chatWindow.isShowing(), 10000);
        ChatWindow chat = bobUser.chatWindow;
        int count = bobUser.messages.size();
        // A message of blanks adds nothing to Bob's messages.
        ClientRig.type(chat.inputArea, "   ");
        ClientRig.press(chat, Resources.getString(160));
        assertEquals("a blank message is not sent", count, bobUser.messages.size());
        ClientRig.type(chat.inputArea, "hello bob");
        ClientRig.press(chat, Resources.getString(160));
        assertTrue(bob.expect("IM_IN_ENC2:10001").endsWith("hello bob"));
        // The sent text is stored locally as Alice's own message.
        assertTrue(lastMessage(bobUser).fromSelf);

        User dave = BuddyList.instance.findUser("10004");
        ChatWindow[] w = new ChatWindow[1];
        edt(() -> w[0] = dave.openChat());
        ChatWindow daveChat = w[0];
        // A string of 451 'x' characters: the zero chars of a new char[451] are replaced with 'x'.
        // It must raise error dialog 826 instead of being sent.
        ClientRig.type(daveChat.inputArea, new String(new char[451]).replace('\0', 'x'));
        ClientRig.press(daveChat, Resources.getString(160));
        ClientRig.waitFor("the too-long error", () -> ClientRig.shown(Resources.getString(826)) != null, 5000);
        ClientRig.shown(Resources.getString(826)).dispose();
        ClientRig.type(daveChat.inputArea, "see you later");
        ClientRig.press(daveChat, Resources.getString(160));
        // Dave is offline, so the server log shows the send with an offline suffix.
        serverSaw("toc2_send_im 10004 \"see you later\" offline");
        // Dave's chat is hidden so it is closed for later tests.
        edt(() -> daveChat.hideWindow());
    }

    @Test(timeout = 30000)
    public void e_receivedMessageBlinksFlashesAndSounds() throws Exception {
        final boolean[] played = new boolean[1];
        // A proxy AudioClip whose play call sets played[0]; every method returns null, which suits
        // AudioClip's void methods.
        Start.imageCache.put("af16.au", java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { java.applet.AudioClip.class }, (p, m, a) -> { if (m.getName().equals("play")) played[0] = true; return null; }));
        // The rig's applet context gives no images or clips: the two icons and the sound go in the cache.
        Start.imageCache.put("chat.gif", new java.awt.image.BufferedImage(1, 1, 1));
        Start.imageCache.put("msg-blink.gif", new java.awt.image.BufferedImage(1, 1, 1));
        Start.soundWorks = true;
        ChatWindow chat = bobUser.chatWindow;
        // Hidden first, so the incoming message has to signal through blinking and the window
        // icon.
        edt(() -> chat.hideWindow());
        // With flag 1 off, a message only makes the contact blink in the list instead of opening
        // the chat.
        AppSettings.flagValues[1] = false;
        bob.send("toc2_send_im 10001 \"ping\"");
        ClientRig.waitFor("the message", () -> lastMessage(bobUser).text.endsWith("ping"), 10000);
        assertTrue("without flag 1 the contact blinks in the list", bobUser.isBlinking());
        assertFalse(chat.isShowing());
        Image blink = Start.loadGif("msg-blink");
        // The icon is compared by identity with the cached image loadGif returns.
        ClientRig.waitFor("the window flashing", () -> chat.getIconImage() == blink, 5000);
        assertTrue("the sound goes through ConsoleLog", played[0]);
        // openChat must return the existing window, not build a new one.
        edt(() -> assertSame(chat, bobUser.openChat()));
        edt(() -> chat.onActivated());
        assertFalse(bobUser.isBlinking());
        // After activation, the icon is expected back to the plain chat image within 1.2 s.
        Thread.sleep(1200);
        assertSame(Start.loadGif("chat"), chat.getIconImage());
        AppSettings.flagValues[1] = true;
        edt(() -> chat.hideWindow());
        // The test waits until the chat is both hidden and inactive, so a showing window
        // afterwards can only come from the next message.
        ClientRig.waitFor("the chat hidden and inactive", () -> !chat.isShowing() && !chat.isActive(), 5000);
        bob.send("toc2_send_im 10001 \"pong\"");
        ClientRig.waitFor("with flag 1 the chat opening by itself", () -> chat.isShowing(), 10000);
    }

    @Test(timeout = 30000)
    public void f_typingNotificationBothWays() throws Exception {
        ChatWindow chat = bobUser.chatWindow;
        // Bob's client event 2 should make the chat show a TextField with resource 433, filled
        // with his display name.
        bob.send("toc2_client_event 10001 2");
        String typing = Resources.getString(433, bobUser.getDisplayName());
        ClientRig.waitFor("Bob is typing", () -> ClientRig.find(chat, TextField.class, t -> t.getText().equals(typing)) != null, 10000);
        assertTrue((bobUser.capabilities & 0x40) != 0);
        ClientRig.type(chat.inputArea, "t");
        // Typing one character must send event 2 to Bob.
        assertEquals("CLIENT_EVENT2:10001:2", bob.expect("CLIENT_EVENT2:10001"));
        // Clears the typed "t" so it is not sent by a later test.
        chat.clearInput();
    }

    @Test(timeout = 30000)
    public void g_transcriptPopupCopiesClearsAndOpensLinks() throws Exception {
        bob.send("toc2_send_im 10001 \"look at www.example.org\"");
        ClientRig.waitFor("the message", () -> lastMessage(bobUser).text.endsWith("www.example.org"), 10000);
        ChatWindow chat = bobUser.chatWindow;
        MessageListPanel transcript = ClientRig.find(chat, MessageListPanel.class, p -> true);
        // The link search retries every 100 ms for up to 5 s. Each try scans the transcript on the
        // event thread every 5 px across and 3 px down until linkAt returns a link.
        transcript.repaint();
        Point[] link = new Point[1];
        for (long end = System.currentTimeMillis() + 5000; link[0] == null && System.currentTimeMillis() < end; Thread.sleep(100))
            EventQueue.invokeAndWait(() -> {
                for (int y = 0; link[0] == null && y < transcript.getHeight(); y += 3)
                    for (int x = 0; link[0] == null && x < transcript.getWidth(); x += 5)
                        if (transcript.linkAt(x, y) != null) link[0] = new Point(x, y);
            });
        assertNotNull("a link in the transcript", link[0]);
        EventQueue.invokeAndWait(() -> transcript.onMouseDown(link[0].x, link[0].y, 0, null));
        // Clicking the link passes the page to the rig's shownPages queue, and poll waits up to 5
        // s for it.
        assertEquals("http://www.example.org", rig.shownPages.poll(5, java.util.concurrent.TimeUnit.SECONDS));

        ChatPopupMenu menu = new ChatPopupMenu(transcript);
        // Commands are given as strings. 135 copies the last message with a trailing newline, 137
        // copies the transcript one line per message, and 138 clears it.
        edt(() -> menu.actionPerformed(new ActionEvent(menu, ActionEvent.ACTION_PERFORMED, "135")));
        ClientRig.waitFor("the copy dialog", () -> ClientRig.shown(Resources.getString(108)) != null, 5000);
        Object copied = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        assertEquals(lastMessage(bobUser).text + "\n", copied);
        ClientRig.shown(Resources.getString(108)).dispose();
        edt(() -> menu.actionPerformed(new ActionEvent(menu, ActionEvent.ACTION_PERFORMED, "137")));
        ClientRig.waitFor("the copy dialog", () -> ClientRig.shown(Resources.getString(108)) != null, 5000);
        copied = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        assertTrue(copied.toString(), copied.toString().contains(": hello bob\n"));
        // split drops trailing empty strings, so the final newline does not add a line; the line
        // count equals the message count.
        assertEquals(bobUser.messages.size(), copied.toString().split("\n").length);
        ClientRig.shown(Resources.getString(108)).dispose();
        edt(() -> menu.actionPerformed(new ActionEvent(menu, ActionEvent.ACTION_PERFORMED, "138")));
        // Clearing may leave the list either null or empty.
        assertTrue(bobUser.messages == null || bobUser.messages.isEmpty());
    }

    @Test(timeout = 30000)
    public void h_escapeHidesTheChatAndTheNextMessageShowsItAgain() throws Exception {
        edt(() -> bobUser.openChat());
        ChatWindow chat = bobUser.chatWindow;
        // Escape in the input area only hides the window; the next message from Bob shows the same
        // object again.
        key(chat.inputArea, KeyEvent.VK_ESCAPE);
        assertFalse(chat.isVisible());
        bob.send("toc2_send_im 10001 \"back again\"");
        ClientRig.waitFor("the same window shown again", () -> chat.isShowing(), 10000);
        assertSame(chat, bobUser.chatWindow);
    }

    @Test(timeout = 40000)
    public void i_onlineAlertThenForwardingToIt() throws Exception {
        User dave = BuddyList.instance.findUser("10004");
        String title = Resources.getString(211, dave.getLabel());
        // Dave's info dialog is found by its title, resource 211 with his label. Ticking checkbox
        // 428 and pressing 102 sets notifyOnline.
        edt(() -> dave.openDialog(false));
        ClientRig.waitFor("the info dialog", () -> ClientRig.shown(title) != null && ClientRig.find(ClientRig.shown(title),
            Checkbox.class, c -> c.getLabel().equals(Resources.getString(428))) != null, 10000);
        Frame info = ClientRig.shown(title);
        ClientRig.find(info, Checkbox.class, c -> c.getLabel().equals(Resources.getString(428))).setState(true);
        ClientRig.press(info, Resources.getString(102));
        assertTrue(dave.notifyOnline);
        // Dave signing on through a new peer must raise online alert 200.
        ClientRig.Peer davePeer = rig.peer("10004", "dave4");
        ClientRig.waitFor("the online alert", () -> ClientRig.shown(Resources.getString(200)) != null, 10000);
        ClientRig.shown(Resources.getString(200)).dispose();

        // Flag 46 is set before pressing F4 with Dave selected; confirming with button 105 makes
        // Dave the forward target.
        AppSettings.flagValues[46] = true;
        ContactListView view = listView();
        view.selectedIndex = items().indexOf(dave);
        key(view, KeyEvent.VK_F4);
        ClientRig.waitFor("the forwarding question", () -> ClientRig.shown("Confirm Forwarding") != null, 5000);
        ClientRig.press(ClientRig.shown("Confirm Forwarding"), Resources.getString(105));
        assertSame(dave, TocClient.forwardTarget);
        // the list is drawn in a gradient of 7 px bands now; 172 px wide leaves a narrower last band
        ClientRig.waitFor("the gradient", () -> view.useGradient, 5000);
        // Resizes the page so the list is exactly 172 px wide, paints once into an offscreen
        // image, then restores the width. 172 is 24 bands of 7 px (168) plus a last band of 4.
        int pageWidth = rig.page.getWidth(), others = pageWidth - view.getWidth();
        edt(() -> { rig.page.setSize(172 + others, rig.page.getHeight()); rig.page.validate(); });
        assertEquals(172, view.getWidth());
        edt(() -> view.paint(new java.awt.image.BufferedImage(172, 100, java.awt.image.BufferedImage.TYPE_INT_RGB).getGraphics()));
        edt(() -> { rig.page.setSize(pageWidth, rig.page.getHeight()); rig.page.validate(); });
        bob.send("toc2_send_im 10001 \"pass it on\"");
        // While forwarding is set, a message from Bob is relayed to Dave's peer.
        assertTrue(davePeer.expect("IM_IN_ENC2:10001").contains("pass it on"));
        key(view, KeyEvent.VK_F5);
        // F5 clears the forward target and shows a notice.
        assertNull(TocClient.forwardTarget);
        ClientRig.waitFor("the cancel notice", () -> ClientRig.shown("Forwarding Messages") != null, 5000);
        davePeer.close();

        // A stranger's message in the forward form is not relayed while no forward is set.
        ClientRig.Peer carol = rig.peer("10003", "carol3");
        carol.send("toc2_send_im 10001 \"bKw@9:10002:relay this\"");
        carol.send("toc2_send_im 10001 \"plain\"");
        ClientRig.waitFor("Carol's plain message", () -> BuddyList.instance.findUser("10003") != null
            && BuddyList.instance.findUser("10003").messages != null, 10000);
        TocClient.instance.sendMessage(bobUser, "after the stranger");
        // Bob's next message serves as a marker, so the check for the relayed text is not made
        // before anything Carol caused could have reached Bob.
        ClientRig.waitFor("Bob's next message", () -> bob.lines.toString().contains("after the stranger"), 10000);
        assertFalse(bob.lines.toString().contains("relay this"));
        carol.close();
    }

    @Test(timeout = 30000)
    public void j_birthdayNotice() throws Exception {
        int flags = 0x10000000 | 0x80000;
        // The status line is fed straight to handleTocLine as bytes, bypassing the network. The
        // notice 476 and Bob's shownInfo flag must follow.
        TocClient.instance.handleTocLine(("UPDATE_BUDDY2:10002:T:0:0:0:O:" + flags).getBytes());
        ClientRig.waitFor("the birthday notice", () -> ClientRig.shown(Resources.getString(476)) != null, 5000);
        assertTrue(bobUser.shownInfo);
    }
}
