/*
 * Builds a row of AWT buttons from resource numbers. Each number becomes a button labelled with
 * the matching Resources string, with the number as its action command, so the one ActionListener
 * shared by every button can tell them apart. A -1 entry adds no button; instead it gives the
 * button added just before it the bold font, which is why lastButton is kept. One hover listener
 * is shared by all panels.
 */
import java.awt.Button;
import java.awt.Panel;
import java.awt.event.ActionListener;

public class ButtonPanel extends Panel
{
    public Button lastButton;
    public ActionListener actionListener;
    /**
     * Static, so every ButtonPanel attaches this same listener object when flagValues[10] is set.
     */
    public static HoverHighlighter mouseListener = new HoverHighlighter();
    public static final int[] EMPTY_IDS = new int[0];

    public ButtonPanel(int[] ids, ActionListener actionList)
    {
        lastButton = null;
        actionListener = actionList;
        addButtons(ids);
    }

    public final void addButtons(int[] names)
    {
        if (names == null)
        {
            return;
        }

        for (int i = 0; i < names.length; i++)
        {
            addButtonEnabled(names[i], true);
        }
    }

    public final void addButtonEnabled(int label, boolean enabled)
    {
        // -1 gives the last added button the special font
        if (label == -1)
        {
            if (AppSettings.noDefaultButtonFont)
            {
                return;
            }
            lastButton.setFont(AppSettings.fontBold12b);
        }
        else
        {
            Button button = new Button(Resources.getString(label));
            button.setFont(AppSettings.buttonFont);
            button.setBackground(AppSettings.colorGray2);
            button.setEnabled(enabled);
            add(button);
            button.addActionListener(actionListener);
            // The command is the number as decimal text, so 102 becomes "102", which a listener
            // can turn back with Integer.parseInt.
            button.setActionCommand(label + "");
            if (AppSettings.flagValues[10])
            {
                button.addMouseListener(mouseListener);
            }
            lastButton = button;
            // Lays the panel out again after each add, so buttons added after the panel is shown
            // still get placed.
            doLayout();
            validate();
        }
    }

    public final void addButton(int label)
    {
        addButtonEnabled(label, true);
    }
}
