/*
 * Renders road label text into pairs of light and dark bitmaps and registers them as images on a
 * MapLibre style. buildRoadLabels walks the road features in ascending sortKey order, keeps up to
 * 128 distinct labels, and reuses bitmaps from a shared least-recently-used cache keyed by density
 * and label. updateRoadNameImages adds each label not yet on the style as two images, the label
 * itself and the label plus ":dark". It tracks names per style and, once more than 256 are held,
 * prunes those outside the current batch.
 */
package cn.zalleno.mapsdk.internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import org.maplibre.android.maps.Style;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

public abstract class RoadLabels {

    /**
     * Label names already added to each style. Weak keys let an entry go once its Style is no
     * longer referenced.
     */
    public static final WeakHashMap<Style, Set<String>> styleImageNames = new WeakHashMap<>();
    public static final WeakHashMap labelCacheByStyle = new WeakHashMap<>();
    public static final Pattern chineseTextPattern = Pattern.compile("[\\u4e00-\\u9fff][\\u4e00-\\u9fff0-9\u00B7-]*");
    public static final Pattern myanmarTextPattern = Pattern.compile("[\\u1000-\\u109f][\\u1000-\\u109f 0-9]*");
    public static final Pattern osmWayPattern = Pattern.compile("(?i)OSM\\s+way/\\d+");
    private static final int ROAD_NAME_IMAGE_GENERATION_LIMIT = 128;
    private static final int ROAD_NAME_IMAGE_CACHE_LIMIT = 192;
    private static final int ROAD_AVOID_IMAGE_CACHE_LIMIT = 256;
    /**
     * Access-ordered (third argument true), so the first key is the least recently used. Only
     * buildRoadLabels touches it, and that method holds the class lock.
     */
    public static final LinkedHashMap<String, Bitmap[]> bitmapCache = new LinkedHashMap<>(64, 0.75f, true);

    /**
     * Every feature must carry a numeric sortKey, because the comparator unboxes it.
     */
    public static synchronized ValueHolder buildRoadLabels(FeatureCollection collection, float density) {
        List<Feature> roadFeatures = collection.features();
        LinkedHashMap<String, Bitmap[]> bitmaps = new LinkedHashMap<>();
        if (roadFeatures == null) {
            return new ValueHolder(bitmaps);
        }
        ArrayList<Feature> features = new ArrayList<>(roadFeatures);
        features.sort(Comparator.comparingDouble(
                feature -> feature.getNumberProperty("sortKey").doubleValue()
        ));
        for (Feature feature : features) {
            if (!feature.hasProperty("roadLabel")) {
                continue;
            }
            String label = feature.getStringProperty("roadLabel");
            // Features with a lower sortKey claim the 128 slots first, and new labels after that
            // are dropped. Example: with 130 distinct labels, the two whose first feature sorts
            // last get no image.
            if (bitmaps.size() >= ROAD_NAME_IMAGE_GENERATION_LIMIT && !bitmaps.containsKey(label)) {
                continue;
            }
            if (!bitmaps.containsKey(label)) {
                // Density is part of the key, so each screen density gets its own bitmaps, e.g.
                // "2.0|A1" for label A1 at density 2.
                String cacheKey = density + "|" + label;
                Bitmap[] cached = bitmapCache.get(cacheKey);
                if (cached != null) {
                    bitmaps.put(label, cached);
                    continue;
                }
                // index 0 is the light variant, index 1 the dark variant
                Bitmap[] images = new Bitmap[2];
                for (int dark = 0; dark < 2; dark++) {
                    // The label serves only as the key. The drawn text comes from roadLabelText,
                    // or from name when that property is absent.
                    String text = feature.getStringProperty(feature.hasProperty("roadLabelText")
                            ? "roadLabelText" : "name");
                    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    textPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                    textPaint.setSubpixelText(true);
                    textPaint.setTextSize(13f * density);
                    TextPaint layoutPaint = new TextPaint(textPaint);
                    float textWidth = 160f * density;
                    CharSequence ellipsized = TextUtils.ellipsize(
                            text, layoutPaint, textWidth, TextUtils.TruncateAt.END
                    );
                    // Text is cut with an ellipsis at 160 dp, then padded 6 dp on each side.
                    // Example at density 2: 100 px of text gives a 124 by 48 px bitmap.
                    int width = (int) Math.ceil(textPaint.measureText(ellipsized.toString()) + 12f * density);
                    int height = (int) Math.ceil(24f * density);
                    Bitmap bitmap = Bitmap.createBitmap(
                            Math.max(1, width),
                            Math.max(1, height),
                            Bitmap.Config.ARGB_8888
                    );
                    // Set to 160 times the display density, rounded: 320 at density 2.
                    bitmap.setDensity(Math.round(textWidth));
                    Canvas canvas = new Canvas(bitmap);
                    // ascent is negative and descent positive, so subtracting their mean centres
                    // the glyphs vertically.
                    float baseline = (height / 2f) - ((textPaint.ascent() + textPaint.descent()) / 2f);
                    // The wide stroke is drawn first and the fill over it, which gives a halo.
                    // Index 1 gets a dark halo with a light fill, and index 0 the reverse.
                    textPaint.setStyle(Paint.Style.STROKE);
                    textPaint.setStrokeWidth(3.2f * density);
                    textPaint.setStrokeJoin(Paint.Join.ROUND);
                    textPaint.setColor(dark == 1 ? 0xFF0D1722 : 0xFFFAFBFC);
                    canvas.drawText(ellipsized.toString(), 6f * density, baseline, textPaint);
                    textPaint.setStyle(Paint.Style.FILL);
                    textPaint.setColor(dark == 1 ? 0xFFC1CEDB : 0xFF485766);
                    canvas.drawText(ellipsized.toString(), 6f * density, baseline, textPaint);
                    images[dark] = bitmap;
                }
                bitmapCache.put(cacheKey, images);
                bitmaps.put(label, images);
            }
        }
        // Drops least recently used entries until 192 remain.
        while (bitmapCache.size() > ROAD_NAME_IMAGE_CACHE_LIMIT) {
            bitmapCache.remove(bitmapCache.keySet().iterator().next());
        }
        return new ValueHolder(bitmaps);
    }

    public static void updateRoadNameImages(Style style, String labelsJson, float density) {
        // Nothing happens unless the style has a road-name layer. The layer is checked again after
        // the bitmaps are built.
        if (style == null || style.getLayer("road-name") == null) {
            return;
        }
        ValueHolder labels;
        synchronized (RoadLabels.class) {
            labels = buildRoadLabels(FeatureCollection.fromJson(labelsJson), density);
        }
        if (style.getLayer("road-name") == null) {
            return;
        }
        Set<String> imageNames = styleImageNames.computeIfAbsent(style, ignored -> new HashSet<>());
        HashMap<String, Bitmap> imagesToAdd = new HashMap<>();
        Map<String, Bitmap[]> resolvedLabels = labels.values;
        for (Map.Entry<String, Bitmap[]> entry : resolvedLabels.entrySet()) {
            // The per-style record holds the plain label, and its ":dark" image is added and
            // removed along with it.
            if (!imageNames.contains(entry.getKey())) {
                imagesToAdd.put(entry.getKey(), entry.getValue()[0]);
                imagesToAdd.put(entry.getKey() + ":dark", entry.getValue()[1]);
            }
        }
        if (!imagesToAdd.isEmpty()) {
            style.addImages(imagesToAdd);
            imageNames.addAll(resolvedLabels.keySet());
        }
        // Iterates over a snapshot because names are removed from the set inside the loop. Pruning
        // stops at 256 names and spares those in the current batch; HashSet order decides which
        // older names go first.
        ArrayList<String> imageNamesSnapshot = new ArrayList<>(imageNames);
        for (String imageName : imageNamesSnapshot) {
            if (imageNames.size() <= ROAD_AVOID_IMAGE_CACHE_LIMIT) {
                break;
            }
            if (!resolvedLabels.containsKey(imageName)) {
                style.removeImage(imageName);
                style.removeImage(imageName + ":dark");
                imageNames.remove(imageName);
            }
        }
    }

}
