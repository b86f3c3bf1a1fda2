/*
 * Runs an idle countdown as a static state machine: 0 times inactivity, 1 shows the dialog, 2 sets
 * status 2 after saving the previous status, and 3 sets status 3. Each checkIdle call compares the
 * time since stateStart with periodMillis, warnDelay or logoutDelay for the current state and
 * advances one step. touch records activity by restarting the timer and, unless suspended, closing
 * the dialog. The dialog instance is created on entry to state 1, and suspend and
 * enterWarningState write into its message area, so they rely on it existing. dismiss puts back
 * the saved status and returns to state 0.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class IdleTimeoutDialog extends BaseDialog implements MouseListener, KeyListener, ActionListener
{
    /**
     * The most recently constructed dialog; touch clears it after dismissing.
     */
    private static IdleTimeoutDialog instance;

    private static int ownerIds[] = new int[] { 437 };
    private TextArea messageArea = new TextArea(Resources.getString(438), 3, 40, TextArea.SCROLLBARS_VERTICAL_ONLY);
    public  Button okButton = new Button(Resources.getString(437));
    /**
     * While true, key presses, the mouse leaving the dialog and touch do not close it; in state 2
     * checkIdle clears it once graceWindow has passed.
     */
    private static boolean suspended;
    /**
     * All delays are in milliseconds: 2 minutes of grace, a 1-hour period, 1 minute before status
     * 2 and 20 more minutes before status 3 by default.
     */
    private static long graceWindow = 120000;

    public static long periodMillis = 3600000;
    private static long warnDelay = 60000;
    private static long logoutDelay = 1200000;

    /** Current countdown state machine value. */
    public static int state;
    private static long stateStart;
    public static int savedStatus = StatusIcons.statusOnline;

    /** Resets the logout countdown. */
    public final static void touch()
    {
        // an open dialog is closed unless the status is suspended
        if (state > 0)
        {
            if (suspended) {
                // ignore
            } else {
                if (instance!=null) {
                    instance.dismiss();
                    instance = null;
                }
                state = 0;
            }
        }
        // The timer restarts even when suspended, so activity in state 2 pushes the switch to
        // state 3 back.
        stateStart = System.currentTimeMillis();
    }



    /**
     * Accepts 10 through 240 inclusive, the same range setPeriodMinutes clamps to.
     */
    public final static boolean isValidMinutes(int minutes)
    {
        if (minutes < 10) return false;
        if (minutes > 240) return false;
        return true;
    }



    public final static void suspend(boolean show)
    {
        suspended = show;
        // The state is set to 2 before the status change, so a dismiss from here on restores
        // savedStatus.
        state = 2;
        stateStart = System.currentTimeMillis();
        // Away statuses are not saved, so dismiss restores the last status that is not away.
        if (!User.isAwayStatus(Session.statusCode))
        {
            savedStatus = Session.statusCode;
        }
        Session.current.setStatus(2);

        instance.messageArea.setText(Resources.getString(439));
    }



    /** Parses the five comma-separated timeout values, given in seconds. */
    public final static void loadTimeouts(String s)
    {
        String [] values = Resources.splitChar(s, ',');
        // A count other than five is only logged; parsing still goes on, so a missing or
        // non-numeric value throws after the earlier fields have been set.
        if (values.length != 5)
        {
            DebugLog.logQa("Boo", "Gawiwaj");
        }
        // Values are in seconds, in the order period, warn, logout, grace, Session.timeoutMillis.
        // 1000L keeps the product long, so 3600 becomes 3600000 ms without int overflow.
        periodMillis    = 1000L * Integer.parseInt(values[0]);
        warnDelay       = 1000L * Integer.parseInt(values[1]);
        logoutDelay     = 1000L * Integer.parseInt(values[2]);
        graceWindow     = 1000L * Integer.parseInt(values[3]);
        Session.timeoutMillis = 1000L * Integer.parseInt(values[4]);
    }

    public final void mouseClicked(MouseEvent e)
    {}

    public final void mousePressed(MouseEvent e)
    {}

    protected final void dismiss()
    {
        // restore the status saved before suspending
        if (state >= 2) {
            Session.current.setStatus(savedStatus);
        }
        state = 0;
        stateStart = System.currentTimeMillis();
        suspended = false;
        dispose();
    }



    public IdleTimeoutDialog()
    {
        super(Resources.getString(454), "g13");

        // instance is set first so suspend and enterWarningState can reach this dialog's message
        // area.
        instance = this;
        messageArea.setEditable(false);
        messageArea.setFont(AppSettings.fontPlain5);

        Panel buttons = new Panel();
        buttons.add(okButton);

        setLayout(new BorderLayout(4, 4));
        add(messageArea, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        okButton.requestFocus();
        okButton.addActionListener(this);
        okButton.addKeyListener(this);
        messageArea.addKeyListener(this);
        addKeyListener(this);
        okButton.addMouseListener(this);
        addMouseListener(this);
        pack();
        centerOnScreen();
        setVisible(true);
    }



    public final void mouseReleased(MouseEvent e)
    {}

    public final void keyTyped(KeyEvent e)
    {}

    /**
     * Any key closes the dialog unless suspended; the OK button in actionPerformed closes it even
     * then.
     */
    public final void keyPressed(KeyEvent e)
    {
        if (!suspended)
        {
            dismiss();
        }
    }

    public final static void setPeriodMinutes(int minutes)
    {
        // Out-of-range values are clamped rather than rejected: 5 becomes 10 (600000 ms) and 300
        // becomes 240 (14400000 ms), which still fits in an int.
        if (minutes < 10) minutes = 10;
        else if (minutes > 240) minutes = 240;
        periodMillis = 60000 * minutes;
    }



    public final void mouseEntered(MouseEvent e)
    {}

    public final void mouseExited(MouseEvent e)
    {
        if (!suspended)
        {
            dismiss();
        }
    }

    public final void keyReleased(KeyEvent e)
    {}

    public final void actionPerformed(ActionEvent e)
    {
        dismiss();
    }



    private final static void enterWarningState()
    {
        // checkIdle has no branch for state 3, so the status stays at 3 until dismiss or touch
        // resets the state.
        state = 3;
        stateStart = System.currentTimeMillis();
        Session.current.setStatus(3);
        instance.messageArea.setText(Resources.getString(440));
    }



    public final static void checkIdle()
    {
        // While a forward target is set, the countdown runs only if that target's presence is an
        // away status.
        if (TocClient.forwardTarget != null)
        {
            if (!User.isAwayStatus(TocClient.forwardTarget.presence))
            {
                return;
            }
        }
        // elapsed is measured from the last state change or touch, so each state's delay counts
        // from when that state began.
        long elapsed = System.currentTimeMillis() - stateStart;
        if (state == 0)
        {
            // Away and invisible statuses never start the countdown.
            if (User.isAwayStatus(Session.statusCode))
            {
                return;
            }
            if (Session.statusCode == StatusIcons.statusInvisible)
            {
                return;
            }
            // With the default 3600000 ms period, more than an hour in state 0 without a touch
            // opens the dialog.
            if (elapsed > periodMillis)
            {
                state = 1;
                stateStart = System.currentTimeMillis();
                // show the dialog and go into state 1
                new IdleTimeoutDialog();
            }
        }
        else if (state == 1)
        {
            if (elapsed > warnDelay)
            {
                // checkIdle passes false, so this path never sets suspended; the grace check below
                // only affects a suspend(true) made from elsewhere.
                suspend(false);
            }
        }
        else if (state == 2)
        {
            if (suspended && (System.currentTimeMillis() - stateStart) > graceWindow)
            {
                suspended = false;
            }
            if (elapsed > logoutDelay)
            {
                enterWarningState();
            }
        }
    }
}
