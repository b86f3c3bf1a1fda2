import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * The main application window.
 */
public class MainWindow extends BaseDialog implements RefreshableById {

    /**
     * The menu currently associated with this window.
     */
    public MenuCommandHandler menuBar;
    
    /**
     * The layout used for switching between the main view and the login window.
     */
    public CardLayout cardLayout;
    
    /**
     * Cached reference to the singleton instance for event processing.
     */
    private static MainWindow instance;
    
    /**
     * True while the buddy list is shown, false while the login panel is shown.
     */
    public boolean inMainView;

    /**
     * User initiated close command.
     */
    protected final void close() {
        // In standalone mode the process exits at once when Session.state is 0 and otherwise asks
        // for confirmation. Outside standalone mode only shutdown runs and the process keeps
        // running.
        if (Start.standalone) {
            if (Session.state == 0) {
                System.exit(0);
            } else {
                new CancelConfirmDialog(this);
            }
        } else {
            shutdown();
        }
    }

    public MainWindow() {
        super(Resources.getString(270), "rgflower");
        menuBar = new MenuCommandHandler(this);
        cardLayout = new CardLayout();
        // Position comes from savedBounds or the default below.
        super.autoClose = false;
        dialogType = 1;
        // Kept so that restoreBounds can move a window that already exists.
        instance = this;

        if (AppSettings.useMenuBar) {
            menuBar.setFont(AppSettings.fontPlain4);
            setMenuBar(menuBar);
        }
        setBackground(AppSettings.colorLightGray2);

        if (savedBounds != null) {
            setBounds(savedBounds);
        } else {
            Dimension screen = getToolkit().getScreenSize();
            // Default: x 20, width 156, top at 15% and height at 70% of the screen. On a
            // 1000-pixel screen that gives y 150 and height 700; multiplying first keeps integer
            // precision.
            setBounds(20, screen.height * 15 / 100, 156, screen.height * 70 / 100);
        }

        setLayout(cardLayout);
        setVisible(true);

        // The window always opens on the login panel.
        switchView(false);

        // These codes must match the ones handled in refresh.
        TaskRegistry.setTask(this, 1);
        TaskRegistry.setTask(this, 17);
        TaskRegistry.setTask(this, 18);
        TaskRegistry.setTask(this, 19);
        TaskRegistry.setTask(this, 26);
    }

    /**
     * User initiated close command.
     */
    public final void shutdown() {
        if (Session.current != null) {
            try {
                // A failing logout is ignored, so the panel is still destroyed and the window
                // disposed.
                Session.current.logout(false);
            } catch (RuntimeException e) {
            }
        }
        if (BuddyListPanel.instance != null) {
            BuddyListPanel.instance.destroy();
        }
        dispose();
        Start.frame = null;
    }

    /**
     * Handles events sent by TaskRegistry.
     * 
     * @param taskValue The task code being processed.
     */
    public final void refresh(int taskValue) {
        if (taskValue == 1) {
            if (Session.current.shouldGoOnline) {
                switchView(true);
                Statistics.instance.countLogin(this);
            } else {
                new DisclaimerDialog(this);
            }
        } else if (taskValue == 17) {
            switchView(false);
        } else if (taskValue == 18) {
            switchView(true);
        } else if (taskValue == 19) {
            setTitle(Session.selfBuddy.getLabel());
        } else if (taskValue == 26) {
            Start.activeApplet.reloadLanguage();
            LoginPanel.reset();
            if (BuddyListPanel.instance != null) {
                BuddyListPanel.instance.destroy();
            }
            switchView(false);
        }
    }

    /**
     * @param showBuddyList True to show the buddy list, false to show the login panel.
     */
    private final void switchView(boolean showBuddyList) {
        setEnabled(true);
        // Clears the previous card, so the single "card" child is the one shown.
        removeAll();

        if (showBuddyList) {
            add("card", BuddyListPanel.getInstance());
            setTitle(Session.selfBuddy.getLabel());
            menuBar.buildMenu(300);
            TaskRegistry.runTask(16);
        } else {
            add("card", LoginPanel.getInstance());
            setTitle(Resources.getString(270));
            menuBar.buildMenu(303);
            TaskRegistry.runTask(15);
            if (BuddyListPanel.instance != null) {
                BuddyListPanel.instance.clearContacts();
            }
        }

        cardLayout.show(this, "card");
        validate();
        inMainView = showBuddyList;
    }

    /**
     * Window bounds to apply when the window is created.
     */
    private static Rectangle savedBounds = null;

    /**
     * Attempts to restore this window to the given position.
     * 
     * @param boundsString Comma-separated x, y, width and height.
     */
    public static final void restoreBounds(String boundsString) {
        // Expects at least four integers, e.g. "10,20,156,500". Fewer parts or a non-number
        // throws, and savedBounds is then left as it was.
        String[] nums = Resources.splitChar(boundsString, ',');

        Rectangle bounds = new Rectangle();
        bounds.x = Integer.parseInt(nums[0]);
        bounds.y = Integer.parseInt(nums[1]);
        bounds.width = Integer.parseInt(nums[2]);
        bounds.height = Integer.parseInt(nums[3]);
        savedBounds = bounds;

        // An existing window moves now; otherwise the constructor applies these bounds.
        if (instance != null) {
            instance.setBounds(savedBounds);
        }
    }
}
