/*
 * Handles Ctrl+Shift key chords. When QA mode is on, the key code goes to DebugLog's debug
 * commands; otherwise, codes 115 to 123 open an EnterUinDialog.
 */
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

public class ShortcutKeyListener extends KeyAdapter
{
    public final void keyPressed(KeyEvent ev)
    {
        if (ev.isShiftDown() && ev.isControlDown())
        {
            int keycode = ev.getKeyCode();

            if (DebugLog.qaEnabled)
            {
                DebugLog.runDebugCommand(keycode);
            }
            else if(keycode >= 115 && keycode <= 123)
            {
                new EnterUinDialog(this,ev);
            }
            
        }
    }
}
