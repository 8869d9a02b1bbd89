package app.navigation3;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Runs tasks one at a time, in order, on one worker thread. */
public final class SerialTaskQueue {
    public final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 10L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), runnable -> new Thread(runnable, "navigation-samples"));

    public SerialTaskQueue() {
        worker.allowCoreThreadTimeOut(true);
    }

    public void enqueue(Runnable task) {
        if (!worker.isShutdown()) {
            worker.execute(task);
        }
    }

    /** Drops the tasks still waiting; a running task finishes. */
    public void cancelPending() {
        worker.getQueue().clear();
    }

    public void close() {
        worker.shutdownNow();
    }
}
