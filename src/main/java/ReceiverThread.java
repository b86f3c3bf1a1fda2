/**
 * Runs the given FlapConnection's runReceiver on a worker thread named "ReceiverThread".
 */
public
class ReceiverThread
extends WorkerThread
{
    public final FlapConnection connection;

    public ReceiverThread(FlapConnection connection) {
        super("ReceiverThread");
        this.connection = connection;
    }

	public final void run() {
		connection.runReceiver();
	}
}
