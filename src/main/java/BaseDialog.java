import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.util.Vector;

/**
 * Top-level window of the program: the main window, the chat windows and every dialog. It is a
 * Frame, so it needs no owner window and can carry a menu bar. Every window stays in a list from
 * construction until dispose, so that closeAll can shut them when a session ends.
 */
public class BaseDialog extends Frame {

    /** Windows built and not yet disposed. */
    private static Vector openDialogs = new Vector();
    private static int lastDialogId = 0;

    /** Sequence number of this window, for the log. */
    public int dialogId;

    /** Set by each subclass straight after super(...): 1 main window, 2 chat, 3 search ... 9 lookup. */
    public int dialogType;

    /** Kept by DialogWindowListener. */
    public boolean active, iconified;

    /** Windows that clear this stay open through closeAll. */
    public boolean autoClose = true;

    /**
     * @param iconName image name of the window icon, without ".gif"; null for none.
     */
    public BaseDialog(String title, String iconName) {
        super(title);
        Image icon = Start.loadGif(iconName);
        if (icon != null)
            setIconImage(icon);
        addWindowListener(new DialogWindowListener(this));
        openDialogs.addElement(this);
        dialogId = ++lastDialogId;
    }

    /** The user closes the window (close box, Cancel or No). Subclasses that only hide override it. */
    protected void close() {
        dispose();
    }

    /** Window hooks, called by DialogWindowListener. */
    protected void onClosing() {
        close();
    }
    protected void onClosed() {}
    protected void onActivated() {}
    protected void onIconified() {}

    /** Places the window in the middle of the screen; call it after pack(). */
    public final void centerOnScreen() {
        Dimension size = getSize();
        setLocation((AppSettings.windowWidth - size.width) / 2, (AppSettings.windowHeight - size.height) / 2);
    }

    /** Called by ButtonDialog once its content and buttons are in place. */
    protected void layoutDialog() {
        validate();
    }

    /** Forgets the window before releasing it. */
    public void dispose() {
        openDialogs.removeElement(this);
        super.dispose();
    }

    /** Disposes every open window except those with autoClose cleared. */
    public static final void closeAll() {
        Object[] windows = openDialogs.toArray();
        for (int i = 0; i < windows.length; i++) {
            BaseDialog window = (BaseDialog) windows[i];
            if (window.autoClose)
                window.dispose();
        }
    }

    /** A disposed window; one the user closed is only hidden (a chat window keeps its session). */
    public boolean isClosed() {
        return !isDisplayable();
    }
}
