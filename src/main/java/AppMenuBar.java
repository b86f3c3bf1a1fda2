/*
 * Builds AWT menus from a resource string and turns item clicks into integer commands. Each item
 * carries its command number as its action command, which actionPerformed parses back and passes
 * to handleCommand, supplied by subclasses.
 */
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

public abstract class AppMenuBar extends MenuBar implements ActionListener {

    public final void buildMenu(int id) {

        setFont(AppSettings.fontPlain4);
        // Removing index 0 until none remain lets a second call rebuild the bar instead of
        // appending to it.
        while (getMenuCount() > 0)
            remove(0);

        StringTokenizer st = new StringTokenizer(Resources.getString(id), ";", false);
        while (st.hasMoreTokens()) {

            String tok = st.nextToken();
            // Delimiters come back as tokens: a word is held as text, '=' turns the held word into
            // the command, and ',' adds the held word as an item. Example: "File:10=Open,11=Quit,"
            // gives menu File with Open (10) and Quit (11), and an item appears only once its
            // comma is read.
            StringTokenizer st2 = new StringTokenizer(tok, ",:{}=$", true);

            String name = st2.nextToken();
            Menu menu = new Menu(name);
            add(menu);

            String text = null;
            int command = 0;
            while (st2.hasMoreTokens()) {
                tok = st2.nextToken();
                if (tok.equals("=")) {
                    command = Integer.parseInt(text);
                }
                else if (tok.equals(",")) {
                    if (text != null) {
                        MenuItem item = new MenuItem(text);
                        item.setActionCommand("" + command);
                        item.addActionListener(this);
                        menu.add(item);
                    }
                }
                else if (tok.equals("!")) {
                    // A lone "!" between delimiters adds a separator and drops the held text, so
                    // the next comma adds no item.
                    text = null;
                    menu.addSeparator();
                }
                else {
                    text = tok;
                }
            }
        }
    }


    public void actionPerformed(ActionEvent e) {
        int command = Integer.parseInt(e.getActionCommand());
        handleCommand(command);
    }


    protected abstract void handleCommand(int command);
    
}
