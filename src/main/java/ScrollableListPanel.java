import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

/**
 * A panel that paints its items row by row into an off-screen image and docks the scroll bar at
 * its east edge only while the items outnumber the whole rows that fit.
 */
public class ScrollableListPanel
        extends Panel
        implements AdjustmentListener, KeyListener {
    protected ScrollBarCanvas scrollBar;
    protected Vector items;
    protected int rowHeight;

    protected int height;
    protected int width;
    protected int visibleRows;
    /**
     * Cached copy of items.size(), refreshed only by addItem and layoutRows; selection clamping
     * and drawing read it, so it can trail items until the next layout.
     */
    protected int itemCount;
    /**
     * Set to true to cause the list to relayout on the next refresh.
     */
    protected boolean needsLayout;
    /**
     * Set to true to scroll to the end on the next relayout.
     */
    private boolean pinToEnd;
    /**
     * Scroll position to apply on the next relayout, or -1 for none.
     */
    private int pendingIndex;

    // buffer variables
    private Image buffer;
    private Graphics bufferGraphics;

    protected int selectedIndex;
    /**
     * Set to true to have the selection fill the whole row. Set to false to draw only a small highlight at the left.
     */
    protected boolean fullRowHighlight;
    protected Color foreground;
    protected Font font;

    /**
     * Set to true to draw a border on this list.
     */
    protected boolean drawBorder;
    protected boolean useGradient;

    protected Color borderColor;
    protected Color highlightColor;
    /**
     * Registration ID returned by DebugLog.registerObject.
     */
    private int registrationId;
    /**
     * Set to true to ignore clicks below the last item.
     */
    protected boolean clickPassThrough;

    /*********************************************************
     * Changes the selected index to the given index.
     * 
     * @param newIndex The new index to select.
     */
    protected final void selectIndex(int newIndex) {
        // The two checks are exclusive: a negative index becomes 0 even on an empty list, and only
        // a non-negative index is capped to itemCount - 1 (7 becomes 4 with five items; 1 becomes
        // -1 with none).
        this.selectedIndex = newIndex;
        if (this.selectedIndex < 0) {
            this.selectedIndex = 0;
        } else if (this.selectedIndex >= itemCount) {
            this.selectedIndex = itemCount - 1;
        }
        scrollToIndex(selectedIndex);
    }

    /**
     * Removes all the items from this scrollable list.
     */
    public void removeAll() {
        // This overrides Container.removeAll, so child components such as the scroll bar stay
        // attached until layoutRows removes them; selectedIndex is left unchanged.
        items.removeAllElements();
        // No repaint here; the change shows on the next paint.
        needsLayout = true;
    }

    /**
     * Keyboard selection handling. Intended to be overridden.
     * 
     * @param event The key event being raised.
     * @param index The currently selected index.
     * @return True to indicate the event was handled and not to handle it through the standard handlers.
     */
    protected boolean consumeKey(KeyEvent event, int index) {
        // The default consumes nothing, so every key reaches the navigation switch in keyPressed.
        return false;
    }

    /**
     * Returns the currently selected item.
     * 
     * @return The currently selected item.
     */
    public final Object selectedItem() {
        // Checks against items.size() rather than itemCount, so the result stays in range right
        // after removeAll.
        if (selectedIndex >= items.size() || selectedIndex < 0) {
            return null;
        } else {
            return items.elementAt(selectedIndex);
        }
    }

    /**
     * Handles this list being left-clicked by the user.
     * 
     * @param x The X coordinate of the mouse event.
     * @param y The Y coordinate of the mouse event.
     * @param index The list item being clicked on.
     * @param selected The object currently selected.
     */
    protected void onLeftClick(int x, int y, int index, Object selected) {
    }

    /**
     * Handles the right-click of this list. Intended to be overridden.
     * 
     * @param x The X coordinate of the mouse event.
     * @param y The Y coordinate of the mouse event.
     * @param index The list item being clicked on.
     * @param item The object currently selected.
     */
    protected void onPopupClick(int x, int y, int index, Object item) {
    }

    /**
     * Handles the double-click of this list. Intended to be overridden.
     * 
     * @param x The X coordinate of the mouse event.
     * @param y The Y coordinate of the mouse event.
     * @param index The list item being clicked on.
     * @param item The object currently selected.
     */
    protected void onDoubleClick(int x, int y, int index, Object item) {
    }

    /**
     * Handles the down click on this list. Intended to be overridden.
     * 
     * @param x The X coordinate of the mouse event.
     * @param y The Y coordinate of the mouse event.
     * @param index The list item being clicked on.
     * @param item The object currently selected.
     */
    protected void onMouseDown(int x, int y, int index, Object item) {
    }

    /**
     * Action listener, fired when the scroll bar has finished adjusting its value.
     */
    public final void adjustmentValueChanged(AdjustmentEvent event) {
        // drawItems takes the scroll value as the first visible row, so a scroll change only needs
        // a repaint.
        repaint();
    }

    /**
     * Creates the panel.
     */
    public ScrollableListPanel() {
        // These initial values are replaced through setValues in layoutRows before the scroll bar
        // is ever added.
        scrollBar = new ScrollBarCanvas(0, 10, 0, 20);
        items = new Vector();
        rowHeight = 20;
        needsLayout = true;
        pendingIndex = -1;
        buffer = null;
        bufferGraphics = null;
        // -1 means nothing is selected, and drawItems then draws no highlight.
        selectedIndex = -1;
        fullRowHighlight = true;
        foreground = Color.black;
        font = null;
        drawBorder = false;
        useGradient = false;
        borderColor = Color.black;
        highlightColor = Color.white;
        registrationId = DebugLog.registerObject(this);
        clickPassThrough = true;

        setLayout(new BorderLayout());

        addComponentListener(new ResizeListener(this));
        addMouseListener(new ListClickHandler(this));
        addKeyListener(this);
        scrollBar.setAdjustmentListener(this);
    }

    /**
     * Handles the on-activate event of an item being selected for viewing, e.g. a double-click or enter key. Intended to be overridden.
     * 
     * @param currentIndex The index of the currently selection item being activated.
     */
    protected void onActivate(int currentIndex) {
    }

    /**
     * Processes key events for handling control keys.
     */
    public final void keyTyped(KeyEvent event) {
    }

    /**
     * Processes key events for handling control keys.
     */
    public final void keyPressed(KeyEvent event) {
        // A subclass sees the key first; returning true also skips the idle-timeout touch below.
        if (consumeKey(event, selectedIndex)) {
            return;
        }

        switch (event.getKeyCode()) {
            case KeyEvent.VK_UP:
                selectIndex(selectedIndex - 1);
                break;

            case KeyEvent.VK_DOWN:
                selectIndex(selectedIndex + 1);
                break;

            case KeyEvent.VK_PAGE_UP:
                // Paging moves by a full page and relies on selectIndex to clamp: from row 3 with
                // ten visible rows, the target -7 becomes 0.
                selectIndex(selectedIndex - visibleRows);
                break;

            case KeyEvent.VK_PAGE_DOWN:
                selectIndex(selectedIndex + visibleRows);
                break;

            case KeyEvent.VK_HOME:
                selectIndex(0);
                break;

            case KeyEvent.VK_END:
                selectIndex(itemCount - 1);
                break;

            case KeyEvent.VK_ENTER:
                // onActivate receives the index unchanged, which is -1 while nothing is selected.
                onActivate(selectedIndex);
                break;
        }
        // Reached for every key that consumeKey did not take, including keys not listed above.
        IdleTimeoutDialog.touch();
    }

    /**
     * Processes key events for handling control keys.
     */
    public final void keyReleased(KeyEvent event) {
    }

    /**
     * When an item is added/removed call this to force relayout.
     */
    public final void requestRelayout() {
        // Makes the next layout jump to the last page, so newly appended items come into view.
        pinToEnd = true;
        needsLayout = true;
        repaint();
    }

    /**
     * Re-paints this list panel.
     * 
     * @param graphics The graphics object to render to.
     */
    public void paint(Graphics graphics) {
        // The buffer keeps the size it had when it was created; only recreateBuffer replaces it
        // after a resize.
        if (buffer == null) {
            width = this.getSize().width;
            height = this.getSize().height;
            buffer = createImage(width, height);
            bufferGraphics = buffer.getGraphics();
        }

        // Layout runs before drawing, so visibleRows and the scroll range match the current items.
        if (needsLayout) {
            layoutRows();
        }

        // Everything is drawn off-screen first and copied in one call, so the panel never shows a
        // half-drawn frame.
        drawItems(bufferGraphics);
        // Copy image buffer to graphics
        graphics.drawImage(buffer, 0, 0, this);
    }

    /**
     * Fills a graphics object with the specified color from one edge to another.
     * 
     * @param g The graphics object to use for drawing.
     * @param startColor The color to start with.
     * @param endColor The color to use on the other side.
     * @param orientation True for a vertical gradient, false for a horizontal one.
     * @param lines The length of the resolution of the gradient (pixels).
     */
    public final void fillGradient(Graphics g, Color startColor, Color endColor, boolean orientation, int lines) {
        int r1 = startColor.getRed();
        int g1 = startColor.getGreen();
        int b1 = startColor.getBlue();

        // step counts the bands the loop draws, a narrower last one included, so the colour never
        // passes endColor. With lines 7 across a width of 140 there are 20 bands, and a red change of
        // 200 gives 10 per band. lines must be positive and the dimension not 0, or step is 0 and
        // the divisions below throw ArithmeticException.
        int step = orientation ? ((height + lines - 1) / lines) : ((width + lines - 1) / lines);
        int rStep = (endColor.getRed() - r1) / step;
        int gStep = (endColor.getGreen() - g1) / step;
        int bStep = (endColor.getBlue() - b1) / step;

        if (orientation) // Vertical
        {
            for (int y = 0; y < height; y += lines) {
                r1 += rStep;
                g1 += gStep;
                b1 += bStep;
                g.setColor(new Color(r1, g1, b1));
                g.fillRect(0, y, width, lines);
            }
        } else {
            for (int x = 0; x < width; x += lines) {
                r1 += rStep;
                g1 += gStep;
                b1 += bStep;
                g.setColor(new Color(r1, g1, b1));
                g.fillRect(x, 0, lines, height);
            }
        }
    }

    /**
     * Updates painting of this panel.
     * 
     * @param graphics The graphics buffer to prep.
     */
    public synchronized void update(Graphics graphics) {
        // Paints straight over the previous frame instead of the default clear-then-paint, which
        // avoids flicker; ListClickHandler also calls this directly.
        paint(graphics);
    }

    /**
     * Draws all the visible items to the screen.
     * 
     * @param g Graphics object to write to.
     */
    public final void drawItems(Graphics g) {
        // Clear background
        width = getSize().width;
        height = getSize().height;

        if (useGradient) {
            fillGradient(g, AppSettings.colorNavy2, AppSettings.colorLavender, false, 7);
        } else {
            g.setColor(getBackground());
            g.fillRect(0, 0, width, height);
        }

        // Highlight selected line
        if (selectedIndex >= 0) {
            g.setColor(AppSettings.colorLavender);
            // Measured from the first visible row: row 7 with scroll value 5 and rowHeight 20
            // gives y 40. A row above the view gets a negative y and falls off the top.
            int y = rowHeight * (selectedIndex - scrollBar.getValue());

            if (fullRowHighlight) {
                g.fillRect(0, y, getSize().width, rowHeight);
            } else {
                g.fillRect(0, y, 2, rowHeight);
            }
        }

        // Draw lines
        g.setColor(foreground);

        if (font != null) {
            g.setFont(font);
        }

        int y = 0;
        // Drawing starts at the scroll value and stops after visibleRows rows or at itemCount,
        // whichever comes first.
        int count = scrollBar.getValue();

        // An exception from drawItem or from reading items is logged, so the border and the buffer
        // copy still happen.
        try {
            for (int i = 0; i < visibleRows && count < itemCount; i++) {
                drawItem(g, y, items.elementAt(count++));
                y += rowHeight;
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        if (drawBorder) {
            g.setColor(highlightColor);
            g.drawRect(-1, -1, width, height);
            g.setColor(borderColor);
            g.drawRect(0, 0, width, height);
        }
    }

    /**
     * Handles the drawing of a given item.
     * 
     * @param g Graphics object to render to.
     * @param y The Y axis location of this item.
     * @param item The item to draw.
     */
    protected void drawItem(Graphics g, int y, final Object item) {
        // The baseline sits at the bottom of the row. Items that are not Strings throw
        // ClassCastException, so subclasses that hold other types override this.
        g.drawString((String) item, 0, y + rowHeight);
    }

    /**
     * Returns the number of items in the list.
     * 
     * @return The number of items in the list.
     */
    public final int getItemCount() {
        return items.size();
    }

    /**
     * Adds an item to the list.
     * 
     * @param item The item to add.
     */
    public final void addItem(final Object item) {
        items.addElement(item);
        // Keeps the cached count in step, so selection works before the next layout.
        itemCount = items.size();
        // Callers repaint, or call requestRelayout, to show the new item.
        needsLayout = true;
    }

    /**
     * Re-creates the buffer used within this panel.
     */
    protected void recreateBuffer() {
        try {
            Dimension size = this.getSize();

            // A zero or negative size, as before the panel is shown, keeps the old buffer;
            // needsLayout is still set below.
            if (size.width <= 0 || size.height <= 0) {
                return;
            }
            width = size.width;
            height = size.height;
            buffer = createImage(width, height);
            bufferGraphics = buffer.getGraphics();
        } catch (NullPointerException e) {
            DebugLog.logLine(e.toString());
        } catch (RuntimeException e) {
            DebugLog.logException(e);
        }
        needsLayout = true;
    }

    /**
     * Scrolls the list so that the index is visible.
     * 
     * @param index The index of the row to show.
     */
    protected final void scrollToIndex(int index) {
        // A target above the first visible row becomes the first row.
        if (scrollBar.getValue() > index) {
            scrollBar.setValue(index);
            return;
        }

        // Scroll down, with ensure visible.
        int value = visibleRows == 0 ? index : index - visibleRows + 1;

        if (scrollBar.getValue() < value) {
            // A value past the current maximum, as right after items are added, is kept in
            // pendingIndex and applied by the next layoutRows.
            if (value <= scrollBar.maxValue) {
                scrollBar.setValue(value);
                return;
            } else {
                pendingIndex = value;
            }
        }
        repaint();
    }

    /**
     * Re-layout the visible rows and changes the scroll bar min/max based on the visible area.
     */
    private final void layoutRows() {
        needsLayout = false;

        // If always scrolling to the bottom.
        boolean scrollToEnd = pinToEnd;
        // pinToEnd applies to one layout only.
        pinToEnd = false;
        itemCount = items.size();
        height = getSize().height;
        // Only whole rows count: a height of 130 with rowHeight 20 gives 6.
        visibleRows = height / rowHeight;

        if (itemCount > visibleRows) {
            // If the current position would leave blank rows below the last item, the list snaps
            // to its last page: value 8 with 6 visible rows and 12 items gives position 6.
            if (scrollBar.getValue() + visibleRows > itemCount) {
                scrollToEnd = true;
            }

            int pos = scrollToEnd ? itemCount - visibleRows : scrollBar.getValue();

            // A pending position overrides both pinning and snapping, and is used once.
            if (pendingIndex >= 0) {
                pos = pendingIndex;
                pendingIndex = -1;
            }
            scrollBar.setValues(pos, visibleRows, 0, itemCount);
            scrollBar.setPageStep(visibleRows - 1);

            add(scrollBar, "East");
            scrollBar.repaint();
        } else {
            // When everything fits, the scroll value goes back to 0 so drawing starts at the first
            // item.
            scrollBar.setValue(0);
            remove(scrollBar);
        }
        // Re-validates so BorderLayout accounts for the scroll bar being added or removed.
        validate();
    }

    /**
     * Ensures that object cleanup occurs.
     */
    protected final void finalize() {
        // Runs only when the panel is garbage collected.
        DebugLog.unregisterObject(registrationId);
    }
}
