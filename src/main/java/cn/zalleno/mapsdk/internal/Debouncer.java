/*
 * Coalesces render requests through one reusable token. request stores the newest immediate and
 * deferred task pair, then either cancels the token and renders at once, or hands the token to the
 * injected scheduler a single time. runNow picks the deferred task while isDeferred is true and
 * the immediate task otherwise, then sets a deadline that later deferred requests wait for. The
 * clock, scheduling, cancelling and both mode flags all come from the constructor, so the class
 * keeps no timer of its own.
 */
package cn.zalleno.mapsdk.internal;

import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/** Throttles a pair of render tasks through one scheduled token. */
public final class Debouncer {

    private static final long FIRST_DELAY_MS = 120;
    /**
     * Example: a run at 1000 ms sets the deadline to 1320, so a deferred request at 1100 is
     * scheduled 220 ms out.
     */
    private static final long BURST_MS = 320;

    public final BiConsumer<tasks.DraftCommitTask, Long> scheduler;
    public final Consumer<tasks.DraftCommitTask> canceller;
    public final LongSupplier clock;
    public final BooleanSupplier isPaused;
    public final BooleanSupplier isDeferred;
    public final tasks.DraftCommitTask token = new tasks.DraftCommitTask(25, this);
    /**
     * Set only when the token is handed to the scheduler, and cleared by runNow and cancel, so a
     * burst of requests schedules the token once.
     */
    public boolean scheduled;
    public long deadline;
    public Runnable immediateTask;
    public Runnable deferredTask;

    public Debouncer(LongSupplier clock,
              BiConsumer<tasks.DraftCommitTask, Long> scheduler,
              Consumer<tasks.DraftCommitTask> canceller,
              BooleanSupplier isPaused,
              BooleanSupplier isDeferred) {
        this.clock = clock;
        this.scheduler = scheduler;
        this.canceller = canceller;
        this.isPaused = isPaused;
        this.isDeferred = isDeferred;
    }

    /**
     * Example: left {0,0,10,10}, right {1,1,9,9}, both counts 14, gives true; counts 14 and 15, or
     * a count of 13, give false.
     */
    public static boolean boundsMatch(double[] left, int leftCount, double[] right, int rightCount) {
        return left != null
                && right != null
                && leftCount == rightCount
                && rightCount >= 14
                && left[0] <= right[0]
                && left[1] <= right[1]
                && left[2] >= right[2]
                && left[3] >= right[3];
    }

    /**
     * The task fields are overwritten on every call, even when the token is already scheduled or
     * paused, so the pending run uses the newest pair.
     */
    public void request(Runnable immediateTask, Runnable deferredTask, boolean immediate) {
        this.immediateTask = immediateTask;
        this.deferredTask = deferredTask;
        if (immediate && !isDeferred.getAsBoolean()) {
            canceller.accept(token);
            runNow();
        } else if (!scheduled && !isPaused.getAsBoolean()) {
            scheduled = true;
            // Example: deadline 1320 at now 1100 gives 220; at now 1400 it gives -80, which
            // Math.max raises to 0.
            long delay = isDeferred.getAsBoolean()
                    ? Math.max(0, deadline - clock.getAsLong())
                    : FIRST_DELAY_MS;
            scheduler.accept(token, delay);
        }
    }

    public void cancel() {
        canceller.accept(token);
        scheduled = false;
        immediateTask = null;
        deferredTask = null;
        deadline = 0;
    }

    /**
     * Clears scheduled before the early returns, so a paused run still allows a later request to
     * schedule again, while the stored tasks are kept.
     */
    public void runNow() {
        scheduled = false;
        if (isPaused.getAsBoolean() || immediateTask == null) {
            return;
        }
        Runnable render;
        if (isDeferred.getAsBoolean()) {
            render = deferredTask;
            if (render == null) {
                return;
            }
        } else {
            // Only the immediate task is consumed; in deferred mode immediateTask stays set, which
            // keeps the null check above passing for the next run.
            render = immediateTask;
            immediateTask = null;
        }
        deferredTask = null;
        // Set before render runs, so a request made from inside render already sees the new
        // deadline.
        deadline = clock.getAsLong() + BURST_MS;
        render.run();
    }
}
