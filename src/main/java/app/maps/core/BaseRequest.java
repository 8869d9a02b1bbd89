/*
 * Keeps at most one call in flight against the service: execute cancels any earlier call, then
 * submits the work with a relay that carries the current generation and the callback.
 */
package app.maps.core;

import java.util.Objects;

import app.location.ResultRelay;

public abstract class BaseRequest {
    public final MapServiceClient service;
    public CancelToken activeCall;
    public long generation;
    public boolean destroyed;
    public volatile ServiceException lastError;

    public BaseRequest(MapServiceClient service) {
        Objects.requireNonNull(service);
        this.service = service;
    }

    public final synchronized void cancelActive() {
        // Bumped on every cancel, so each execute hands the relay a fresh generation number.
        generation++;
        if (activeCall != null) activeCall.cancel();
        activeCall = null;
    }

    public synchronized void destroy() {
        destroyed = true;
        cancelActive();
    }

    public final synchronized void execute(RequestWork work, ResultCallback callback) {
        if (destroyed) throw new IllegalStateException("Service destroyed");
        cancelActive();
        long myGeneration = generation;
        activeCall = service.submitAsync(work, new ResultRelay(this, myGeneration, callback, 1));
    }
}
