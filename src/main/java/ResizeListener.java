import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

// Rebuilds the owner's buffer when it is resized.

public class ResizeListener extends ComponentAdapter
{
	public final ScrollableListPanel owner;

	// Method override.
	public final void componentResized(ComponentEvent e)
	{
		// Each resize rebuilds the owner's buffer to match the new size.
		owner.recreateBuffer();
	}

	public ResizeListener(ScrollableListPanel owner)
	{
		this.owner = owner;
	}
}
