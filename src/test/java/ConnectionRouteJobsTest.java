/*
 * Drives the login screen's connection dialog through each route and checks that each one signs on
 * against the test server that ClientRig starts. choose opens the dialog from the login panel,
 * ticks one option, applies it and can type a port before pressing a button. signOnAndOff
 * completes an auto-login and reports the port the session used. The single test runs the routes
 * one after another, so later steps depend on the static session and AppSettings state that
 * earlier ones leave behind.
 */
import static org.junit.Assert.*;

import java.awt.Checkbox;
import java.awt.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The connection route chosen on the login screen (ConnectionDialog): a custom port, the HTTP
 * tunnel and the default port probing each sign on against the stand-in (issue 10).
 */
public class ConnectionRouteJobsTest {
    static ClientRig rig;

    @BeforeClass
    public static void start() throws Exception {
        rig = new ClientRig().startApplet();
        // Set once for the class; every auto-login below signs on as this account with the
        // password passed to setAutoLogin.
        LoginPanel.setSavedUser("10004");
    }

    @AfterClass
    public static void stop() {
        rig.server.stop();
    }

    /**
     * option is the resource id of the route checkbox's label. A null port leaves the field
     * untouched. The dialog is returned so the caller can see whether it stayed open, which is how
     * refused input shows.
     */
    static ConnectionDialog choose(int option, String port) throws Exception {
        ClientRig.press(LoginPanel.getInstance(), Resources.getString(375));
        ConnectionDialog d = ClientRig.window(ConnectionDialog.class);
        ClientRig.find(d, Checkbox.class, c -> c.getLabel().equals(Resources.getString(option))).setState(true);
        // Calling setState on an AWT Checkbox fires no ItemEvent, so the dialog's handler is
        // called directly to apply the choice; it receives null, so it must not read the event.
        d.itemStateChanged(null);
        // Takes the first TextField the search finds as the port field.
        if (port != null) ClientRig.type(ClientRig.find(d, TextField.class, t -> true), port);
        ClientRig.press(d, Resources.getString(102));
        return d;
    }

    /** Signs on and off again; gives the port the session ran on. */
    static int signOnAndOff() throws Exception {
        LoginPanel.setAutoLogin("dave4");
        ClientRig.waitFor("signed on", () -> Session.state == 2 && Session.online, 40000);
        if (DisclaimerDialog.instance != null && DisclaimerDialog.instance.isShowing())
            ClientRig.press(DisclaimerDialog.instance, Resources.getString(102));
        int port = FlapConnection.activePort;
        Session.current.logout(false);
        // Waits for state 0 so that the next choose starts from the login screen.
        ClientRig.waitFor("signed off", () -> Session.state == 0, 10000);
        return port;
    }

    @Test(timeout = 120000)
    public void eachRouteSignsOn() throws Exception {
        // Probing is chosen first, so the refused empty port can be shown to leave probePorts as
        // it was.
        choose(373, null);
        ConnectionDialog d = choose(374, "");
        assertTrue("an empty port is refused", d.isShowing());
        assertTrue("the route stays as it was", AppSettings.probePorts);
        ClientRig.window(ErrorDialog.class).dispose();
        d.dispose();
        // Port 0 makes the OS pick a free port. This socket accepts the client but never answers,
        // so the sign-on cannot succeed.
        java.net.ServerSocket silent = new java.net.ServerSocket(0);
        choose(374, "" + silent.getLocalPort());
        LoginPanel.setAutoLogin("dave4");
        java.net.Socket accepted = silent.accept();
        accepted.setSoTimeout(20000);
        java.io.InputStream in = accepted.getInputStream();
        // Reads until the client closes the connection (read returns -1). If the client holds it
        // open past the 20 s timeout, the read throws and the test fails.
        while (in.read() >= 0) { }
        ClientRig.waitFor("the login to end", () -> Session.state == 0, 10000);
        silent.close();

        d = choose(374, "0");
        assertTrue("port 0 is refused", d.isShowing());
        ClientRig.window(ErrorDialog.class).dispose();
        d.dispose();
        choose(374, "" + rig.server.getPort());
        assertFalse(AppSettings.probePorts);
        assertEquals(rig.server.getPort(), signOnAndOff());

        choose(372, null);
        assertTrue(AppSettings.isHttpTunnel());
        assertEquals(11111, signOnAndOff());

        // Binds a free port and closes it again, so connecting there is refused. With portIndex 0,
        // probing tries ports[0] (refused, attempt 1) and then ports[1], the server (attempt 2),
        // which gives connectAttempt 2.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        FlapConnection.ports[0] = closed.getLocalPort();
        closed.close();
        FlapConnection.ports[1] = rig.server.getPort();
        FlapConnection.portIndex = 0;
        choose(373, null);
        assertTrue(AppSettings.probePorts);
        LoginPanel.setAutoLogin("dave4");
        ClientRig.waitFor("signed on by probing", () -> Session.state == 2 && Session.online, 40000);
        assertEquals(2, Statistics.instance.connectAttempt);
        assertEquals(rig.server.getPort(), FlapConnection.activePort);
    }
}
