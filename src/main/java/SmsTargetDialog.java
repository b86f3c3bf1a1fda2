/*
 * Dialog that reads a phone number as country code, area code and number, and stores it on a User.
 * It opens either for a known target, showing its number split on dashes, or with a null target,
 * when radio buttons let the user pick an existing buddy or make a new contact. The country list
 * comes from the fourth SearchDialog criteria choice, whose "name=code" entries fill countryChoice
 * and countryCodes. On confirm the digits are checked, joined with dashes and tested against the
 * code list and other users' numbers; saveAndClose then stores the number and either refreshes the
 * callback or opens an SmsComposeDialog.
 */
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;
import java.util.Vector;

public class SmsTargetDialog extends ButtonDialog implements ItemListener, FrameHandler
{
	public User target;
	public boolean isNewTarget;
	public RefreshableById callback;

	/**
	 * Shared by all instances: the last checkbox state, used as the next dialog's default and
	 * applied to the area code on confirm.
	 */
	public static boolean stripLeadingZero = true;

	private TextField countryCodeField = new LimitedTextField(3);
	private TextField areaCodeField = new LimitedTextField(5);
	private TextField numberField = new LimitedTextField(16);
	private GridBagLayout layout = new GridBagLayout();
	private Checkbox stripZeroBox = new FontCheckbox(Resources.getString(341), stripLeadingZero);
	private CheckboxGroup radioGroup = new CheckboxGroup();
	private Checkbox radioNew = new FontCheckbox(Resources.getString(422), radioGroup, false);
	private Checkbox radioExisting = new FontCheckbox(Resources.getString(423), radioGroup, true);
	private Choice existingChoice = new Choice();
	/**
	 * Parallel to existingChoice: index i holds the account of item i, with an empty key for the
	 * leading prompt item.
	 */
	private Vector existingKeys = new Vector();
	public Choice countryChoice = new Choice();
	/**
	 * Maps display name to code, so contains() in onConfirm searches the codes.
	 */
	public Properties countryCodes = new Properties();

	/**
	 * Last accepted code, prefilled by later dialogs while it is still in the list.
	 */
	public static String lastCountryCode = null;
	/**
	 * Result of onConfirm: null when every field is empty and a callback exists, otherwise
	 * "cc-area-number".
	 */
	public String phone;

	public final void itemStateChanged(ItemEvent evt){
		Object source = evt.getSource();
		if (source == countryChoice){
			String countryName = countryChoice.getSelectedItem();
			String countryCode = countryCodes.getProperty(countryName);
			countryCodeField.setText(countryCode);
		}
		else if (source == existingChoice || source == radioExisting){
			// Index 0 is the prompt item, whose key is the empty string.
			int userIndex = existingChoice.getSelectedIndex();
			target = BuddyList.instance.findUser((String)existingKeys.elementAt(userIndex));
			updateFields();
		}
		else if (source == radioNew){
			target = null;
			updateFields();
		}
	}

	public final void onConfirm(){
			try{
				// Stored first so the state also becomes the default for the next dialog.
				stripLeadingZero = stripZeroBox.getState();
				String countryCode = SmsHelper.extractDigits(countryCodeField.getText(), true);
				String areaCode = SmsHelper.extractDigits(areaCodeField.getText(), stripLeadingZero);
				String number = SmsHelper.extractDigits(numberField.getText());
				boolean dataOK;
				// All-empty fields clear the number only when there is a callback; without one,
				// empty input goes on through the checks and ends in an error dialog.
				if (countryCode.length()==0 && areaCode.length()==0 && number.length()==0 && callback != null){
					phone = null;
				}
				else{
					dataOK = false;
					// Accepted lengths are 1-3, 0-5 and 1-16 digits, matching the field limits;
					// 49, 171 and 1234567 give phone "49-171-1234567".
					if (countryCode.length() >= 1 && countryCode.length() <= 3
							&& areaCode.length() >= 0 && areaCode.length() <= 5
							&& number.length() >= 1 && number.length() <= 16){
						dataOK = true;
					}
					phone = countryCode + "-" + areaCode + "-" + number;
					if (dataOK == false){
						// fall back to a full number typed with dashes into the fields
						phone = countryCodeField.getText() + areaCodeField.getText() + numberField.getText();
						// E.g. "49-171-1234567" typed into the number field alone fails the first
						// check, but the joined text splits into three parts that pass the same
						// length rules.
						String[] parts = Resources.splitChar(phone, '-');
						if (parts.length == 3){
							countryCode = SmsHelper.extractDigits(parts[0]);
							areaCode = SmsHelper.extractDigits(parts[1]);
							number = SmsHelper.extractDigits(parts[2]);
							if (countryCode.length() >= 1 && countryCode.length() <= 3
									&& areaCode.length() >= 0 && areaCode.length() <= 5
									&& number.length() >= 1 && number.length() <= 16){
								dataOK = true;
								phone = countryCode + "-" + areaCode + "-" + number;
							}
						}
					}

					// Properties.contains tests values, so countryCode must equal a short code, not a
					// display name. This check runs before the dataOK one.
					if (!countryCodes.contains(countryCode)){
						new ErrorDialog(900, 485);
						countryCodeField.requestFocus();
						return;
					}
					if (dataOK == false){
						new ErrorDialog(900, 347);
						return;
					}
					lastCountryCode = countryCode;
					User owner = BuddyList.instance.findBuddy(phone, null);
					// A different user already holding this number blocks saving. A new target
					// switches to that user in the radio and the choice, flag 45 offers a confirm
					// answered through handle, and otherwise an error is shown.
					if (owner != null && owner != target){
						if (isNewTarget){
							new ErrorDialog(900, 434, owner.getDisplayName());
							target = owner;
							radioExisting.setState(true);
							existingChoice.select(target.getDisplayName());
							updateFields();
						} else if (AppSettings.flagValues[45]) {
							new ConfirmDialog(Resources.getString(900), Resources.getString(436, owner.getDisplayName()), this, 7002);
						} else {
							new ErrorDialog(900, 434, owner.getDisplayName());
						}
						return;
					}
				}

				// Reached for a valid number without a conflict, or for empty input with a
				// callback.
				saveAndClose();
			}
			catch(RuntimeException re){ DebugLog.logException(re); }
	} // end onConfirm()

	public SmsTargetDialog(User target, RefreshableById callback){
		super(target == null? Resources.getString(356): Resources.getString(343, target.getDisplayName())
			, "smsevent");
		super.dialogType = 7;
		TaskRegistry.setTask(callback, 20);
		this.callback = callback;

		this.target = target;
		// Fixed here: later radio changes alter target but not this flag, which picks the conflict
		// branch in onConfirm.
		isNewTarget = target == null;

		// With a null target this clears the three fields, and the buddy choice is enabled since
		// "existing" starts selected.
		updateFields();

		// As in SearchDialog: without any choices built, the error shows and the dialog closes.
		try {
			SearchDialog.initChoices();
		} catch (RuntimeException e) {
			DebugLog.logException(e);
			if (SearchDialog.criteriaChoices == null) {
				new ErrorDialog(900, 860);
				dispose();
				return;
			}
		}
		// Each entry is "name=code"; e.g. "Germany=49" adds item "Germany" mapped to "49".
		Vector v = SearchDialog.criteriaChoices[3].entries;
		// The empty first item has no mapping in countryCodes.
		countryChoice.addItem("");
		for(int i = 0; i < v.size(); i++){
			String[] parts = Resources.splitChar((String)v.elementAt(i), '=');
			String countryName = parts[0];
			String countryCode = parts[1];
			countryChoice.addItem(countryName);
			countryCodes.put(countryName, countryCode);
		}
		countryChoice.addItemListener(this);

		contentPanel.setLayout(layout);
		int y = 0;

		if (isNewTarget) {

			radioNew.addItemListener(this);
			radioExisting.addItemListener(this);
			existingChoice.addItemListener(this);

			addToLayout(radioNew, 0, y, 5);
			y++;
			addToLayout(radioExisting, 0, y, 1);
			Vector buddies = BuddyList.instance.buddies;
			// The prompt item and its empty key keep existingKeys aligned with the choice indexes.
			existingChoice.addItem(Resources.getString(424));
			existingKeys.addElement("");
			for(int i = 0; i < buddies.size(); i++){
				User b = (User)buddies.elementAt(i);
				existingChoice.addItem(b.getDisplayName());
				existingKeys.addElement(b.account);
			}
			addToLayout(existingChoice, 2, y, 3);
			y++;

			addToLayout(radioNew, 0, y, 5);
			y++;
			addToLayout(new Label(Resources.getString(425)), 0, y, 5);
			y++;
		}



		// Grid columns: 0 country, 1 dash, 2 area, 3 dash, 4 number; labels 345 and 346 head the
		// area and number columns.
		addToLayout(countryChoice, 0, y, 1);
		addToLayout(new Label(Resources.getString(345)), 2, y, 1);
		addToLayout(new Label(Resources.getString(346)), 4, y, 1);
		y++;

		Label dash1 = new Label("-", Label.CENTER);
		Label dash2 = new Label("-", Label.CENTER);
		addToLayout(countryCodeField, 0, y, 1);
		addToLayout(dash1, 1, y, 1);
		addToLayout(areaCodeField, 2, y, 1);
		addToLayout(dash2, 3, y, 1);
		addToLayout(numberField, 4, y, 1);
		y++;
		addToLayout(stripZeroBox, 0, y, 5);

		pack();
		centerOnScreen();

		setVisible(true);

		// After showing, an empty country field gets the last accepted code if it is still
		// offered, selected so that typing replaces it.
		if (StringUtil.isNullOrBlank(countryCodeField.getText()) && lastCountryCode != null && countryCodes.contains(lastCountryCode)) {
			countryCodeField.setText(lastCountryCode);
			countryCodeField.selectAll();
			countryCodeField.requestFocus();
		}


	}

	/**
	 * Places c in a cell one row high and w columns wide at (gx, gy), stretched to fill it; the
	 * constraints are set on the shared layout before adding.
	 */
	private final void addToLayout(Component c, int gx, int gy, int w) {
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = gx;
		constraints.gridy = gy;
		constraints.gridwidth = w;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.BOTH;

		layout.setConstraints(c, constraints);
		contentPanel.add(c);
	}

	public final void handle(int message, Frame frame){
		switch(message){
			// 7002 is the confirm reply raised by onConfirm when overwriting another buddy's number.
			case 7002:
				saveAndClose();
				break;
			default:

		}
	}

	/**
	 * Splits the stored number on dashes. A null target or phone clears the fields, and a number
	 * that doesn't split into three parts leaves them as they were. The buddy choice is enabled
	 * only while "existing" is selected.
	 */
	private final void updateFields(){
		String[] parts = { "", "", "" };
		if (target != null && target.phone != null){
			parts = Resources.splitChar(target.phone, '-');
		}
		if (parts.length == 3){
			countryCodeField.setText(parts[0]);
			areaCodeField.setText(parts[1]);
			numberField.setText(parts[2]);
		}
		existingChoice.setEnabled(radioExisting.getState());
	}

	/**
	 * A null target means "new" was chosen, so a user is created with a free key and the number.
	 * An existing target has its phone set and is saved through TocClient. Afterwards the callback
	 * is refreshed, or a compose dialog opens if there is none.
	 */
	private final void saveAndClose(){
		if (target == null){
			target = User.createUser(nextFreeKey(), null, phone);
		}
		else{
			target.phone = phone;
			TocClient.instance.saveBuddy(target);
			TaskRegistry.runTask(5);
		}
		if (callback == null){
			new SmsComposeDialog(target, null);
		}
		else {
			callback.refresh(20);
		}
		this.dispose();
	}

	/**
	 * Tries "1#EXT" through "999#EXT" and returns the first key not in the buddy list, e.g.
	 * "3#EXT" when 1 and 2 are taken; if all 999 are taken it returns "0#0".
	 */
	private final String nextFreeKey(){
		for(int i = 1; i < 1000; i++){
			String key = i + "#EXT";
			if (BuddyList.instance.findUser(key) == null){ return key; }
		}
		return "0#0";
	}

}
