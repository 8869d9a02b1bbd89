/*
 * Fetches routes around a location through MapServiceClient while limiting traffic. Only one
 * request is in flight at a time, at least ten seconds must pass between requests, and no new
 * fetch is made within two minutes of a successful one less than 250 away by haversineDistance.
 * deliverResult clears the in-flight marker, records successful fetches and stops callbacks after
 * close.
 */
package app.navigation4;

import android.os.SystemClock;

import app.maps.core.CancelToken;
import app.maps.core.MapServiceClient;
import app.maps.core.ResultCallback;
import app.maps.core.ServiceException;
import app.navigation2.RequestHandler;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.internal.MapTaskHandler;
import cn.zalleno.mapsdk.internal.MapUtils;

import java.util.List;

public final class NearbyRouteLoader implements AutoCloseable {
    public final MapServiceClient client;
    public CancelToken pendingRequest;
    public boolean closed;
    /**
     * Starts at -10000, so the first call always passes the ten-second gap check.
     */
    public long lastRequestTime = -10000L;
    public ZallenoLatLng lastLocation;
    public long lastFetchTime;

    public NearbyRouteLoader(MapServiceClient client) {
        this.client = client;
    }

    @Override
    public final void close() {
        closed = true;
        CancelToken request = pendingRequest;
        if (request != null) {
            request.cancel();
        }
        pendingRequest = null;
        lastLocation = null;
    }

    public final void deliverResult(ZallenoLatLng location, ResultCallback callback, List routes, ServiceException error) {
        // Cleared before the closed check, so the in-flight marker never outlives a finished
        // request.
        pendingRequest = null;
        if (closed) return;
        // Only error-free results update the location and time, so a failure doesn't suppress a
        // retry near the same spot.
        if (error == null) {
            lastLocation = location;
            lastFetchTime = SystemClock.elapsedRealtime();
        }
        callback.onResult(routes, error);
    }

    public final void requestRoutes(ZallenoLatLng location, ResultCallback callback) {
        long now = SystemClock.elapsedRealtime();
        // Calls are dropped silently, with no callback, when the loader is closed, a request is in
        // flight or the last request was under ten seconds ago.
        if (closed || pendingRequest != null || now - lastRequestTime < 10000L) return;
        // Skip when a recent fetch covered a nearby location.
        if (lastLocation != null && now - lastFetchTime < 120000L) {
            double distance = MapUtils.haversineDistance(lastLocation, location);
            if (distance < 250.0) return;
        }
        // The throttle clock moves only when a request is actually sent.
        lastRequestTime = now;
        double lon = location.getLongitude();
        double lat = location.getLatitude();
        // A box 0.006 degrees on each side of the point, clamped to valid ranges, in
        // west,south,east,north order. For example, lon 179.998 gives an east edge of 180.0.
        String bbox = Math.max(-180.0, lon - 0.006) + "," +
                Math.max(-90.0, lat - 0.006) + "," +
                Math.min(180.0, lon + 0.006) + "," +
                Math.min(90.0, lat + 0.006);
        RequestHandler task = new RequestHandler(this, 4, bbox);
        MapTaskHandler wrappedCallback = new MapTaskHandler(this, location, callback, 1);
        // The returned token marks the request as pending and lets close cancel it.
        pendingRequest = client.submitAsync(task, wrappedCallback);
    }
}
