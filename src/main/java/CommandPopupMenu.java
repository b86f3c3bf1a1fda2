/*
 * Builds a popup menu from string-resource ids, where -1 adds a separator, and hands each clicked
 * item back to the subclass as its id through handleItem.
 */
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public abstract class CommandPopupMenu extends PopupMenu implements ActionListener {

	private int menuId = DebugLog.registerObject(this);

	public CommandPopupMenu(int[] commandIds){
		setFont(AppSettings.fontPlain4);
		MenuItem mi;

		for(int i = 0; i < commandIds.length; i++){
			if (commandIds[i] == -1) add("-");
			else{
				mi = new MenuItem(Resources.getString(commandIds[i]));
				add(mi);
				mi.addActionListener(this);
				// The id is kept as text so actionPerformed can turn it back into the int with
				// Integer.parseInt.
				mi.setActionCommand(""+commandIds[i]);
			}
		}
	}

	public final void actionPerformed(ActionEvent evt){
		handleItem(Integer.parseInt(evt.getActionCommand()));
	}

	protected abstract void handleItem(int itemId);

	protected final void finalize(){ DebugLog.unregisterObject(menuId); }
}
