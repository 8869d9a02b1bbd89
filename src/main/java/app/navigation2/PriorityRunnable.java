/*
 * Wraps a task so that it runs after the executing thread's priority has been lowered. run() sets
 * the current thread's Android priority to 10, then calls the wrapped task directly on that same
 * thread.
 */
package app.navigation2;

import android.os.Process;

public final class PriorityRunnable implements Runnable {
    public final int priority;
    public final Runnable task;

    public PriorityRunnable(Runnable task, int priority) {
        this.priority = priority;
        this.task = task;
    }

    @Override
    public final void run() {
        Runnable task = this.task;
        // Every branch, including default, applies priority 10 before running the task, so any
        // priority value gives the same behavior. The change applies to whichever thread calls
        // run(), and nothing here restores it after the task returns, so a pooled thread keeps the
        // lowered priority.
        switch (priority) {
            case 0:
                Process.setThreadPriority(10);
                task.run();
                return;
            case 1:
                Process.setThreadPriority(10);
                task.run();
                return;
            case 2:
                Process.setThreadPriority(10);
                task.run();
                return;
            case 3:
                Process.setThreadPriority(10);
                task.run();
                return;
            case 4:
                Process.setThreadPriority(10);
                task.run();
                return;
            default:
                Process.setThreadPriority(10);
                task.run();
        }
    }
}
