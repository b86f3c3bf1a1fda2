/*
 * Signs on once and checks jobs done while signed on. The first test changes a flag, the time
 * format and the idle minutes in the settings dialog. It then waits until cpref lines reach the
 * server's state file, signs off, resets those values in the client and signs on again, so
 * matching values can only have come from the server. The second test drains rig.shownPages, where
 * the applet's page requests land, and checks the address each command opens.
 */
import static org.junit.Assert.*;

import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.TextField;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs of issue 10 while signed on: settings saved to the server and restored at the next sign-on,
 * idle, reminders, debug tools, about and help (issue 10).
 */
public class SettingsJobsTest {
    static ClientRig rig;

    @BeforeClass
    public static void signOn() throws Exception {
        rig = new ClientRig();
        // Command 20's help page must begin with this base.
        rig.params.put("help-url", "http://localhost/help/");
        rig.startApplet();
        rig.signOn("10001", "alice1");
    }

    @AfterClass
    public static void stop() {
        rig.server.stop();
    }

    @Test(timeout = 60000)
    public void settingsAreSavedOnTheServerAndRestoredAtTheNextSignOn() throws Exception {
        CommandRouter.handleAction(3);
        PrefsDialog d = ClientRig.window(PrefsDialog.class);
        int flag = -1;
        // Takes the first flag in flagOrder with an index above 0, bit 0 set in its level and a
        // nonzero mask. If none fits, flag stays -1 and flagNames[flag] throws.
        for (int i = 0; i < AppSettings.flagCount && flag < 0; i++) {
            int j = AppSettings.flagOrder[i];
            if (j > 0 && (AppSettings.flagLevels[j] & 1) != 0 && AppSettings.flagMasks[j] != 0) flag = j;
        }
        final String name = AppSettings.flagNames[flag];
        boolean was = AppSettings.flagValues[flag];
        ClientRig.find(d, Checkbox.class, c -> name.equals(c.getLabel())).setState(!was);
        // Item 2 of the first Choice must come back after sign-on as formatIndex 2.
        ClientRig.find(d, Choice.class, c -> true).select(2);
        TextField minutes = ClientRig.find(d, TextField.class, t -> true);
        // Five minutes is refused: the dialog stays open and its ErrorDialog is closed by hand.
        // Thirty is accepted and must later read as 30 * 60000 = 1800000 ms.
        ClientRig.type(minutes, "5");
        ClientRig.press(d, Resources.getString(102));
        assertTrue("too few idle minutes are refused", d.isShowing());
        ClientRig.window(ErrorDialog.class).dispose();
        ClientRig.type(minutes, "30");
        ClientRig.press(d, Resources.getString(102));
        assertFalse(d.isShowing());
        ClientRig.waitFor("the prefs on the server", () -> {
            // A failed read, for example while the server swaps in a new state file, counts as not
            // yet and is tried again.
            try { return new String(Files.readAllBytes(rig.server.getStateFile().toPath())).contains("cpref:"); }
            catch (java.io.IOException e) { return false; }
        }, 10000);

        Session.current.logout(false);
        ClientRig.waitFor("signed off", () -> Session.state == 0, 10000);
        // Resetting the values in the client between sign-off and sign-on means the assertions
        // below prove they were restored from the server.
        AppSettings.flagValues[flag] = was;
        TimeFormatter.setFormatIndex(0);
        IdleTimeoutDialog.setPeriodMinutes(60);
        LoginPanel.setAutoLogin("alice1");
        ClientRig.waitFor("signed on again", () -> Session.state == 2, 20000);
        assertEquals(!was, AppSettings.flagValues[flag]);
        assertEquals(2, TimeFormatter.formatIndex);
        assertEquals(30 * 60000L, IdleTimeoutDialog.periodMillis);
    }

    @Test(timeout = 30000)
    public void aboutBoxAndHelpHandTheirPagesToTheBrowser() throws Exception {
        // Cleared first, so next() sees only the pages this test opens.
        rig.shownPages.clear();
        CommandRouter.handleAction(21);
        AboutDialog about = ClientRig.window(AboutDialog.class);
        ClientRig.press(about, Resources.getString(153));
        assertEquals(Resources.getString(1413), next());
        about.dispose();
        CommandRouter.handleAction(20);
        assertEquals("http://localhost/help/" + Resources.getString(1404), next());
        CommandRouter.handleAction(1);
        assertEquals(Resources.getString(1408) + "10001", next());
        CommandRouter.handleAction(2);
        assertEquals(Resources.getString(1412, "10001"), next());
        CommandRouter.handleAction(5);
        assertEquals(Resources.getString(1414, "10001"), next());
        ClientRig.type(BuddyListPanel.instance.searchField, "caf\u00e9 bar");
        BuddyListPanel.instance.refresh(1010);
        // The typed text goes into the address as percent-encoded UTF-8: é becomes %c3%a9 and the
        // space becomes %20, not +.
        assertEquals(Resources.getString(1418, "caf%c3%a9%20bar"), next());
    }

    static String next() throws InterruptedException {
        // Waits up to 5 s and returns null if no page came, which fails the assertEquals that
        // called it.
        return rig.shownPages.poll(5, java.util.concurrent.TimeUnit.SECONDS);
    }
}
