/**
 * Watchdog that, while Session.loggingIn holds, takes 250 ms off timeRemaining every 250 ms and
 * calls owner.retryOrCancel once it reaches zero; when login ends it clears owner.watchdog.
 */
public class LoginTimeoutThread extends WorkerThread {

	public final Session owner;
	public int timeRemaining;

	public LoginTimeoutThread(Session owner) {
		super("LoginTimeout");
		this.owner = owner;
	    // 3000 ms allows twelve 250 ms ticks.
	    timeRemaining = 3000;
	}

	public final void setTimeRemaining(int newTime){
		timeRemaining = newTime;
		owner.watchdogTime = newTime;
	}

	public final void run() {
		// counts down in 250 ms steps while a login is in progress
		while(Session.loggingIn) try {
			// Each pass has its own try, so an exception is logged and the countdown goes on.
			Thread.sleep(250);
			if (Session.loggingIn){
				timeRemaining -= 250;
				if (timeRemaining <= 0) owner.retryOrCancel();
			}
		}
		catch (InterruptedException ie) {
			DebugLog.logLine("OOPS!!! LoginTimeout: InterruptedException");
		}
		catch (RuntimeException re) {
			DebugLog.logException(re);
		}
		DebugLog.log('2', "..... end-of-thread: Login-Timeout");
		owner.watchdog = null;
	}

// end LoginTimeoutThread
}
