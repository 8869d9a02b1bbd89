/*
 * Publishes one background label-placement result to the map. run() drops the result when a newer
 * request, another map or style, a different feature set, theme or dot mode, or a zoom that has
 * drifted has made it stale, and in those cases asks the controller to reapply or redraw. A result
 * that survives replaces the controller's cached label, key and name sets and its last camera
 * state. When marker art is present, it then creates the anchor source and its dot, icon and name
 * layers if they are missing. Finally it queues a worker task that either republishes anchors
 * alone or first uploads missing marker images.
 */
package cn.zalleno.mapsdk.internal;

import static org.maplibre.android.style.expressions.Expression.all;
import static org.maplibre.android.style.expressions.Expression.eq;
import static org.maplibre.android.style.expressions.Expression.get;
import static org.maplibre.android.style.expressions.Expression.has;
import static org.maplibre.android.style.expressions.Expression.literal;
import static org.maplibre.android.style.layers.PropertyFactory.circleColor;
import static org.maplibre.android.style.layers.PropertyFactory.circleOpacity;
import static org.maplibre.android.style.layers.PropertyFactory.circleRadius;
import static org.maplibre.android.style.layers.PropertyFactory.circleStrokeColor;
import static org.maplibre.android.style.layers.PropertyFactory.circleStrokeWidth;
import static org.maplibre.android.style.layers.PropertyFactory.iconAllowOverlap;
import static org.maplibre.android.style.layers.PropertyFactory.iconAnchor;
import static org.maplibre.android.style.layers.PropertyFactory.iconIgnorePlacement;
import static org.maplibre.android.style.layers.PropertyFactory.iconImage;
import static org.maplibre.android.style.layers.PropertyFactory.iconOffset;
import static org.maplibre.android.style.layers.PropertyFactory.iconOpacity;
import static org.maplibre.android.style.layers.PropertyFactory.iconPadding;
import static org.maplibre.android.style.layers.PropertyFactory.iconSize;
import static org.maplibre.android.style.layers.PropertyFactory.symbolSortKey;
import static org.maplibre.android.style.layers.PropertyFactory.visibility;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.Property;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonOptions;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

// Applies a cartographic worker's result on the UI thread, but only if its request is still current.
public final class CartographicRefreshTask implements Runnable {
    public final ProjectionFrameTask controller;
    public final long requestId;
    public final Style style;
    /**
     * Feature set the result was computed for; it is compared by identity with the controller's
     * current set.
     */
    public final CacheSnapshot tileMode;
    /**
     * Theme and dot mode when the request was made; dotsVisible is compared with the controller's
     * legacyMode.
     */
    public final boolean darkMode, dotsVisible;
    public final double zoom;
    public final LocationMode labelMode;
    /**
     * Per-label placement keyed by label id, walked in insertion order when the caches are
     * rebuilt.
     */
    public final Map<String, LabelPlacement> labelEntries;
    public final String styleKey;
    public final CameraPosition cameraPosition;
    public final PointF focusPoint;
    public final MarkerArt overlay;
    /**
     * bitmaps maps image id to Bitmap; previousAnchors holds BitmapEntry values whose imageId
     * picks which images are queued first.
     */
    public final Map bitmaps, previousAnchors;

    public CartographicRefreshTask(ProjectionFrameTask controller, long requestId, Style style, CacheSnapshot tileMode,
            boolean darkMode, boolean dotsVisible, double zoom, LocationMode labelMode,
            LinkedHashMap<String, LabelPlacement> labelEntries, String styleKey,
            CameraPosition cameraPosition, PointF focusPoint, long elapsedStart, MarkerArt overlay,
            LinkedHashMap bitmaps, LinkedHashMap previousAnchors, double frameScale) {
        this.controller = controller;
        this.requestId = requestId;
        this.style = style;
        this.tileMode = tileMode;
        this.darkMode = darkMode;
        this.dotsVisible = dotsVisible;
        this.zoom = zoom;
        this.labelMode = labelMode;
        this.labelEntries = labelEntries;
        this.styleKey = styleKey;
        this.cameraPosition = cameraPosition;
        this.focusPoint = focusPoint;
        this.overlay = overlay;
        this.bitmaps = bitmaps;
        this.previousAnchors = previousAnchors;
    }

    @Override
    public void run() {
        var c = controller.controller;
        // A newer request supersedes this result.
        if (requestId != c.revision) return;
        var currentMap = c.map;
        // A map torn down or restyled since the request leaves nothing for these anchors to belong
        // to.
        if (currentMap == null || currentMap.getStyle() != style) return;
        // The in-flight flag is cleared for every result that still matches this map and style,
        // including the ones discarded below.
        c.updating = false;
        if (c.detailsDeferred) return;
        // Never publish these anchors over a newly active feature set.
        if (c.currentFeatures != tileMode) {
            c.applyFeatureSet(c.currentFeatures);
            return;
        }
        // A newer day/night or location-label mode wins over this older result.
        if (darkMode != c.darkMode || dotsVisible != c.legacyMode) {
            c.applyFeatureSet(c.currentFeatures);
            return;
        }
        // Reject the result if the zoom has already moved to a different visual threshold.
        var currentZoom = c.map.getCameraPosition().zoom;
        // Example: a result built at zoom 17.90 is rejected once the camera reaches 18.20
        // (difference 0.30), but kept at 18.10 (difference 0.20).
        if (Math.abs(currentZoom - zoom) > 0.28) {
            c.scheduleRedraw();
            return;
        }
        // The mode is recomputed from the live zoom: the 18.10 case above passes the tolerance but
        // maps to CLOSE, not the STREET used at 17.90, so it is still redrawn.
        var currentMode = dotsVisible ? LocationMode.LEGACY
                : currentZoom >= 18.0 ? LocationMode.CLOSE : LocationMode.STREET;
        if (currentMode != labelMode) {
            c.scheduleRedraw();
            return;
        }
        // All three are rebuilt together from this one result. Labels showing an icon or a dot go
        // to cachedKeys, labels with a name side (anchor >= 0) are published, and a label can be in both.
        c.cachedLabels.clear();
        c.cachedKeys.clear();
        c.cachedNames.clear();
        for (var entry : labelEntries.entrySet()) {
            var state = entry.getValue();
            if (state.iconVisible || state.dotVisible)
                c.cachedKeys.add(entry.getKey());
            if (state.anchor >= 0) {
                c.cachedLabels.put(entry.getKey(), state.anchor);
                c.cachedNames.add(entry.getKey());
            }
        }
        // These are recorded only after every staleness check passes, so they describe the camera
        // that produced the published labels.
        c.lastStateKey = styleKey;
        c.lastCamera = cameraPosition;
        c.lastScreenCenter = focusPoint;
        SystemClock.uptimeMillis();
        if (overlay != null && c.map != null && c.map.getStyle() != null) {
            var mapStyle = c.map.getStyle();
            // The source and its layers are created once per style object, so a restyled map lacks
            // the source and gets them again.
            if (mapStyle.getSource("cartographic-anchors") == null) {
                mapStyle.addSource(new GeoJsonSource("cartographic-anchors", FeatureCollection.fromFeatures(new Feature[0]),
                        new GeoJsonOptions().withBuffer(256).withMaxZoom(18)));
                String roadBelow = null;
                // The loop keeps the last LineLayer in style order, the topmost line layer, so
                // dots draw above every road line; with no line layer the dots go on top of the
                // stack.
                for (var layer : mapStyle.getLayers())
                    if (layer instanceof LineLayer) roadBelow = layer.getId();
                // Visibility is taken from legacyMode only when the layer is created; the filter
                // shows only features whose drawDot property is true.
                var dotLayer = new CircleLayer("cartographic-dots", "cartographic-anchors")
                        .withProperties(
                                visibility(c.legacyMode ? Property.VISIBLE : Property.NONE),
                                circleRadius(1.8f),
                                circleColor(get("color")),
                                circleStrokeColor("#ffffff"),
                                circleStrokeWidth(0.72f),
                                circleOpacity(get("opacity")))
                        .withFilter(eq(get("drawDot"), literal(true)));
                if (roadBelow == null) mapStyle.addLayer(dotLayer);
                else mapStyle.addLayerAbove(dotLayer, roadBelow);
                // With allowOverlap false and ignorePlacement true, an icon is hidden when it
                // collides with symbols placed earlier but does not block later ones; sortKey sets
                // the placement order.
                var iconLayer = new SymbolLayer("cartographic-icons", "cartographic-anchors")
                        .withProperties(
                                iconImage(get("icon")),
                                iconSize(0.6f),
                                iconAllowOverlap(false),
                                iconIgnorePlacement(true),
                                iconPadding(2f),
                                symbolSortKey(get("sortKey")),
                                iconOpacity(get("opacity")))
                        .withFilter(eq(get("drawIcon"), literal(true)));
                mapStyle.addLayerAbove(iconLayer, "cartographic-dots");
                // Names keep ignorePlacement false, so a placed name also blocks later symbols;
                // features without a label property are filtered out even when drawName is true.
                var nameLayer = new SymbolLayer("cartographic-names", "cartographic-anchors")
                        .withProperties(
                                iconImage(get("label")),
                                iconAnchor(get("nameAnchor")),
                                iconOffset(get("nameOffset")),
                                iconSize(get("nameSize")),
                                iconAllowOverlap(false),
                                iconIgnorePlacement(false),
                                iconPadding(2f),
                                symbolSortKey(get("sortKey")),
                                iconOpacity(get("opacity")))
                        .withFilter(all(
                                has("label"),
                                eq(get("drawName"), literal(true))));
                mapStyle.addLayerAbove(nameLayer, "cartographic-icons");
            }
            var styleChanged = mapStyle != c.currentStyle;
            // needsRefresh holds the darkMode that the last image upload used, so a theme switch
            // forces fresh images.
            var themeChanged = c.darkMode != c.needsRefresh;
            var fullKey = (String) overlay.categories;
            // Nothing is queued when the style, theme, key and set of bitmap ids all match the
            // last upload.
            if (styleChanged || themeChanged || !fullKey.equals(c.activeKey)
                    || !c.pendingKeys.equals(bitmaps.keySet())) {
                // Each queued task carries this incremented generation number.
                var generation = ++c.generation;
                // If the style already holds every image for this key, only the anchors need publishing;
                // otherwise the missing images are added first.
                var layerKeys = (Set) c.pendingLayerKeys.computeIfAbsent(mapStyle, k -> new HashSet<>());
                var canUpdateSourceOnly = fullKey.equals(c.lastGeoJsonByStyle.get(mapStyle))
                        && layerKeys.containsAll(bitmaps.keySet());
                if (canUpdateSourceOnly) {
                    // Clearing currentStyle and activeKey makes the next result fail the
                    // comparison above, so it is evaluated again rather than skipped.
                    c.currentStyle = null;
                    c.activeKey = null;
                    c.worker.enqueue(1,
                            new StyleApplyTask(c, generation, mapStyle, overlay, (LinkedHashMap) bitmaps,
                                    (LinkedHashMap) previousAnchors, c.darkMode));
                } else {
                    c.currentStyle = mapStyle;
                    c.activeKey = fullKey;
                    c.needsRefresh = c.darkMode;
                    c.pendingKeys = new HashSet<>(bitmaps.keySet());
                    var batch = new LinkedHashMap<String, Bitmap>();
                    // Images used by previous anchors are inserted first, and putAll adds the rest
                    // without reordering existing keys: bitmaps A,B with a previous anchor on B
                    // gives the order B,A.
                    for (var anchor : (Collection<BitmapEntry>) previousAnchors.values())
                        if (bitmaps.containsKey(anchor.imageId))
                            batch.put(anchor.imageId, (Bitmap) bitmaps.get(anchor.imageId));
                    batch.putAll(bitmaps);
                    var missing = new ArrayList<Map.Entry<String, Bitmap>>();
                    // Only images not yet recorded for this style are handed to the updater.
                    for (var image : batch.entrySet())
                        if (!layerKeys.contains(image.getKey())) missing.add(image);
                    c.worker.enqueue(1,
                            new StyleImageUpdater(c, generation, mapStyle, (LinkedHashMap) previousAnchors,
                                    c.darkMode, layerKeys, overlay, missing, (LinkedHashMap) bitmaps));
                }
            }
        }
        // Even after publishing, a pending update or a theme flip since the request still triggers
        // another redraw.
        if (c.updatePending || darkMode != c.darkMode) {
            c.scheduleRedraw();
            return;
        }
    }
}
