public class ChatPopupMenu extends CommandPopupMenu {

	public final MessageListPanel owner;
	
	public ChatPopupMenu(MessageListPanel owner) {
		super(Resources.parseIntList("pChat"));
		this.owner = owner;
	}
	
	protected final void handleItem(int itemId){
		switch(itemId){
			case 135: owner.copyLastMessages(1); break;
			case 136: owner.copyLastMessages(5); break;
			// The count equals the user's message total, so all messages are copied.
			case 137: owner.copyLastMessages(owner.user.messages.size()); break;
			case 138: owner.user.clearChat(); TaskRegistry.runTask(5); break;
			default:
		}
	}

}
