/*
 * Runs one applet through sign-on, sign-off and offline states in five tests that share a single
 * program. NAME_ASCENDING makes the a_ to e_ prefixes the run order, and each test, except the
 * last, ends signed on, which is what the next test needs. Bob, a raw peer, watches Alice's
 * presence through his UPDATE_BUDDY2 lines. The server's transcript goes into serverLog, so the
 * keep-alive test can look for the probe it sends. The helpers find the status Choice in the buddy
 * list and select an item in a way that also runs its item listeners.
 */
import static org.junit.Assert.*;

import java.awt.Choice;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 7, the session: the disclaimer, keep-alive, going offline and signing off (status choice,
 * menu command), a connection the server drops. Bob is a raw peer that watches Alice. The tests
 * run in name order on one program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionJobsTest {
    static ClientRig rig;
    static ClientRig.Peer bob;
    /**
     * The PrintStream over this buffer flushes on each println, so toString() shows every logged
     * line as soon as it is written.
     */
    static final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();

    @BeforeClass
    public static void start() throws Exception {
        rig = new ClientRig();
        rig.server.log = new PrintStream(serverLog, true);
        // Bob's peer exists before the applet starts, so the presence lines the tests expect can
        // reach him.
        bob = rig.peer("10002", "bob2");
        rig.startApplet();
    }

    @AfterClass
    public static void stop() {
        rig.server.stop();
    }

    static Choice statusChoice() {
        // The status Choice is taken to be the first Choice with more than one item. The offline
        // test treats a null result as the panel still refilling it.
        return ClientRig.find(BuddyListPanel.instance, Choice.class, c -> c.getItemCount() > 1);
    }

    static void choose(Choice c, int index) throws Exception {
        // The selection and its listeners run on the event thread, where AWT components expect to
        // be changed.
        ClientRig.onEventThread(() -> select(c, index));
    }

    static void select(Choice c, int index) {
        // Choice.select changes the selection without firing an ItemEvent, so an event is built
        // for the new item and passed to every listener by hand.
        c.select(index);
        java.awt.event.ItemEvent e = new java.awt.event.ItemEvent(c, java.awt.event.ItemEvent.ITEM_STATE_CHANGED, c.getSelectedItem(), java.awt.event.ItemEvent.SELECTED);
        for (java.awt.event.ItemListener l : c.getItemListeners()) l.itemStateChanged(e);
    }

    @Test(timeout = 60000)
    public void a_disclaimerRefusedAsksAgainAndCanSignOff() throws Exception {
        LoginPanel.setSavedUser("10001");
        // Setting the saved user and then the password starts a sign-on without typing into the
        // login panel.
        LoginPanel.setAutoLogin("alice1");
        ClientRig.waitFor("the disclaimer", () -> DisclaimerDialog.instance != null && DisclaimerDialog.instance.isShowing(), 20000);
        // Both rounds refuse with resource 103. Answering question 158 with resource 106 leaves
        // the disclaimer enabled and state at 2; answering it with resource 105 leads to state 0.
        ClientRig.press(DisclaimerDialog.instance, Resources.getString(103));
        ClientRig.waitFor("the question", () -> ClientRig.shown(Resources.getString(158)) != null, 5000);
        ClientRig.press(ClientRig.shown(Resources.getString(158)), Resources.getString(106));
        assertTrue(DisclaimerDialog.instance.isEnabled());
        assertEquals(2, Session.state);
        ClientRig.press(DisclaimerDialog.instance, Resources.getString(103));
        ClientRig.waitFor("the question", () -> ClientRig.shown(Resources.getString(158)) != null, 5000);
        ClientRig.press(ClientRig.shown(Resources.getString(158)), Resources.getString(105));
        ClientRig.waitFor("signed off", () -> Session.state == 0, 10000);
        bob.expect("UPDATE_BUDDY2:10001:F");
        // Signing on again leaves the session as the next test needs it.
        rig.signOn("10001", "alice1");
        bob.expect("UPDATE_BUDDY2:10001:T");
    }

    @Test(timeout = 60000)
    public void b_keepAliveProbesAndStaysSignedOn() throws Exception {
        // A quiet line: the last packet seems long ago (set again while post-login replies arrive).
        for (long end = System.currentTimeMillis() + 40000; !serverLog.toString().contains("10001 -> toc_get_status 10001"); Thread.sleep(1000)) {
            // Every second, lastReceiveMillis is forced back to 1 until the transcript shows the
            // probe, a toc_get_status for Alice's own uin. The test fails if the probe has not
            // appeared after 40 s.
            assertTrue("no probe", System.currentTimeMillis() < end);
            if (Session.lastReceiveMillis > 1) Session.lastReceiveMillis = 1;
        }
        // After the probe, 8 s of waiting must still find state 2 and online true, so the probe's
        // reply keeps the session up.
        Thread.sleep(8000);
        assertEquals(2, Session.state);
        assertTrue(Session.online);
    }

    @Test(timeout = 60000)
    public void c_goOfflineKeepsTheListThenSignOffAndOnAgain() throws Exception {
        // Going offline must send Bob an F, reach state 4, and keep the buddy panel showing a
        // status choice of two items.
        choose(statusChoice(), StatusIcons.statusGoOffline);
        bob.expect("UPDATE_BUDDY2:10001:F");
        ClientRig.waitFor("offline with the list kept", () -> {
            Choice c = statusChoice(); // null while the panel refills it
            return Session.state == 4 && c != null && c.getItemCount() == 2;
        }, 10000);
        assertTrue(BuddyListPanel.instance.isShowing());
        // Item 1 of the two-item choice signs off fully, to state 0 and the login panel.
        choose(statusChoice(), 1);
        ClientRig.waitFor("the login panel", () -> Session.state == 0 && LoginPanel.getInstance().isShowing(), 10000);
        rig.signOn("10001", "alice1");
        bob.expect("UPDATE_BUDDY2:10001:T");
    }

    @Test(timeout = 60000)
    public void d_signOffFromTheMenuCommand() throws Exception {
        // Command 4 runs on the event thread, like a menu pick would, and must end at state 0 with
        // the login panel showing.
        ClientRig.onEventThread(() -> CommandRouter.handleAction(4));
        bob.expect("UPDATE_BUDDY2:10001:F");
        ClientRig.waitFor("the login panel", () -> Session.state == 0 && LoginPanel.getInstance().isShowing(), 10000);
        rig.signOn("10001", "alice1");
    }

    @Test(timeout = 30000)
    public void e_connectionDroppedByTheServerShowsTheError() throws Exception {
        // kick sends a FLAP SIGNOFF and closes the socket. The client must then show the error
        // with resource 801 and fall back to state 4, with its list kept.
        rig.server.kick("10001");
        ClientRig.waitFor("the error dialog", () -> ClientRig.shown(Resources.getString(801)) != null, 10000);
        ClientRig.waitFor("offline, list kept", () -> Session.state == 4, 10000);
    }
}
