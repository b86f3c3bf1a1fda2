/*
 * Drives a full client rig through an automatic login with a wrong password. It then waits, within
 * time limits, for an error dialog showing resource string 980 and for the session to return to
 * state 0 with no current session, and checks that the login panel is showing again while offline.
 */
import static org.junit.Assert.*;

import java.awt.Frame;

import org.junit.Test;

/** A wrong password ends in the login error and the login panel, with no session left (issue 6). */
public class LoginErrorTest {

    @Test(timeout = 30000)
    public void wrongPasswordShowsTheLoginErrorAndReopensTheForm() throws Exception {
        ClientRig rig = new ClientRig().startApplet();
        LoginPanel.setSavedUser("10001");
        LoginPanel.setAutoLogin("wrong");
        ClientRig.waitFor("the login error", () -> errorShowing(Resources.getString(980)), 20000);
        ClientRig.waitFor("the session to end", () -> Session.state == 0 && Session.current == null, 10000);
        assertTrue(LoginPanel.getInstance().isShowing());
        assertFalse(Session.online);
        rig.server.stop();
    }

    /**
     * Scans every AWT frame for a showing ErrorDialog with a text area containing the text; it is
     * polled through waitFor because it is checked repeatedly until it holds.
     */
    static boolean errorShowing(String text) {
        for (Frame f : Frame.getFrames())
            if (f instanceof ErrorDialog && f.isShowing()
                && ClientRig.find(f, java.awt.TextArea.class, t -> t.getText().contains(text)) != null) return true;
        return false;
    }
}
