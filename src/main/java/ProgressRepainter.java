/**
 * Repaints a SplashPanel every 150 ms while the panel still points at this thread, which drives the
 * colour fade of its status line during login.
 */
public class ProgressRepainter extends WorkerThread {

    public final SplashPanel owner;

    public ProgressRepainter(SplashPanel owner) {
        super("Progress");
        this.owner = owner;
    }

    public final void run() {
        try {
            while (owner.loaderThread == this) {
                owner.repaint();
                Thread.sleep(150);
            }
        } catch (InterruptedException e) {
        }
    }
}
