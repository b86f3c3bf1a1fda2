/*
 * Canvas that draws one image centred and, when a colour is given, a one-pixel border. It reports
 * the constructor's size as both its minimum and preferred size. paint reads the current size on
 * each call, so the image stays centred after a resize.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

public class ImageCanvas extends Canvas
{
    private Image image = null;
    private Color borderColor;
    private Dimension minimumSize = new Dimension(10, 10);
    private Dimension preferredSize = new Dimension(100, 100);
    private int width = 0;
    private int height = 0;
    private int imageWidth = 0;
    private int imageHeight = 0;

    public ImageCanvas(int drawnWidth, int drawnHeight, Color border)
    {
        minimumSize = new Dimension(drawnWidth, drawnHeight);
        preferredSize = new Dimension(drawnWidth, drawnHeight);
        borderColor = border;
        setBackground(Color.lightGray);
    }

    public final void setImage(Image img)
    {
        image = img;
        repaint();
    }

    /** inherited Canvas.paint() */
    public final void paint(Graphics graphics)
    {
        width = getSize().width;
        height = getSize().height;

        if (image != null)
        {
            imageWidth = image.getWidth(this);
            imageHeight = image.getHeight(this);
            // Example: a 100x100 canvas with a 60x40 image draws it at (20, 30). A larger image
            // gets negative offsets and is cropped evenly. Passing this as the observer lets AWT
            // repaint once more of the image has loaded.
            graphics.drawImage(image, (width - imageWidth) / 2, (height - imageHeight) / 2, this);
        }

        if (borderColor != null)
        {
            graphics.setColor(borderColor);
            // Uses width - 1 and height - 1 so the right and bottom edges fall inside the
            // component.
            graphics.drawRect(0, 0, width - 1, height - 1);
        }
    }

    public final Dimension getPreferredSize()
    {
        return preferredSize;
    }

    public final Dimension getMinimumSize()
    {
        return minimumSize;
    }
}
