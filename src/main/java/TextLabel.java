/*
 * Draws one string in AppSettings.fontPlain5 and reports a size of the measured text width plus 4
 * px by the font size plus 4 px.
 */
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Single-line label, sized to its text in AppSettings.fontPlain5.
 */
public class TextLabel extends Canvas
{
    private String text;

    /**
     * Shared by all labels and overwritten by each constructor.
     */
    private static FontMetrics metrics = null;
    /**
     * Stays 0 when no metrics are available, so the preferred width falls back to 4.
     */
    private int textWidth = 0;
    private static int lineHeight = AppSettings.fontPlain5.getSize();
    private static Font textFont = AppSettings.fontPlain5;



    public TextLabel(int messageId)
    {
        this(Resources.getString(messageId));
    }



    public TextLabel(String text)
    {
        this.text = text;
        setFont(textFont);
        metrics = getFontMetrics(textFont);
        if (metrics != null)
        {
            this.textWidth = metrics.stringWidth(text);
        }
    }



    public final void paint(Graphics g)
    {
        // The baseline is one font size plus 1 down and 3 px in: a 10-point font gives a baseline
        // at 11 in a 14 px tall label.
        g.drawString(this.text, 3, 1 + lineHeight);
    }



    public final Dimension getPreferredSize()
    {
        return new Dimension(textWidth + 4, lineHeight + 4);
    }



    public final Dimension getMinimumSize()
    {
        // The label asks for no less than its preferred size.
        return getPreferredSize();
    }
}
