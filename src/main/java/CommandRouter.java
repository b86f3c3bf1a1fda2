/**
 * Maps an integer menu command to the dialog, web page, help page or registered task it opens.
 * Without a current session that is online, only codes 3, 4, 20 and 21 pass the first switch; any
 * other code shows an error dialog and returns. Codes the second switch does not know show a
 * different error dialog.
 */
public class CommandRouter {

    // Dispatches menu commands by command code
    public static final void handleAction(int cmd) {
        if (Session.current == null || !Session.online) {
            switch (cmd) {
            case 3:	/* setting */
            case 4:	/* sign on */
            case 21:	/* about */
            case 20:	/* help */
                break;

            default:
                new ErrorDialog(900, 870);
                return;
            }
        }
        switch (cmd) {
        // Codes 0, 1, 2 and 5 use Session.selfBuddy, and they are reached only past the gate
        // above, with an online session.
        case 0: // you
            new UserInfoDialog(Session.selfBuddy, Resources.getString(278));
            break;

        case 1: // IM
            Session.selfBuddy.openDialog(true);
            break;

        case 2:
            Start.openUrl(Resources.getString(1412, Session.selfBuddy.account));
            break;

        case 3: // setting
            new PrefsDialog(false);
            break;

        case 4: // sign on
            // Sign on first logs out any current session, then runs task 17 through TaskRegistry,
            // which does nothing if no task is registered.
            if (Session.current != null) {
                Session.current.logout(false);
            }
            TaskRegistry.runTask(17);
            break;

        case 5:
            Start.openUrl(Resources.getString(1414, Session.selfBuddy.account));
            break;

        case 6: // user list
            new UserListDialog();
            break;

        case 11: // search
            new SearchDialog();
            break;

        case 20: // help
            // States 2 and 4 get the other help page and counter; Statistics.instance may be null.
            if (Session.state == 2 || Session.state == 4) {
                Start.openHelp(1404);
                if (Statistics.instance != null) {
                    Statistics.instance.altHelpCount++;
                }
            } else {
                Start.openHelp(1403);
                if (Statistics.instance != null) {
                    Statistics.instance.helpCount++;
                }
            }
            break;

        case 21: // about
            AboutDialog.openAboutDialog();
            break;

        default:
            new ErrorDialog(850, 851);
            break;
        }
    }
}
