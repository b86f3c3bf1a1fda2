import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Only one instance is kept in currentInstance. A radio group switches between keyword mode and
 * advanced mode, and only the fields of the checked mode are enabled.
 */
public class SearchDialog extends ButtonDialog implements ActionListener, ItemListener {

    private GridBagLayout layout = new GridBagLayout();
    private CheckboxGroup modeGroup = new CheckboxGroup();
    private Checkbox keywordModeBox;
    /**
     * Starts unchecked; keywordModeBox, created in buildLayout, starts checked.
     */
    private Checkbox advancedModeBox = new FontCheckbox(Resources.getString(381), modeGroup, false);

    /**
     * Whether the online-users-only option is checked.
     */
    public static boolean onlineOnly = false;
    /**
     * onlineOnly is static, so a new dialog opens with the box as it was last submitted.
     */
    private Checkbox onlineOnlyBox = new FontCheckbox(Resources.getString(201), onlineOnly);
    private TextField keywordField = new LimitedTextField(10, 100);
    private TextField lastNameField = new LimitedTextField(12, 20);
    private TextField nicknameField = new LimitedTextField(12, 20);
    private TextField firstNameField = new LimitedTextField(12, 20);
    private TextField cityField = new LimitedTextField(15, 30);
    private TextField stateField = new LimitedTextField(15, 30);
    private TextField companyField = new LimitedTextField(15, 30);
    private int gridRow;
    /**
     * The locale language setting used to build the current set of choices.
     */
    private static String lastLocale = null;
    /**
     * Cached list of choice selectors for the search criteria.
     */
    public static ChoiceTable[] criteriaChoices = null;
    /**
     * Button codes for this dialog.
     */
    private static int[] buttonIds = Resources.parseIntList("bSearch");
    /**
     * Singleton instance so we dont have duplicates open.
     */
    private static SearchDialog currentInstance = null;
    /**
     * Lower and upper bounds for each range choice, by selected index.
     */
    private static short[] ageFromValues = { 0, 18, 23, 30, 40, 50, 60 };
    /**
     * Paired by the selected index of selector 0: index 1 gives 18 and 22, index 6 gives 60 and
     * 10000, index 0 gives 0 and 0. That selector must offer at most seven entries and have one
     * selected, since getSelectedIndex returns -1 when none is.
     */
    private static short[] ageToValues =
        { 0, 22, 29, 39, 49, 59, 10000 };
    /**
     * Set to true to force an update to the language and country values the next time the search dialog is opened.
     */
    public static boolean forceReload = false;
    /**
     * Loaded once and reused for every rebuild.
     */
    private static Class shortClass;
    private static Class byteClass;

    /*********************************************************
     * Initializes the ChoiceTable items for the locale-specific search criteria.
     */
    public static final void initChoices() {
        // Something changed that requires reloading.
        if (forceReload || lastLocale == null || !lastLocale.equals(AppSettings.language)) {
            // forceReload is not cleared here, so every call rebuilds while it stays true.

            // Needs at least four names, one per selector.
            String[] names = Resources.splitCommas("393");

            // Order matters: validateAndSearch reads selector 0 for the range pair and selectors 1
            // to 3 through getOptionValue.
            criteriaChoices =
                new ChoiceTable[] {
                    new ChoiceTable(shortClass != null ? shortClass
                        : (shortClass = loadClass("java.lang.Short")), names[0], 1011),
                    new ChoiceTable(byteClass != null ? byteClass : (byteClass =
                        loadClass("java.lang.Byte")), names[1], 1012),
                    new ChoiceTable(byteClass != null ? byteClass : (byteClass =
                        loadClass("java.lang.Byte")), names[2], Start.pageName("r-lang"),
                        true, false),
                    new ChoiceTable(shortClass != null ? shortClass
                        : (shortClass = loadClass("java.lang.Short")), names[3], Start
                        .pageName("r-ctry"), true, true) };
            // Recorded only once every selector is built, so a build that throws is tried again.
            lastLocale = AppSettings.language;
        }
    }

    /*********************************************************
     * Gets the selected index value for the given combo box.
     * 
     * @param holder The ChoiceTable to find the value for.
     * @return The selected value.
     */
    public final short getSelectedAgeFrom(ChoiceTable holder) {
        int index = holder.choice.getSelectedIndex();

        return ageFromValues[index];
    }

    /**
     * Configures graphic layout and populates the components for this dialog.
     */
    private final void buildLayout() {
        super.contentPanel.setLayout(layout);
        // Needs at least eight entries; indexes 0 and 2 to 7 are used.
        final String[] labels = Resources.splitCommas("394");
        // addLabel puts a label in column 0 without advancing gridRow, so the following
        // addAtNextRow lands on the same row in column 1.
        gridRow = 0;

        // With name search the keyword field spans both columns and has no label; otherwise it
        // takes column 1 beside a label.
        if (!AppSettings.nameSearchEnabled) {
            keywordModeBox = new FontCheckbox(Resources.getString(379), modeGroup, true);
            addToLayout(keywordModeBox, 0, gridRow++, 2);
            addLabel(labels[0]);
            addAtNextRow(keywordField);
        } else {
            keywordModeBox = new FontCheckbox(Resources.getString(380), modeGroup, true);
            addToLayout(keywordModeBox, 0, gridRow++, 2);
            addToLayout(keywordField, 0, gridRow++, 2);
        }
        addToLayout(advancedModeBox, 0, gridRow++, 2);
        addLabel(labels[2]);
        addAtNextRow(lastNameField);
        addLabel(labels[3]);
        addAtNextRow(nicknameField);
        addLabel(labels[4]);
        addAtNextRow(firstNameField);

        for (int i = 0; i < criteriaChoices.length; i++) {
            // Label and choice each get their own row in column 1.
            addAtNextRow(new TextLabel(criteriaChoices[i].label));
            addAtNextRow(criteriaChoices[i].choice);
        }
        addLabel(labels[5]);
        addAtNextRow(cityField);
        addLabel(labels[6]);
        addAtNextRow(stateField);
        addLabel(labels[7]);
        addAtNextRow(companyField);
        addToLayout(onlineOnlyBox, 0, gridRow++, 2);
        advancedModeBox.addItemListener(this);
        keywordModeBox.addItemListener(this);
        lastNameField.addActionListener(this);
        nicknameField.addActionListener(this);
        firstNameField.addActionListener(this);
        keywordField.addActionListener(this);
        companyField.addActionListener(this);
        cityField.addActionListener(this);
        stateField.addActionListener(this);
        // Runs after the listeners are attached, so the initial enabled state matches the checked
        // mode.
        updateEnabledState();
    }

    /**
     * Adds the specified string label to the next row.
     * 
     * @param name The text in the label.
     */
    private final void addLabel(String name) {
        addToLayout(new TextLabel(name), 0, gridRow, 1);
    }

    /**
     * Handles closing this dialog and removing references to it.
     */
    protected final void close() {
        dispose();
        // Cleared so that showSearch builds a new dialog next time.
        currentInstance = null;
    }

    public SearchDialog() {
        super(Resources.getString(240), buttonIds, "search");

        super.dialogType = 3;

        // During an alphanumeric-name session the add-contact dialog opens instead, and this one is disposed
        // before it is registered, so an already open instance stays.
        if (Session.alphaSession) {
            new AddContactDialog(null);
            this.dispose();

            return;
        }

        // Opening a second dialog directly still disposes the previous one.
        if (currentInstance != null) {
            currentInstance.dispose();
        }

        currentInstance = this;

        // A failure is logged; criteriaChoices is replaced only when every ChoiceTable was
        // built. Without any selectors the dialog shows the error and closes.
        try {
            initChoices();
        } catch (RuntimeException e) {
            DebugLog.logException(e);
            if (criteriaChoices == null) {
                new ErrorDialog(900, 860);
                close();
                return;
            }
        }
        buildLayout();
        setResizable(true);
        setBackground(Color.lightGray);
        pack();
        this.centerOnScreen();
        setVisible(true);
        keywordField.requestFocus();
        Statistics.instance.searchOpened++;
    }

    /*********************************************************
     * Invoked when an item has been selected or deselected by the user. The code written for this method performs the operations that need to occur when an item is selected (or deselected).
     * 
     * @param event The event to handle.
     */
    public final void itemStateChanged(ItemEvent event) {
        updateEnabledState();
    }

    /*********************************************************
     * Shows the search dialog, reusing the open one if there is one.
     */
    public static final void showSearch() {
        // Singleton. If one is already open, show that first.
        if (currentInstance != null) {
            currentInstance.setVisible(true);
            // A reopened dialog counts as opened too.
            Statistics.instance.searchOpened++;
        } else {
            new SearchDialog();
        }
    }

    /*********************************************************
     * Submits the search based on the mode.
     */
    public final void submitSearch() {
        Checkbox selected = modeGroup.getSelectedCheckbox();

        if (selected == keywordModeBox) {
            // A rejected keyword is cleared and refocused, and the dialog stays open.
            if (!submitKeyword()) {
                this.keywordField.setText("");
                this.keywordField.requestFocus();
                Start.playSound("af10");

                return;
            }
        } else if (selected == advancedModeBox) {
            if (!validateAndSearch()) {
                Start.playSound("af10");

                return;
            }
        }
        Statistics.instance.searchSubmitted++;
        // Hidden, not disposed, so showSearch can bring it back with its entries intact.
        setVisible(false);
    }

    /*********************************************************
     * Updates the enabled state of all the components based on the current mode.
     */
    private final void updateEnabledState() {
        Component selected = modeGroup.getSelectedCheckbox();

        keywordField.setEnabled(selected == keywordModeBox);

        boolean state = selected == advancedModeBox;

        lastNameField.setEnabled(state);
        nicknameField.setEnabled(state);

        firstNameField.setEnabled(state);

        companyField.setEnabled(state);
        cityField.setEnabled(state);
        stateField.setEnabled(state);

        for (int i = 0; i < criteriaChoices.length; i++) {
            criteriaChoices[i].choice.setEnabled(state);
            // Disabled selectors take the panel background so they look inactive.
            criteriaChoices[i].choice.setBackground(state ? Color.white : AppSettings.colorLightGray2);
        }
        onlineOnlyBox.setEnabled(state);

        if (selected == advancedModeBox) {
            lastNameField.requestFocus();
        } else if (selected == keywordModeBox) {
            keywordField.requestFocus();
        }
        selected.transferFocus();
    }

    /**
     * Adds the specified component at the specified grid location and span width(s) to the layout.
     * 
     * @param comp The component to insert.
     * @param x The X axis location to insert.
     * @param y The Y axis location to insert.
     * @param width The number of levels to span.
     */
    private final void addToLayout(Component comp, int x, int y, int width) {
        GridBagConstraints c = new GridBagConstraints();

        c.gridx = x;
        c.gridy = y;
        c.gridwidth = width;
        c.gridheight = 1;
        c.fill = GridBagConstraints.BOTH; // Each component fills its
        // display area entirely.
        c.anchor = GridBagConstraints.WEST;
        layout.setConstraints(comp, c);
        super.contentPanel.add(comp);
    }

    /*********************************************************
     * Handles action events from the dialog. Submits the search on return hit.
     * 
     * @param e The event to handle.
     */
    public final void actionPerformed(ActionEvent e) {
        // Enter in any text field submits in the current mode.
        submitSearch();
    }

    /*********************************************************
     * Handles validating the input and querying the server based on the given values.
     * 
     * @return True if any search criteria were entered and a search was started.
     */
    public final boolean validateAndSearch() {
        String nickname = nicknameField.getText();
        // The query receives the names in nickname, first, last order.
        String firstName = firstNameField.getText();
        String lastName = lastNameField.getText();
        boolean name = !(StringUtil.isBlank(nickname) && StringUtil.isBlank(firstName) && StringUtil
            .isBlank(lastName));
        String company = companyField.getText();
        boolean hasCompany = !StringUtil.isBlank(company);
        String city = cityField.getText();
        String state = stateField.getText();
        // Either field alone counts, and both are passed as raw text.
        boolean hasLocation = !(StringUtil.isBlank(city) && StringUtil.isBlank(state));
        boolean other = false;

        // Check if any of the dropdowns have values other than the empty item.
        for (int i = 0; i < criteriaChoices.length; i++) {
            // Index 0 is the empty entry, so any later selection counts as a criterion.
            if (criteriaChoices[i].choice.getSelectedIndex() > 0) {
                other = true;

                break;
            }
        }
        // Stored before the criteria check, so the next dialog keeps the box state even when
        // nothing was searched.
        onlineOnly = onlineOnlyBox.getState();

        if (name || other || hasCompany || hasLocation) {
            // The results dialog exists before the query, which fills its list.
            ResultsDialog results = new ResultsDialog();

            // Codes from selectors 1, 3 and 2 (gender, country, language) are narrowed to byte,
            // short and short. Codes outside -128..127 or -32768..32767 lose their high bits.
            DbRelay.instance.searchByWhite(nickname, firstName, lastName, getSelectedAgeFrom
                (criteriaChoices[0]), getSelectedAgeTo
                (criteriaChoices[0]), (byte) getOptionValue
                (1), (short) getOptionValue(3),
                (short) getOptionValue(2), city, state, company,
                onlineOnly, results.resultsList);
            setVisible(false);

            // A single search can count under several categories.
            if (name) {
                Statistics.instance.nameSearches++;
            }

            if (other) {
                Statistics.instance.criteriaSearches++;
            }

            if (hasLocation) {
                Statistics.instance.ageSearches++;
            }

            if (hasCompany) {
                Statistics.instance.codeSearches++;
            }

            if (onlineOnly) {
                Statistics.instance.exactMatchSearches++;
            }

            return true;
        } else {
            // With nothing entered, no query runs and the dialog stays open.
            return false;
        }
    }

    /*********************************************************
     * Returns the code of the selected value of a choice selector.
     * 
     * @param choiceIndex The index of the ChoiceTable to query.
     * @return One of the ChoiceTable's codes.
     */
    public final int getOptionValue(int choiceIndex) {
        return criteriaChoices[choiceIndex].selectedCode();

    }

    /**
     * Wraps {@link Class#forName} and throws an error instead of a checked exception.
     * 
     * @param className The class to load.
     * @return The loaded class.
     */
    private static final Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Rethrown as an error, so initChoices needs no checked-exception handling.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Adds a row to the current layout.
     * 
     * @param item The item to add to the grid.
     */
    private final void addAtNextRow(Component item) {
        addToLayout(item, 1, gridRow++, 1);
    }

    /**
     * Executes the selected action on this dialog.
     * 
     * @param buttonCode The code of the item that was hit.
     * @param value The value passed with the action.
     */
    protected final void onAction(int buttonCode, String value) {
        switch (buttonCode) {
            case 125:
                submitSearch();
                break;

            case 101:
                Start.openHelp(1406);
                Statistics.instance.searchHelpOpened++;
                break;

            default:
                // Any other button code shows an error carrying the code as text.
                new ErrorDialog(813, 814, buttonCode + "");

                break;
        }
    }

    /*********************************************************
     * Handles submitting a keyword based search.
     * 
     * @return True if a search was submitted. False if the value was invalid.
     */
    public final boolean submitKeyword() {
        int uin = 0;
        String keyword = keywordField.getText().trim();
        boolean valid = false;

        if (StringUtil.isBlank(keyword)) {
            valid = false;
        } else if (Resources.containsAt(keyword)) {
            final ResultsDialog results = new ResultsDialog();

            DbRelay.instance.searchByEmail(keyword, results.resultsList);
            Statistics.instance.emailSearches++;
            valid = true;
        } else if (Resources.isDigits(keyword)) {
            try {
                // Digits beyond the int range, e.g. "99999999999", throw NumberFormatException and
                // count as invalid.
                uin = Integer.parseInt(keyword);

                final ResultsDialog results = new ResultsDialog();

                DbRelay.instance.searchByUin(uin, results.resultsList);
                Statistics.instance.uinSearches++;
                valid = true;
            } catch (NumberFormatException e) {
                valid = false;
            }
        } else if (AppSettings.nameSearchEnabled) {
            // A null user means invalid. A name lookup adds to no statistic.
            final User user = User.createExternal(keyword);

            if (user != null) {
                new AddContactDialog(user);
                valid = true;
            }
        }

        return valid;
    }

    /**
     * Upper-bound companion of getSelectedAgeFrom, with the same index precondition.
     */
    public final short getSelectedAgeTo(ChoiceTable holder) {
        int index = holder.choice.getSelectedIndex();

        return ageToValues[index];
    }
}
