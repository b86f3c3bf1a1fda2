/*
 * Asks for the reason to send with a new contact request and sends it on confirm. The constructor
 * looks the screen name up in the buddy list; when found, that user's accessLevel is reset to 0
 * and its history later receives a notice.
 */
import java.awt.BorderLayout;
import java.awt.Label;
import java.awt.TextArea;

public class ReasonDialog extends ButtonDialog {

    private String screenName;
    private User target;
    private TextArea reasonField = new TextArea("", 4, 38, TextArea.SCROLLBARS_VERTICAL_ONLY);
    private static int maxLength = 200;

    protected final void onConfirm() {
        String text = reasonField.getText();
        // Text over 200 characters shows an error and keeps the dialog open for editing.
        if (text.length() > maxLength)  {
            reasonField.requestFocus();
            new ErrorDialog(900, 835);
            return;
        }
        String displayName;
        String groupName;
        // A name not in the buddy list is sent with no display name under the default group.
        if (target == null) {
            displayName = null;
            groupName = BuddyList.instance.defaultGroup.name;
        }
        else {
            displayName = target.displayName;
            groupName = target.group.name;
        }
        TocClient.instance.sendNewBuddyReason(this.screenName, groupName, text, displayName);
        if (target != null) {
            String notice = Resources.getString(446, target.getLabel());
            // The reason is quoted under the notice only when it is not blank.
            if (!StringUtil.isNullOrBlank(text))
                notice = notice + "\n\"" + text + "\"";
            target.addMessage(new Message(notice, (short) 6, true));
            // The contact is also saved when option 27 is on and it has a phone number.
            if (AppSettings.flagValues[27] && target.phone != null)
            	TocClient.instance.saveBuddy(target);
        }
        dispose();
    }

    public ReasonDialog(String screenName) {
        super(Resources.getString(208), "reason");
        this.screenName = screenName;
        this.target = BuddyList.instance.findUser(screenName);
        if (target != null)
            target.accessLevel = 0;
        String name = target != null ? target.getLabel() : screenName;
        this.contentPanel.setLayout(new BorderLayout());
        contentPanel.add(new Label(Resources.getString(209, name)), BorderLayout.NORTH);
        contentPanel.add(new Label(Resources.getString(210)), BorderLayout.CENTER);
        contentPanel.add(reasonField, BorderLayout.SOUTH);

        pack();
        centerOnScreen();
        setVisible(true);
    }

}
