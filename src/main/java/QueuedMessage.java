import java.util.Date;

/**
 * A DB relay request waiting for its answer, kept per transaction id by the relay that sent it.
 */
public class QueuedMessage {
	public Object data;
	public User contact;
	public Date time;
	public short subtype;

	public QueuedMessage(DbRelay relay, Object data, User contact, Date time, short subtype) {
		this.data = data;
		this.contact = contact;
		this.time = time;
		this.subtype = subtype;
	}
}
