import java.awt.Canvas;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class ConnectionDialog extends ButtonDialog implements ItemListener {

    private static ConnectionDialog current = null;
    private CheckboxGroup group = new CheckboxGroup();
    
    /**
     * All three boxes share one group, so exactly one option is ever selected.
     */
    private Checkbox defaultPortOption = new FontCheckbox(Resources.getString(373), group, AppSettings.probePorts);
    private Checkbox portOption = new FontCheckbox(Resources.getString(374), group, !AppSettings.probePorts && !AppSettings.isHttpTunnel());
    private Checkbox httpOption = new FontCheckbox(Resources.getString(372), group, !AppSettings.probePorts && AppSettings.isHttpTunnel());
    private LimitedTextField portField = new LimitedTextField(5, true);

    protected final void onConfirm() {
        // defaultPortOption is saved only once the custom value is accepted, so a rejected input changes
        // nothing.
        if (httpOption.getState())
            AppSettings.port = 11111;
        else if (portOption.getState()) {
            int i;
            try {
                i = Integer.parseInt(portField.getText());
            } catch (NumberFormatException e) {
                i = 0;
            }
            // Zero, a negative number or no number shows an error and leaves the dialog open.
            if (i <= 0) {
                new ErrorDialog(900, 874);
                return;
            }
            AppSettings.port = i;
        }
        AppSettings.probePorts = defaultPortOption.getState();
        dispose();
    }

    public ConnectionDialog() {
        super(Resources.getString(375), "prefs");
        super.dialogType = 8;
        // Only one connection dialog stays open at a time.
        if (current != null)
            current.dispose();
        current = this;
        super.contentPanel.setLayout(new GridLayout(3, 2));
        super.contentPanel.add(defaultPortOption);
        super.contentPanel.add(new Canvas());
        super.contentPanel.add(portOption);
        super.contentPanel.add(portField);
        super.contentPanel.add(httpOption);
        super.contentPanel.add(new Canvas());
        // Sets the field's enabled state to match the initial selection before any listener is
        // attached. The event argument is not read.
        itemStateChanged(null);
        // The field is prefilled only with a positive value that is not the fixed one.
        if (!AppSettings.isHttpTunnel() && AppSettings.port > 0)
            portField.setText("" + AppSettings.port);
        defaultPortOption.addItemListener(this);
        portOption.addItemListener(this);
        httpOption.addItemListener(this);
        // The HTTP option is disabled when not allowed but keeps its initial state, so it can
        // still start out selected.
        httpOption.setEnabled(AppSettings.fixedAllowed);

        pack();
        centerOnScreen();
        setVisible(true);
    }


    public final void itemStateChanged(ItemEvent e) {
        boolean enabled = portOption.getState();
        portField.setEnabled(enabled);
        if (enabled)
            portField.requestFocus();
    }
}
