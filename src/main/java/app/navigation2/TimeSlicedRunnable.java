package app.navigation2;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.maps.Style;

/**
 * Runs {@link #tasks} on the main thread in time slices of at most
 * {@value #FRAME_BUDGET_MS} ms, re-posting itself 16 ms later until all tasks
 * have run or the style is no longer current.
 */
public final class TimeSlicedRunnable implements Runnable {

    /** Max wall-clock time to spend running tasks in a single slice (ms). */
    private static final long FRAME_BUDGET_MS = 4;

    public final NavigationFragment owner;
    public final Style              style;
    public final long               startTime;
    public final List<Runnable>     tasks;
    public       int                taskIndex = 0;

    public TimeSlicedRunnable(NavigationFragment owner, Style style, long startTime,
                           ArrayList<Runnable> tasks) {
        this.owner     = owner;
        this.style     = style;
        this.startTime = startTime;
        this.tasks     = tasks;
    }

    @Override
    public void run() {
        // A stale style or start time ends the chain. The remaining tasks are dropped and the
        // runnable is not posted again.
        if (!owner.isStyleCurrent(style, startTime)) return;

        // 4 ms is 4,000,000 ns. The deadline is checked only between tasks, so one long task can
        // overrun the budget. At least one task runs per slice while any remain.
        long deadline = System.nanoTime() + FRAME_BUDGET_MS * 1_000_000L;
        while (taskIndex < tasks.size() && System.nanoTime() < deadline) {
            // taskIndex advances before the task runs, so a task that throws is not retried on the
            // next slice.
            tasks.get(taskIndex++).run();
        }
        // More work remains — re-post after 16 ms so the main thread can handle
        // other messages before we resume.
        if (taskIndex < tasks.size()) {
            owner.uiHandler.postDelayed(this, 16L);
        }
    }
}
