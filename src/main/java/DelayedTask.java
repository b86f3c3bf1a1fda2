/**
 * Thread that waits the given delay, then fires its callback.
 */
public class DelayedTask extends WorkerThread {
  public int delay;
  public Refreshable callback = null;
  public DelayedTask(int millis, Refreshable trigger) {
    super("Later "+millis);
    callback = trigger;
    delay = millis;
    // start() comes last so run sees delay and callback already set.
    start();
  }
  public final void showError() {
    ErrorDialog.showError("Oooops");
  }
  public final void cancel() { 
    interrupt();
  }
  /**
   * wait for the delay, then fire the callback and exit
   * thread.
   */
  public final void run() {
    try {
      Thread.sleep(delay);
    } catch (InterruptedException ex) {};
    fireCallback();
  }
  /**
   * Do action that thread was supposed to do
   */
  private final void fireCallback() {
    if (callback != null) callback.refresh();
    else showError();
  }
}
