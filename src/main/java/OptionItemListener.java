import java.awt.Checkbox;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class OptionItemListener implements ItemListener {

	public final CheckboxPanel owner;

	public OptionItemListener(CheckboxPanel owner) {
		this.owner = owner;
	}

	public final void itemStateChanged(ItemEvent evt){
		Checkbox cb = (Checkbox)evt.getSource();
		// Only these two boxes update Settings; any other checkbox source still triggers
		// refresh below.
		if (cb == owner.hideOfflineBox) AppSettings.hideOffline = owner.hideOfflineBox.getState();
		else if (cb == owner.showGroupsBox) AppSettings.showGroups = owner.showGroupsBox.getState();
		owner.owner.refresh();
	}

// end OptionItemListener
}
