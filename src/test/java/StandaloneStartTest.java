/*
 * Starts the program through Start.main once for the class, with no rig or server of its own, and
 * waits for the main window. One test opens the settings from the Options menu before any sign-on
 * and checks that the chosen time format is kept. The other reads the texts file in the working
 * directory and checks the window title and login labels against it. It then triggers an automatic
 * sign-on that must be refused with the expiry notice. The tests share the one window and run in
 * no fixed order.
 */
import static org.junit.Assert.*;

import java.awt.Label;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The standalone start (Start.main in web/, issue 5): the main window opens on the login panel
 * with its texts from web/, and the expiry check refuses to sign on. Settings work before any
 * sign-on (issue 15).
 */
public class StandaloneStartTest {

    @BeforeClass
    public static void start() throws Exception {
        Start.main(new String[] { "host=127.0.0.1", "port=s5190" });
        ClientRig.waitFor("the main window", () -> Start.frame != null && Start.frame.isShowing(), 10000);
    }

    @Test(timeout = 30000)
    public void settingsBeforeAnySignOnAreKeptAndTheDialogCloses() throws Exception {
        java.awt.MenuBar bar = Start.frame.getMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++)
            if (bar.getMenu(i).getLabel().equals("Options")) ClientRig.choose(ClientRig.item(bar.getMenu(i), "Settings..."));
        PrefsDialog d = ClientRig.window(PrefsDialog.class);
        ClientRig.find(d, java.awt.Choice.class, c -> true).select(2);
        ClientRig.press(d, Resources.getString(102));
        assertFalse(d.isShowing());
        // Item 2 of the Choice must set formatIndex to 2 even though no session exists.
        assertEquals(2, TimeFormatter.formatIndex);
    }

    @Test(timeout = 30000)
    public void mainWindowShowsTheLoginPanelAndRefusesExpiredSignOn() throws Exception {
        Properties texts = new Properties();
        // A relative path: the working directory must hold r-texts_en.htm, read as properties
        // keyed by text number.
        texts.load(new FileInputStream("r-texts_en.htm"));
        assertEquals(texts.getProperty("270"), Start.frame.getTitle());
        LoginPanel login = ClientRig.find(Start.frame, LoginPanel.class, p -> p.isShowing());
        assertNotNull(ClientRig.find(login, Label.class, l -> l.getText().equals(texts.getProperty("115"))));
        assertNotNull(ClientRig.find(login, Label.class, l -> l.getText().equals(texts.getProperty("486"))));
        // A missing text shows as "<number> can't be loaded", so no label may contain that phrase.
        assertNull(ClientRig.find(login, Label.class, l -> l.getText().contains("can't be loaded")));

        LoginPanel.setSavedUser("10001");
        // The saved user plus the password start a sign-on, which the expiry notice (text 398)
        // must stop, leaving state 0.
        LoginPanel.setAutoLogin("alice1");
        ClientRig.waitFor("the expiry notice", () -> ClientRig.shown(texts.getProperty("398")) != null, 10000);
        assertEquals(0, Session.state);
        assertTrue(ClientRig.find(ClientRig.shown(texts.getProperty("398")), java.awt.TextArea.class,
            t -> t.getText().startsWith(texts.getProperty("399"))) != null);
    }

}
