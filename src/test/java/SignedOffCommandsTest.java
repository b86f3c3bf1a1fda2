import static org.junit.Assert.*;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * After going offline with the list kept, the signed-on menu stays; its commands that need a
 * session show their error and open nothing, while about still opens (issue 9).
 */
public class SignedOffCommandsTest {
    static ClientRig rig;

    @BeforeClass
    public static void signOnThenOff() throws Exception {
        rig = new ClientRig().startApplet();
        rig.signOn("10001", "alice1");
        Session.current.logout(true);
        ClientRig.waitFor("offline", () -> !Session.online, 10000);
    }

    @AfterClass
    public static void stop() {
        rig.server.stop();
    }

    /** Picks the item of this command in the menu the main window shows while signed on. */
    static void choose(int command) {
        MenuCommandHandler bar = new MenuCommandHandler(null);
        bar.buildMenu(300);
        for (int m = 0; m < bar.getMenuCount(); m++) {
            Menu menu = bar.getMenu(m);
            for (int i = 0; i < menu.getItemCount(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getActionCommand().equals("" + command)) {
                    ClientRig.onEventThread(() -> bar.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, "" + command)));
                    return;
                }
            }
        }
        fail("no menu command " + command);
    }

    @Test(timeout = 30000)
    public void commandsThatNeedASessionShowTheSignOnError() throws Exception {
        for (int command : new int[] { 11, 6, 0 }) {
            ErrorDialog error = DirectoryJobsTest.opens(ErrorDialog.class, () -> choose(command));
            assertTrue(DirectoryJobsTest.text(error).contains(Resources.getString(870)));
            error.dispose();
        }
        for (java.awt.Window w : java.awt.Window.getWindows())
            assertFalse(w.isShowing() && (w instanceof SearchDialog || w instanceof UserInfoDialog || w instanceof UserListDialog));
        DirectoryJobsTest.opens(AboutDialog.class, () -> choose(21)).dispose();
    }
}
