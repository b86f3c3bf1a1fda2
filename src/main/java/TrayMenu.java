import java.awt.PopupMenu;

/**
 * Popup menu of the user's own entry in the contact list: the menus of the signed-on menu bar
 * (resource 300), whose items go to CommandRouter. In the embedded applet, which has no menu
 * bar, this is where those commands are found.
 */
public class TrayMenu extends PopupMenu {

    public TrayMenu() {
        setFont(AppSettings.fontPlain4);
        // The menu bar parses the resource and routes the items; its menus are moved in here.
        MenuCommandHandler commands = new MenuCommandHandler(Start.frame);
        commands.buildMenu(300);
        while (commands.getMenuCount() > 0)
            add(commands.getMenu(0));
    }
}
