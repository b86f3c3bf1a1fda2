/*
 * Starts one applet in frame mode with a set of page parameters, then checks that they reach the
 * settings, that the page's calls act on it, and that the idle countdown works. All the checks run
 * as one test, because each step needs the state the step before it left: the frame is shown,
 * cookie values are applied, the applet signs on through al, and then the client goes idle. The
 * rig is static, so setup and teardown can share it, and its server stops after the class.
 */
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The applet in frame mode (flags=-e) with the page's params, the page's JavaScript calls, and the
 * idle countdown set by the na param (issue 10).
 */
public class PageCallsJobsTest {
    static ClientRig rig;

    @BeforeClass
    public static void start() throws Exception {
        rig = new ClientRig();
        rig.params.put("flags", "-e");
        // The frame's bounds are checked against this value later, read as x 30, y 40, width 180
        // and height 500.
        rig.params.put("rect", "30,40,180,500");
        rig.params.put("dformat", "3");
        rig.params.put("bcol", "#102030");
        // These two values come back as smsLengthLimits[0] = 120 and smsLengthLimits[1] = 50.
        rig.params.put("gvals", "120,50");
        // The idle warning at the end comes from the countdown this parameter sets, so the test's
        // 20 s wait depends on it.
        rig.params.put("na", "2,1,1,120,1");
        rig.params.put("uin", "10001");
        rig.params.put("language", "en");
        // Every parameter is put in place before startApplet, because the first assertions read
        // back what the start made of them.
        rig.startApplet();
    }

    @AfterClass
    public static void stop() {
        rig.server.stop();
    }

    @Test(timeout = 60000)
    public void frameModeParamsAndPageCalls() throws Exception {
        assertFalse("frame mode: the page shows no login panel", LoginPanel.getInstance().isShowing());
        assertEquals(3, TimeFormatter.formatIndex);
        assertEquals(new java.awt.Color(0x102030), AppSettings.colorGray);
        assertEquals(120, AppSettings.smsLengthLimits[0]);
        assertEquals(50, AppSettings.smsLengthLimits[1]);
        assertEquals("10001", rig.applet.getParam("uin"));
        // "online" reads "0" here, before sign-on, and the sign-on below waits for it to turn "1".
        assertEquals("0", rig.applet.getParam("online"));

        rig.applet.showFrame();
        ClientRig.waitFor("the main window", () -> Start.frame != null && Start.frame.isShowing(), 10000);
        assertEquals(new java.awt.Rectangle(30, 40, 180, 500), Start.frame.getBounds());
        // One cookie string carries two pairs: uin changes from 10001 to 10002, and the time
        // format changes from 3 to 1.
        rig.applet.yieldCookie("uin=10002; dformat=1;");
        assertEquals("10002", rig.applet.getParam("uin"));
        assertEquals(1, TimeFormatter.formatIndex);
        rig.applet.jsTimerStop();

        // al is given only alice1, so the account to sign on comes from the saved user set here.
        LoginPanel.setSavedUser("10001");
        rig.applet.al("alice1");
        ClientRig.waitFor("the disclaimer", () -> DisclaimerDialog.instance != null && DisclaimerDialog.instance.isShowing(), 20000);
        // Sign-on goes on only once the disclaimer has been answered with the button labelled by
        // resource 102.
        ClientRig.press(DisclaimerDialog.instance, Resources.getString(102));
        ClientRig.waitFor("signed on", () -> "1".equals(rig.applet.getParam("online")), 20000);
        assertEquals("2", rig.applet.getParam("state"));
        // The port parameter must equal the rig server's own port, turned into a string.
        assertEquals("" + rig.server.getPort(), rig.applet.getParam("port"));

        // The status is taken before the idle warning. The warning sets statusCode to 3 and keeps
        // the old value in savedStatus.
        int before = Session.statusCode;
        ClientRig.waitFor("the idle warning", () -> IdleTimeoutDialog.state == 3 && Session.statusCode == 3, 20000);
        assertEquals(before, IdleTimeoutDialog.savedStatus);
        ContactListView list = ClientRig.find(BuddyListPanel.instance, ContactListView.class, v -> true);
        // A key press in the contact list counts as activity. It must bring statusCode back to the
        // value taken before the warning.
        list.dispatchEvent(new KeyEvent(list, KeyEvent.KEY_PRESSED,
            System.currentTimeMillis(), 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED));
        ClientRig.waitFor("the status restored", () -> Session.statusCode == before, 10000);
    }
}
