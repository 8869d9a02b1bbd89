/*
 * Applies one fetched response to a ViewportLoader, then decides whether another load is needed.
 * The response is dropped when the loader was stopped or has started a newer request. An error
 * goes to onLoadError, and while canApply is false the applier reposts itself once after 220 ms.
 * On success it merges newData into cachedData, records the fetched bounds, zoom and time on the
 * loader, resets error and retry state, and notifies the listener.
 */
package app.map3;

import android.os.SystemClock;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.compat2.CompatUtil;
import app.maps.core.DispatchTask;
import app.maps.core.ServiceException;

public final class ResponseApplier {

    public final ViewportLoader loader;
    public final long requestId;
    public final double[] bounds;
    public final int zoom;

    /**
     * Existing data that the response is merged into in place; while it is null nothing is
     * applied.
     */
    public JSONObject cachedData;

    /**
     * Keeps this applier from posting more than one delayed retry.
     */
    public boolean retryScheduled;
    public JSONObject newData;
    public ServiceException pendingError;
    public boolean canApply;
    public final LinkedHashMap extras;

    public void applyResponse() {
        int responseZoom = zoom;
        double[] expectedBounds = bounds;
        if (!loader.isCurrent(requestId) || newData == null) {
            return;
        }
        if (pendingError != null) {
            loader.onLoadError(pendingError);
            return;
        }
        if (!canApply) {
            if (!retryScheduled) {
                retryScheduled = true;
                loader.handler.postDelayed(new DispatchTask(4, this), 220);
            }
            return;
        }
        if (cachedData == null) {
            return;
        }
        try {
            // Region mode copies only keys that cachedData lacks, replaces roads with the
            // response's, and ORs truncated, so false and true give true.
            if (loader.mode == LoadMode.REGION) {
                for (Iterator<String> iterator = newData.keys(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    if (!cachedData.has(key)) {
                        cachedData.put(key, newData.get(key));
                    }
                }
                cachedData.put("roads", newData.getJSONArray("roads"));
                cachedData.put("truncated", cachedData.optBoolean("truncated")
                    || newData.optBoolean("truncated"));
            } else {
                // Feature mode puts the response's features first, then every cached feature;
                // duplicates are kept.
                JSONArray merged = new JSONArray();
                JSONArray features = newData.getJSONArray("features");
                for (int index = 0; index < features.length(); index++) {
                    merged.put(features.get(index));
                }
                JSONArray cachedFeatures = cachedData.getJSONArray("features");
                for (int index = 0; index < cachedFeatures.length(); index++) {
                    merged.put(cachedFeatures.get(index));
                }
                cachedData.put("features", merged);
            }
            loader.loadedBounds = expectedBounds;
            loader.fetchedZoom = responseZoom;
            loader.lastLoadTime = SystemClock.elapsedRealtime();
            loader.hasError = false;
            loader.failureCount = 0;
            // Removing the queued load and resetting scheduledTime lets a later scheduleLoad post
            // a fresh one.
            loader.handler.removeCallbacks(loader.loadRunnable);
            loader.scheduledTime = Long.MAX_VALUE;
            if (loader.mode == LoadMode.REGION) {
                loader.data = cachedData;
            }
            loader.listener.onRegion(cachedData);
            // The listener may have started a newer request; if not, a load is posted at once when
            // the latest viewport has left the fetched bounds or its fetch zoom differs.
            if (loader.isCurrent(requestId)) {
                double[] requested = loader.requestedBounds;
                if (requested != null
                    && (loader.loadedZoom != responseZoom
                    || !CompatUtil.boundsContain(expectedBounds, requested))) {
                    loader.scheduleLoad(0);
                }
            }
        } catch (JSONException exception) {
            loader.onLoadError(new ServiceException(
                2005,
                "INVALID_RESPONSE",
                exception.getMessage(),
                ""));
        }
    }

    public ResponseApplier(ViewportLoader loader, long requestId, double[] bounds, int zoom) {
        this.loader = loader;
        canApply = true;
        extras = new LinkedHashMap();
        this.requestId = requestId;
        this.bounds = bounds;
        this.zoom = zoom;
    }
}
