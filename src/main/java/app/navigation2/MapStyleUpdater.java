/*
 * Applies a freshly loaded map-data package to a ready map style and to the shared state on the
 * owner's map controller. The constructor captures every input, and accept runs once with the
 * style and a flag saying whether the style side came from cache. It records viewport bounds and
 * zoom, arms the navigation ticker for incomplete loads, and refreshes water and road layers. Only
 * when neither the package nor the style is cached does it replace the area, outline, overlay and
 * POI data. It then updates attributions, hides the connection banner and ends by posting one
 * status message.
 */
package app.navigation2;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import cn.zalleno.mapsdk.api.ZallenoMapPackageResult;
import cn.zalleno.mapsdk.internal.BuildingOverlay;
import cn.zalleno.mapsdk.internal.FeatureIndex;
import cn.zalleno.mapsdk.internal.MapDataDatabase;
import cn.zalleno.mapsdk.internal.MarkerArt;
import cn.zalleno.mapsdk.internal.PlaceInfo;
import cn.zalleno.mapsdk.internal.WaterLayers;

import app.navigation.NavigationHelper;
import app.maps.core.MapServiceClient;
import app.offline.OfflineMapCache;

import java.util.HashMap;
import java.util.List;
import java.util.function.BiConsumer;

import app.route.NavigationHub;
import org.json.JSONArray;
import org.json.JSONObject;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

/**
 * Every field is used by the single accept call; most of its work mutates fields of
 * owner.mapController, so it must run wherever that controller's state may be touched.
 */
public final class MapStyleUpdater implements BiConsumer {
    public final RouteLoader owner;
    public final OfflineMapCache resultBuilder;
    public final MapDataDatabase request;
    /**
     * Whether the package data was served from cache. It is OR-ed with the style flag for most
     * decisions, but used alone for the truncation message.
     */
    public final boolean cached;
    public final JSONObject styleConfig;
    /**
     * False means a partial load: the catalog is marked ready, alerts are turned off and the
     * refresh ticker is scheduled.
     */
    public final boolean complete;
    public final MapServiceClient session;
    public final PlaceInfo roadStyle;
    public final String roadSourceId;
    public final FeatureCollection areaFeatures;
    public final FeatureCollection outlineFeatures;
    public final MarkerArt areaUpdate;
    public final BuildingOverlay areaLayer;
    public final FeatureIndex fallback;
    public final boolean showAttribution;

    public MapStyleUpdater(
            final RouteLoader owner,
            final OfflineMapCache resultBuilder,
            final MapDataDatabase request,
            final boolean cached,
            final JSONObject styleConfig,
            final boolean complete,
            final MapServiceClient session,
            final PlaceInfo roadStyle,
            final String roadSourceId,
            final FeatureCollection areaFeatures,
            final FeatureCollection outlineFeatures,
            final MarkerArt areaUpdate,
            final BuildingOverlay areaLayer,
            final FeatureIndex fallback,
            final boolean showAttribution) {
        this.owner = owner;
        this.resultBuilder = resultBuilder;
        this.request = request;
        this.cached = cached;
        this.styleConfig = styleConfig;
        this.complete = complete;
        this.session = session;
        this.roadStyle = roadStyle;
        this.roadSourceId = roadSourceId;
        this.areaFeatures = areaFeatures;
        this.outlineFeatures = outlineFeatures;
        this.areaUpdate = areaUpdate;
        this.areaLayer = areaLayer;
        this.fallback = fallback;
        this.showAttribution = showAttribution;
    }

    @Override
    public final void accept(Object styleObject, Object cachedObject) {
        Style style = (Style) styleObject;
        Boolean styleCached = (Boolean) cachedObject;
        // The combined flag tells the result builder whether either side came from cache; the
        // returned result supplies attributions and the sync notification below.
        ZallenoMapPackageResult result = this.resultBuilder.applyResult(this.request, this.cached || styleCached);
        JSONObject coverage = this.styleConfig.optJSONObject("viewportCoverage");
        // Viewport coverage is ignored for cached data, so boundsA becomes null and mapZoomA
        // becomes -1 in that case.
        if ((this.cached || styleCached) && coverage != null) {
            coverage = null;
        }
        final JSONArray bounds = coverage == null ? null : coverage.optJSONArray("bounds");
        // The first four entries of the bounds array are copied by index; org.json's optDouble
        // yields NaN for any missing entry rather than throwing.
        this.owner.mapController.boundsA = bounds == null ? null : new double[]{
                bounds.optDouble(0),
                bounds.optDouble(1),
                bounds.optDouble(2),
                bounds.optDouble(3)
        };
        // The zoom falls back to -1 both when there are no bounds and when coverage lacks a "zoom"
        // key.
        this.owner.mapController.mapZoomA = bounds == null
                ? -1
                : coverage.optInt("zoom", -1);
        this.owner.mapController.autoRecenter = this.complete;
        // The counter is bumped on every accept, cached or not.
        this.owner.mapController.requestCounter.incrementAndGet();
        if (!this.complete) {
            this.owner.mapController.catalogReady = true;
            this.owner.mapController.alertsEnabled = false;
            long now = SystemClock.elapsedRealtime();
            // Time left before the session token expires, clamped to 0..5 minutes. Expiry 90 s
            // away gives 90000; 10 minutes away gives 300000; already expired gives 0. Only a
            // duration is taken from wall-clock time, so adding it to the monotonic clock stays
            // consistent.
            long ttl = Math.max(0L, Math.min(5L * 60_000L,
                    this.session.getTokenExpiry() - System.currentTimeMillis()));
            this.owner.mapController.lastRouteTimestamp = ttl + now;
            // Removing before posting keeps at most one pending ticker instance, which is posted
            // to run after 60 s.
            this.owner.mapController.uiHandler.removeCallbacks(this.owner.mapController.navigationTicker);
            this.owner.mapController.uiHandler.postDelayed(this.owner.mapController.navigationTicker, 60_000L);
        }
        // Water layers are sized for the camera's current zoom before the road source is replaced.
        WaterLayers.updateWaterLayers(style, this.roadStyle,
                this.owner.mapController.mapLibreMap.getCameraPosition().zoom);
        this.owner.mapController.submitGeoJson("roads", this.roadSourceId, true);
        this.owner.mapController.refreshRoadLayers();
        // Complete cached loads take attributions from the result here; a later block can set them
        // again, and clearing first keeps the list free of duplicates.
        if (this.complete && this.cached) {
            List<String> attributions = result.getAttributions();
            this.owner.mapController.attributionTexts.clear();
            if (attributions != null) {
                this.owner.mapController.attributionTexts.addAll(attributions);
            }
            this.owner.mapController.renderAttributions();
        }
        if (this.complete && this.cached
                && Log.isLoggable("ZallenoRoadTiming", Log.DEBUG)) {
            Log.d("ZallenoRoadTiming", SystemClock.elapsedRealtime() + " cached-roads-applied");
        }
        // Area, outline, overlay and POI data are replaced only when neither the package nor the
        // style came from cache.
        if (!this.cached && !styleCached) {
            if (this.areaFeatures != null) {
                NavigationHelper poi = this.owner.mapController.defaultPoiType;
                double zoom = this.owner.mapController.mapLibreMap.getZoom();
                poi.getClass();
                // If the style lacks this source, the area index is left untouched and nothing is
                // set.
                GeoJsonSource source = (GeoJsonSource) style.getSourceAs("public-map-areas");
                if (source != null) {
                    // The index maps areaId to feature and is rebuilt from scratch. Features
                    // without "nameZoom" stay out of the index but are still sent to the source.
                    HashMap<String, Feature> index = (HashMap<String, Feature>) poi.target;
                    index.clear();
                    for (Feature feature : this.areaFeatures.features()) {
                        if (!feature.hasProperty("nameZoom")) {
                            continue;
                        }
                        index.put(feature.getStringProperty("areaId"), feature);
                    }
                    source.setGeoJson(this.areaFeatures);
                    // Zoom filters are applied after setGeoJson so they act on the new features at
                    // the zoom read above.
                    poi.applyZoomFilters(style, zoom);
                }
            }
            if (this.outlineFeatures != null) {
                this.owner.mapController.defaultPoiType.getClass();
                GeoJsonSource source = (GeoJsonSource) style.getSourceAs("map-area-building-outlines");
                if (source != null) {
                    source.setGeoJson(this.outlineFeatures);
                }
            }
            // The update is applied only when the captured layer is still the controller's current
            // featureFactory. Otherwise, including when areaUpdate is null, the fallback index is
            // added as an overlay.
            if (this.areaUpdate != null && this.areaLayer == this.owner.mapController.featureFactory) {
                this.areaLayer.applyUpdate(this.areaUpdate);
            } else {
                this.owner.mapController.addOverlay(this.fallback);
            }
            // The POI source is reset to an empty FeatureCollection.
            String empty = "{\"type\":\"FeatureCollection\",\"features\":[]}";
            this.owner.mapController.submitGeoJson("pois", empty, false);
            this.owner.mapController.refreshRecentCollections(style);
        }
        // The system bar style is reapplied only when the banner was actually visible and is now
        // hidden.
        if (this.owner.mapController.connectionBanner != null
                && this.owner.mapController.connectionBanner.getVisibility() != View.GONE) {
            this.owner.mapController.connectionBanner.setVisibility(View.GONE);
            this.owner.mapController.applySystemBarStyle();
        }
        // This path runs only when the style itself was not cached, whatever the package flag is.
        if (this.showAttribution && !styleCached) {
            List<String> attributions = result.getAttributions();
            this.owner.mapController.attributionTexts.clear();
            if (attributions != null) {
                this.owner.mapController.attributionTexts.addAll(attributions);
            }
            this.owner.mapController.renderAttributions();
            // Only partial loads stop following the user and notify the arrival listener, which
            // may be null.
            if (!this.complete) {
                this.owner.mapController.followingUser = false;
                NavigationHub hub = this.owner.mapController.onArrivalListener;
                if (hub != null) hub.onSyncCompleted(result);
            }
        }
        if (this.complete) {
            // The offline notice is skipped only while not following and the session reports a connection.
            boolean connected = false;
            // While following the user the network is not queried, so connected stays false and
            // the offline notice is shown.
            if (!this.owner.mapController.followingUser) {
                this.owner.mapController.activeRouteSession.updateNetwork();
                connected = this.owner.mapController.activeRouteSession.currentNetworkState().connected;
            }
            if (!connected) {
                this.owner.mapController.showStatusMessage(this.owner.mapController.localize("离线地图"), false);
                // Returning here skips the truncation message, so a complete load shows only one
                // message.
                return;
            }
        }
        String message = "";
        // The empty string is still passed on, so a message from an earlier load is replaced. Only
        // the package flag is checked, not the style flag.
        if (!this.cached && this.styleConfig.optBoolean("truncated")) {
            message = this.owner.mapController.localize("放大地图可查看更多道路和地点");
        }
        // Non-cached truncated data shows a localized hint to zoom in; every other case gets the
        // empty message.
        this.owner.mapController.showStatusMessage(message, false);
    }
}
