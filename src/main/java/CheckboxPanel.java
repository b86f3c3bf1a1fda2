import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Panel;

public
class CheckboxPanel extends Panel
{
    public Checkbox firstBox;
    public Checkbox secondBox;
    public final BuddyListPanel owner;

    public CheckboxPanel(BuddyListPanel buddyListPanel)
    {
        owner = buddyListPanel;
        firstBox = new Checkbox(Resources.getString(268));
        secondBox = new Checkbox(Resources.getString(269));
        setLayout(new BorderLayout());
        firstBox.setFont(AppSettings.fontPlain5);
        secondBox.setFont(AppSettings.fontPlain5);
        // BorderLayout gives the West box its preferred width and the rest to the Center box.
        add(firstBox, "West");
        add(secondBox, "Center");
        OptionItemListener listener;
        // Both boxes share one listener built with this panel, so a change in either reaches the
        // same handler.
        listener = new OptionItemListener(this);
        firstBox.addItemListener(listener);
        secondBox.addItemListener(listener);
    }
}
