import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Handles click events on a list panel by relaying them to the panel.
 */
public class ListClickHandler
    extends MouseAdapter
    implements Refreshable {
    /**
     * The list panel receiving the events.
     */
    public final ScrollableListPanel panel;
    /**
     * X coordinate of the original mouse event.
     */
    private int pressX;
    /**
     * Y coordinate of the original mouse event.
     */
    private int pressY;
    /**
     * Row index of the press event.
     */
    private int row;
    /**
     * Item under the original mouse press.
     */
    private Object pressedItem;

    /**
     * Set to true to ignore the next click event.
     */
    private boolean ignoreNextClick;

    /**
     * Relays presses on the panel and holds back a single click long enough for a double-click to
     * cancel it.
     */
    public ListClickHandler(ScrollableListPanel panel) {
        this.panel = panel;
        ignoreNextClick = false;
    }

    public final void mousePressed(MouseEvent event) {
        pressX = event.getX();
        pressY = event.getY();

        // y 45 with rowHeight 20 is row 2; with scroll value 3 the index is 5.
        row = pressY / panel.rowHeight;

        int index = row + panel.scrollBar.getValue();

        // Below the last item: with clickPassThrough the press is dropped without touching the
        // idle timer; otherwise the handlers get the previous selection and pressedItem.
        if (index >= panel.items.size()) {

            if (panel.clickPassThrough) {
                return;
            }
        } else {
            // Set directly, without scrolling, because a clicked row is already visible; update
            // repaints at once.
            panel.selectedIndex = index;
            Graphics g = panel.getGraphics();
            panel.update(g);
            g.dispose();
            pressedItem = panel.items.elementAt(panel.selectedIndex);
        }

        // The right button (or Meta with a click) opens the popup and skips click timing; since
        // Java 9 isMetaDown no longer reports the right button itself.
        if (event.isMetaDown() || event.getButton() == MouseEvent.BUTTON3) {
            panel.onPopupClick(pressX, pressY, panel.selectedIndex, pressedItem);
        } else {
            panel.onMouseDown(pressX, pressY, panel.selectedIndex, pressedItem);

            if (event.getClickCount() == 1) {
                // A single click is handled after a delay so a double-click can cancel it.
                new DelayedTask(300, this);
            } else if (event.getClickCount() == 2) {
                DebugLog.log('3', pressY / panel.rowHeight + " Double-Click. ");
                // Sets ignoreNextClick, so the delayed single click from the first press is
                // dropped.
                handleClick(pressX, pressY, true);
            }
        }
        IdleTimeoutDialog.touch();
    }

    public final void refresh() {
        DebugLog.log('3', pressY / panel.rowHeight + " Delayed Click ");
        // Uses the coordinates of the latest press.
        handleClick(pressX, pressY, false);
    }

    private final void handleClick(int x, int y, boolean doubleClick) {
        if (doubleClick) {
            panel.onDoubleClick(x, y, panel.selectedIndex, pressedItem);
            panel.onActivate(panel.selectedIndex);
            ignoreNextClick = true;
        } else if (ignoreNextClick) {
            ignoreNextClick = false;
        } else {
            DebugLog.log('3', y / panel.rowHeight + " Left Click ");
            panel.onLeftClick(x, y, panel.selectedIndex, pressedItem);
        }
    }
}
