/**
 * Blinks the icon of a chat window that has unread messages, every 500 ms while not paused. It
 * runs on a Thread of its own rather than being one, because Thread.resume is final.
 */
public class Flasher implements Runnable {

    public final ChatWindow owner;
    private Thread thread;
    private volatile boolean paused = false;
    private volatile boolean stopped = false;
    private boolean blinkOn = false;

    public Flasher(ChatWindow owner) {
        this.owner = owner;
    }

    public final void start() {
        thread = new Thread(this, "Flasher");
        thread.start();
    }

    public final void run() {
        while (!stopped) {
            toggle();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }
    }

    private final synchronized void toggle() {
        if (!paused && !stopped)
            showIcon(!blinkOn);
    }

    /** Stops blinking and puts the normal icon back. */
    public final synchronized void pause() {
        paused = true;
        showIcon(false);
    }

    public final synchronized void resume() {
        paused = false;
    }

    /** Ends the thread for good; the window is going away. */
    public final synchronized void stopFlashing() {
        stopped = true;
        thread.interrupt();
        showIcon(false);
    }

    private final void showIcon(boolean on) {
        blinkOn = on;
        owner.setIconImage(Start.loadGif(on ? "msg-blink" : "chat"));
    }
}
