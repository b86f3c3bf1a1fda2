import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;

/**
 * A panel with a two-tone outline and an optional caption painted over its top edge.
 */
public class LabeledPanel extends Panel
{
	/** Size from the last call to setBounds. */
	public int width = 0, height = 0;

	/** The caption to display. */
	private String label = null;

	/**
	 * A single Insets object shared by every instance and returned as is from getInsets.
	 */
	private static Insets borderInsets;
	static {
		int px = 10;
		borderInsets = new Insets(px, px, px, px);
	}

	/** Overrides {@link java.awt.Container#getInsets()},
	 * leaving room for the gray border. */
	public final Insets getInsets()
	{
		return borderInsets;
	}

	// Method override.
	public final void paint(Graphics graphics)
	{
		if (!isVisible()) return;

		int w = width, h = height;
		// The outline starts at y 3 or 4, leaving the top band for the caption.
		h -= 6;

		// Draw "outline"
		graphics.setColor(Color.white);
		graphics.drawRect(1, 4, w-2, h-2);
		graphics.setColor(Color.gray);
		graphics.drawRect(0, 3, w-2, h-2);

		// Draw label
		if (label != null) {
			graphics.setFont(AppSettings.labelFont);
			FontMetrics fm = graphics.getFontMetrics();
			graphics.setColor(Color.lightGray);
			graphics.fillRect(5, 0, fm.stringWidth(label) + 1, 10);
			graphics.setColor(Color.black);
			graphics.drawString(label, 6, 7);
		}
	}

	// Method override.
	public final void update(Graphics g)
	{
		// Skips the background clear and paints directly.
		paint(g);
	}

	// Method override.
	public final void setBounds(int x, int y, int width, int height)
	{
		// The size is cached so that paint can use it without querying the component.
		super.setBounds(x, y, width, height);
		this.width = width;
		this.height = height;
	}
}
