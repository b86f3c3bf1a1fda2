/*
 * Keeps a SplashPanel's off-screen buffer matching its size: on each resize to a non-empty size it
 * stores the new width and height and creates a new back image and graphics for drawing.
 */
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/* Recreates the panel's off-screen image and its graphics whenever the
 panel is resized to a non-empty size.
*/
     public class CanvasResizeListener extends ComponentAdapter {
     	public final SplashPanel canvas;
     	
		public CanvasResizeListener(SplashPanel canvas) {
			this.canvas = canvas;
		}

		public final void componentResized(ComponentEvent e) {
			try {
                Dimension d = canvas.getSize();
                // A zero or negative size keeps the previous buffer and dimensions.
                if (d.width <= 0 || d.height <= 0)
                    return;
                canvas.panelWidth = d.width;
                canvas.panelHeight = d.height;
                canvas.backImage = canvas.createImage(canvas.panelWidth, canvas.panelHeight);
                canvas.bufferGraphics = canvas.backImage.getGraphics();
			}
			
			catch (NullPointerException ex) {
				DebugLog.logLine(ex.toString());
			}
			catch (RuntimeException ex) {
				DebugLog.logException(ex);
			}
		}
	}
