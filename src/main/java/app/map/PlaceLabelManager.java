package app.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;

import app.compat2.CategoryArt;
import app.examples.menu.ReleaseTask;

import cn.zalleno.mapsdk.internal.GeoMath;
import cn.zalleno.mapsdk.internal.LabelStyle;
import cn.zalleno.mapsdk.internal.MapRouteUtils;
import cn.zalleno.mapsdk.internal.MapUtils;
import cn.zalleno.mapsdk.internal.MarkerArt;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

/** 地点图标与名称标签：生成位图并分批注册到 Style。 */
public final class PlaceLabelManager {
    public static final String PROP_ICON = "zallenoIcon", PROP_LABEL = "zallenoLabel";
    private static final int COMPLEXITY_LIMIT = 1024;
    private static final String PREFIX = "zalleno-place-label-";

    public final Context context;
    public final LinkedHashMap<String, String> iconCache = new LinkedHashMap<>();
    public Consumer scheduler;
    public FeatureSnapshot snapshot;
    public ImageSyncTask task;
    public boolean paused, scheduled, busy, cancelled;

    public PlaceLabelManager(Context context) { this.context = context.getApplicationContext(); }


    public static FeatureSnapshot buildSnapshot(FeatureCollection collection, LinkedHashMap<String, String> previousIds, boolean simplify,
                                         boolean forceRegister, Executor executor, MarkerArt markerArt) {
        LinkedHashMap<String, String> icons = new LinkedHashMap<>();
        LinkedHashMap<String, Bitmap> labels = new LinkedHashMap<>();
        try {
            if (collection.features() != null) for (Feature feature : collection.features()) {
                if (Thread.currentThread().isInterrupted()) throw new IllegalStateException("Map preparation cancelled");
                String kind = propertyOr(feature, "kind", "");
                if (!kind.equals("poi") && !kind.equals("building")) continue;
                if (kind.equals("building") && (!feature.hasProperty("fieldVerified") || !feature.getBooleanProperty("fieldVerified"))) continue;
                String category = MapRouteUtils.mapPoiCategory(propertyOr(feature, "icon", propertyOr(feature, "category", propertyOr(feature, "class", "place"))));
                String glyph = propertyOr(feature, "iconGlyph", CategoryArt.getCategoryGlyph(category)), color = propertyOr(feature, "iconColor", CategoryArt.getCategoryColor(category));
                if (markerArt != null) { String icon = markerArt.lookupIcon(kind, propertyOr(feature, "category", propertyOr(feature, "class", "")), category, false); if (!icon.isEmpty()) { glyph = "@art:" + icon; color = String.format(Locale.ROOT, "#%06x", markerArt.getColor(MapRouteUtils.parseColorHex(category), icon) & 0xFFFFFF); } }
                String name = propertyOr(feature, "name", "").trim(); if (name.length() > 120) name = name.substring(0, 120);
                String iconKey = '\u0001' + glyph + '\u0001' + color + '\u0001' + category;
                addLabel(feature, PROP_ICON, iconKey, previousIds, icons, labels, simplify, forceRegister, markerArt);
                if (!name.isEmpty() && !name.startsWith("\u672a\u547d\u540d") && !name.startsWith("\u5efa\u7b51 #")) addLabel(feature, PROP_LABEL, name + iconKey, previousIds, icons, labels, simplify, forceRegister, markerArt);
            }
            return new FeatureSnapshot(collection, simplify, icons, labels, executor);
        } catch (RuntimeException error) { for (Bitmap bitmap : labels.values()) bitmap.recycle(); throw error; }
    }

    public static void addLabel(Feature feature, String property, String key, LinkedHashMap<String, String> previousIds, LinkedHashMap<String, String> icons, LinkedHashMap<String, Bitmap> labels, boolean simplify, boolean forceRegister, MarkerArt markerArt) {
        if (icons.size() >= COMPLEXITY_LIMIT && !icons.containsKey(key)) return;
        String id = icons.get(key);
        if (id == null) {
            id = previousIds.get(key);
            if (id == null || forceRegister) {
                if (id == null) id = PREFIX + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
                labels.put(key, renderLabel(key, simplify, markerArt));
            }
            icons.put(key, id);
        }
        feature.addStringProperty(property, id);
    }
    public static Bitmap renderLabel(String key, boolean simplify, MarkerArt markerArt) {
        String[] parts = key.split("\u0001", -1);
        if (parts.length != 4) return MapUtils.createHaloTextBitmap(MapUtils.buildStaticLayout(key, 2f, LabelStyle.DEFAULT), 2f, simplify, 0xff62718a, LabelStyle.DEFAULT);
        int color; try { color = Color.parseColor(parts[2]); } catch (IllegalArgumentException ignored) { color = MapRouteUtils.parseColorHex("place"); }
        Bitmap icon = markerArt != null && parts[1].startsWith("@art:") ? markerArt.loadIconBitmap(parts[1].substring(5), 2f) : null; if (icon == null) icon = GeoMath.createLabelIcon(parts[1], color, 2f);
        if (icon.isRecycled() || icon.getWidth() > 512 || icon.getHeight() > 512 || (Build.VERSION.SDK_INT >= 26 && icon.getConfig() == Bitmap.Config.HARDWARE)) { if (!icon.isRecycled()) icon.recycle(); throw new IllegalArgumentException("Place artwork must be a software bitmap at most 512 by 512"); }
        if (parts[0].isEmpty()) return icon;
        try { return MapUtils.renderLabelBitmap(parts[0], 2f, simplify, icon, color); } finally { icon.recycle(); }
    }

    public static String propertyOr(Feature feature, String name, String fallback) {
        return feature.hasProperty(name) && !feature.getProperty(name).isJsonNull() ? feature.getStringProperty(name) : fallback;
    }
    public final void reset() { snapshot = null; task = null; }
    public final void scheduleTask() { if (!paused && !scheduled && task != null) { scheduled = true; scheduler.accept(new ReleaseTask(13, this)); } }
}
