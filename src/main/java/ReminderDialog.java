import java.awt.GridLayout;
import java.awt.Label;
import java.awt.TextField;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ReminderDialog extends ButtonDialog {
    // reminder being edited; null if creating new reminder
    public Reminder reminder = null;

    // contact to remind to
    public User contact;

    // text box for contact name
    public TextField contactField;

    // time to show reminder
    public TextField timeField;

    // reminder text
    public TextField textField;

    // called when OK is pressed
    protected final void onConfirm() {
        if (Reminder.addReminder(contact, timeField.getText(), textField.getText())) {
            // editing existing reminder -> remove old reminder, once the new one is in, so an
            // edit replaces the old entry and a refused time keeps it
            if (reminder != null) {
                Reminder.reminders.removeElement(reminder);
            }
            dispose();
        } else {
            ErrorDialog.showError("Please enter valid time.");
        }
    }

    // creates new reminder dialog; if r is not null, edits existing reminder
    public ReminderDialog(User contact, Reminder r, boolean newReminder) {
        // create dialog
        super(newReminder ? "Set Reminder" : "Edit reminder", null, null, "g13", true);

        // set state
        this.contact = contact;
        this.reminder = r;

        contactField = new TextField(contact.getDisplayName());

        // compose default reminder text
        String defaultText = (r != null) ? r.text : "Contact " + contact.getDisplayName();
        textField = new LimitedTextField(defaultText, 20, 300, false);

        // initialize reminder time (if not set yet)
        String initialTime = (newReminder) ? formatTime(30, "HH:mm") : r.timeText;
        timeField = new TextField(initialTime);

        // add items row by row
        contentPanel.setLayout(new GridLayout(3, 2));

        contentPanel.add(new Label("Set reminder for: "));
        contentPanel.add(contactField);
        contentPanel.add(new Label("Remind me at: "));
        contentPanel.add(timeField);
        contentPanel.add(new Label("Text: "));
        contentPanel.add(textField);

        // name is not editable
        contactField.setEditable(false);

        // Packed before centering so the size is known; focus is requested only after the dialog
        // is shown.
        pack();
        centerOnScreen();
        setVisible(true);

        // position caret for easy editing
        timeField.requestFocus();
        // 5 is the length of an HH:mm text such as 14:35.
        timeField.setCaretPosition(5);
        timeField.selectAll();
    }

    // opens dialog for given contact
    // creates new reminder or edits existing one if present
    public static final void openFor(User contact) {
        // reminder exists -> edit
        Reminder r = Reminder.findReminder(contact);

        if (r != null) {
            new ReminderDialog(contact, r, false);
        } else {
            new ReminderDialog(contact, null, true);
        }
    }

    // formats current time plus minutesFromNow in pattern
    public static final String formatTime(int minutesFromNow, String pattern) {
        DateFormat format = new SimpleDateFormat(pattern);
        long now = System.currentTimeMillis();

        // millis in 1 minute = 60,000
        long then = now + 60000L * minutesFromNow;
        return format.format(new Date(then));
    }
}
