/**
 * Runs the post-login steps and then the keep-alive loop on its own thread. run waits 300 ms and
 * then until a second has passed since data was last received. While online it then fetches
 * offline messages and waits up to 5 s for clistKept, requests Session.selfBuddy's info (full info
 * under option 41), and reports statistics; the first step is skipped in limited mode or when the
 * session is not going online, and the last step is skipped in limited mode. When manual is set
 * and the offline-message step runs, run returns right after it, so neither the later steps nor
 * keep-alive run. Otherwise it waits 2 s, runs task 5 and enters keepAlive, which wakes every
 * Session.timeoutMillis and stops on a stop request or once offline. After more than idleLimitMs
 * (6 minutes) without traffic, keepAlive clears lastReceiveMillis and asks for its own status; if
 * nothing arrives within pollDelayMs (7 s), it reports error 861 and stops, and otherwise it
 * checks idle time and due reminders.
 */
public class PostLoginTask extends WorkerThread {

    public final Session session;

    public final long pollDelayMs;

    public PostLoginTask(Session session, boolean firstSession) {
        super("PostLoginThread / keep alive");
        this.session = session;
        pollDelayMs = 7000L;
        manual = firstSession;
    }


    public final void run() {
        
        DebugLog.log('8', "..... Post Login Activity / " + manual);
        long idle = 0;
        try {
            Thread.sleep(300L);
            // Waits until at least one second has passed since Session.lastReceiveMillis,
            // checking every 200 ms.
            while (idle < 1000L) {
                Thread.sleep(200L);
                idle = System.currentTimeMillis() - Session.lastReceiveMillis;
                DebugLog.log('8', "idle=" + idle);
            }
            for (int i = 1; i <= 3 && Session.online; i++) {
                switch (i) {
                case 1:
                    if (AppSettings.limitedMode || !Session.current.shouldGoOnline)
                        break;
                    DebugLog.log('8', "..... get offline messages / " + manual);
                    TocClient.instance.fetchOfflineMessages();
                    for (int k = 0; k < 10 && !session.clistKept; k++)
                        Thread.sleep(500L);
                    if (manual)
                        return;
                    break;
                case 2:
                    DebugLog.log('8', "..... get my INFO");
                    Thread.sleep(300L);
                    if (AppSettings.flagValues[41])
                        DbRelay.instance.requestFullInfo(Session.selfBuddy);
                    else
                        DbRelay.instance.requestInfoFor(Session.selfBuddy);
                    Thread.sleep(800L);
                    break;
                case 3:
                    if (!AppSettings.limitedMode)
                       	Statistics.instance.report();
                    break;
                }
            }
            Thread.sleep(2000L);
            TaskRegistry.runTask(5);
        } catch (InterruptedException e) {
        } catch (Exception x) {
            DebugLog.logLine("PostLoginThread: " + x);
        }
        IdleTimeoutDialog.touch();
        keepAlive();
    }


    public boolean manual;
    public long idleLimitMs = 360000L;


    private final void keepAlive() {

        DebugLog.log('8', "..... Starting keep-alive .....");
        try {
            while (Session.online) {
                Thread.sleep(Session.timeoutMillis);
                if (super.ownerSession.stopRequested)
                    break;
                // after too long without traffic, ping the server and give up if nothing arrives
                if (System.currentTimeMillis() - Session.lastReceiveMillis > idleLimitMs) {
                    Session.lastReceiveMillis = 0;
                    TocClient.instance.requestStatus(Session.selfBuddy.account);
                    Thread.sleep(pollDelayMs);
                    if (Session.lastReceiveMillis == 0) {
                        Session.reportError(861, 0);
                        break;
                    }
                }
                IdleTimeoutDialog.checkIdle();
                Reminder.checkDue();
            }
        } catch (Exception x) {
            DebugLog.logLine("keepAlive: " + x);
        }
    }
}
