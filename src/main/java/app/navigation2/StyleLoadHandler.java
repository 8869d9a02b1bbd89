/*
 * Runs after a map style finishes loading and rebuilds the state that lives in that style. A fresh
 * building overlay is created, installed with setupStyle and given the current zoom, and the road
 * layers are refreshed. A background overview thread is started at most once per style instance,
 * the home line is kept in sync with cachedPois, and the first time the registry sees a style its
 * building and POI symbol and circle layers are hidden. Zoom filters are then applied again, and
 * the camera, refresh task and route fit are restored.
 */
package app.navigation2;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.PropertyValue;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.Point;

/**
 * Callback run once a map style has loaded. Binds the building overlay, starts the
 * overview task for a new style, draws the home cruise line, hides the style's own
 * building and POI symbols the first time a style is seen, and restores camera and
 * route state.
 */
public final class StyleLoadHandler implements Style.OnStyleLoaded {

    public final NavigationFragment mapFragment;

    public StyleLoadHandler(NavigationFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    @Override
    public final void onStyleLoaded(Style style) {
        NavigationFragment mapFragment = this.mapFragment;
        // A new overlay is created on every style load and handed to setupStyle together with the
        // new style.
        mapFragment.featureFactory = new cn.zalleno.mapsdk.internal.BuildingOverlay();
        mapFragment.setupStyle(style, mapFragment.featureFactory);
        mapFragment.refreshRoadLayers();
        mapFragment.featureFactory.onZoomChanged(mapFragment.mapLibreMap.getCameraPosition().zoom);

        // Start the overview task once per style instance that has building layers
        // but no overview source yet.
        if (!mapFragment.styleKey.isEmpty()
                && mapFragment.nightStyle != style
                && style.getLayer("building-fill") != null
                && style.getSource("shan-overview-natural") == null) {
            // Storing the style in nightStyle is what limits the thread to one start per style
            // object, because a repeat load of the same instance fails the check above.
            // clearRouteRunnable is cleared before the thread starts.
            mapFragment.nightStyle = style;
            mapFragment.clearRouteRunnable = null;
            new Thread(new OverviewTileTask(
                    mapFragment,
                    mapFragment.styleKey,
                    mapFragment.languageTag(),
                    mapFragment.getResources().getDisplayMetrics().density,
                    mapFragment.requireContext().getCacheDir(),
                    style), "ZallenoOverview").start();
        }

        // 主页划线
        if (style.getLayer("building-icon") != null) {
            // The cast assumes any existing home-cruise source is a GeoJSON source, and a null
            // result means the line has not been added to this style yet.
            org.maplibre.android.style.sources.GeoJsonSource homeSource = (org.maplibre.android.style.sources.GeoJsonSource) style.getSourceAs("home-cruise");
            ArrayList<ZallenoLatLng> allPois = mapFragment.cachedPois;
            // Fewer than two points cannot form a line, so an existing layer and then its source
            // are removed. The layer goes first because the source is still in use while the layer
            // exists.
            if (allPois.size() < 2) {
                if (homeSource != null) {
                    style.removeLayer("home-cruise-line");
                    style.removeSource("home-cruise");
                }
            } else {
                ArrayList coords = new ArrayList<>();
                Iterator<ZallenoLatLng> it = allPois.iterator();
                while (it.hasNext()) {
                    coords.add(NavigationFragment.toMapLibrePoint((ZallenoLatLng) it.next()));
                }
                FeatureCollection fc = FeatureCollection.fromFeatures(new Feature[]{Feature.fromGeometry(LineString.fromLngLats((List<Point>) coords))});
                // An existing source only gets new GeoJSON. Otherwise the source and a red,
                // round-capped line layer of width 5 are added.
                if (homeSource != null) {
                    homeSource.setGeoJson(fc);
                } else {
                    style.addSource(new org.maplibre.android.style.sources.GeoJsonSource("home-cruise", fc));
                    org.maplibre.android.style.layers.LineLayer layer = new org.maplibre.android.style.layers.LineLayer("home-cruise-line", "home-cruise");
                    PropertyValue<?>[] valueArr = {
                            org.maplibre.android.style.layers.PropertyFactory.lineColor("#e23b3b"),
                            org.maplibre.android.style.layers.PropertyFactory.lineWidth(Float.valueOf(5.0f)),
                            org.maplibre.android.style.layers.PropertyFactory.lineCap("round"),
                            org.maplibre.android.style.layers.PropertyFactory.lineJoin("round")};
                    // The layer is placed below building-icon, which the enclosing check has
                    // already found in this style.
                    style.addLayerBelow(layer.withProperties(valueArr), "building-icon");
                }
            }
        }

        // The first time a style is seen, hide its own building and POI symbols
        if (cn.zalleno.mapsdk.internal.PoiStyleRegistry.skippedStyles.add(style)) {
            // skippedStyles.add returns true only for a style not yet in the set, so the hiding
            // runs once per style. Any zoom key stored for the style is dropped before
            // applyZoomFilters runs.
            cn.zalleno.mapsdk.internal.PoiStyleRegistry.zoomKeyByStyle.remove(style);
            for (String layerId : Arrays.asList("building-icon", "building-name", "building-other-name",
                    "poi-symbol", "poi-label")) {
                Layer layer = style.getLayer(layerId);
                // The instanceof checks skip layers that are missing or of another type. A literal
                // false filter hides every feature of the layer.
                if (layer instanceof SymbolLayer) {
                    ((SymbolLayer) layer).setFilter(Expression.literal(false));
                }
            }
            for (String layerId : Arrays.asList("building-point", "poi-dot")) {
                Layer layer = style.getLayer(layerId);
                if (layer instanceof CircleLayer) {
                    ((CircleLayer) layer).setFilter(Expression.literal(false));
                }
            }
        }
        // Zoom filters are applied on every load, using the current zoom and navigation state.
        cn.zalleno.mapsdk.internal.PoiStyleRegistry.applyZoomFilters(
                style, mapFragment.mapLibreMap.getCameraPosition().zoom, mapFragment.isNavigating);
        mapFragment.mapLibreMap.getUiSettings().setLogoEnabled(false);
        mapFragment.mapLibreMap.getUiSettings().setAttributionEnabled(false);
        MapLibreMap mapLibreMap = mapFragment.mapLibreMap;
        if (mapLibreMap != null) {
            mapLibreMap.getUiSettings().setLogoEnabled(false);
            mapFragment.mapLibreMap.getUiSettings().setAttributionEnabled(false);
        }

        // 摄像机校准
        ZallenoLatLng homePoint = mapFragment.lastLocation;
        // rerouteRequested works as a once-only flag here. The camera moves to the last location
        // at the initial zoom only on the first load that has a location with follow enabled.
        if (homePoint != null && !mapFragment.rerouteRequested && mapFragment.cameraFollowEnabled) {
            mapFragment.rerouteRequested = true;
            mapFragment.moveCamera(homePoint, mapFragment.mapConfig.getInitialZoom());
        }

        Runnable runnable = mapFragment.refreshTask;
        if (runnable != null) {
            runnable.run();
        }
        mapFragment.fitCameraToRoute();
        // A redraw is scheduled only when camera follow is on and there is no heading history yet.
        if (!mapFragment.cameraFollowEnabled || mapFragment.headingHistory != null) return;
        mapFragment.scheduleRedraw(false);
    }
}
