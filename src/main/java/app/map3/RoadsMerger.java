/*
 * Builds the viewport response from the candidate tiles and posts the outcome back through the
 * manager's handler. The tiles are merged through the manager's lock object. For an incomplete
 * merge, cached roads are kept when a response of the same dataset has none, and the result is
 * then combined with the cached data inside the bounds. The route band, when present, filters the
 * features, and freshRoads is attached as viewportCoverage. A ViewportUpdater is then posted, or,
 * on any JSON error, an error runnable is posted instead.
 */
package app.map3;

import android.os.Handler;

import app.delivery.ui.JourneySessionFactory;
import app.geo.MapHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RoadsMerger
implements Runnable {
    public final List candidates;
    public final long version;
    public final boolean complete;
    public final JSONObject cachedRoads;
    public final JSONObject freshRoads;
    public final double[] bounds;
    public final RouteBand listener;
    public final long requestId;
    public final long timestamp;
    public final int zoom;
    public final double rotation;
    public final double[] viewport;
    public final RoadTileManager app;

    public RoadsMerger(RoadTileManager roadTileManager, ArrayList candidates, long version, boolean complete, JSONObject cachedRoads, JSONObject freshRoads, double[] bounds, RouteBand routeBand, long requestId, long timestamp, int zoom, double rotation, double[] viewport) {
        app = roadTileManager;
        this.candidates = candidates;
        this.version = version;
        this.complete = complete;
        this.cachedRoads = cachedRoads;
        this.freshRoads = freshRoads;
        this.bounds = bounds;
        listener = routeBand;
        this.requestId = requestId;
        this.timestamp = timestamp;
        this.zoom = zoom;
        this.rotation = rotation;
        this.viewport = viewport;
    }

    @Override
    public final void run() {
        try {
            // The merge is called with a flag of true and the version this task was built with.
            JSONObject response = app.lock.mergeTiles((ArrayList) candidates, true, version);
            if (!complete) {
                // getJSONObject and getBoolean throw when freshRoads lacks "roads" or "complete",
                // and that exception sends the task down the error path.
                boolean roadsComplete = freshRoads.getJSONObject("roads").getBoolean("complete");
                // Keep the cached roads when the new response of the same dataset has none
                if (!roadsComplete && cachedRoads != null) {
                    String datasetVersion = response.optString("datasetVersion");
                    // An empty dataset version never matches, so roads are carried over only
                    // between responses of the same known dataset.
                    if (!datasetVersion.isEmpty() && datasetVersion.equals(cachedRoads.optString("datasetVersion"))) {
                        JSONArray roads = response.optJSONArray("roads");
                        JSONArray cachedRoadList = cachedRoads.optJSONArray("roads");
                        // Cached roads replace the response's roads only when the response has
                        // none and the cache holds at least one.
                        if ((roads == null || roads.length() == 0) && cachedRoadList != null && cachedRoadList.length() > 0) {
                            response.put("roads", (Object)cachedRoadList);
                        }
                    }
                }
                response = MapHelper.mergeTileData(cachedRoads, response, bounds);
            }
            if (listener != null) {
                response = listener.filterFeatures(response);
            }
            // viewportCoverage is attached after filtering, so the listener's filter never sees
            // it.
            response.put("viewportCoverage", freshRoads);
            Handler handler = app.handler;
			RoadTileManager roadTileManager = app;
			RouteBand routeBand = listener;
            // The result is handed over through the handler instead of being applied here, so the
            // manager's state is changed only by code that runs from that handler.
            handler.post((Runnable)new ViewportUpdater(roadTileManager, requestId, version, routeBand, timestamp, zoom, bounds, response, rotation, viewport, complete, freshRoads));
            return;
        }
        catch (JSONException jsonException) {
            // A JSONException from any step above posts a JourneySessionFactory built with this
            // request id, the exception and the value 15.
            app.handler.post((Runnable)new JourneySessionFactory(app, requestId, jsonException, 15));
            return;
        }
    }
}
