/*
 * Throttles repeated work. When pending is set, tick stamps lastTime, reports activity once
 * through activeListener, and schedules tickTask 220 ms later through the injected scheduler
 * unless a run is already requested; stop cancels it and clears all flags. Clock, scheduling and
 * cancellation are all injected.
 */
package cn.zalleno.mapsdk.internal;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

public final class ThrottleController {
    public final LongSupplier clock;
    public final BiConsumer scheduler;
    public final Consumer canceller;
    public final Consumer activeListener;
    public final tasks.ActionRunnable tickTask = new tasks.ActionRunnable(18, this);
    public boolean pending;
    public boolean requested;
    public boolean active;
    public boolean paused;
    public long lastTime;

    public ThrottleController(
            LongSupplier clock,
            BiConsumer scheduler,
            Consumer canceller,
            Consumer activeListener
    ) {
        this.clock = clock;
        this.scheduler = scheduler;
        this.canceller = canceller;
        this.activeListener = activeListener;
    }

    public final void tick() {
        if (!pending) {
            return;
        }
        lastTime = clock.getAsLong();
        if (!active) {
            active = true;
            activeListener.accept(true);
        }
        // requested prevents queuing a second task while one is still waiting.
        if (!requested) {
            requested = true;
            scheduler.accept(tickTask, (long) 220);
        }
    }

    public final void stop() {
        canceller.accept(tickTask);
        requested = false;
        pending = false;
        paused = false;
        // The listener hears false only after it has heard true.
        if (active) {
            active = false;
            activeListener.accept(false);
        }
    }
}
