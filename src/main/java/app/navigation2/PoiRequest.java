/*
 * One object serving several target types, keyed by the long poiId. As request work it fetches a
 * place record from the map service. As a result callback it handles a publication-version reply
 * for a road tile manager. replaceSnapshot and applyResult update a state holder or a location
 * client. Each method casts target to its own type, so only the method matching the target passed
 * in may be called. In every callback, poiId acts as a generation or session check that drops
 * stale replies.
 */
package app.navigation2;

import android.os.SystemClock;

import app.compat2.MapUtils;
import app.map3.RoadTileManager;
import app.maps.core.CancelToken;
import app.maps.core.MapServiceClient;
import app.maps.core.RequestWork;
import app.maps.core.ResultCallback;
import app.maps.core.ServiceException;
import app.navigation.NavigationHelper;
import app.state.StateHolder;
import app.state.StateSnapshot;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoPoi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PoiRequest implements RequestWork, ResultCallback {
    public final Object target;
    public final long poiId;

    public PoiRequest(long poiId, Object target) {
        this.target = target;
        this.poiId = poiId;
    }

    public void replaceSnapshot(StateSnapshot snapshot) {
        StateHolder holder = (StateHolder) this.target;
        // The holder must be open and still on generation poiId.
        if (!holder.closed && holder.generation == poiId) {
            StateSnapshot current = holder.snapshot;
            // only a snapshot with the same id replaces the current one
            if (current != null && current.id == snapshot.id) {
                holder.snapshot = snapshot;
            }
        }
    }

    /**
     * A fix with its address result, for a LocationClient target: delivered to the client's
     * callback only while the client is still on session poiId.
     */
    public void applyResult(app.location.LocationFix fix) {
        app.location.LocationClient client = (app.location.LocationClient) this.target;
        if (!client.destroyed && client.sessionId == poiId && client.callback != null) client.callback.onLocation(fix);
    }

    @Override
    public Object execute(CancelToken token) throws ServiceException, java.io.IOException, JSONException {
        final NavigationHelper[] POI_CATEGORIES = NavigationFragment.POI_CATEGORIES;
        Map<String, String> params = new HashMap<>();
        MapServiceClient serviceClient = (MapServiceClient) this.target;
        // The dataset version is fetched first and sent with the place lookup.
        params.put("version", serviceClient.fetchDatasetVersion(token));
        // Examples: -3000000000000042 gives "water-42", 42 gives "42", and -42 gives
        // "building-42". Anything at or below -3000000000000000 is treated as water, and other
        // negatives as buildings.
        String id = poiId <= -3000000000000000L ? "water-" + (-poiId - 3000000000000000L) : poiId >= 0L ? Long.toString(poiId) : "building-" + (-poiId);
        JSONObject poi = serviceClient.executeRequest("places/" + id, params, null, token);
        // Element 1 of location is passed before element 0, and the entrance below is read in the
        // same order.
        JSONArray location = poi.getJSONArray("location");
        // name and type are required, and getString throws JSONException when either is absent.
        // navigable defaults to true.
        ZallenoPoi navigationPoi = new ZallenoPoi(poiId, poi.getString("name"), poi.getString("type"), new ZallenoLatLng(location.getDouble(1), location.getDouble(0))).withNavigable(poi.optBoolean("navigable", true));
        if (poi.has("entrance")) {
            JSONArray entrance = poi.getJSONArray("entrance");
            // entranceRoadId is optional and passes null when missing.
            navigationPoi = navigationPoi.withVehicleEntrance(new ZallenoLatLng(entrance.getDouble(1), entrance.getDouble(0)), poi.has("entranceRoadId") ? Long.valueOf(poi.getLong("entranceRoadId")) : null);
        }
        return navigationPoi;
    }

    @Override
    public void onResult(Object result, ServiceException error) {
        String publication = (String) result;
        RoadTileManager sink = (RoadTileManager) this.target;
        // Only a reply for the current epoch on an open sink is handled.
        if (poiId == sink.epoch && !sink.closed) {
            // The pending-request marker is cleared on both success and error.
            sink.publicationRequest = null;
            sink.traceLog("publication-return", error == null ? "ok" : error.errorCode);
            if (error != null) {
                // On error, version state is cleared. A rejected token resets state only before
                // start. After start the error goes to onTileError under the empty key. Before
                // start, an HTTP 429 with a non-negative delay sets a backoff deadline, e.g. wait
                // 5000 at elapsed 100000 gives 105000.
                sink.clearVersionState();
                if (!sink.started && error.isTokenRejected()) {
                    sink.resetState();
                }
                if (sink.started) {
                    sink.onTileError("", error);
                } else {
                    long wait = MapUtils.getRetryDelay(error);
                    if (wait >= 0L && error.httpStatus == 429) sink.backoffUntil.put("", SystemClock.elapsedRealtime() + wait);
                }
                return;
            }
            // An empty cachedVersion never triggers clearing; only a different non-empty one does.
            if (!sink.cachedVersion.isEmpty() && !sink.cachedVersion.equals(publication)) sink.clearVersionState();
            sink.pendingPubVersion = publication;
            sink.cachedVersion = "";
            // With an offline store present, a different non-empty stored version resets state.
            if (sink.offlineStore != null && !sink.version.isEmpty() && !sink.version.equals(publication)) sink.resetState();
            // Copying and clearing before running means a callback that queues a new key adds it
            // to the emptied map, where it waits for a later reply instead of running in this
            // loop.
            ArrayList<Runnable> callbacks = new ArrayList<>(sink.pendingKeys.values());
            sink.pendingKeys.clear();
            for (Runnable callback : callbacks) callback.run();
            // Tiles are refreshed only after all waiting callbacks have run.
            sink.refreshTiles();
        }
    }
}
