public class CommandRouter {

    // Dispatches menu commands by command code
    public static final void handleAction(int cmd) {
        // Without a current session or while offline, only settings, sign on, about and help get
        // through; any other code shows an error and returns before the second switch.
        if (AppState.current == null || !AppState.online) {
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
        case 0: // you
            new UserInfoDialog(AppState.selfBuddy, Messages.getString(278));
            break;

        case 1: // IM
            AppState.selfBuddy.openDialog(true);
            break;

        case 2:
            Start.openUrl(Messages.getString(1412, AppState.selfBuddy.account));
            break;

        case 3: // setting
            new PrefsDialog(false);
            break;

        case 4: // sign on
            // Sign on passes the offline check, so a session may be absent here; an existing one
            // is set offline before task 17 runs.
            if (AppState.current != null) {
                AppState.current.setOnline(false);
            }
            TaskRegistry.runTask(17);
            break;

        case 5:
            Start.openUrl(Messages.getString(1414, AppState.selfBuddy.account));
            break;

        case 6: // user list
            new UserListDialog();
            break;

        case 11: // search
            new SearchDialog();
            break;

        case 20: // help
            // States 2 and 4 get the other help page and counter; Stats.instance may be null.
            if (AppState.state == 2 || AppState.state == 4) {
                Start.openHelp(1404);
                if (Stats.instance != null) {
                    Stats.instance.altHelpCount++;
                }
            } else {
                Start.openHelp(1403);
                if (Stats.instance != null) {
                    Stats.instance.helpCount++;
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
