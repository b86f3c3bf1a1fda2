import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The sign-on screen, one instance shown as a card by MainWindow or the embedded applet: the
 * login progress (SplashPanel) above account, password, sign on, cancel and the connection
 * settings. Signing on here is the only place a Session is started.
 */
public class LoginPanel extends Panel implements ActionListener, RefreshableById {

    /** The account last given (param "uin") or signed on with. */
    public static String savedUser = null;

    /** Password of a pending auto-login (param or JavaScript "al"); used once. */
    private static String autoLogin = null;

    private static LoginPanel instance = null;

    private SplashPanel splash = new SplashPanel();
    private TextField accountField = new LimitedTextField(10, 64);
    private TextField passwordField = new TextField(10);
    private Button signOnButton = AppSettings.createButton(Resources.getString(270));
    private Button cancelButton = AppSettings.createButton(Resources.getString(103));
    private Button settingsButton = AppSettings.createButton(Resources.getString(375));

    public static final LoginPanel getInstance() {
        if (instance == null)
            instance = new LoginPanel();
        return instance;
    }

    /** Drops the panel so the next getInstance builds it with the current texts. */
    public static final void reset() {
        if (instance != null)
            TaskRegistry.removeTask(instance);
        instance = null;
    }

    public static final void setSavedUser(String user) {
        savedUser = user;
        if (instance != null)
            instance.accountField.setText(user);
    }

    public static final String getUserForLogin() {
        if (instance != null)
            return instance.accountField.getText().trim();
        return savedUser != null ? savedUser : "";
    }

    /** Signs on with the given password at once if the panel is up, or when it is next shown. */
    public static final void setAutoLogin(String password) {
        autoLogin = password;
        if (instance != null)
            instance.runAutoLogin();
    }

    private LoginPanel() {
        passwordField.setEchoChar('*');
        if (savedUser != null)
            accountField.setText(savedUser);

        Panel form = new Panel(new GridLayout(0, 1));
        form.add(new Label(Resources.getString(115)));
        form.add(accountField);
        form.add(new Label(Resources.getString(486)));
        form.add(passwordField);
        form.add(signOnButton);
        form.add(cancelButton);
        form.add(settingsButton);

        setLayout(new BorderLayout());
        add(splash, BorderLayout.CENTER);
        add(form, BorderLayout.SOUTH);

        accountField.addActionListener(this);
        passwordField.addActionListener(this);
        signOnButton.addActionListener(this);
        cancelButton.addActionListener(this);
        settingsButton.addActionListener(this);
        updateForm();

        // 13: the session went idle or is going down; 15: the login card is shown.
        TaskRegistry.setTask(this, 13);
        TaskRegistry.setTask(this, 15);
    }

    /** Clears the password, opens the form again when no session is left, and runs a pending auto-login. */
    public final void resetPassword() {
        passwordField.setText("");
        updateForm();
        runAutoLogin();
    }

    public final void refresh(int id) {
        if (id == 15) {
            resetPassword();
            (accountField.getText().length() == 0 ? accountField : passwordField).requestFocus();
        }
        else
            updateForm();
    }

    public final void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == cancelButton) {
            // The logout thread stops the login and clears the session; task 13 opens the form.
            if (Session.loggingIn)
                Session.current.logout(false);
        }
        else if (source == settingsButton)
            new ConnectionDialog();
        else
            signOn();
    }

    private final void signOn() {
        String uin = accountField.getText().trim();
        String password = passwordField.getText();
        if (uin.length() == 0 || password.length() == 0) {
            Start.playSound("af10");
            (uin.length() == 0 ? accountField : passwordField).requestFocus();
            return;
        }
        savedUser = uin;
        new Session(uin, password).startSession();
        // startSession may refuse (no host, expired, still going down); then the form stays open.
        updateForm();
    }

    private final void runAutoLogin() {
        if (autoLogin == null || autoLogin.length() == 0 || Session.state != 0)
            return;
        passwordField.setText(autoLogin);
        autoLogin = null;
        signOn();
    }

    /** The form is open while there is no session (state 0); cancel works during a login. */
    private final void updateForm() {
        boolean idle = Session.state == 0;
        accountField.setEnabled(idle);
        passwordField.setEnabled(idle);
        signOnButton.setEnabled(idle);
        settingsButton.setEnabled(idle);
        cancelButton.setEnabled(Session.loggingIn);
    }
}
