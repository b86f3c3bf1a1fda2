import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Canvas button showing an image, underlined lines of text, or an empty bordered box
 */
public class ImageButton extends Canvas implements MouseListener {
  //the image in the button
  private Image image = null;

  //(or it has a label, or text)
  private String label = null;

  //if not null, draw border this color
  private Color borderColor = null;
  private String lines[] = null;
  private int width = 0;

  //size of button
  private int height = 0;

  //actual width of the image
  private int imageWidth = 0;

  //actual height of image
  private int imageHeight = 0;

  //true if currently pushed down view
  private boolean pressed = false;

  private RefreshableById listener = null;
  private int listenerId;
  private Dimension minSize = new Dimension(10,10);
  private Dimension preferredSize = new Dimension(100,100);

  //the default cursor
  public static final Cursor  defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
  public static final Cursor  handCursor = new Cursor(Cursor.HAND_CURSOR);

  //stretch the image to full width and use a rounded pressed frame
  private boolean roundedStyle;

  /**
   * Attach an object to listen for button events
   */
  public final void setListener(RefreshableById target, int id) {
    listener = target;
    listenerId = id;
    // Mouse events, and with them clicks and the hand cursor, arrive only after a listener is set.
    this.addMouseListener(this);
  }
  /**
   * dummy for MouseListener
   */
  public final void mouseClicked(MouseEvent evt) {}
  public final void mousePressed(MouseEvent evt)   {
    pressed = true;
    repaint();
  }

  /**
   * create a button with no image but containing underlined lines of text,
   * split at '^'. Effect is like a hotlink.
   */
  public ImageButton(int textId, int lineCount) {
    // The height gives 16 pixels to each of the lineCount lines, matching the 16-pixel line spacing in
    // paint.
    this(0,null,142,16*lineCount,false);
    lines = Resources.splitTokens(""+textId,"^");
  }
  public final void mouseReleased(MouseEvent evt)  {
    pressed = false;
    repaint();
    // AWT sends the release to the component that got the press, so this fires even after dragging
    // off the button.
    listener.refresh(listenerId);
  }

  /**
   * create empty box with given border color
   */
  public ImageButton(int borderSizeX, int borderSizeY, Color color) {
    this(0,null,borderSizeX,borderSizeY,false);
    borderColor = color;
  }
  public ImageButton(int resourceId, String imageLabel, int sizeX, int sizeY, boolean expanding) {
    minSize = new Dimension(sizeX,sizeY);
    preferredSize = new Dimension(sizeX,sizeY);
    roundedStyle = expanding;

    // can have text label and no image
    if (imageLabel!=null) {
      image = Start.loadGif(imageLabel);
    }

    // label comes from a Resource string
    if (resourceId>0) {
      label = Resources.getString(resourceId);
    }
  }

  /**
   * Centers the image and the text in the canvas
   */
  public final void paint(Graphics g) {
    width  = this.getSize().width;
    height = this.getSize().height;

    // if there is an image
    if (image != null) {
      // Both are -1 while the image is still loading. Passing this as observer repaints the button
      // once it has loaded.
      imageWidth = image.getWidth(this);
      imageHeight = image.getHeight(this);

      // For example, a 100-wide canvas and a 60-wide image give xPos 20.
      int xPos = (width - imageWidth) / 2;
      int yPos = (height - imageHeight) / 2;

      if (roundedStyle) { // stretch image to full width
        // Stretches only horizontally; the image height is kept.
        g.drawImage(image, 0, yPos, width, imageHeight, this);
      }
      else {
        g.drawImage(image, xPos, yPos, this);
      }
      // The pressed frame is two nested rectangles, so it is 2 pixels thick.
      if (pressed) {
        g.setColor(Color.blue);
        if (roundedStyle) {
          g.drawRoundRect(0, yPos, width-1, imageHeight-1, 22, 12);
          g.drawRoundRect(1, yPos+1, width-3, imageHeight-3, 22, 12);
        }
        else {
          g.drawRect(xPos, yPos, imageWidth - 1, imageHeight - 1);
          g.drawRect(xPos + 1, yPos + 1, imageWidth - 3, imageHeight - 3);
        }
      }
      if (label != null) {
        g.setFont(AppSettings.labelFont);
        int labelWidth = g.getFontMetrics().stringWidth(label);
        int labelX = (width - labelWidth) / 2;
        // The label uses a fixed baseline of 17 and is not centred vertically.
        g.drawString(label,labelX,17);
      }
    } else if (lines!=null) {
      g.setColor(pressed ? Color.cyan : Color.blue);
      for(int line_index=0; line_index<lines.length; line_index++) {
        int lineWidth = g.getFontMetrics().stringWidth(lines[line_index]);
        int startX = (width-lineWidth)/2;
        // Baselines fall at 14, 30, 46 and so on. Each underline sits 1 pixel below its baseline.
        int baseline = line_index*16+14;
        g.drawString(lines[line_index],startX,baseline);
        g.drawLine(startX,baseline+1,startX+lineWidth,baseline+1);
      }
    }
    if (borderColor!=null) {
      g.setColor(borderColor);
      // drawRect covers width+1 pixels, so subtracting 1 keeps the border inside the canvas.
      g.drawRect(0,0,width-1,height-1);
    }
  }

  /**
   * Show the hand cursor over the button
   */
  public final void mouseEntered(MouseEvent evt) {
    this.setCursor(handCursor);
  }

  public final void mouseExited(MouseEvent evt) {
    this.setCursor(defaultCursor);
    IdleTimeoutDialog.touch();
  }

  public final Dimension getPreferredSize() {
    return preferredSize;
  }
  public final void setImage(Image img) {
    image = img;
    repaint();
  }
  public final Dimension getMinimumSize() {
    return minSize;
  }
}
