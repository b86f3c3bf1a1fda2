/**
 * Thread base class that gives its name a fixed prefix, records the Session current when it is
 * built, and registers with DebugLog. finalize removes that registration again. safeStop falls
 * back from stop to interrupt and logs any failure rather than throwing it. The interrupt override
 * catches and logs exceptions from Thread.interrupt, so callers never see them.
 */
public class WorkerThread extends Thread
{
    protected int threadId;

    public WorkerThread(String description)
    {
        super("WEBBIE " + description);
        ownerSession = Session.current;
        threadId = DebugLog.registerObject(this);
        stopped = false;
    }

    protected final void finalize()
    {
        DebugLog.unregisterObject(threadId);
    }

    public Session ownerSession;

    /**
     * If stop() throws, interrupt() is tried; stopped becomes true only when one of them returns
     * normally.
     */
    public final void safeStop()
    {
        try
        {
            DebugLog.logLine("Calling 'stop()' for: " + getName());
            super.stop();
            stopped = true;
        }
        catch (Throwable err1)
        {
            DebugLog.logLine("Can't stop thread: " + getName());
            err1.printStackTrace(System.out);

            try
            {
                super.interrupt();
                stopped = true;
            }
            catch (Throwable err2)
            {
                DebugLog.logLine("Can't destroy thread: " + getName() + " " + err2);
            }
        }
    }

    public final void interrupt()
    {
        try
        {
            super.interrupt();
        }
        catch (Exception exception)
        {
            DebugLog.logException("interrupt on " + getName(), exception);
        }
    }

    public boolean stopped;
}
