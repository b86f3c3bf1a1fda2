/*
 * Handles the debug log's buttons: the clear button empties the log area, and any other source
 * selects all of its text.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ClearOrSelectListener implements ActionListener {
    public final void actionPerformed(ActionEvent actionevent) {
        if (actionevent.getSource() == DebugLog.clearButton) {
            DebugLog.logArea.setText("");
        } else {
            DebugLog.logArea.selectAll();
        }
    }
}
