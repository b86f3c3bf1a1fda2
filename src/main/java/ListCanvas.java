/*
 * Draws list rows from strings, images, colors and fonts, centering each piece vertically within
 * rowHeight. Each drawing method returns the x just past what it drew, so callers can chain pieces
 * left to right.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

public class ListCanvas extends ScrollableListPanel {
    /**
     * Padding put on both sides of every icon.
     */
    protected int gap;

    public ListCanvas() {
        gap = 3;
    }

    /**
     * A null image leaves x unchanged. Example: gap 3, x 10 and a 16-wide image draws at 13 and
     * returns 32.
     */
    protected int drawIcon(Graphics graphics, int x, int y, Image image) {
        if (image == null) return x;
        x += gap;
        y += (rowHeight - image.getHeight(this)) / 2;
        graphics.drawImage(image, x, y, this);
        return x + image.getWidth(this) + gap;
    }

    protected void drawItem(Graphics graphics, int y, Object item) {
        // An array row draws its elements in order. Color and Font elements only change the
        // graphics state for the elements after them.
        if (item instanceof Object[]) {
            Object items[] = (Object[]) item;
            int x = drawBorder ? 3 : 0;
            for (int i = 0; i < items.length; ++i)
                x = drawRow(graphics, x, y, items[i]);
            return;
        }
        drawRow(graphics, 0, y, item);
    }

    protected int drawRow(Graphics graphics, int x, int y, Object item) {
        if (item instanceof String)
            x = drawText(graphics, x, y, (String) item);
        else if (item instanceof Image)
            x = drawIcon(graphics, x, y, (Image) item);
        else if (item instanceof Color)
            graphics.setColor((Color) item);
        else if (item instanceof Font)
            graphics.setFont((Font) item);
        else DebugLog.logLine("drawRow: unexpected type: " + item);
        return x;
    }

    protected final int drawText(Graphics graphics, int x, int y, String text) {
        FontMetrics fm = graphics.getFontMetrics();
        // Centers the text on the row. Example: rowHeight 18 and ascent 12 give a baseline of y +
        // 14.
        int baseline = y + ((rowHeight + fm.getAscent()) / 2 - 1);
        graphics.drawString(text, x, baseline);
        return x + fm.stringWidth(text);
    }
}
