/*
 * Carries a background result back to its owner and applies it only if it still matches the
 * owner's current request. Mode 0 reports a failed RouteLoader request as a ServiceException. Mode
 * 1 merges a batch of GeoJSON features into a BuildingInspectionLayer. The constructor chosen
 * fixes the mode and what fromCache and payload mean.
 */
package app.navigation2;

import cn.zalleno.mapsdk.internal.BuildingInspectionLayer;
import app.navigation.NavigationHelper;
import app.maps.core.ServiceException;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.geojson.Feature;

public final class ResponseTask implements Runnable {

   public final int mode; // 0: failed load of a route loader, 1: feature batch for a building layer
   public final Object target;
    public final boolean fromCache;
    public final long requestId;
    public final Object payload;

    public ResponseTask(RouteLoader loader, boolean fromCache, long requestId, Exception error) {
        this.mode = 0;
        this.target = loader;
        this.fromCache = fromCache;
        this.requestId = requestId;
        this.payload = error;
    }

    public ResponseTask(BuildingInspectionLayer layer, long requestId, boolean initial, ArrayList<Feature> data) {
        this.mode = 1;
        this.target = layer;
        this.requestId = requestId;
        this.fromCache = initial;
        this.payload = data;
    }

    @Override
    public final void run() {
        if (mode == 0) {

        RouteLoader loader = (RouteLoader) target;
    	// Cleared first so the flush() on each exit can start the next queued load.
    	loader.busy = false;
        if (fromCache && loader.secondaryReady) {
            loader.flush();
            return;
        }
        NavigationFragment ctrl = loader.mapController;
        if (fromCache && loader.callbackA == null) {
            NavigationHelper[] categories = NavigationFragment.POI_CATEGORIES;
            ctrl.scheduleRedraw(false);
        }
        long current = ctrl.mapStateVersion.get();
        long ver = requestId;
        // Only an error for the current map state version reaches onError, wrapped as code 2005,
        // INVALID_RESPONSE, with the exception's message; an error for an older version is dropped
        // without a report.
        if (ver == current) {
            Exception ex = (Exception) payload;
            ServiceException exc = new ServiceException(2005, "INVALID_RESPONSE", ex.getMessage(), "");
            loader.onError(exc);
        }
        loader.flush();
        return;

        } else {

        BuildingInspectionLayer layer = (BuildingInspectionLayer) target;
        boolean initial = fromCache;
        List<Feature> data = (List<Feature>) payload;
        // A closed layer or a newer requestGeneration discards the batch. An initial batch
        // replaces the stored features, while later batches add to them, keyed by each feature's
        // numeric id property.
        if (!layer.closed && requestId == layer.requestGeneration) {
            if (initial) {
                layer.features.clear();
            }
            for (Feature f : data) {
                long id = f.getNumberProperty("id").longValue();
                layer.features.put(id, f);
            }
            layer.refreshLayers();
        }
    }
    }
}
