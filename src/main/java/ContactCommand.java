/**
 * Popup menu of a row in the search results ("pBdy": add 123, info 190, message 142), acting on
 * the list's selected user.
 */
public class ContactCommand extends CommandPopupMenu {

    public final MessageList owner;

    public ContactCommand(MessageList owner) {
        super(Resources.parseIntList("pBdy"));
        this.owner = owner;
    }

    protected final void handleItem(int itemId) {
        switch (itemId) {
        case 123: owner.showUser(owner.selected); break;
        case 190: owner.selected.openDialog(false); break;
        case 142: owner.selected.openChat(); break;
        }
    }
}
