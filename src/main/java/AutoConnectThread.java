/**
 * Runs FlapConnection.connectAll on its own thread when port probing is on; connectAll keeps this
 * thread as the one each attempt interrupts.
 */
public class AutoConnectThread extends WorkerThread {

	public AutoConnectThread() { super("AutoConnect"); }

	public void run() {
		FlapConnection.connectAll();
	}
}
