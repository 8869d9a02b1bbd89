/*
 * Cancellation state for one request: work checks throwIfCancelled, while cancel also stops any
 * attached connection and futures.
 */
package app.maps.core;

import cn.zalleno.mapsdk.internal.ResetTask;

import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CancelToken {
    public final AtomicBoolean cancelled = new AtomicBoolean();
    public final AtomicBoolean aborted = new AtomicBoolean();
    public Runnable cancelHook = new ResetTask(1);
    public volatile HttpURLConnection connection;
    public volatile Future writeFuture;
    public volatile Future readFuture;

    public void cancel() {
        cancelled.set(true);
        aborted.set(true);
        cancelHook.run();
        // Each volatile field is read once into a local, so a concurrent reset cannot null it
        // between the check and the call; the write future is cancelled without interruption, the
        // read future with it.
        Future future = writeFuture;
        if (future != null) future.cancel(false);
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
        Future read = readFuture;
        if (read != null) read.cancel(true);
    }

    public void throwIfCancelled() throws InterruptedIOException {
        // A plain thread interrupt counts as cancelled too, even if cancel was never called.
        if (cancelled.get() || aborted.get() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Cancelled");
        }
    }
}
