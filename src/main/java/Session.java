/**
 * Drives one login through numbered steps and keeps the connection's lifecycle state in static
 * fields that the rest of the client reads. startSession resets per-session values, moves to state
 * 1, starts a login watchdog and calls runLoginStep(1). Later steps arrive through runLoginStep,
 * each resetting the watchdog through scheduleTimeout, and step 6 moves to state 2 and starts a
 * keep-alive task. setState keeps loggingIn and online in line with state, and the error methods
 * read them: errors during login log out without keeping the list, errors while online show a
 * dialog and log out keeping it, and other states ignore them. cleanupSession tears down the
 * shared singletons and returns to state 0.
 */
public class Session extends BaseContact {
	/**
	 * In standalone mode a session start later than this value refuses to log in.
	 */
	private static long expiryMillis = 1051000000000L;

	// Indexed by the session state
	public static String[] stateNames = { "IDLE", "DOING_LOGIN",	"INIT_DONE", "GOING_DOWN", "KEEP_CLIST",	"DESTROY_APPLET" };

	public static User selfBuddy = null;
	public static int statusCode;
	public static boolean birthdayToday;
	public static boolean reconnecting;
	public static boolean alphaSession = false;
	public static boolean online = false;
	public static boolean loggingIn = false;
	public boolean stopRequested = false;
	public boolean clistKept = false;
	public boolean shouldGoOnline = false;
	public static long lastReceiveMillis = 0L;
	public static boolean exitOnCleanup = false;
	public static long timeoutMillis = 10000L;
	public static long sessionStartTime = System.currentTimeMillis();
	public int failCount = 0;
	public static String loginHost = "login.icq.com";
	public static int loginPort = 5190;

	public static String uin;
	public String password;
	public TocClient tocConnection;
	public BuddyList buddyList;

	public LoginTimeoutThread watchdog = null;
	public PostLoginTask keepAlive = null;
	public static int sessionNumber = 0;

	public static Session current;
	public static int loginStep = 0;

	/**
	 * An index into stateNames.
	 */
	public static int state = 0;

	/**
	 * The time the last error dialog was shown. Zero lets the next error show at once.
	 */
	private static long lastErrorMillis = 0L;

	public int retryDelay = 2000;
	/** The last watchdog time and the last privacy mode sent. */
	public int watchdogTime;
	public int currentStatus;
	private long startTime = System.currentTimeMillis();

	/**
	 * Gives the first step a 120000 ms (two minute) watchdog and clears the error throttle.
	 */
	private void beginLogin() {
		scheduleTimeout(1, 120000);
		lastErrorMillis = 0L;
		FlapConnection.connected = false;
		if (AppSettings.probePorts) new AutoConnectThread().start();
		else FlapConnection.reset();
	}

	/**
	 * Dialogs are closed and the buddy list is cleared before the singletons are set to null.
	 * setState(0) then runs task 13, and the process exits only if exitOnCleanup is set.
	 */
	public final void cleanupSession() {
		DebugLog.logLine("..... Session.cleanupSession: session=null, closeAll");
		BaseDialog.closeAll();
		selfBuddy = null;
		tocConnection = null;
		buddyList = null;

		if (DbRelay.instance != null)
			DbRelay.instance.destroy();

		if (TocClient.instance != null)
			TocClient.instance.session = null;

		if (BuddyList.instance != null)
			BuddyList.instance.clear();

		DbRelay.instance = null;
		BuddyList.instance = null;
		current = null;
		this.setState(0);
		if (exitOnCleanup)
			System.exit(0);
	}

	/**
	 * Assigns state directly, so unlike setState it neither runs task 13 nor clears loginStep.
	 */
	public static final void resetSessionState() {
		state = 0;
		alphaSession = false;
		exitOnCleanup = false;
		sessionStartTime = System.currentTimeMillis();
		lastErrorMillis = 0L;
		selfBuddy = null;
		current = null;
	}

	/**
	 * Ignored unless state is 1. step must be 1..6, because it also indexes timestamps[step - 1].
	 * The step is kept in loginStep, which error reporting uses to tell early failures from
	 * late ones.
	 */
	public final synchronized void runLoginStep(int step) {
		if (!loggingIn) return;
		DebugLog.log('8', "..... Login step " + step);
		loginStep = step;
		TaskRegistry.runTask(3);
		if (FlapConnection.active != null) {
			FlapConnection.active.timestamps[step - 1] = System.currentTimeMillis();
		}

		switch (step) {
		case 1:
			beginLogin();
			break;

		case 2:
			startLoginPhase2();
			break;

		case 3:
			doTocLogin();
			break;

		case 4:
			loadBuddyList();
			break;

		case 5:
			finishLogin();
			break;
		case 6:
			completeLogin();
			break;
		}
	}

	/**
	 * When goOnline is off it runs task 18 and returns before the watchdog reset and resendState.
	 */
	private void finishLogin() {
		if (!AppSettings.goOnline) {
			DebugLog.logQa("Login", "Login done.\nNot going online");
			TaskRegistry.runTask(18);
			return;
		}

		// reservedO forces a fixed set of flags and the online status before the state is sent.
		if (AppSettings.reservedO) {
			AppSettings.flagValues[1] = false;
			AppSettings.flagValues[2] = true;
			AppSettings.flagValues[12] = true;
			AppSettings.flagValues[31] = true;
			statusCode = StatusIcons.statusOnline;
		}

		scheduleTimeout(5, 20000);
		Statistics.instance.snapshot = Statistics.takeSnapshot();

		// shouldGoOnline is set here and is never cleared anywhere in this class.
		if (AppSettings.flagValues[12] || AppSettings.silentMode || alphaSession)
			shouldGoOnline = true;

		tocConnection.resendState();

		if (alphaSession) {
			AppSettings.flagValues[15] = true;
			AppSettings.flagValues[6] = true;
			AppSettings.flagValues[7] = true;
			AppSettings.flagValues[10] = true;
			AppSettings.flagValues[12] = true;
			AppSettings.flagValues[31] = true;
		}
	}

	/**
	 * uin is static, so creating a Session replaces the number every other instance sees.
	 */
	public Session(String uin, String password) {
		current = this;
		Session.uin = uin;
		this.password = password;
	}

	/**
	 * Returns with no state change when no server host is set, in standalone mode after expiry, or
	 * while the state is 3.
	 */
	public final void startSession() {
		if (StringUtil.isNullOrBlank(FlapConnection.serverHost)) {
			new ErrorDialog(801, 809);
			return;
		}

		sessionStartTime = System.currentTimeMillis();
		if (Start.standalone) {
            long left = expiryMillis - sessionStartTime;
            DebugLog.logLine("Left: " + (left/1000) + "s " + (left/60000) + "m " + (left/3600000) + "h. " + "0=" + startTime + " 2m=" + (startTime + 120000) + "L 5m=" + (startTime + 300000) + "L 5d=" + (startTime+432000000L) + "L 11d=" + (startTime+1000000000L) );
			if (left < 0) {
				new MessageDialog(Resources.getString(398), Resources.getString(399), "af11", "error");
				return;
			}
		}
		// sessionStartTime has already been updated even when this return is taken.
		if (state == 3) return;
		DebugLog.logLine("=============== New session #" + sessionNumber + ". UIN=" + uin + "===============");
		new Statistics();
		Statistics.instance.lastErrorCode = 0;
		// selfBuddy is the row that ContactListView draws as the number row.
		selfBuddy = new User(uin, StatusIcons.statusOnline);
		alphaSession = TocClient.isAlphaNumericName(uin);
		AppSettings.hasAlphaSession |= alphaSession;
		reconnecting = false;
		birthdayToday = false;

		// State 1 has to be set first: runLoginStep returns at once unless loggingIn is true.
		this.setState(1);
		// The watchdog has to exist before step 1, because beginLogin calls scheduleTimeout, which
		// uses it.
		watchdog = new LoginTimeoutThread(this);
		watchdog.start();
		this.runLoginStep(1);
	}

	public final void stopLogin() {
		DebugLog.logLine("..... Session.stopLogin");
		FlapConnection.cleanup();
		TaskRegistry.runTask(9);
	}

	/**
	 * Does nothing until login has created selfBuddy and the connection; it then keeps statusCode
	 * and the own presence equal.
	 */
	public final void setStatus(int status) {
		if (selfBuddy != null && tocConnection != null) {
			Session.statusCode = selfBuddy.presence = status;
			tocConnection.applyStatus(status);
			TaskRegistry.runTask(5);
		}
	}

	private void doTocLogin() {
		// 10 * 60 * 60 is 36000 ms.
		scheduleTimeout(3, 10 * 60 * 60);
		tocConnection = new TocClient(this, FlapConnection.active);

		new DbRelay(this, tocConnection);
		try {
			FlapConnection.active.sendSignon(uin);
			// A 200 ms pause separates the signon from the login command.
			Thread.sleep(200L);
			tocConnection.sendLogin(uin, password, loginHost, loginPort);
		} catch (Exception e) {
			DebugLog.logException("tocLogin: ", e);
		}

		// Runs even if sending failed, since the exception is only logged.
		AppSettings.resetFlags();
	}

	private void completeLogin() {
		// A timeout of -1 leaves the watchdog time unchanged.
		scheduleTimeout(6, -1);
		if (AppSettings.flagValues[40])
			TocClient.instance.sendCommandWithCharset("toc_set_caps 094613494C7F11D18222444553540000", null, false, null);

		// Milliseconds from startSession to the last step.
		Statistics.instance.loginMillis = (int) (System.currentTimeMillis() - sessionStartTime);
		tocConnection.sendInitDone();
		this.setState(2);
		TaskRegistry.runTask(1);

		keepAlive = new PostLoginTask(this, false);
		keepAlive.start();
	}

	/**
	 * Silent mode skips the client info and the statistics report; send errors are logged so that
	 * cleanup still runs.
	 */
	public final void goOffline() {
		DebugLog.logLine("..... Session.goOffline");
		try {
			if (!AppSettings.silentMode) {
				tocConnection.sendClientInfo();
				Thread.sleep(100L);
				Statistics.instance.report();
				Thread.sleep(300L);
			}
		} catch (Exception e) {
			DebugLog.logLine("goOffline: " + e);
		}

		try {
			FlapConnection.cleanup();
		} catch (RuntimeException e) {
		}
		AppSettings.reservedO = false;
	}

	/**
	 * Logout runs on its own thread. yield gives that thread a chance to start.
	 */
	public final void logout(boolean keepList) {
		DebugLog.logLine("logout: keepCList=" + keepList);
		new LogoutThread(this, keepList).start();
		Thread.yield();
	}

	public void requestStop() {
		stopRequested = true;
		if (FlapConnection.active != null)
			FlapConnection.active.closeSocket();
	}

	public static final synchronized void reportError(int translatedErrorCode, int sourceParamIndex) {
		reportErrorMessage(translatedErrorCode, "", sourceParamIndex);
	}

	/**
	 * States 0, 3 and 4 ignore errors. During login the error is fatal. While online, code 904
	 * uses title 798 and any other code uses 801, and the logout keeps the contact list.
	 */
	public static final synchronized void reportErrorMessage(int translatedErrorCode, String rawMessage, int sourceParamIndex) {
		try {
			if (state == 3) return;
			if (state == 4) return;
			if (state == 0) return;

			if (loggingIn) reportFatalError(translatedErrorCode, rawMessage,	sourceParamIndex);
			else if (online) {
				// A code of zero or below becomes 805.
				if (translatedErrorCode <= 0) translatedErrorCode = 805;
				showErrorDialog(translatedErrorCode == 904 ? 798 : 801, translatedErrorCode,"", sourceParamIndex);
				current.logout(true);
			}

		} catch (RuntimeException e) {
			DebugLog.logException(e);
		}
	}

	public final static void showErrorDialog(int messageParam,
			int errorMessageId, String errorDetail, int sourceParamIndex) {
		long currentTime = System.currentTimeMillis();
		long elapsed = currentTime - lastErrorMillis;
		// Online errors use 7 in place of the login step. Example: code 823 at step 2 with source
		// 64 gives "Error 823.2.64".
		String errorId = "Error " + errorMessageId + '.' + (online ? 7 : loginStep);

		if (sourceParamIndex > 0) errorId = errorId + '.' + sourceParamIndex;

		String errorText = Resources.getString(errorMessageId, errorDetail);
		// Within 3000 ms of the last shown dialog the error is only logged, and lastErrorMillis is
		// not moved.
		if (elapsed < 3000L) DebugLog.logLine("2nd err: " + errorId + " " + errorText);
		else
		{
			if (errorMessageId == 979) {
				MessageDialog dialog = new MessageDialog(Resources.getString(900), Resources.getString(979), null, "error", false, selfBuddy);
				dialog.showButton(483);
				dialog.pack();
				dialog.autoClose = false;
			} else {
				new ErrorDialog(messageParam, 0, errorText, errorId).autoClose = false;
			}
			lastErrorMillis = currentTime;
		}
	}

	public final static synchronized void reportFatalError(int translatedErrorCode, String rawMessage, int sourceParamIndex) {
		// Codes under 900 failing by step 2 without probePorts become 876 over the HTTP tunnel and 875
		// otherwise.
		if (loginStep <= 2 && translatedErrorCode < 900 && !AppSettings.probePorts) {
			translatedErrorCode = AppSettings.isHttpTunnel() ? 876 : 875;
		}

		// A code of zero or below becomes 855.
		if (translatedErrorCode <= 0) {
			translatedErrorCode = 855;
		}

		// Runs task 9, shows the dialog titled 799 and logs out without keeping the contact list.
		TaskRegistry.runTask(9);
		showErrorDialog(799, translatedErrorCode, rawMessage, sourceParamIndex);
		current.logout(false);
	}

	/**
	 * The buddy list step gets 13000 ms with option 22 and 20000 ms otherwise.
	 */
	private void loadBuddyList() {
		scheduleTimeout(4, AppSettings.flagValues[22] ? 13000 : 20000);
		buddyList = new BuddyList();
	}

	/**
	 * Only a positive timeout resets the watchdog; -1 leaves the time already running.
	 */
	public void scheduleTimeout(int step, int timeout) {
		if (timeout > 0) watchdog.setTimeRemaining(timeout);
	}

	/**
	 * Every state change clears loginStep, and loggingIn and online follow from the new state.
	 */
	public final synchronized void setState(int newState) {
		state = newState;
		DebugLog.logLine("(((((((( " + stateNames[state] + " ))))))))");
		loginStep = 0;
		loggingIn = (newState == 1);
		online = (newState == 2);
		// Entering state 0 or 3 runs task 13.
		switch (state) {
		case 0:
		case 3:
			TaskRegistry.runTask(13);
			break;
		}
	}

	public final synchronized void retryOrCancel() {
		// At step 4 with option 22, pending events are processed and login moves on to step 5
		// before a dialog is shown.
		if (loginStep == 4 && AppSettings.flagValues[22]) {
			tocConnection.processPendingEvents();
			runLoginStep(5);
			new ErrorDialog(878, 291);
		} else {
			// Any other case reports 823 up to step 2 and 831 after it, with source index 64.
			reportError(loginStep <= 2 ? 823 : 831, 64);
		}
	}

	/**
	 * Passes -1, so the watchdog time from step 1 keeps running.
	 */
	private void startLoginPhase2() {
		scheduleTimeout(2, -1);
	}
}
