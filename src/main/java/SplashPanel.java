import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;

/**
 * Background panel shown while the program is connecting,
 * with an image and a status line.
 */
public class SplashPanel extends Panel implements RefreshableById
{
	/** The background image may be painted on this offscreen buffer. */
	public Image backImage = null;

	/** For {@link #backImage}. */
	public Graphics bufferGraphics = null;

	/** Panel width, cached at layout time. */
	public int panelWidth;

	/** @see #panelWidth */
	public int panelHeight;

	/** The background image, if it could be loaded. */
	private Image image;

	/** A reference to the updater thread; null when inactive. */
	public ProgressRepainter loaderThread = null;

	/** The status line; null hides the status area. */
	private String statusText = null;

	/** For now, used for subtle flashing color effect. */
	private int fadeRed = 0, fadeGreen = 0, fadeBlue = 0xff;

	/** The line drawn below the status text. */
	public static String footerText = "";

	public String[] messages = Resources.splitCommas("392");

	/**
	 * Synchronized with startLoader, so at most one ProgressRepainter is referenced at a time. The
	 * thread is interrupted, and the field is cleared.
	 */
	public final synchronized void stopLoader()
	{
		if (loaderThread != null) {
			loaderThread.interrupt();
			loaderThread = null;
		}
	}

	public final synchronized void startLoader()
	{
		// Calling this while a loader is running does nothing.
		if (loaderThread == null) {
			loaderThread = new ProgressRepainter(this);
			loaderThread.start();
		}
	}

	/** Method drawBufferImage.
	 * @param g Graphics
	 * @see #paint(Graphics) */
	private final void drawSplash(Graphics g)
	{
		final int statusAreaHeight = 40;
		int bottomY = panelHeight;

		g.setColor(AppSettings.colorGray3);
		g.fillRect(0, 0, panelWidth, panelHeight);

		if (image != null) {
			int imgWidth = image.getWidth(this);
			int imgHeight = image.getHeight(this);
			// A height of 0 or less, such as an image whose size is not yet known, ends painting
			// after the background fill, and the status text is skipped.
			if (imgHeight <= 0) return;

			float scaleFactor;
			// An image smaller in both dimensions is drawn centred at natural size. Otherwise it
			// is scaled by the smaller ratio. For example, 800x400 in a 400x300 panel gives
			// min(0.75, 0.5) = 0.5, so 400x200.
			if (imgHeight < panelHeight && imgWidth < panelWidth) {
			    g.drawImage(image, (panelWidth-imgWidth)/2, (panelHeight-imgHeight)/2, this);
			}
			else {
			    // scale down to fit the panel
			    scaleFactor = Math.min((float) panelHeight/imgHeight, (float) panelWidth/imgWidth);
			    imgHeight = (int) (scaleFactor * imgHeight);
			    imgWidth = (int) (scaleFactor * imgWidth);
			    g.drawImage(image, (panelWidth-imgWidth)/2, (panelHeight-imgHeight)/2, imgWidth, imgHeight, this);
			}
			// status area ends at the bottom of the image
			bottomY = (panelHeight + imgHeight) / 2;
		}

		// Status text at bottom
		if (statusText != null) {
			g.setFont(AppSettings.fontSmall2);
			final int lineWidth = g.getFontMetrics().stringWidth(statusText);
			final int lineHeight = g.getFontMetrics().getHeight();
			int linex = (panelWidth - lineWidth) / 2;

			g.setColor(AppSettings.colorGreenBright);
			g.fillRect(0, (bottomY-statusAreaHeight), panelWidth, statusAreaHeight);

			// for now, just some simple effects.
			fadeRed = (fadeRed + 25) % 255;
			fadeGreen = 0;
			g.setColor(new Color(fadeRed, fadeGreen, fadeBlue));
			g.drawString(footerText, linex, (bottomY-6));
			// The status line is drawn one text line above the footer.
			g.drawString(statusText, linex, (bottomY-6)-lineHeight);
		}
	}

	/** Constructs a new interface to the animated startup image.
	 * It displays only our image background color unless the file loads. */
	public SplashPanel()
	{
		setBackground(AppSettings.colorGray3);
		loadImage();
		// Registers for events 3, 4 and 9, which are handled in refresh.
		TaskRegistry.setTask(this, 3);
		TaskRegistry.setTask(this, 4);
		TaskRegistry.setTask(this, 9);
		addComponentListener(new CanvasResizeListener(this));
	}

	/// These methods override methods in Component class.

	/** @param g Uses image in double-buffered mode.
	 * @see #backImage */
	public final void paint(Graphics g)
	{
		// Draws into the offscreen buffer first, then copies it in one call.
		if (g == null) return;
		drawSplash( bufferGraphics );
		g.drawImage(backImage, 0,0, this);
	}

	/** Override prevents clearing the image and painting freshly. */
	public final void update(Graphics g)
	{
		// Skips the background clear, so each repaint is a single buffer copy.
		paint(g);
	}

	/** Loads the background image and repaints.
	 * @see #image */
	public final void loadImage()
	{
		try {
			// Only NullPointerException is caught. The image then stays null, and only the
			// background and status are drawn.
			image = Start.loadGif("loginback");
		} catch (NullPointerException eq) {
			DebugLog.logLine("showImage: " + eq);
		}

		repaint();
	}

	/** Refresh method, RefreshableById interface. */
	public final void refresh(int eventId)
	{
		int index;
		switch (eventId) {

		case 3:
			// loginStep indexes messages. Step 1 starts the animation thread, and step 2 gets "
			// (HTTP)" appended for the HTTP tunnel.
			index = Session.loginStep;
			if (index == 1) startLoader();
			String text = messages[index];
			if (index == 2 && AppSettings.isHttpTunnel()) {
				text = text + " (HTTP)";
			}
			setStatus(text);
			break;
		case 4:
			index = FlapConnection.attempt;
			// Attempt 0 leaves the status unchanged. Later attempts show messages[1] followed by
			// the attempt number.
			if (index == 0) return;
			setStatus(messages[1] + index);
			break;
		case 9:
			// Stops the animation and hides the status area.
			stopLoader();
			setStatus(null);
			break;
		}
	}

	/** Sets the status line and clears the footer. */
	public final void setStatus(String text)
	{
		this.statusText = text;
		// footerText is static, so clearing it here affects every splash panel.
		footerText = "";
		repaint();
	}
}
