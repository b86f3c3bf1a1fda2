/*
 * Forwards AWT window events to the BaseDialog it was built for, keeping the owner's active and
 * iconified flags current and calling its on* hooks. When Statistics.instance exists, activation
 * adds the owner to it, and deactivation or closing removes it.
 */
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

public class DialogWindowListener
	implements WindowListener
{
    public final BaseDialog owner;

    public DialogWindowListener(BaseDialog owner)
    {
    	this.owner = owner;
    }


    public final void windowDeactivated(WindowEvent e)
    {
        owner.active = false;
        if (Statistics.instance != null) {
           Statistics.instance.removeWindow(owner);
        }
    }

   public final void windowClosing(WindowEvent e)
    {
          // Only notifies the owner; nothing is disposed here, so whether the window closes
          // depends on onClosing.
          owner.onClosing();
    }

   public final void windowOpened(WindowEvent e)
    {    }

    public final void windowClosed(WindowEvent e)
    {
        owner.active = false;
         if (Statistics.instance != null) {
           Statistics.instance.removeWindow(owner);
        }
        owner.onClosed();
    }

   public final void windowDeiconified(WindowEvent e)
    {
        owner.iconified = false;
    }

   public final void windowActivated(WindowEvent e)
    {
        // active is set before onActivated runs, so the hook already sees true.
        owner.active = true;
        owner.onActivated();
         if (Statistics.instance != null) {
           Statistics.instance.addWindow(owner);
        }
    }

    public final void windowIconified(WindowEvent e)
    {
        owner.iconified = true;
        owner.onIconified();
    }


  }
