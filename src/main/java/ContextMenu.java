import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

/** Popup menu for a contact group in the buddy list.
 * A custom menu is created for each instance, based on the selected group.
 */
public class ContextMenu extends PopupMenu implements ActionListener
{
	public final BuddyListPanel owner;
	public MenuItem toggleItem, addGroupItem, renameItem, deleteItem, separatorsOnItem, separatorsOffItem;
	public Menu moveMenu, separatorsMenu;

	/**
	 * Rename, delete and the move submenu appear only for a default group. The submenu also needs
	 * flag 44.
	 */
	public ContextMenu(BuddyListPanel outer, ContactGroup model)
	{
		this.owner = outer;
		toggleItem = new MenuItem();
		addGroupItem = new MenuItem( Resources.getString(251) );
		renameItem = new MenuItem( Resources.getString(252) );
		deleteItem = new MenuItem( Resources.getString(253) );
		moveMenu = new Menu( Resources.getString(479) );
		separatorsMenu = new Menu( Resources.getString(254) );
		separatorsOnItem = new MenuItem( Resources.getString(255) );
		separatorsOffItem = new MenuItem( Resources.getString(256) );
		toggleItem.setLabel( Resources.getString( model.isCollapsed ? 249 : 250 ) );
		separatorsMenu.add(separatorsOnItem);
		separatorsMenu.add(separatorsOffItem);

		// The first entry is the group name, followed by a separator.
		add(model.toString()); add("-"); add(toggleItem); add(addGroupItem);
		if (model.isServerGroup) { add(renameItem); add(deleteItem); }

		if (model.isServerGroup && AppSettings.flagValues[44]) {
		add(moveMenu);
		Vector groups = BuddyList.instance.groups;
		for (int i = 0; i < groups.size(); i++) {
			ContactGroup g; MenuItem item;
			g = (ContactGroup) groups.elementAt(i);
			// The group itself and temporary groups get no entry.
			if ((g == model) || g.isTemporary) continue;
			item = new MenuItem( Resources.getString(480, g.name) );
			item.addActionListener(this);
			// The command is the item count before adding, which is the item's position in
			// moveMenu and not its group index. The final 481 item gets the last position.
			item.setActionCommand(""+moveMenu.getItemCount());
			moveMenu.add(item);
		}
		MenuItem item = new MenuItem( Resources.getString(481) );
		item.addActionListener(this);
		item.setActionCommand(""+moveMenu.getItemCount());
		moveMenu.add(item);
		add(moveMenu);
		} // end if

		add("-"); add(separatorsMenu);
		toggleItem.addActionListener(this);
		addGroupItem.addActionListener(this);
		renameItem.addActionListener(this);
		deleteItem.addActionListener(this);
		separatorsOnItem.addActionListener(this);
		separatorsOffItem.addActionListener(this);
	}

	public final void actionPerformed(ActionEvent e)
	{
		try {
			// The action applies to the owner's current selection, not to the group passed to the
			// constructor.
			ContactGroup model = (ContactGroup) owner.selectedItem;
			Object source = e.getSource();
			MenuItem item = (MenuItem) source;
			if (source == toggleItem) owner.toggleGroup(model);
			else if (source == addGroupItem) new AddGroupDialog();
			else if (source == renameItem) new GroupRenameDialog(model);
			else if (source == deleteItem) owner.showGroupDialog(model);
			else if ((source == separatorsOnItem) || (source == separatorsOffItem)) {
				// Both separator items write flag 14, true for "on" and false for "off", then run
				// task 6.
				AppSettings.flagValues[14] = (source == separatorsOnItem);
				TaskRegistry.runTask(6);
			}
			else if (item.getParent() == moveMenu) owner.moveGroup(model, item);
		}
		catch (RuntimeException ue) {
			DebugLog.logException(ue);
		}
	}
}
