/*
 * Holds the mutable state for traffic requests on one route. It has the client and listener, the
 * in-flight request token, the route it is for, the last received event array and retry
 * bookkeeping. TrafficUpdater reads and writes these fields when a response arrives.
 */
package app.navigation4;

import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.IdTracker;

import app.maps.core.CancelToken;
import app.maps.core.MapServiceClient;

import org.json.JSONArray;

/** Tracks one traffic request synchronised with route updates. */
public final class TrafficSession implements AutoCloseable {
    public final MapServiceClient client;
    public final NavigationEventListener manager;
    public final IdTracker counter = new IdTracker();
    public CancelToken request;
    public ZallenoRoute route;
    /**
     * Starts as a negative elapsed-time value, so it lies before any real
     * SystemClock.elapsedRealtime() reading.
     */
    public long nextRetryTime = -20_000L;
    public long lastFetchElapsed = -60_001L;
    public long lastAttemptElapsed = -20_000L;
    public long lastUpdateWallTime;
    public boolean retryPending;
    public int retryCount;
    /**
     * Starts as an empty array, so readers never see null before the first response.
     */
    public JSONArray events = new JSONArray();

    public TrafficSession(MapServiceClient registry, NavigationEventListener manager) {
        this.client = registry;
        this.manager = manager;
    }

    /**
     * Cancels the in-flight request and clears route. A TrafficUpdater result arriving later then
     * fails its route identity check and is ignored.
     */
    @Override
    public final void close() {
        CancelToken active = request;
        if (active != null) active.cancel();
        request = null;
        route = null;
        events = new JSONArray();
    }
}
