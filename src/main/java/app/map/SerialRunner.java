package app.map;

import app.examples.menu.DispatchConsumer;
import app.examples.menu.ViewStateConsumer;
import app.navigation2.DeferredTask;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

/**
 * Runs tasks only while their generation matches the current one, all under the instance lock.
 * reset() advances the generation, forgets the current task, and runs the fallback of any task
 * that was waiting. runIfCurrent runs a task at once when idle. While active, it keeps exactly one
 * waiting task, replacing an older one after running that task's fallback. Closed or stale calls
 * get only their fallback.
 */
public final class SerialRunner {
    public final Executor executor;
    public final Consumer onSuccess;
    public final Consumer onError;
    public boolean closed;
    public long generation;
    public boolean active;
    public boolean locked;
    public DeferredTask currentTask;
    public Runnable pendingTask;
    public Runnable fallbackTask;

    public SerialRunner(ExecutorService executor, DispatchConsumer onSuccess, ViewStateConsumer onError) {
        this.executor = executor;
        this.onSuccess = onSuccess;
        this.onError = onError;
    }

    /**
     * Any task queued under the old generation is dropped, but its fallback still runs, inside the
     * lock, before the fields are cleared.
     */
    public final synchronized void reset() {
        this.generation += 1L;
        this.currentTask = null;
        Runnable fallback = this.fallbackTask;
        if (fallback != null) {
            fallback.run();
        }
        this.pendingTask = null;
        this.fallbackTask = null;
    }

    public final synchronized void runIfCurrent(long generation, Runnable task, Runnable fallback) {
        // A generation that no longer matches means the caller is stale, so only its fallback
        // runs.
        if (this.closed || generation != this.generation) {
            fallback.run();
        } else if (this.active) {
            // The replaced task will never run, so its fallback is run first so that its caller
            // still gets an answer.
            Runnable existingFallback = this.fallbackTask;
            if (existingFallback != null) {
                existingFallback.run();
            }
            this.pendingTask = task;
            this.fallbackTask = fallback;
        } else {
            // Runs synchronously while the instance lock is held.
            task.run();
        }
    }
}
