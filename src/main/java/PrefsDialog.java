import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.TextField;
import java.util.Date;

public class PrefsDialog extends ButtonDialog
{
	/** Array of checkboxes for each option in model class. */
	private Checkbox[] checkboxes;

	private Choice dateChoice = new Choice();
	private TextField minutesField = new TextField(3);

	private static PrefsDialog currentInstance = null;

	/** Buttons of the dialog opened during a session. */
	private static int[] prefsFlags = Resources.parseIntList("bPrefs");

	/** Buttons of the dialog opened at login time. @see #prefsFlags */
	private static int[] prefsFlagsAlt = Resources.parseIntList("bPrefs2");

	/** True when the dialog was opened at login time. */
	private boolean loginMode = false;

	/**
	 * Stores every shown checkbox into AppSettings.flagValues, then either runs task 25 (login
	 * mode) or applies the idle time and date format, and finally sends client info and closes.
	 * Text in the minutes field that is not a number makes parseInt throw after the flags are
	 * already stored.
	 */
	public final void onConfirm()
	{
		// Save changes
		int i;
		for (i = 0; i < 51; i++) {
			// A null entry is a flag not offered in this mode, and its stored value stays as it
			// was.
			if (checkboxes[i] != null) {
				AppSettings.flagValues[i] = checkboxes[i].getState();
			}
		}
		if (loginMode) {
			TaskRegistry.runTask(25);
		}
		else {
			int min = Integer.parseInt(minutesField.getText());
			// Only a changed value is validated. A rejected value shows an error and returns
			// before dispose, so the dialog stays open.
			if (min != (IdleTimeoutDialog.periodMillis/60000L)) {
				if (!IdleTimeoutDialog.isValidMinutes(min)) {
					new ErrorDialog(900, 886);
					return;
				}
				IdleTimeoutDialog.setPeriodMinutes(min);
			}
			// before the first sign-on there is no TocClient: the choices are only kept here
			if (TocClient.instance != null) TocClient.instance.resendState();
			TimeFormatter.setFormatIndex(dateChoice.getSelectedIndex());
		}

		if (TocClient.instance != null) TocClient.instance.sendClientInfo();
		TaskRegistry.runTask(5);
		dispose();
	}

	/** Construct a dialog to edit config settings.
	 * @param loginTime True when starting up. */
	public PrefsDialog(boolean loginTime)
	{
		super( Resources.getString(loginTime ? 364 : 363),
			loginTime ? prefsFlagsAlt : prefsFlags, "prefs");
		super.dialogType = 6;

		// Only one prefs dialog exists at a time, so opening a new one closes the previous one.
		if (currentInstance != null) currentInstance.dispose();
		currentInstance = this;
		this.loginMode = loginTime;
		checkboxes = new Checkbox[ 51 ];
		// Mask bit 2 marks flags offered at login, and bit 1 marks flags offered during a session.
		int i, mask = (loginTime ? 2 : 1);
		for (i = 0; i < 51; i++) {
			int j = AppSettings.flagOrder[i];
			if ((j > 0) && ((AppSettings.flagLevels[j] & mask) != 0)) {
				Checkbox cb = new FontCheckbox( AppSettings.flagNames[j],
					AppSettings.flagValues[j] );
				checkboxes[j] = cb;
				contentPanel.add(cb);
			}
		}

		// Add date/time format and idle interval
		if (!loginTime) {
			String[] st = TimeFormatter.formatAll( new Date() );
			for (i = 0; i < st.length; i++) dateChoice.add( st[i] );
			dateChoice.select(TimeFormatter.formatIndex);
			contentPanel.add(new TextLabel(265));
			contentPanel.add(dateChoice);
			minutesField.setText(""+(IdleTimeoutDialog.periodMillis/60000L));
			Panel panel = new Panel();
			panel.add(new TextLabel(Resources.getString(441)));
			panel.add(minutesField);
			panel.add(new TextLabel(Resources.getString(442)));
			contentPanel.add(panel);
		}

		// There is one grid row per added component, so the row count always equals the item
		// count.
		i = contentPanel.getComponentCount();
		contentPanel.setLayout( new GridLayout(i, 1, 2, 2) );

		pack();
		centerOnScreen();
		setVisible(true);
		Statistics.instance.dialogCount++;
	}

	protected final void onAction(int id, String text)
	{
		switch (id) {
		case 129: new PrefsDialog(true); break;
		case 131: new PrefsDialog(false); break;
		case 127: AboutDialog.openAboutDialog(); break;
		case 128: new UserListDialog(); break;
		}
	}
}
