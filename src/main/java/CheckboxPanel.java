/*
 * Builds a strip holding two checkboxes, one docked west and one filling the centre, both in the
 * small plain font. Both report their state changes to one OptionItemListener, which is given this
 * panel.
 */
import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Panel;

public
class CheckboxPanel extends Panel
{
    public Checkbox hideOfflineBox;
    public Checkbox showGroupsBox;
    public final BuddyListPanel owner;

    public CheckboxPanel(BuddyListPanel buddyListPanel)
    {
        owner = buddyListPanel;
        hideOfflineBox = new Checkbox(Resources.getString(268));
        showGroupsBox = new Checkbox(Resources.getString(269));
        setLayout(new BorderLayout());
        hideOfflineBox.setFont(AppSettings.fontPlain5);
        showGroupsBox.setFont(AppSettings.fontPlain5);
        add(hideOfflineBox, "West");
        add(showGroupsBox, "Center");
        OptionItemListener listener;
        listener = new OptionItemListener(this);
        hideOfflineBox.addItemListener(listener);
        showGroupsBox.addItemListener(listener);
    }
}
