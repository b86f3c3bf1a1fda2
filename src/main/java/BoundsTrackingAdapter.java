/*
 * Passes the owner window's current bounds to owner.rememberBounds after every move and every
 * resize.
 */
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

public class BoundsTrackingAdapter extends ComponentAdapter {
    public final ChatWindow owner;

    public BoundsTrackingAdapter(ChatWindow owner) {
        this.owner = owner;
    }

    public final void componentMoved(ComponentEvent e) {
        owner.rememberBounds(owner.getBounds());
    }

    public final void componentResized(ComponentEvent e) {
        owner.rememberBounds(owner.getBounds());
    }
}
