/*
 * Loads category entries from the "poi" and "building" JSON arrays and answers style questions
 * about a category value: its entry, glyph, color, image id, marker icon and label parameters.
 * Lookups use maps keyed by source, ':' and the lowercased text. entriesByKey holds each entry
 * under its value, while iconNames and zoomRanges also hold it under its label and aliases.
 * addImages registers one bitmap per entry per Style under the ids getImageKey returns. The static
 * applyZoomFilters rewrites MapLibre layer filters for a zoom and records, per Style in weak maps,
 * what it last applied.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import app.compat2.CategoryArt;
import app.compat2.CompatUtil;
import app.labels.LabelStyles;
import app.labels.ResolvedStyle;
import app.navigation2.RouteMath;


import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.SymbolLayer;

/** POI/建筑类目注册表：JSON 类目条目及其图标、缩放索引。 */
public final class PoiStyleRegistry {
    // 每个 Style 上次应用的缩放过滤键，相同时跳过。
    public static final WeakHashMap<Style, String> zoomKeyByStyle = new WeakHashMap<>();
    /**
     * Last footprint zoom per Style; it is fed back into CompatUtil.clampZoomDelta together with
     * the new zoom, and NaN is passed for a style with no value yet.
     */
    public static final WeakHashMap<Style, Double> footprintZoomByStyle = new WeakHashMap<>();
    // 其中的 Style 不改 POI 与建筑图标/名称图层的过滤。
    public static final Set<Style> skippedStyles = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Full entries keyed only by source and lowercased value; a later entry with the same value
     * replaces the earlier one.
     */
    public final HashMap<String, JSONObject> entriesByKey = new HashMap<>();
    /**
     * Icon name per source and lowercased value, label or alias, so one entry can own several keys
     * and a later entry overwrites a clashing key.
     */
    public final HashMap<String, String> iconNames = new HashMap<>();
    /**
     * Holds {minZoom, labelMinZoom, priority} under the same keys as iconNames; all keys of one
     * entry share a single array.
     */
    public final HashMap<String, int[]> zoomRanges = new HashMap<>();
    /**
     * Styles that addImages has already filled, so each Style receives the images only once.
     */
    public final Set<Style> appliedStyles = Collections.newSetFromMap(new WeakHashMap<>());

    public PoiStyleRegistry(JSONObject root) {
        // A null root leaves every map empty, so lookups fall back to the category defaults.
        if (root == null) return;
        for (String sourceKey : Arrays.asList("poi", "building")) {
            loadEntries(sourceKey, root.optJSONArray(sourceKey));
        }
    }

    public PoiStyleRegistry(String sourceKey, JSONArray entries) {
        loadEntries(sourceKey, entries);
    }

    /** 按当前缩放级别更新 POI、道路与建筑图层的过滤条件。 */
    public static void applyZoomFilters(Style style, double zoom, boolean flag) {
        if (style == null) return;
        // The flag enters only this key: a repeat call with the same zoom and flag returns at
        // once, while a change of flag alone reruns every filter.
        String key = Double.toString(zoom) + ":" + flag;
        if (key.equals(zoomKeyByStyle.get(style))) return;
        zoomKeyByStyle.put(style, key);
        if (!skippedStyles.contains(style)) {
            for (String layerId : Arrays.asList("poi-symbol", "poi-label", "poi-dot")) {
                Layer layer = style.getLayer(layerId);
                // POI features show from their own minZoom, or from labelMinZoom on the label
                // layer. poi-symbol also hides once labelMinZoom is reached, so with 16 and 18 the
                // icon alone shows at zoom 17 and the label layer takes over at 18.
                Expression filter = Expression.all(Expression.lte(Expression.get(layerId.equals("poi-label")
                        ? "labelMinZoom" : "minZoom"), Expression.literal(Double.valueOf(zoom))));
                if (layerId.equals("poi-symbol")) {
                    filter = Expression.all(filter,
                            Expression.lt(Expression.literal(Double.valueOf(zoom)), Expression.get("labelMinZoom")));
                }
                // A layer missing from the style, or of another type, is left untouched; a circle
                // layer in this list, such as poi-dot, is hidden outright.
                if (layer instanceof SymbolLayer) {
                    ((SymbolLayer) layer).setFilter(filter);
                }
                if (layer instanceof CircleLayer) {
                    ((CircleLayer) layer).setFilter(Expression.literal(false));
                }
            }
        }
        for (String layerId : Arrays.asList("road-line", "road-casing", "road-name")) {
            Layer layer = style.getLayer(layerId);
            // Road features without their min-zoom property default to 9, so they appear from zoom
            // 9 upward.
            Expression filter = Expression.lte(Expression.coalesce(Expression.get(layerId.equals("road-name")
                    ? "roadNameMinZoom" : "roadMinZoom"), Expression.literal(Integer.valueOf(9))),
                    Expression.literal(Double.valueOf(zoom)));
            if (layer instanceof LineLayer) {
                ((LineLayer) layer).setFilter(filter);
            }
            if (layer instanceof SymbolLayer) {
                ((SymbolLayer) layer).setFilter(filter);
            }
        }
        WaterLayers.applyWaterZoomFilter(style, zoom);
        RecentCollectionStyles.applyRecentFilter(style, zoom);
        // Building footprints filter on this clamped value rather than the raw zoom; a style seen
        // for the first time starts from NaN.
        double footprintZoom = CompatUtil.clampZoomDelta(
                (Double) footprintZoomByStyle.getOrDefault(style, Double.NaN), zoom);
        footprintZoomByStyle.put(style, footprintZoom);
        Layer fillLayer = style.getLayer("building-fill");
        // Footprints lacking footprintMinZoom default to 15.
        if (fillLayer instanceof FillLayer) {
            ((FillLayer) fillLayer)
                    .setFilter(Expression.lte(Expression.coalesce(Expression.get("footprintMinZoom"),
                    Expression.literal(Integer.valueOf(15))), Expression.literal(Double.valueOf(footprintZoom))));
        }
        // Skipped styles have still received the road, water, recent and footprint filters above;
        // only their building point, icon and name layers stay as they were.
        if (skippedStyles.contains(style)) return;
        Layer pointLayer = style.getLayer("building-point");
        if (pointLayer instanceof CircleLayer) {
            ((CircleLayer) pointLayer).setFilter(Expression.literal(false));
        }
        Layer iconLayer = style.getLayer("building-icon");
        if (iconLayer instanceof SymbolLayer) {
            ((SymbolLayer) iconLayer)
                    .setFilter(Expression.all(Expression.lte(Expression.coalesce(Expression.get("buildingIconMinZoom"),
                    Expression.literal(Integer.valueOf(99))), Expression.literal(Double.valueOf(zoom))),
                    Expression.gt(Expression.coalesce(Expression.get("buildingNameMinZoom"),
                    Expression.literal(Integer.valueOf(99))), Expression.literal(Double.valueOf(zoom)))));
        }
        for (String layerId : Arrays.asList("building-name", "building-other-name")) {
            Layer nameLayer = style.getLayer(layerId);
            if (nameLayer instanceof SymbolLayer) {
                ((SymbolLayer) nameLayer)
                        .setFilter(Expression.all(Expression.has("buildingLabel"),
                        Expression.lte(Expression.coalesce(Expression.get("buildingNameMinZoom"),
                        Expression.literal(Integer.valueOf(99))), Expression.literal(Double.valueOf(zoom))),
                        layerId.equals("building-name") ? Expression.eq(Expression.get("class"), Expression.literal("hotel"))
                        : Expression.neq(Expression.get("class"), Expression.literal("hotel"))));
            }
        }
    }

    public void loadEntries(String sourceKey, JSONArray entries) {
        if (entries == null) return;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.optJSONObject(i);
            // Array items that are not objects are skipped.
            if (e != null) {
                // mapVisible=false 时缩放级别锁到 99。
                boolean visible = e.optBoolean("mapVisible", true);
                // A hidden entry gets 99 for both zooms, the value getRenderParams treats as
                // hidden; its priority is still kept.
                int minZoom = visible ? e.optInt("minZoom", DEFAULT_ZOOM) : 99;
                int labelMinZoom = visible ? e.optInt("labelMinZoom", DEFAULT_LABEL_ZOOM) : 99;
                int priority = e.optInt("priority", DEFAULT_PRIORITY);
                int[] zoomData = {minZoom, labelMinZoom, priority};
                Locale root = Locale.ROOT;
                // Only this map is keyed by the value alone, so findEntry has to scan to match a
                // label or alias.
                entriesByKey.put(sourceKey + ':' + e.optString("value").toLowerCase(root), e);
                putLookup(sourceKey, e.optString("value"), e.optString("icon"), zoomData);
                // value、label 和别名都登记，查询时均可命中。
                putLookup(sourceKey, e.optString("label"), e.optString("icon"), zoomData);
                JSONArray aliases = e.optJSONArray("aliases");
                if (aliases != null) {
                    for (int j = 0; j < aliases.length(); j++)
                        putLookup(sourceKey, aliases.optString(j), e.optString("icon"), zoomData);
                }
            }
        }
    }

    public void putLookup(String sourceKey, String value, String icon, int[] zoomData) {
        zoomRanges.put(sourceKey + ':' + value.toLowerCase(Locale.ROOT), zoomData);
        iconNames.put(sourceKey + ':' + value.toLowerCase(Locale.ROOT), icon);
    }

    /**
     * Used when a visible entry omits minZoom, labelMinZoom or priority.
     */
    private static final int DEFAULT_ZOOM = 16;
    private static final int DEFAULT_LABEL_ZOOM = 18;
    private static final int DEFAULT_PRIORITY = 40;

    public JSONObject findEntry(String sourceKey, String value) {
        // String.valueOf turns a null value into the text "null"; the query is trimmed here, but
        // the stored keys and compared strings are not.
        String norm = String.valueOf(value).trim().toLowerCase(Locale.ROOT);
        String exactKey = sourceKey + ':' + norm;
        JSONObject exact = entriesByKey.get(exactKey);
        if (exact != null) return exact;
        // Without an exact value hit, a linear scan over this source's entries compares value,
        // label and aliases case-insensitively; if several match, HashMap iteration order decides
        // which one is returned.
        for (Map.Entry<String, JSONObject> entry : entriesByKey.entrySet()) {
            if (!entry.getKey().startsWith(sourceKey + ':')) continue;
            JSONObject e = (JSONObject) entry.getValue();
            String eVal = e.optString("value");
            String label = e.optString("label");
            Locale root = Locale.ROOT;
            if (norm.equals(eVal.toLowerCase(root)) || norm.equals(label.toLowerCase(root)))
                return e;
            JSONArray aliases = e.optJSONArray("aliases");
            if (aliases != null) {
                for (int j = 0; j < aliases.length(); j++) {
                    if (norm.equals(aliases.optString(j).toLowerCase(Locale.ROOT)))
                        return e;
                }
            }
        }
        return null;
    }

    /** 图标字符与颜色组成的键。 */
    public String getGlyphColorKey(String sourceKey, String value) {
        // Joins the glyph with the decimal form of the color int.
        return getIconGlyph(sourceKey, value) + ":" + getIconColor(sourceKey, value);
    }

    public String getIconGlyph(String sourceKey, String value) {
        JSONObject e = findEntry(sourceKey, value);
        String glyph = e == null ? "" : e.optString("iconGlyph");
        // The entry's own iconGlyph wins. The two building special cases compare the raw value
        // case-sensitively, and anything else uses the glyph for the resolved type.
        if (!glyph.isEmpty()) return glyph;
        if (sourceKey.equals("building") && "yes".equals(value)) return "楼";
        if (sourceKey.equals("building") && "house".equals(value)) return "宅";
        return CategoryArt.getCategoryGlyph(resolveType(sourceKey, value));
    }

    public int getIconColor(String sourceKey, String value) {
        JSONObject e = findEntry(sourceKey, value);
        String colorStr = e == null ? "" : e.optString("iconColor");
        try {
            // The entry color is tried first, then the category color. If either string fails to
            // parse, the resolved type goes to MapRouteUtils.parseColorHex instead, so a bad entry
            // color never reaches the category color.
            if (!colorStr.isEmpty()) return Color.parseColor(colorStr);
            return Color.parseColor(CategoryArt.getCategoryColor(resolveType(sourceKey, value)));
        } catch (IllegalArgumentException ignored) {
            return MapRouteUtils.parseColorHex(resolveType(sourceKey, value));
        }
    }

    /** 解析类目对应的图标类型：优先取条目的 icon，否则按原值映射。 */
    public String resolveType(String sourceKey, String value) {
        // Unlike findEntry, this lookup lowercases without trimming, and through iconNames it also
        // matches labels and aliases.
        String mapped = iconNames.get(sourceKey + ':' + String.valueOf(value).toLowerCase(Locale.ROOT));
        // A worship icon on a value that itself maps to temple resolves to temple.
        if ("worship".equals(mapped) && "temple".equals(MapRouteUtils.mapPoiCategory(value))) {
            return "temple";
        }
        if (mapped != null && !mapped.isEmpty()) {
            return MapRouteUtils.mapPoiCategory(mapped);
        }
        // With no icon name, buildings and POIs map the raw value through different helpers.
        return sourceKey.equals("building")
                ? MapUtils.toDisplayCategory(value)
                : MapRouteUtils.mapPoiCategory(value);
    }

    /** 地图图片 id：有条目时按类目 code，否则按建筑类型或 POI 类型。 */
    public String getImageKey(String sourceKey, String value) {
        JSONObject e = findEntry(sourceKey, value);
        // An entry gets an id built from its code. addImages registers the same id, because it
        // looks each entry up by its own value.
        return e == null
                ? sourceKey.equals("building")
                        ? "building-type-" + MapUtils.normalizeBuildingType(value)
                        : "poi-" + resolveType(sourceKey, value)
                : "category-" + sourceKey + '-' + e.optString("code");
    }

    /** 为类目创建标记图标。 */
    public BuildingIcon buildMarker(Context context, String typeClass, String value) {
        MarkerArt art = MarkerArt.loadEmbeddedArt(context);
        // 区域沿用 POI 的类目。
        String sourceKey = "area".equals(typeClass) ? "poi" : typeClass;
        String type = resolveType(sourceKey, value);
        JSONObject e = findEntry(sourceKey, value);
        // hasEntry is true only when the entry sets a glyph or a color, not merely because it
        // exists.
        boolean hasEntry = e != null
                && (!e.optString("iconGlyph").isEmpty() || !e.optString("iconColor").isEmpty());
        String name = art.lookupIcon(typeClass, value, type, hasEntry);
        // 没有内置图标且条目未指定样式时，按类目生成缓存键。
        String cacheKey = name.isEmpty() && !hasEntry ? RouteMath.concatStrings("poi:", type) : null;
        int color = getIconColor(sourceKey, value);
        if (cacheKey != null) MapRouteUtils.lookupCachedState(context, color);
        return new BuildingIcon(context, art, name, getIconGlyph(sourceKey, value),
                cacheKey, art.getColor(color, name));
    }

    public void addImages(Style style, float scale) {
        // add returns false for a style already filled, so repeat calls for the same Style do
        // nothing.
        if (!appliedStyles.add(style)) return;
        for (Map.Entry<String, JSONObject> entry : entriesByKey.entrySet()) {
            // The source is the part of the key before the first ':'.
            String val = entry.getKey().substring(0, entry.getKey().indexOf(':'));
            JSONObject e = (JSONObject) entry.getValue();
            String eValStr = e.optString("value");
            Bitmap icon = MapUtils.createLabelIcon(getIconGlyph(val, eValStr), getIconColor(val, eValStr), scale);
            style.addImage(getImageKey(val, e.optString("value")), icon);
            icon.recycle();
        }
    }

    /** 计算标签显示参数；可用时直接复用已解析的样式。 */
    public ResolvedStyle getRenderParams(String sourceKey, String value, boolean useResolved,
            double zoom, Map resolvedStyles) {
        int[] range = zoomRanges.get(sourceKey + ':' + String.valueOf(value).toLowerCase(Locale.ROOT));
        String type = resolveType(sourceKey, value);
        ResolvedStyle resolved = LabelStyles.parseResolvedStyle(resolvedStyles);
        // A parsed resolved style is reused only when requested, when it parses, and when the
        // category is not hidden at 99; otherwise the parameters are computed here.
        if (!useResolved || (range != null && range[0] >= 99) || resolved == null) {
            // With a range, the scales are simply minZoom and labelMinZoom. Without one, they come
            // from the type's marker scale capped by scaleToZoom, and the name adds 0.5 for place
            // ranks of 85 or more and 1 otherwise.
            double iconScale = range == null
                    ? Math.min(CompatUtil.getMarkerScale(type), LabelStyles.scaleToZoom(100, zoom))
                    : range[0];
            double nameScale = range == null
                    ? Math.min(CompatUtil.getMarkerScale(type) + (CompatUtil.placeRank(type) >= 85 ? .5 : 1), LabelStyles.scaleToZoom(50, zoom))
                    : range[1];
            int priority = range == null ? CompatUtil.placeRank(type) : range[2];
            JSONObject e = findEntry(sourceKey, value);
            // Buildings with iconScale below 99 that are not marked sharedCategory switch to
            // meter-based sizes, using 50 m when the entry gives no size or does not exist.
            if (sourceKey.equals("building") && iconScale < 99 && (e == null || !e.optBoolean("sharedCategory"))) {
                iconScale = LabelStyles.scaleToZoom(e == null ? 50 : e.optDouble("iconScaleMeters", 50), zoom);
                nameScale = LabelStyles.scaleToZoom(e == null ? 50 : e.optDouble("nameScaleMeters", 50), zoom);
            }
            // isPoi is false only when a range marks the category hidden.
            boolean isPoi = range == null || range[0] < 99;
            resolved = LabelStyles.computeResolvedStyle(sourceKey, useResolved, isPoi, zoom, iconScale, nameScale, priority, resolvedStyles);
        }
        return resolved;
    }
}
