/*
 * Sends a "bootstrap" request carrying the fragment's catalog version, then uses the reply to
 * keep, refresh or revoke the fragment's map session. execute runs first, on the session client
 * with the cancel token. onResult then reads and writes shared fragment state: catalogReady,
 * lastRouteTimestamp, the route session and the cached route. Every result that gets past the
 * staleness check schedules navigationTicker again. A tolerated failure reschedules it after 15 s,
 * and any other outcome after 60 s, so the check keeps repeating.
 */
package app.navigation2;

import android.os.SystemClock;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import app.maps.core.CancelToken;
import app.maps.core.MapServiceClient;
import app.maps.core.RequestWork;
import app.maps.core.ResultCallback;
import app.maps.core.ServiceException;
import app.map3.RoadTileManager;
import app.map3.ViewportLoader;
import app.navigation4.RouteCache;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AuthCallback implements RequestWork, ResultCallback {
    /**
     * Compared against the fragment's mapController in onResult, so a reply for a client the
     * fragment no longer uses is ignored.
     */
    public final MapServiceClient session;
    public final NavigationFragment owner;

    public AuthCallback(NavigationFragment mapFragment, MapServiceClient session) {
        this.owner = mapFragment;
        this.session = session;
    }

    @Override
    public Object execute(CancelToken token) throws ServiceException, java.io.IOException, org.json.JSONException {
        // The version is sent as a decimal string in an immutable one-entry map.
        Map linkedHashMap = Collections.singletonMap("categoryVersion", Long.toString(owner.catalogVersion));
        return session.executeRequest("bootstrap", linkedHashMap, null, token);
    }

    @Override
    public void onResult(Object result, ServiceException exception) {
        JSONObject jSONObject = (JSONObject) result;
        NavigationFragment mapFragment = this.owner;
        MapServiceClient session = this.session;
        boolean z = false;
        // Stale reply or no container layout: nothing changes and no new tick is scheduled.
        if (mapFragment.mapController != session || mapFragment.containerLayout == null) {
            return;
        }
        // A failure that is not a token rejection is tolerated only while the catalog is already
        // ready and the previous validity window (elapsedRealtime-based) has not run out. In that
        // case no state changes and a retry is scheduled in 15 s.
        if (exception != null && !exception.isTokenRejected() && mapFragment.catalogReady && SystemClock.elapsedRealtime() < mapFragment.lastRouteTimestamp) {
            mapFragment.uiHandler.postDelayed(mapFragment.navigationTicker, 15000);
        } else {
            if (exception == null) {
                JSONArray optJSONArray = jSONObject.optJSONArray("capabilities");
                HashSet hashSet = new HashSet();
                if (optJSONArray != null) {
                    for (int i = 0; i < optJSONArray.length(); i++) {
                        hashSet.add(optJSONArray.optString(i));
                    }
                }
                // z is true only when all four names appear. A missing or empty array gives an
                // empty set, so z is false. For example, ["map","navigation"] with no exception
                // gives z false, and then z2 stays true and the session is revoked.
                z = hashSet.containsAll(Arrays.asList(new String[]{"map", "placeSearch", "navigation", "drivingPreview"}));
            }
            if (z) {
                // On the first successful bootstrap the fragment also turns on following the user
                // and restarts refresh.
                if (!mapFragment.catalogReady) {
                    mapFragment.followingUser = true;
                    mapFragment.restartRefresh();
                }
                mapFragment.applyCatalog(jSONObject.optJSONObject("categoryCatalog"), true);
                long elapsedRealtime = SystemClock.elapsedRealtime();
                // The window is the token's remaining lifetime clamped to 0..300000 ms. An expiry
                // 10 minutes away gives 600000, clamped to 300000. An expiry already past gives 0.
                // The window is stored on the monotonic elapsedRealtime clock.
                long max = Math.max(0L, Math.min(300000L, session.getTokenExpiry() - System.currentTimeMillis()));
                mapFragment.lastRouteTimestamp = elapsedRealtime + max;
            } else {
                // Only a transient network failure keeps the cached session; everything else revokes it.
                boolean z2 = true;
                if (exception != null && !exception.isTokenRejected()) {
                    z2 = false;
                }
                if (z2) {
                    // The region loader is stopped only after the loader confirms it is on the
                    // main thread.
                    ViewportLoader fabricTaskBatcher = mapFragment.activeRouteSession;
                    if (fabricTaskBatcher != null) {
                        fabricTaskBatcher.checkMainThread();
                        RoadTileManager roadTileManager = fabricTaskBatcher.regionLoader;
                        if (roadTileManager != null) {
                            roadTileManager.stopAll();
                        }
                    }
                    mapFragment.stopNavigation();
                    // The cached route for this server URL and dataset is deleted.
                    RouteCache.deleteCached(mapFragment.requireContext(), mapFragment.mapConfig.getServerBaseUrl(), mapFragment.getDatasetId());
                    mapFragment.cancelRouteFuture();
                    mapFragment.cancelPending();
                    mapFragment.locationPermissionHelper = null;
                    mapFragment.alertsEnabled = false;
                }
                // z2 chooses the message and also goes to showOfflineError as its second argument.
                mapFragment.showOfflineError(mapFragment.localize(z2 ? "地图授权已失效，请联系管理员" : "网络暂不可用，已缓存的路线仍可继续导航"), z2);
            }
            mapFragment.uiHandler.postDelayed(mapFragment.navigationTicker, 60000);
        }
    }
}
