/*
 * Runs one label-placement pass over projected features. It turns in-bounds screen points into
 * candidates, and MapUtils.placeLabels chooses anchors and visibility, sizing labels through
 * LabelSizeFunction. Each placed icon-store feature is then rewritten with its name anchor, offset
 * and draw flags. Label bitmaps are built or taken from the controller's bitmapCache while holding
 * a lock on the controller, and the cache is trimmed afterwards. Finally it assembles GeoJSON
 * output, the sprites needed at this zoom and one BitmapEntry per label, and posts them with the
 * placement map to the controller as a CartographicRefreshTask.
 */
package cn.zalleno.mapsdk.internal;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.maps.Style;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

public final class SymbolPlacementTask implements Runnable {
    public final ProjectionFrameTask layer;
    public final List<Feature> features;
    /**
     * Interleaved x,y pixel pairs, one pair per feature, so feature i has its point at indices 2i
     * and 2i+1.
     */
    public final double[] screenPoints;
    public final FloatRect bounds;
    public final CacheSnapshot iconStore;
    public final double zoom;
    public final Set<String> zoomKeys;
    /**
     * run appends to this list without clearing it, so any candidates already in it also go to
     * placement.
     */
    public final List<LabelCandidate> symbols;
    public final FloatRect viewBounds;
    public final List rules;
    public final Map overrides;
    public final String sourceId;
    public final double tileScale;
    /**
     * Chooses between GeoJSON output and label-map output. It is passed negated to placeLabels, it
     * turns off primary labels, and it is required before dots are drawn.
     */
    public final boolean jsonOutput;
    public final boolean collideIcons;
    public final LocationMode textConfig;
    public final boolean darkMode;
    public final long requestId;
    public final Style style;
    public final String tileKey;
    public final CameraPosition cameraPosition;
    public final PointF offset;
    public final long startTime;

    public SymbolPlacementTask(
            ProjectionFrameTask layer,
            ArrayList<Feature> features,
            double[] screenPoints,
            FloatRect bounds,
            CacheSnapshot iconStore,
            double zoom,
            Set<String> zoomKeys,
            ArrayList<LabelCandidate> symbols,
            FloatRect viewBounds,
            ArrayList rules,
            HashMap overrides,
            String sourceId,
            double tileScale,
            boolean jsonOutput,
            boolean collideIcons,
            LocationMode textConfig,
            boolean darkMode,
            long requestId,
            Style style,
            String tileKey,
            CameraPosition cameraPosition,
            PointF offset,
            long startTime
    ) {
        this.layer = layer;
        this.features = features;
        this.screenPoints = screenPoints;
        this.bounds = bounds;
        this.iconStore = iconStore;
        this.zoom = zoom;
        this.zoomKeys = zoomKeys;
        this.symbols = symbols;
        this.viewBounds = viewBounds;
        this.rules = rules;
        this.overrides = overrides;
        this.sourceId = sourceId;
        this.tileScale = tileScale;
        this.jsonOutput = jsonOutput;
        this.collideIcons = collideIcons;
        this.textConfig = textConfig;
        this.darkMode = darkMode;
        this.requestId = requestId;
        this.style = style;
        this.tileKey = tileKey;
        this.cameraPosition = cameraPosition;
        this.offset = offset;
        this.startTime = startTime;
    }

    @Override
    public final void run() {
        // Holds the features kept for placement, keyed by their key property, so that
        // LabelSizeFunction can look them up by candidate id. When a key repeats, the later
        // feature wins.
        HashMap<String, Feature> featuresByKey = new HashMap<>();
        for (int index = 0; index < features.size(); index++) {
            // Dividing by density gives the same units as bounds; for example, a pixel x of 300 at
            // density 2 becomes 150.
            float localX = (float) (screenPoints[index * 2] / layer.controller.density);
            float localY = (float) (screenPoints[index * 2 + 1] / layer.controller.density);
            // Skips non-finite points and points outside bounds; a point lying exactly on an edge
            // is kept.
            if (!(Float.isInfinite(localX) || Float.isNaN(localX) || Float.isInfinite(localY) || Float.isNaN(localY)) && !(localX < bounds.left || localX > bounds.right || localY < bounds.top || localY > bounds.bottom)) {
                Feature feature = features.get(index);
                String id = feature.getStringProperty("key");
                Bitmap icon = (Bitmap) iconStore.byId.get(feature.getStringProperty("icon"));
                boolean hasLabel = feature.hasProperty("label");
                // The name counts as visible only when the feature has a label and passes the
                // nameZoom test, which is also told whether this key is in zoomKeys.
                boolean labelVisible = hasLabel && CartographicLabelView.isVisibleAtZoom(feature, "nameZoom", zoom, zoomKeys.contains(id));
                // priority and building are read without a presence check, so every feature here
                // is expected to carry both.
                int priority = feature.getNumberProperty("priority").intValue();
                boolean building = feature.getBooleanProperty("building");

                // A missing entityGroup becomes the empty string.
                String group = feature.hasProperty("entityGroup") ? feature.getStringProperty("entityGroup") : "";

                // Collision radius: 22 for area features, 20 when there is no icon, otherwise 60%
                // of the icon width in density units; a 64 px icon at density 2 gives 64 × 0.6 / 2
                // = 19.2.
                float radius;
                if (feature.hasProperty("areaId")) {
                    radius = 22f;
                } else {
                    radius = icon == null ? 20f : (icon.getWidth() * 0.6f) / layer.controller.density;
                }
                // Width and height start at 0; LabelSizeFunction fills them in during placement
                // for candidates whose name is visible. The final wrapped flag starts as false.
                symbols.add(new LabelCandidate(
                        id,
                        group,
                        localX,
                        localY,
                        0f,
                        0f,
                        radius,
                        priority,
                        building,
                        true,
                        labelVisible,
                        hasLabel,
                        feature.hasProperty("iconOnly"),
                        false
                ));
                featuresByKey.put(id, feature);
            }
        }
        // A copy of the icon store's sprites, so the label bitmaps added below do not reach
        // iconStore.byId.
        HashMap<String, Object> spritePairs = new HashMap<>(iconStore.byId);
        LabelSizeFunction sizeFunction = new LabelSizeFunction(layer, featuresByKey, textConfig);
        // Features whose key has no entry in the result are skipped below.
        LinkedHashMap<String, LabelPlacement> placementMap = MapUtils.placeLabels(
                (ArrayList<LabelCandidate>) symbols,
                viewBounds,
                (ArrayList) rules,
                (HashMap) overrides,
                sourceId,
                tileScale,
                !jsonOutput,
                collideIcons,
                sizeFunction
        );
        ArrayList<Feature> localFeatures = new ArrayList<>();
        // Walks every item in the icon store, not only the in-bounds features, but keeps only
        // those whose placement shows an icon or a dot.
        for (Feature feature : (List<Feature>) iconStore.items) {
            LabelPlacement placement = placementMap.get(feature.getStringProperty("key"));
            if (placement == null || !(placement.iconVisible || placement.dotVisible)) {
                continue;
            }
            boolean hasArea = feature.hasProperty("areaId");
            // A negative anchor means no name is shown.
            boolean showLabel = placement.anchor >= 0;
            // Primary labels are marker (non-area) names in label-map mode; their icon and text go
            // through attachLabelPair rather than drawIcon.
            boolean primaryLabel = !hasArea && !jsonOutput && showLabel;
            // Deep-copying the properties leaves the icon store's feature unchanged.
            Feature output = Feature.fromGeometry(feature.geometry(), feature.properties().deepCopy(), feature.id());
            output.addNumberProperty("nameSize", 0.984f);
            // An anchor outside 0..3 falls back to 0, which maps to "left".
            int placementIndex = placement.anchor >= 0 && placement.anchor < 4 ? placement.anchor : 0;
            String anchor;
            if (placementIndex == 1) {
                anchor = "top";
            } else if (placementIndex == 3) {
                anchor = "bottom";
            } else if (placementIndex == 2) {
                anchor = "right";
            } else {
                anchor = "left";
            }
            output.addStringProperty("nameAnchor", anchor);
            JsonArray offsets = new JsonArray();
            float labelPadding = feature.hasProperty("labelOffset")
                    ? feature.getNumberProperty("labelOffset").floatValue()
                    : MapUtils.getLabelPadding(0f);
            // Dividing by 0.984 cancels the nameSize scale. With padding 4: left gives [4.065, 0],
            // right gives [-4.065, 0], top gives [0, 4.065] and bottom gives [0, -4.065].
            float horizontalOffset = placementIndex == 0
                    ? labelPadding / 0.984f
                    : placementIndex == 2 ? -labelPadding / 0.984f : 0f;
            offsets.add(horizontalOffset);
            float verticalOffset = placementIndex == 1
                    ? labelPadding / 0.984f
                    : placementIndex == 3 ? -labelPadding / 0.984f : 0f;
            offsets.add(verticalOffset);
            output.addProperty("nameOffset", offsets);
            output.addBooleanProperty("drawName", showLabel);
            // The icon is drawn only when placement shows it, the feature is not a primary label,
            // and an area feature shows no name, since an area name's bitmap has the glyph
            // composed into it below.
            output.addBooleanProperty(
                    "drawIcon",
                    placement.iconVisible && !primaryLabel && (!hasArea || !showLabel)
            );
            // Dots are drawn only for non-area features in JSON mode.
            output.addBooleanProperty("drawDot", !hasArea && jsonOutput
                    && (placement.dotVisible || placement.iconVisible));
            output.addStringProperty("displayReason", placement.reason);
            localFeatures.add(output);
            if (showLabel) {
                LabelLayout layout = layer.controller.getLabelBitmap(feature, this.textConfig);
                // Appending the layout's cacheKey gives each text layout its own sprite id, so a
                // cached bitmap is reused only for the same layout.
                String[] propNames = {"label", "labelDark"};

                for (String property : propNames) {
                    String base = output.getStringProperty(property);
                    output.addStringProperty(property, base + "-" + layout.cacheKey);
                }

                // The icon property is not rewritten above, so this finds the same glyph the store
                // holds.
                Bitmap glyph = (Bitmap) iconStore.byId.get(output.getStringProperty("icon"));
                if (primaryLabel) {
                    CartographicLabelView.attachLabelPair(
                            layer.controller,
                            output,
                            glyph,
                            layout,
                            placement.anchor,
                            darkMode,
                            spritePairs
                    );
                } else {
                    String symbolId = output.getStringProperty(darkMode ? "labelDark" : "label");
                    // The lock on the controller guards bitmapCache, and the trim below takes the
                    // same lock.
                    synchronized (layer.controller) {
                        Bitmap text = (Bitmap) layer.controller.bitmapCache.get(symbolId);
                        if (text == null) {
                            // labelColor is read without a presence check, so features that build
                            // text bitmaps must carry it.
                            int color = output.getNumberProperty("labelColor").intValue();
                            Bitmap textBitmap = MapUtils.createHaloTextBitmap(
                                    layout.textLayout,
                                    layout.haloRadius,
                                    darkMode,
                                    color,
                                    layout.scale
                            );
                            text = hasArea
                                    ? GeoMath.composeMarkerIcon(textBitmap, layout.haloRadius, glyph, layout.scale)
                                    : textBitmap;
                            layer.controller.bitmapCache.put(symbolId, text);
                        }
                        // The bitmap, whether cached or newly built, is registered under symbolId
                        // in this pass's sprite map.
                        spritePairs.put(symbolId, text);
                    }
                }
            }
        }
        synchronized (layer.controller) {
            // Sums getAllocationByteCount, which is at least getByteCount, across every cached
            // bitmap.
            long budget = 0;
            for (Bitmap bitmap : (Collection<Bitmap>) layer.controller.bitmapCache.values()) {
                budget += bitmap.getAllocationByteCount();
            }
            // Evict the oldest label bitmaps until the cache holds at most 8 MiB and 512 entries
            Iterator<Map.Entry<String, Bitmap>> iterator = layer.controller.bitmapCache.entrySet().iterator();
            // Example: 600 entries of 10 KiB come to about 5.9 MiB, which is under the byte limit,
            // so the loop removes 88 entries to reach 512.
            while (iterator.hasNext() && (budget > 8388608L || layer.controller.bitmapCache.size() > 512)) {
                Bitmap bitmap = iterator.next().getValue();
                budget -= bitmap.getAllocationByteCount();
                iterator.remove();
            }
        }
        LinkedHashMap<String, Feature> labelById = new LinkedHashMap<>();
        // Runs in label-map mode only; in JSON mode labelById stays empty, so anchors is empty as
        // well.
        if (!jsonOutput) {
            String labelProperty = darkMode ? "labelDark" : "label";
            localFeatures.stream()
                    .filter(feature -> feature.hasProperty("drawName")
                            ? feature.getBooleanProperty("drawName")
                            : feature.getNumberProperty("minZoom").doubleValue() <= zoom
                                    && zoom < feature.getNumberProperty("duplicateMin").doubleValue())
                    // The kind is marker (0) or area (1): the features carry no "kind" property.
                    .sorted(Comparator.comparing((Feature feature) -> feature.hasProperty("areaId") ? 1 : 0)
                            .thenComparingInt(feature -> feature.getNumberProperty("priority").intValue()))
                    .forEach(feature -> {
                        // Markers come before areas, with lower priority first within each group.
                        // labelById keeps that order, and a repeated key keeps its first position
                        // but takes the later value.
                        String key = feature.getStringProperty("key");
                        Feature label = Feature.fromGeometry(feature.geometry(), feature.properties().deepCopy(), feature.id());
                        // "label" is overwritten with the current theme's sprite id, taken from
                        // labelDark or label according to darkMode.
                        label.addStringProperty("label", feature.getStringProperty(labelProperty));
                        label.addStringProperty("id", key);
                        LabelPlacement placement = placementMap.get(key);
                        if (placement != null) {
                            label.addNumberProperty("anchor", placement.anchor);
                        }
                        labelById.put(key, label);
                    });
        }
        // CartographicRefreshTask and StyleImageUpdater read the labels as BitmapEntry (sprite id,
        // feature JSON, anchor), as SourceUpdateConsumer builds them.
        LinkedHashMap<String, BitmapEntry> anchors = new LinkedHashMap<>();
        // Each entry's sprite id is the label when drawName is true and the icon otherwise; the
        // anchor is null for keys that have no placement.
        labelById.forEach((key, feature) -> anchors.put(key, new BitmapEntry(feature.getStringProperty(
                Boolean.TRUE.equals(feature.getBooleanProperty("drawName")) ? "label" : "icon"), feature.toJson(),
                placementMap.containsKey(key) ? placementMap.get(key).anchor : null)));
        // JSON mode sends every placed feature, while label-map mode sends the sorted,
        // name-bearing labels through MapRouteUtils.toGeoJson.
        String label = jsonOutput
                ? FeatureCollection.fromFeatures(localFeatures).toJson()
                : MapRouteUtils.toGeoJson(labelById);
        MarkerArt update = new MarkerArt(label, spritePairs, iconStore.byName, localFeatures);
        // Maps each sprite id needed at this zoom to its value in update.aliases, which is null
        // when the alias map has no entry for it.
        LinkedHashMap<String, Object> required = new LinkedHashMap<>();
        String nameProperty = darkMode ? "labelDark" : "label";
        for (Feature feature : localFeatures) {
            // Every feature here carries drawIcon and drawName, so the zoom-range test is never
            // used, and a feature qualifies when it draws either its icon or its name.
            if ((feature.hasProperty("drawIcon")
                    || !(feature.getNumberProperty("minZoom").doubleValue() > zoom
                            || zoom >= feature.getNumberProperty("duplicateMin").doubleValue()))
                    && (!feature.hasProperty("drawIcon") || feature.getBooleanProperty("drawIcon")
                            || feature.getBooleanProperty("drawName"))) {
                if (!feature.hasProperty("drawIcon") || feature.getBooleanProperty("drawIcon")) {
                    String icon = feature.getStringProperty("icon");
                    required.put(icon, ((Map) update.aliases).get(icon));
                }
                // A name sprite is required only when the theme's name property is present and
                // drawName is true.
                if (feature.hasProperty(nameProperty)) {
                    boolean showText = feature.hasProperty("drawName")
                            ? feature.getBooleanProperty("drawName")
                            : feature.getNumberProperty("nameZoom").doubleValue() <= zoom;
                    if (showText) {
                        String name = feature.getStringProperty(nameProperty);
                        required.put(name, ((Map) update.aliases).get(name));
                    }
                }
            }
        }
        // Results are posted to the controller rather than applied here; the task carries
        // requestId, startTime and the pass's inputs together with its outputs.
        layer.controller.post(new CartographicRefreshTask(
                layer,
                requestId,
                style,
                iconStore,
                darkMode,
                jsonOutput,
                zoom,
                textConfig,
                placementMap,
                tileKey,
                cameraPosition,
                offset,
                startTime,
                update,
                required,
                anchors,
                tileScale
        ));
    }
}
