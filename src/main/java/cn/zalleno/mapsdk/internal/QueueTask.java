package cn.zalleno.mapsdk.internal;

import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * One step of a TaskQueue, posted by its dispatcher: the task under the lowest priority key runs
 * once, leaves the queue when it reports true (done), and the queue posts its next step.
 */
public final class QueueTask implements Runnable {
    public final int kind;
    public final TaskQueue queue;

    public QueueTask(int kind, TaskQueue queue) {
        this.kind = kind;
        this.queue = queue;
    }

    @Override
    public final void run() {
        queue.scheduled = false;
        if (queue.closed || queue.paused) {
            return;
        }
        Map.Entry<Integer, BooleanSupplier> first = queue.pending.firstEntry();
        if (first == null) {
            return;
        }
        // The task is removed only if it was not replaced under its key while it ran.
        if (first.getValue().getAsBoolean()) {
            queue.pending.remove(first.getKey(), first.getValue());
        }
        queue.dispatch();
    }
}
