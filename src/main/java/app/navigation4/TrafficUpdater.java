/*
 * Fetches live traffic for one route and applies the answer to a TrafficSession. execute builds a
 * request body from the dataset version and the route geometry and sends it to the
 * navigation/traffic endpoint. onResult applies the response only if the session still targets the
 * same route object. On success it stores events and marks the service's connection state; on
 * failure it schedules a backed-off retry and alerts the foreground service.
 */
package app.navigation4;

import android.os.SystemClock;

import app.maps.core.CancelToken;
import app.maps.core.RequestWork;
import app.maps.core.ResultCallback;
import app.maps.core.ServiceException;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Requests and updates live traffic information for the active route. */
public final class TrafficUpdater implements RequestWork, ResultCallback {
    public final TrafficSession session;
    public final ZallenoRoute route;

    public TrafficUpdater(TrafficSession session, ZallenoRoute route) {
        this.session = session;
        this.route = route;
    }

    @Override
    public Object execute(CancelToken token) throws ServiceException, java.io.IOException, JSONException {
        TrafficSession trafficSession = session;
        ZallenoRoute activeRoute = route;
        trafficSession.getClass();
        JSONArray pathArray = new JSONArray();
        // Each geometry point becomes an object with latitude and longitude keys, in route order.
        for (ZallenoLatLng pointLatLng : activeRoute.getGeometry()) {
            pathArray.put(
                    new JSONObject()
                            .put("latitude", pointLatLng.getLatitude())
                            .put("longitude", pointLatLng.getLongitude()));
        }

        Map<String, String> query = Collections.emptyMap();
        // The dataset version is fetched first with the same cancel token, so a failed fetch
        // aborts before the traffic request is sent.
        JSONObject requestBody = new JSONObject().put("version", trafficSession.client.fetchDatasetVersion(token));
        requestBody.put("path", pathArray);

        return trafficSession.client.executeRequest(
                "navigation/traffic",
                query,
                requestBody,
                token);
    }

    @Override
    public void onResult(Object args, ServiceException failure) {
        JSONObject response = (JSONObject) args;
        TrafficSession session = this.session;
        // Reference comparison: a response for a route replaced or cleared by close() changes
        // nothing, not even the request token.
        if (session.route == route) {
            session.request = null;
            NavigationEventListener manager = session.manager;
            if (failure == null && response != null) {
                session.events = response.optJSONArray("events");
                // A response without an events array resets events to empty instead of keeping
                // stale events.
                if (session.events == null) session.events = new JSONArray();
                session.lastFetchElapsed = SystemClock.elapsedRealtime();
                session.lastUpdateWallTime = System.currentTimeMillis();
                session.retryPending = false;
                session.retryCount = 0;
                NavigationForegroundService trafficService = manager.service;
                CheckState connectionState = trafficService.checkState;
                long nowElapsed = SystemClock.elapsedRealtime();
                // A negative lastCheckedAt means unset, so only the first successful response
                // records the time.
                if (connectionState.lastCheckedAt < 0) connectionState.lastCheckedAt = nowElapsed;
                // A forced check keeps the state at CHECKING; otherwise a success marks it ONLINE.
                connectionState.state = connectionState.forced
                        ? ConnectionState.CHECKING
                        : ConnectionState.ONLINE;
                trafficService.trafficFailed = false;
            } else {
                session.retryPending = true;
                // retryCount is capped at 4, and the delay is 5000·2^count capped at 60000,
                // counted from 20 s before now. Count 1 gives now−10000, count 3 gives now+20000,
                // and count 4 gives now+40000.
                session.retryCount = Math.min(4, session.retryCount + 1);
                long retryBase = SystemClock.elapsedRealtime() - 20000L;
                session.nextRetryTime = retryBase
                        + Math.min(60000L, 5000L * (1L << session.retryCount));
                NavigationForegroundService trafficService = manager.service;
                // Existing traffic alerts are reset, a fixed failure message replaces the status
                // text, and observers are notified.
                trafficService.resetTrafficAlerts();
                trafficService.statusText = "道路提醒更新失败，请留意现场路况";
                trafficService.notifyObservers();
            }
        }
    }
}
