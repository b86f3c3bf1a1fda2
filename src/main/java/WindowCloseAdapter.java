import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

// Disposes a window when it is closed.

public class WindowCloseAdapter extends WindowAdapter
{
	/**
	 * Disposes the window instead of just hiding it, releasing its native resources.
	 */
	public final void windowClosing(WindowEvent e)
	{
		((Window) e.getSource()).dispose();
	}
}
