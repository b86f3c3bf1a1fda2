/*
 * Dialog listing contacts from a search, with buttons for help, a new search and actions on the
 * selected contact; its constructor closes any results dialog opened before it.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Label;
import java.awt.Panel;

/** Show list of matching contacts */
public class ResultsDialog extends ButtonDialog {
    public static int[] RESULT_IDS = Resources.parseIntList("bResults");
    public MessageList resultsList = new MessageList(this);
    /**
     * The column header text is built once, when the dialog is created.
     */
    public Label headerLabel = new Label("   " + MessageList.buildHeader());
    /**
     * Most recently opened results dialog; the constructor disposes it, so opening a new one
     * closes the previous one.
     */
    private static ResultsDialog current = null;
    
    // Only one results dialog is open at a time
    public ResultsDialog() {
        super(Resources.getString(384), RESULT_IDS, "results");
        dialogType = 4;
        if (current != null)
            current.dispose();
        current = this;
        Container panel = new Panel();
        headerLabel.setFont(AppSettings.titleFont);
        panel.setLayout(new BorderLayout());
        panel.add(resultsList, BorderLayout.CENTER);
        panel.add(headerLabel, BorderLayout.NORTH);
        contentPanel.setLayout(new BorderLayout());
        contentPanel.add(panel, BorderLayout.CENTER);
        pack();
        centerOnScreen();
        setVisible(true);
    }


    public final void addResult(User user) {
        resultsList.showUser (user);
    }


    public final void onAction(int actionId, String buttonText) {
        switch(actionId) {
        case 101: // Help
            Start.openHelp(1407);
            Statistics.instance.resultsHelpCount++;
            break;

        case 121:
            SearchDialog.showSearch();
            break;

        case 123:
            addResult (resultsList.selectedUser());
            break;

        case 190:
            // Returns straight away after opening the selected contact's dialog.
            resultsList.selectedUser().openDialog(false);
            return;

        default:
            break;
        }
    }


    // Clear the result list before closing
    public final void dispose() {
        // The list's items are removed before the window's resources are released.
        resultsList.items.removeAllElements();
        super.dispose();
    }
}
