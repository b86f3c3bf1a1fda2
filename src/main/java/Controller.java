/**
 * Merges the contact-list refresh requests (task 5) that arrive in bursts: the first start()
 * schedules one BuddyListPanel.refresh() 200 ms later, and further calls until then add nothing.
 */
public class Controller implements Refreshable {

    public final BuddyListPanel owner;
    private DelayedTask pending = null;
    private boolean released = false;

    public Controller(BuddyListPanel owner) {
        this.owner = owner;
    }

    public final synchronized void start() {
        if (pending == null && !released)
            pending = new DelayedTask(200, this);
    }

    /** Called by the DelayedTask, also when it was cancelled. */
    public final void refresh() {
        synchronized (this) {
            pending = null;
            if (released)
                return;
        }
        owner.refresh();
    }

    /** The panel is going away: no more refreshes. */
    public final synchronized void release() {
        released = true;
        if (pending != null)
            pending.cancel();
    }
}
