/*
 * Runs on a worker thread and turns one JSON area response into map data. It parses the features,
 * derives collections, indexes and snapshots through the controller's memoizing queues, and posts
 * work to the UI handler in two stages. The first stage posts a DeferredTask or a MapTask holding
 * a StyleCallback around a MapStyleUpdater; the second builds snapshots and labels and posts a
 * PrepareTask with a StyleReadyListener. Every posted task carries requestId, and a failure is
 * posted as a ResponseTask instead.
 */
package app.navigation2;

import android.os.Handler;
import android.os.Process;

import app.examples.menu.ValueSupplier;
import app.map3.RouteBand;
import app.offline.OfflineMapCache;
import app.maps.core.MapServiceClient;

import cn.zalleno.mapsdk.internal.BuildingOverlay;
import cn.zalleno.mapsdk.internal.CacheSnapshot;
import cn.zalleno.mapsdk.internal.CartographicLabelView;
import cn.zalleno.mapsdk.internal.FeatureIndex;
import cn.zalleno.mapsdk.internal.MapDataDatabase;
import cn.zalleno.mapsdk.internal.MarkerArt;
import cn.zalleno.mapsdk.internal.PlaceInfo;
import cn.zalleno.mapsdk.internal.PoiStyleRegistry;
import cn.zalleno.mapsdk.internal.ValueHolder;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.Style;
import org.maplibre.geojson.FeatureCollection;

/**
 * Holds every input for a single load; all fields are final, set once by the constructor and only
 * read in run.
 */
public final class AreaLoadTask implements Runnable {
    public final RouteLoader controller;
    public final boolean highPriority;
    public final RouteBand transform;
    public final JSONObject json;
    public final boolean skipAreas;
    public final LatLngBounds bounds;
    public final double zoom;
    public final BuildingOverlay labeler;
    public final MapDataDatabase layerSpec;
    public final boolean cached;
    public final MapServiceClient styleSpec;
    public final boolean enabled;
    public final long requestId;
    public final Style style;
    public final CartographicLabelView renderer;
    public final PoiStyleRegistry sourceProvider;

    public AreaLoadTask(RouteLoader controller, boolean highPriority, RouteBand transform, JSONObject json, boolean skipAreas, LatLngBounds bounds, double zoom, BuildingOverlay labeler, MapDataDatabase layerSpec, boolean cached, MapServiceClient styleSpec, boolean enabled, long requestId, Style style, CartographicLabelView renderer, PoiStyleRegistry sourceProvider) {
        this.controller = controller;
        this.highPriority = highPriority;
        this.transform = transform;
        this.json = json;
        this.skipAreas = skipAreas;
        this.bounds = bounds;
        this.zoom = zoom;
        this.labeler = labeler;
        this.layerSpec = layerSpec;
        this.cached = cached;
        this.styleSpec = styleSpec;
        this.enabled = enabled;
        this.requestId = requestId;
        this.style = style;
        this.renderer = renderer;
        this.sourceProvider = sourceProvider;
    }

    @Override
    public void run() {
        RouteLoader controller = this.controller;
        NavigationFragment mapController = controller.mapController;
        boolean highPriority = this.highPriority;
        RouteBand transform = this.transform;
        boolean skipAreas = this.skipAreas;
        long requestId = this.requestId;
        try {
            // High-priority loads run at default priority until the first results are posted
            if (highPriority) {
                Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
            }
            JSONObject json = this.json;
            // When transform is set, the JSON goes through filterFeatures before parsing;
            // otherwise the raw JSON is parsed. The parsed cache supplies the extra, detail,
            // source and key lists used by the steps below.
            OfflineMapCache features = controller.networkQueue.parse(transform == null ? json : transform.filterFeatures(json));
            float density = controller.mapController.getResources().getDisplayMetrics().density;
            // Each memoize call takes a supplier followed by the values it depends on, here the
            // extra list and the screen density.
            PlaceInfo placeInfo = (PlaceInfo) controller.queueK.memoize(new LayerSupplier(features, density, 0), (List) features.extra, density);
            // optJSONArray yields null when the response has no "areas" entry, and that null is
            // still passed on as the key below.
            JSONArray jsonArray = json.optJSONArray("areas");
            // With skipAreas set, areaFeatures is null, which also makes buildingFeatures and
            // buildingSnapshot null further down.
            FeatureCollection areaFeatures = skipAreas ? null : (FeatureCollection) controller.queueL.memoize(new ValueSupplier(2, jsonArray), jsonArray);
            List tertiary = (List) features.detail;
            FeatureCollection buildingFeatures = areaFeatures == null ? null : (FeatureCollection) controller.queueM.memoize(new BuildingFootprintSupplier(areaFeatures, 2, features), areaFeatures, tertiary);
            // Locations are always built, whatever skipAreas says, and are keyed on the source
            // list and the fragment's current language tag.
            FeatureCollection locations = (FeatureCollection) controller.queueN.memoize(new BuildingFootprintSupplier(controller, 0, features), (List) features.source, mapController.languageTag());
            String locationCacheKey = (String) controller.queueO.memoize(new ValueSupplier(1, locations), locations);
            FeatureIndex featureIndex = skipAreas ? null : (FeatureIndex) controller.queueP.memoize(new ViewportBoundsSupplier(controller, features, this.bounds, this.zoom), tertiary, this.bounds, this.zoom);
            // markerArt stays null unless a feature index was built and a labeler was supplied.
            MarkerArt markerArt = null;
            if (featureIndex != null) {
                BuildingOverlay labeler = this.labeler;
                MarkerArt planUpdate = null;
                if (labeler != null) {
                    planUpdate = labeler.planUpdate(featureIndex);
                }
                markerArt = planUpdate;
            }
            RouteLoader controller2 = this.controller;
            // The updater gets every result computed so far, including the nulls produced by
            // skipAreas.
            MapStyleUpdater updater = new MapStyleUpdater(controller2, features, this.layerSpec, this.skipAreas, this.json, this.cached, this.styleSpec, placeInfo, locationCacheKey, areaFeatures, buildingFeatures, markerArt, this.labeler, featureIndex, this.enabled);
            StyleCallback callback = new StyleCallback(controller, this.requestId, this.style, updater, this.skipAreas);
            Handler uiHandler = controller2.mapController.uiHandler;
            // A high-priority load posts a DeferredTask that holds the updater directly; any other
            // load posts a MapTask that holds the style and the callback wrapping that updater.
            if (highPriority) {
                uiHandler.post(new DeferredTask(controller, requestId, this.layerSpec, this.styleSpec, updater, 0));
            } else {
                uiHandler.post(new MapTask(controller, requestId, this.style, callback, 0));
            }
            if (highPriority) {
                // After the first post, the remaining snapshot and label work runs at background
                // priority.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            }
            // The POI region snapshot depends on the key and detail lists, the source provider,
            // the renderer and the density, and is skipped with skipAreas.
            CacheSnapshot poiRegionSnapshot = skipAreas ? null : (CacheSnapshot) controller.queueS.memoize(new ListSupplier(this.renderer, features, this.sourceProvider), (List) features.key, tertiary, this.sourceProvider, this.renderer, density);
            CartographicLabelView cartographicLabelView = this.renderer;
            CacheSnapshot buildingSnapshot = areaFeatures == null ? null : (CacheSnapshot) controller.queueT.memoize(new BuildingFootprintSupplier(cartographicLabelView, 1, areaFeatures), areaFeatures, cartographicLabelView);
            ValueHolder areaLabel = (ValueHolder) controller.queueR.memoize(new LayerSupplier(locations, density, 1), locations, density);
            StyleReadyListener readyListener = new StyleReadyListener(this.controller, this.renderer, areaLabel, this.skipAreas, poiRegionSnapshot, buildingSnapshot);
            // The second post carries the POI snapshot, the location cache key and the parsed
            // features. It also takes the same callback that the MapTask got.
            uiHandler.post(new PrepareTask(this.controller, this.requestId, this.layerSpec, this.styleSpec, this.highPriority, readyListener, this.style, callback, this.skipAreas, this.enabled, poiRegionSnapshot, locationCacheKey, features, this.renderer));
            if (highPriority) {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            }
        } catch (Exception failure) {
            try {
                mapController.uiHandler.post(new ResponseTask(controller, highPriority, requestId, failure));
            } finally {
                if (highPriority) {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                }
            }
        } catch (Throwable error) {
            if (highPriority) {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            }
            throw error;
        }
    }
}
