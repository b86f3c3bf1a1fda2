import java.util.Date;

/**
 * One entry of a user's history. Types: 1 IM, 2 presence note, 3 own SMS, 4 received SMS, 5 SMS
 * delivery note, 6 request or notice, 7 own auto-reply, 8 relayed forward note.
 */
public class Message {
	public String text;
	public short type;
	public boolean fromSelf;
	public boolean incoming;
	public Date time;
	public boolean offline = false;
	public boolean flagged = false;
	public boolean urgent = false;
	public boolean processed = false;

	public Message(String text, short type, boolean fromSelf) {
		this(text, type, fromSelf, null);
	}

	/**
	 * A null time means now.
	 */
	public Message(String text, short type, boolean fromSelf, Date time) {
		this.text = text;
		this.type = type;
		this.fromSelf = fromSelf;
		incoming = !fromSelf;
		this.time = (time == null) ? new Date() : time;
	}

	// drawn as " *** text"
	public final boolean isNotice() {
		return type == 2 || type == 6;
	}

	// drawn as " *** text ***"
	public final boolean isWarning() {
		return type == 5;
	}

	// never passed on to the forward target; type 8 must be here, or forward notes would loop
	public final boolean isSystem() {
		return type == 2 || type == 5 || type == 6 || type == 8;
	}

	// opens a chat window by itself
	public final boolean isInteractive() {
		return type == 1 || type == 3 || type == 4 || type == 7 || type == 8;
	}

	// starts the window flashing
	public final boolean isFlagged() {
		return flagged || (incoming && isInteractive());
	}
}
