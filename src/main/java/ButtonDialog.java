import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;

public abstract class ButtonDialog extends BaseDialog {
    protected Panel contentPanel = new LabeledPanel();
    protected ButtonPanel buttons;

    
    protected final void showButton(int id) {buttons.addButtonEnabled(id, true);}


    /** A one-field form: the label with this text id beside the field; shown with the focus in the field. */
    protected final void showField(int labelId, TextField field) {
        contentPanel.setLayout(new GridLayout(1, 2));
        contentPanel.add(new Label(Resources.getString(labelId)));
        contentPanel.add(field);
        pack();
        centerOnScreen();
        setVisible(true);
        field.requestFocus();
    }


    protected final void addButtonEnabled(int id, boolean enabled) {
        buttons.addButtonEnabled(id, enabled);
    }

    
	/** Hook for subclasses; does nothing by default */
	protected void onConfirm() {}

	
	/** Can be overridden to apply special handling when closing a form */
	protected void close() {
		dispose();
	}


	/** Perform appropriate action when a button is clicked or menu item selected */
	protected void onAction(int actionId, String buttonText)
	{
		DebugLog.logLine("onAction: "+actionId+ " "+buttonText);
	}


    /**
     * Parsed from "bDflt" on the first construction and shared by every dialog that passes no
     * button list.
     */
    private static int[] defaultButtonIds = null;
    
    
	/** Constructor to set up the form's properties. */
	public ButtonDialog(String title) {this(title, null, null);}

	
	public ButtonDialog(String title, String iconName) {this(title, null, iconName);}
	
	
	public ButtonDialog(String title, int[] buttonIds, String iconName) {
	    this(title, buttonIds, null, iconName, true);
	}
	
	
	/**
	 * Content panel, if requested, goes in the center and buttons at the bottom; layoutDialog runs
	 * only after both are added. soundName, if given, is played.
	 */
	public ButtonDialog(
        String title,      // Text of title
        int[] buttonIds,   // Buttons in this form
        String soundName,
        String iconName,
        boolean addContent)// True if default content panel should be included
	{
        super(title, iconName);
        setBackground(AppSettings.colorGray);
        if (soundName != null)
            Start.playSound(soundName);
        setLayout(new BorderLayout(0, 0));
        // Extract button ids
        if (defaultButtonIds == null)
            defaultButtonIds = Resources.parseIntList("bDflt");
        if (buttonIds == null)
            buttonIds = defaultButtonIds;
        buttons = new ButtonPanel(buttonIds, new ActionHandler(this));
        if (addContent)
            add (contentPanel, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);

        // Layout the dialog and put everything in place
        layoutDialog();
	}


	/**
	 * Final, but it goes through the overridable close(), so subclass close handling still
	 * applies.
	 */
	protected final void requestClose() {
		close();
	}
}
