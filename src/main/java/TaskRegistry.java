public class TaskRegistry {
    /**
     * Codes must be 0 to 31; an empty slot makes runTask do nothing, and task errors are only
     * logged.
     */
    private static RefreshableById [] tasks = new RefreshableById [32];

    // run the task currently associated with task code
    public static final void runTask(int task) {
        if (tasks [task] != null) {
            try {
                tasks [task].refresh (task);
            }
            catch (RuntimeException e) {
                DebugLog.logException(e);
            }
        }
    }

    // remove given task
    public static final void removeTask(Object obj) {
        for (int i = 0; i < tasks.length; i++) {
            // Identity match clears every slot the object holds.
            if (tasks [i] == obj) {
                tasks [i] = null;
            }
        }
    }

    // register a new task with given task code
    public static final void setTask(RefreshableById task ,int code) {
        tasks [code] = task;
    }
}
