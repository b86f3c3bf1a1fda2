/*
 * Draws and drives a vertical scroll bar on a plain canvas, with an arrow button at each end and a
 * thumb sized by the visible share of the range. A press steps the value by a line or a page, or
 * starts a thumb drag, and dragging maps the thumb position back to a value. Each of these changes
 * goes through setValue, which clamps the value, repaints and notifies the listener, so the
 * listener must be set before the first such change. Painting uses an off-screen image. paintBar
 * also records thumbTop and thumbSize, which mousePressed reads to tell a track click from a thumb
 * press.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public
class ScrollBarCanvas extends Canvas
implements MouseListener,
           MouseMotionListener
{
    public int lineStep = 1;
    public int pageStep = 10;
    /**
     * The raw upper bound given to setValues; the thumb length is computed from total - minValue,
     * not from the reachable range.
     */
    public int total;
    /**
     * The largest reachable value, equal to the given maximum minus the visible amount, so the
     * thumb stops when the last page is in view.
     */
    public int maxValue;
    public int minValue;
    public int value = 0;
    public int visibleAmount = 1;
    public int arrowSize = 16;
    public boolean upEnabled = true;
    public boolean downEnabled = true;
    /**
     * The top edge of the thumb in pixels, written by paintBar and read by mousePressed.
     */
    public int thumbTop = 0;
    public int dragStartThumb = 0;
    public int thumbSize = 0;
    public int dragStartY = 0;
    public Image buffer = null;
    public Graphics bufferGraphics = null;
    public int barWidth = 17;
    public int barHeight = 0;
    // 0 = released, 1 = paging up, 2 = paging down, 3 = dragging the thumb
    public int dragMode = 1;
    public static Color highlightColor = new Color( 227, 227, 227 );
    public static Color foregroundColor = Color.lightGray;
    public static Color backgroundColor = highlightColor;
    public boolean trackPressed = false;
    public AdjustmentListener listener;
    /**
     * The thumb's top edge during a drag, already clamped to the track; while dragMode is 3,
     * paintBar uses it as is, so the thumb follows the pointer rather than snapping to the rounded
     * value.
     */
    public int dragThumbY;
    
    public final int getValue()
    {
        return value;
    }

    public final void mouseClicked(MouseEvent e)
    {
    }

    /**
     * Regions are tested in this order: up arrow, down arrow, track above the thumb, track below
     * the thumb, and finally the thumb itself. Example with barHeight 300, arrowSize 16, thumbTop
     * 100 and thumbSize 40: y 10 steps up a line, y 290 steps down a line, y 50 pages up, y 150
     * pages down and y 120 starts a drag.
     */
    public final void mousePressed(MouseEvent mouseevent)
    {
        int y = mouseevent.getY();
     
        if ( y < arrowSize )
        {
            // The up button is drawn pressed until mouseReleased sets this back.
            upEnabled = false;
            setValue(value - lineStep);
        } else
        if ( y > barHeight - arrowSize )
        {
            downEnabled = false;
            setValue(value + lineStep);
        } else
        if ( y < thumbTop)
        {
            dragMode = 1;
            setValue(value - pageStep);
        } else
        if ( y >= thumbTop + thumbSize )
        {
            dragMode = 2;
            setValue(value + pageStep);
        } else
        {
            // Anchors the drag, so later moves shift the thumb by the pointer's offset from here
            // instead of centring it under the pointer.
            dragStartY = y;
            dragStartThumb = thumbTop;
            dragMode = 3;
        }
    }

    public final void mouseDragged(MouseEvent e)
    {
        int y = e.getY();
        
        if ( dragMode == 3 )
        {
            dragThumbY = dragStartThumb + y - dragStartY;
            int maxThumbY = getSize().height - thumbSize - arrowSize;
            
            // With no free track to slide over, the drag is ignored, which also keeps the divisor
            // below from being zero.
            if ( maxThumbY <= arrowSize )
            {
                return;
            }
            
            if ( dragThumbY < arrowSize)
            {
                dragThumbY = arrowSize;
            } else
            if ( dragThumbY > maxThumbY )
            {
                dragThumbY = maxThumbY;
            }
            
            // Maps the thumb position linearly onto minValue..maxValue. Example: height 300,
            // arrowSize 16 and thumbSize 40 give maxThumbY 244; a thumb top of 130 with a range of
            // 0..228 gives 228 * 114 / 228 = 114.
            setValue(minValue + ((maxValue - minValue) * (dragThumbY - arrowSize)) / (maxThumbY - arrowSize));
	        repaint();
        }
    }

    /**
     * Clamps to minValue..maxValue and returns early when nothing changed, so repeated clicks at
     * an end neither repaint nor notify. The listener receives null instead of an event object.
     */
    public final void setValue(int newValue)
    {
        if ( newValue < minValue )
        {
            newValue = minValue;
        }
        if ( newValue > maxValue )
        {
            newValue = maxValue;
        }
        if ( newValue == value )
        {
            return;
        } else
        {
            value = newValue;
            repaint();
            listener.adjustmentValueChanged(null);
            return;
        }
    }

    public ScrollBarCanvas(int newValue, int visible, int min, int max)
    {
        setValues(newValue, visible, min, max);
        setForeground(foregroundColor);
        setBackground(backgroundColor);
        addMouseListener(this);
        addMouseMotionListener(this);
    }

    public final void mouseReleased(MouseEvent e)
    {
        upEnabled = true;
        downEnabled = true;
        dragMode = 0;
        repaint();
    }

    public final void mouseMoved(MouseEvent e)
    {
    }

    public final void setPageStep(int step)
    {
        pageStep = step;
    }

    public final Dimension getPreferredSize()
    {
        return new Dimension(17, 300);
    }

    public final Dimension getMinimumSize()
    {
        return new Dimension(17, 50);
    }

    public final void paint(Graphics g)
    {
        int h = getSize().height;
        
        if ( h <= 0 || !isVisible() )
        {
            return;
        }
        
        // The back buffer is rebuilt only when missing or when the height changed; its width is
        // fixed at 17.
        if ( buffer == null || h != barHeight )
        {
            buffer = createImage(17, h);
            bufferGraphics = buffer.getGraphics();
        }
        barHeight = h;
        paintBar(bufferGraphics);
        g.drawImage(buffer, 0, 0, this);
    }

    private final void paintBar(Graphics g)
    {
        int h = barHeight;
        
        int barHeightMinusButtons = h - 2 * arrowSize;

        g.setColor(backgroundColor);
        g.fillRect(0, 0, barWidth, h);
        g.setColor(foregroundColor);
        drawButton(g, 0, 0, barWidth, arrowSize, upEnabled);
        drawButton(g, 0, h - arrowSize, barWidth, arrowSize, downEnabled);
        drawArrow(g, Color.black, 0, 0, barWidth, arrowSize, true);
        drawArrow(g, Color.black, 0, h - arrowSize, barWidth, arrowSize, false);
        
        int span = total - minValue;
        // The thumb length is the visible share of the track, with a floor of 10 pixels. Example:
        // a 268-pixel track (300 minus two 16-pixel arrows), visible 20, total 100 and min 0 give
        // 268 * 20 / 100 = 53.
        thumbSize = (barHeightMinusButtons * visibleAmount) / span;
        
        if ( thumbSize < 10 )
        {
            thumbSize = 10;
        }
        
        if ( dragMode == 3 )
        {
            thumbTop = dragThumbY;
        } else
        if ( maxValue > minValue )
        {
            // Places the thumb in proportion within the track less its own length. Example: track
            // 268, thumb 53 and value 40 in the range 0..80 give 16 + 215 * 40 / 80 = 123.
            thumbTop = arrowSize + ( ( ( barHeightMinusButtons - thumbSize ) * ( value - minValue ) ) / ( maxValue - minValue ) );
        } else
        {
            thumbTop = arrowSize;
        }
        
        // These two clamps keep the thumb between the arrows when a drag position or the 10-pixel
        // minimum would push it past them.
        if ( thumbTop > barHeight - arrowSize - thumbSize )
        {
            thumbTop = barHeight - arrowSize - thumbSize;
        }
        
        if ( thumbTop < arrowSize )
        {
            thumbTop = arrowSize;
        }
        g.setColor(foregroundColor);
        drawButton(g, 0, thumbTop, barWidth, thumbSize, true);
        g.setColor(Color.white);
        g.drawLine(barWidth - 1, 0, barWidth - 1, barHeight);
    }

    /**
     * Only the visible amount is floored at zero. pageStep becomes visible - 1, so a page moves
     * one line less than a full view. Example: setValues(0, 20, 0, 100) gives maxValue 80,
     * pageStep 19 and total 100. The value is stored without clamping and without notifying the
     * listener.
     */
    public final void setValues(int newValue, int visible, int min, int max)
    {
        visibleAmount = visible < 0 ? 0 : visible;
        pageStep = visible - 1;
        total = max;
        maxValue = max - visible;
        minValue = min;
        value = newValue;
        repaint();
    }

    public final void drawArrow(Graphics g, Color color, int x, int y, int w, int h, boolean up)
    {
        int halfWidth = w / 2;
        int halfHeight = h / 2;
        
        int centerX = x + halfWidth;
        int centerY = y + halfHeight;
        g.setColor(color);

        if ( up )
        {
            int xs[] = { centerX - 3, centerX + 3, centerX };
            int ys[] = { (centerY + 1), (centerY + 1), (centerY - 2) };
            g.fillPolygon(xs, ys, 3);
            g.drawPolygon(xs, ys, 3);
        } else
        {
            int xs[] = { centerX - 3, centerX + 3, centerX };
            int ys[] = { (centerY - 2), (centerY - 2), (centerY + 1) };
            g.fillPolygon(xs, ys, 3);
            g.drawPolygon(xs, ys, 3);
        }
    }

    /**
     * Skips the default clear-before-paint, so the buffered image replaces the old picture in one
     * draw.
     */
    public final void update(Graphics g)
    {
        paint(g);
    }

    public final void mouseEntered(MouseEvent e)
    {
    }

    public final void mouseExited(MouseEvent e)
    {
        IdleTimeoutDialog.touch();
    }

    public final void setAdjustmentListener(AdjustmentListener l)
    {
        listener = l;
    }

    /**
     * When raised, draws offset black, highlight and gray outlines one pixel apart for a bevel,
     * then fills the inside. Otherwise it draws a flat light-gray box with one gray border, which
     * is how a pressed arrow appears.
     */
    public static final void drawButton(Graphics g, int x, int y, int w, int h, boolean raised)
    {
        if ( raised )
        {
            g.setColor(Color.black);
            g.drawRect(x + 1, y + 1, w - 2, h - 2);
            g.drawRect(x + 2, y + 2, w - 3, h - 3);
            g.setColor(highlightColor);
            g.drawRect(x, y, w - 2, h - 2);
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
            g.setColor(Color.gray);
            g.drawRect(x + 2, y + 2, w - 4, h - 4);
            g.setColor(Color.lightGray);
            g.fillRect(x + 2, y + 2, w - 4, h - 4);
        } else
        {
            g.setColor(Color.lightGray);
            g.fillRect(x, y, w, h);
            g.setColor(Color.gray);
            g.drawRect(x, y, w - 1, h - 1);
        }
    }
}
