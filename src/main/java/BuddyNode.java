/*
 * Pairs a User with a display name and icon for its MessageList, which must be non-null.
 */
import java.awt.Image;

public class BuddyNode {
	public User buddy;
	public String name;
	public Image icon;
	public final MessageList owner;

	public BuddyNode(MessageList list, User user, String label, Image image) {
		owner = list;
		list.getClass();
		buddy = user;
		name = label;
		icon = image;
	}
}
