/*
 * Turns a list of waters into map data and keeps MapLibre style layers in step with it.
 * buildWaterData produces a GeoJSON collection of water shapes, a collection of label points and
 * the label bitmaps, packed into a PlaceInfo as key, label and properties. updateWaterLayers adds
 * the sources and layers to a style on first use, registers new images, pushes GeoJSON only when
 * it changed, then applies the zoom filter. Per-style state sits in WeakHashMaps keyed by Style,
 * while label bitmaps are shared in one access-ordered cache.
 */
package cn.zalleno.mapsdk.internal;

import static org.maplibre.android.style.expressions.Expression.all;
import static org.maplibre.android.style.expressions.Expression.eq;
import static org.maplibre.android.style.expressions.Expression.geometryType;
import static org.maplibre.android.style.expressions.Expression.get;
import static org.maplibre.android.style.expressions.Expression.literal;
import static org.maplibre.android.style.expressions.Expression.lte;
import static org.maplibre.android.style.expressions.Expression.match;
import static org.maplibre.android.style.expressions.Expression.stop;
import static org.maplibre.android.style.layers.PropertyFactory.fillColor;
import static org.maplibre.android.style.layers.PropertyFactory.fillOutlineColor;
import static org.maplibre.android.style.layers.PropertyFactory.iconAllowOverlap;
import static org.maplibre.android.style.layers.PropertyFactory.iconImage;
import static org.maplibre.android.style.layers.PropertyFactory.iconOpacity;
import static org.maplibre.android.style.layers.PropertyFactory.iconPadding;
import static org.maplibre.android.style.layers.PropertyFactory.lineCap;
import static org.maplibre.android.style.layers.PropertyFactory.lineColor;
import static org.maplibre.android.style.layers.PropertyFactory.lineWidth;
import static org.maplibre.android.style.layers.PropertyFactory.symbolSortKey;

import android.graphics.Bitmap;
import android.util.Base64;

import cn.zalleno.mapsdk.api.ZallenoWater;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import app.compat2.CompatUtil;
import app.labels.LabelStyles;
import app.labels.ResolvedStyle;

import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Point;

public abstract class WaterLayers {
    public static PlaceInfo buildWaterData(List<ZallenoWater> waters, float density) {
        ArrayList<Feature> shapeFeatures = new ArrayList<>();
        ArrayList<Feature> nameFeatures = new ArrayList<>();
        LinkedHashMap<String, Bitmap> images = new LinkedHashMap<>();
        for (ZallenoWater water : waters) {
            double latitude = water.getLabelLatitude();
            double rawZoom = LabelStyles.waterwayZoom(water.getType());
            String type = water.getType();
            // Size value chosen by water type.
            double extent = type.equals("river") || type.equals("lake") || type.equals("reservoir") ? 2000.0
                    : type.equals("stream") || type.equals("canal") ? 200.0 : 50.0;
            // The placement takes the type's zoom, the size above turned into a zoom at the label
            // latitude, and the water's display map. Its reason, priority, iconZoom and subdued
            // flag drive the label below.
            ResolvedStyle placement = LabelStyles.computeResolvedStyle(
                    "water",
                    true,
                    true,
                    latitude,
                    rawZoom,
                    LabelStyles.scaleToZoom(extent, water.getLabelLatitude()),
                    60,
                    water.getDisplay());

            // The geometry text is spliced raw into a Feature document, so it must be valid
            // GeoJSON geometry. Every water gets a shape whether or not it gets a label, and the
            // shape's minZoom feeds the zoom filter.
            Feature shape = Feature.fromJson("{\"type\":\"Feature\",\"geometry\":" + water.getGeometry() + ",\"properties\":{}}");
            shape.addNumberProperty("minZoom", LabelStyles.waterwayZoom(water.getType()));
            shape.addStringProperty("waterType", water.getType());
            shapeFeatures.add(shape);

            // Labels are only added for placements without conflicts and with a usable name.
            if (placement.reason.isEmpty() && CompatUtil.isNameUsable(water.getName())) {
                // Anchor values in the display map override the label position and must be
                // Numbers, or a ClassCastException ends the build.
                double labelLongitude = water.getDisplay().containsKey("anchorLongitude")
                        ? ((Number) water.getDisplay().get("anchorLongitude")).doubleValue()
                        : water.getLabelLongitude();
                double labelLatitude = water.getDisplay().containsKey("anchorLatitude")
                        ? ((Number) water.getDisplay().get("anchorLatitude")).doubleValue()
                        : water.getLabelLatitude();
                Feature label = Feature.fromGeometry(Point.fromLngLat(labelLongitude, labelLatitude));
                label.addNumberProperty("minZoom", placement.iconZoom);
                // Higher priority gives a smaller sort key, so priority 80 gives 20. MapLibre
                // places smaller keys first, and because overlap is off, those labels win
                // collisions.
                label.addNumberProperty("sortKey", 100 - placement.priority);
                // The key depends only on name and density, so waters sharing a name share one
                // image and one map entry.
                String imageKey = imageKey(water.getName(), density);
                label.addStringProperty("image", imageKey);
                label.addNumberProperty("opacity", placement.subdued ? 0.55 : 1.0);
                nameFeatures.add(label);
                images.put(imageKey, createBitmap(imageKey, water.getName(), density));
            }
        }
        return new PlaceInfo(FeatureCollection.fromFeatures(shapeFeatures).toJson(), FeatureCollection.fromFeatures(nameFeatures).toJson(), images);
    }

    public static final WeakHashMap<Style, PlaceInfo> lastStyleData = new WeakHashMap<>();
    public static final WeakHashMap<Style, Double> lastZoom = new WeakHashMap<>();

    public static void applyWaterZoomFilter(Style style, double zoom) {
        if (style == null || style.getSource("water-shapes") == null) {
            return;
        }
        // Double.equals against the last zoom for this style skips rebuilding the filters when the
        // zoom is unchanged. The first call for a style finds null and applies them.
        if (!Double.valueOf(zoom).equals(lastZoom.get(style))) {
            lastZoom.put(style, zoom);
            ((FillLayer) style.getLayer("water-fill"))
                    .setFilter(all(eq(geometryType(), literal("Polygon")), lte(get("minZoom"), literal(zoom))));
            ((LineLayer) style.getLayer("water-line"))
                    .setFilter(all(eq(geometryType(), literal("LineString")), lte(get("minZoom"), literal(zoom))));
            ((SymbolLayer) style.getLayer("water-name")).setFilter(lte(get("minZoom"), literal(zoom)));
        }
    }

    public static void updateWaterLayers(Style style, PlaceInfo data, double zoom) {
        // The shapes source is the marker for first-time setup. Both sources start empty, and the
        // three layers are added together: fill and line under building-fill, names under
        // road-name. Line width is 5 for rivers, 3 for canals and 2 otherwise.
        if (style.getSource("water-shapes") == null) {
            style.addSource(new GeoJsonSource("water-shapes", FeatureCollection.fromFeatures(new Feature[0])));
            style.addSource(new GeoJsonSource("water-names", FeatureCollection.fromFeatures(new Feature[0])));
            style.addLayerBelow(new FillLayer("water-fill", "water-shapes").withProperties(
                    fillColor("#b4dce9"), fillOutlineColor("#8fc6d9")), "building-fill");
            style.addLayerBelow(new LineLayer("water-line", "water-shapes").withProperties(
                    lineColor("#8dc9df"), lineWidth(match(get("waterType"), literal(2f), stop("river", 5f), stop("canal", 3f))), lineCap("round")), "building-fill");
            style.addLayerBelow(new SymbolLayer("water-name", "water-names").withProperties(
                    iconImage(get("image")), iconAllowOverlap(false), iconPadding(4f), iconOpacity(get("opacity")), symbolSortKey(get("sortKey"))), "road-name");
        }

        // Tracks which image keys were already added to this style, so each bitmap is added only
        // once per style.
        Set<String> addedImages = styleImageKeys.computeIfAbsent(style, k -> new HashSet<>());
        for (Map.Entry<String, Bitmap> entry : ((Map<String, Bitmap>) data.properties).entrySet()) {
            if (addedImages.add(entry.getKey())) {
                style.addImage(entry.getKey(), entry.getValue());
            }
        }

        // Comparing the previous PlaceInfo's JSON strings avoids resetting a source whose GeoJSON
        // is unchanged. The first update for a style sets both sources.
        PlaceInfo previous = lastStyleData.get(style);
        if (previous == null || !data.key.equals(previous.key)) {
            ((GeoJsonSource) style.getSource("water-shapes")).setGeoJson(data.key);
        }
        if (previous == null || !data.label.equals(previous.label)) {
            ((GeoJsonSource) style.getSource("water-names")).setGeoJson(data.label);
        }
        lastStyleData.put(style, data);
        applyWaterZoomFilter(style, zoom);

        // Once more than 512 keys are tracked, images absent from the current data are removed.
        // Images still in use are kept, so the set can stay above 512. The loop walks a copy so it
        // can remove from the set.
        if (addedImages.size() > 512) {
            for (String addedImageKey : new ArrayList<>(addedImages)) {
                if (!data.properties.containsKey(addedImageKey)) {
                    style.removeImage(addedImageKey);
                    addedImages.remove(addedImageKey);
                }
            }
        }
    }

    /**
     * The true flag makes iteration follow access order, so get moves a key to the end and the
     * first key is the least recently used. createBitmap evicts from that end.
     */
    public static final LinkedHashMap<String, Bitmap> labelBitmapCache =
            new LinkedHashMap<String, Bitmap>(32, 0.75f, true);

    public static final WeakHashMap<Style, Set<String>> styleImageKeys = new WeakHashMap<>();

    private static String imageKey(String name, float density) {
        try {
            // A SHA-256 digest of name and density, in URL-safe Base64 without line breaks, gives
            // a fixed-length key. Every Java platform must support SHA-256, so the catch is
            // treated as impossible.
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((name + "|" + density).getBytes(StandardCharsets.UTF_8));
            return "water-name-" + Base64.encodeToString(hash, Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    private static Bitmap createBitmap(String key, String name, float density) {
        // The class lock guards the shared cache, because an access-ordered LinkedHashMap changes
        // even on get. A cached bitmap is returned as is, while a new one is stored and then the
        // oldest entries are dropped until 256 remain.
        synchronized (WaterLayers.class) {
            Bitmap existing = labelBitmapCache.get(key);
            if (existing != null) return existing;

            LabelStyle style = LabelStyle.DEFAULT;
            android.text.StaticLayout layout = MapUtils.buildStaticLayout(name, density, style);
            Bitmap created = MapUtils.createHaloTextBitmap(layout, density, false, 0xFF317A9B, style);

            labelBitmapCache.put(key, created);
            while (labelBitmapCache.size() > 256) {
                labelBitmapCache.remove(labelBitmapCache.keySet().iterator().next());
            }
            return created;
        }
    }
}
