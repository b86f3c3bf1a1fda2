import java.awt.Button;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener of a ButtonDialog's buttons. The action command is the button's resource id: OK (102)
 * and Yes (105) go to onConfirm, Cancel (103) and No (106) to the close path, any other id to onAction.
 */
public class ActionHandler implements ActionListener {

    public final ButtonDialog owner;

    public ActionHandler(ButtonDialog owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e) {
        int id = Integer.parseInt(e.getActionCommand());
        switch (id) {
        case 102:
        case 105:
            owner.onConfirm();
            break;
        case 103:
        case 106:
            owner.requestClose();
            break;
        default:
            owner.onAction(id, ((Button) e.getSource()).getLabel());
            break;
        }
    }
}
