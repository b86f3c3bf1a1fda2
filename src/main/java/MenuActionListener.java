/*
 * Handles debug menu clicks: command 777 from a DebugLog.fontMenu item sets the log area to that
 * font name, plain 12 pt; other commands go to DebugLog.runDebugCommand.
 */
import java.awt.Font;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;

public class MenuActionListener extends AppMenuBar {

	public final void actionPerformed(ActionEvent evt) {
		int parsedCmd = Integer.parseInt(evt.getActionCommand());
		if (parsedCmd == 777){
			MenuItem mi = (MenuItem)evt.getSource();
			if (mi.getParent() == DebugLog.fontMenu){
				DebugLog.logArea.setFont(new Font(mi.getLabel(), Font.PLAIN, 12));
			}
		}
		else {
			DebugLog.runDebugCommand(parsedCmd);
		}

	}
	public final void handleCommand(int command){ return; }
}
