import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Signing on through the applet start against the stand-in: presence both ways and a message each
 * way (issue 6).
 */
public class SignOnTest {
    static ClientRig rig;
    static ClientRig.Peer bob;
    static final java.time.LocalDate BOB_BORN = java.time.LocalDate.now().withYear(1991);

    @BeforeClass
    public static void signOn() throws Exception {
        // Bob's birthday is today in the rig's copy of the accounts.
        rig = new ClientRig(s -> s.replace("|1991-05-14", "|" + BOB_BORN)).startApplet();
        rig.signOn("10001", "alice1");
        bob = rig.peer("10002", "bob2");
    }

    @AfterClass
    public static void stop() {
        rig.server.stop();
    }

    @Test(timeout = 30000)
    public void bothAccountsSeeEachOtherOnline() throws Exception {
        assertTrue(bob.expect("UPDATE_BUDDY2:10001:T").length() > 0);
        ClientRig.waitFor("Bob online in the list", () -> BuddyList.instance.findUser("10002").isOnline(), 10000);
        assertEquals("Bob", BuddyList.instance.findUser("10002").getDisplayName());
    }

    @Test(timeout = 30000)
    public void messagesArriveBothWays() throws Exception {
        User bobUser = BuddyList.instance.findUser("10002");
        ClientRig.waitFor("Bob online", () -> bobUser.isOnline(), 10000);
        bob.send("toc2_send_im 10001 \"hello alice\"");
        ClientRig.waitFor("the chat window", () -> bobUser.chatWindow != null && bobUser.chatWindow.isShowing(), 10000);
        java.awt.TextArea input = ClientRig.find(bobUser.chatWindow, java.awt.TextArea.class, t -> t.isEditable());
        ClientRig.type(input, "hello bob");
        bobUser.chatWindow.sendMessage();
        assertTrue(bob.expect("IM_IN_ENC2:10001").contains("hello bob"));
    }

    @Test(timeout = 30000)
    public void birthdayNoticeOpensTheCardWithTheBirthDate() throws Exception {
        User bobUser = BuddyList.instance.findUser("10002");
        ClientRig.waitFor("Bob online", () -> bobUser.isOnline(), 10000);
        // what Bob's client sends once its own full info gives today's date (flag 41)
        bob.send("toc2_set_sp " + 0x80000 + " 2");
        MessageDialog notice = ClientRig.window(MessageDialog.class);
        assertEquals(Resources.getString(477, "Bob"), ClientRig.find(notice, java.awt.TextArea.class, t -> true).getText().trim());
        ClientRig.infoAnswered();
        ClientRig.press(notice, Resources.getString(190));
        assertEquals(Resources.getString(0xd3, bobUser.getLabel()), ClientRig.window(UserInfoDialog.class).getTitle());
        // the card's lines as its full-info answer fills them; the card's own text area may be
        // overwritten by a layout pass that began before the answer (a race the program has)
        String born = Resources.getString(475, BOB_BORN.getMonthValue() + "/" + BOB_BORN.getDayOfMonth() + "/1991");
        ClientRig.waitFor("the birth date", () -> bobUser.extraLines.contains(born), 10000);
    }
}
