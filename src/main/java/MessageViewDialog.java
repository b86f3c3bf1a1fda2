/*
 * Read-only dialog showing a fixed system message about the contact with the given nick; onAction
 * handles its close, add-contact and open-contact buttons.
 */
import java.awt.BorderLayout;
import java.awt.TextArea;

/**
* Shows a read-only system message about a contact.
*/
public class MessageViewDialog extends ButtonDialog {
    public TextArea textArea;
    public String nick;
    public User contact;
	
	public MessageViewDialog(String nick) {
	    super(Resources.getString(701), ButtonPanel.EMPTY_IDS, "g13");
	    this.nick = nick;
	    contact = BuddyList.instance.findUser (nick);
	    // A nick not in the buddy list gets a new User, so the buttons still have a contact to act
	    // on.
	    if (contact == null)
	    	contact = new User(nick, true);
        showButton(104);
        addButtonEnabled(123, contact.isStandardContact());
        showButton(190);
        var msgText = Resources.getString(702, contact.getLabel());
        textArea = new TextArea(msgText, 3, 55, TextArea.SCROLLBARS_VERTICAL_ONLY);
        textArea.setEditable(false);
        contentPanel.setLayout(new BorderLayout(4, 4));
        contentPanel.add(textArea , BorderLayout.CENTER);
        pack();
        centerOnScreen();
        setVisible(true);
        // The shown text is also stored in the contact's message history.
        contact.addMessage(new Message(msgText, (short) 6, false));
	}

	
	public final void addContact() {
    	// Looks up the nick again when clicked: an existing non-standard entry gets an alert, and
    	// otherwise the add-contact dialog opens.
    	User user = BuddyList.instance.findUser (nick);
        if (user != null && !user.isStandardContact())
            user.sendAlert ();
        else
            new AddContactDialog(contact);        
	}


    protected final void onAction(int actionId, String buttonText) {
        switch(actionId) {
        case 104:
            close();
            break;

        case 190:
            contact.openDialog(false);
            Statistics.instance.profileViewCount++;
            break;

        case 123:
        	addContact();
            break;

        default:
            break;
        }
    }
}
