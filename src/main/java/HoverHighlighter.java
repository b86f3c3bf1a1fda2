/*
 * Colors a button cyan on mouse entry and gray on exit, but only while AppSettings.flagValues[10]
 * is set.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class HoverHighlighter extends MouseAdapter {
    public final void mouseEntered(MouseEvent evt){
        setHighlight(AppSettings.colorCyan, evt);
    }
    public final void mouseExited(MouseEvent evt){
        setHighlight(AppSettings.colorGray2, evt);
    }
    private final void setHighlight(Color c, MouseEvent evt){
        // Because the source is cast to Button, only Buttons can use this listener without a
        // ClassCastException.
        if (AppSettings.flagValues[10]){
            ((Button)evt.getSource()).setBackground(c);
        }
    }
}
