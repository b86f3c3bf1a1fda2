/**
 * Session teardown. The state goes to GOING_DOWN first, so the errors of closing the connection
 * are dropped and no new session starts meanwhile. A login in progress is stopped, otherwise the
 * session goes offline, unless the list was already kept offline. With keepList the list stays up
 * in offline mode (KEEP_CLIST); otherwise the session is cleaned up.
 */
public class LogoutThread extends WorkerThread {

	private final Session session;
	private final boolean keepList;

	public LogoutThread(Session session, boolean keepList) {
		super("Logout");
		this.session = session;
		this.keepList = keepList;
	}

	public void run() {
		boolean wasLoggingIn = Session.loggingIn;
		boolean wasKept = (Session.state == 4);
		try {
			session.setState(3);
			if (wasLoggingIn) session.stopLogin();
			else if (!wasKept) session.goOffline();

			if (keepList) {
				session.setState(4);
				TaskRegistry.runTask(11);
				TaskRegistry.runTask(6);
			} else {
				session.cleanupSession();
			}
		} catch (RuntimeException e) {
			DebugLog.logException("LogoutThread: ", e);
		}
		DebugLog.log('2', "..... end-of-thread: Logout");
	}
}
