/*
 * Works out when a map label's icon and name appear and how prominent the label is.
 * computeResolvedStyle derives icon zoom, name zoom, priority and a hiding reason from a
 * category's base values, the item's latitude and its display overrides. validateDisplaySettings
 * checks those overrides, and withResolvedStyle stores a computed style beside them under
 * "resolvedStyle" with schema 2, which parseResolvedStyle reads back. putPoiStyle ties these
 * together for JSON map features: it prefers a stored style and otherwise computes one from a
 * catalog entry. A zoom of 99 marks a hidden icon or name.
 */
package app.labels;

import app.compat2.CompatUtil;
import app.navigation2.RouteMath;

import java.util.Objects;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LabelStyles {
    /**
     * Every key validateDisplaySettings accepts; any other key makes it throw.
     */
    public static final Set<String> displayKeys = Collections.unmodifiableSet(new HashSet(Arrays.asList("landmark", "priority", "iconScaleMeters", "nameScaleMeters", "iconMinZoom", "nameMinZoom", "visibility", "anchorLatitude", "anchorLongitude", "linkedBuildingId", "nameHidden")));
    /**
     * Category values that do not hide a label on their own in isCategoryHidden, compared after
     * trimming and lower-casing, with a null category read as the empty string.
     */
    public static final Set<String> validValues = Collections.unmodifiableSet(new HashSet(Set.of("", "yes", "building", "unknown", "other", "未分类")));

    /**
     * Hidden when the flag is set, when the first argument is a usable place name, or when the
     * category is not in validValues; e.g. category " Yes " becomes "yes" and passes, while "shop"
     * hides.
     */
    public static boolean isCategoryHidden(String categoryString, String category, boolean hideFlag) {
        return hideFlag || isNamedPlace(categoryString) || !validValues.contains(Objects.toString(category, "").trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Null counts as empty; the trimmed name must pass CompatUtil.isNameUsable and must differ
     * from the one literal excluded here.
     */
    public static boolean isNamedPlace(String name) {
        String trimmed = Objects.toString(name, "").trim();
        return CompatUtil.isNameUsable(trimmed) && !trimmed.equals("矩形区域");
    }

    /**
     * Returns null unless map.resolvedStyle is a Map with numeric schema exactly 2 whose values
     * pass the checks below; on null, putPoiStyle computes a fresh style and withResolvedStyle
     * drops the stored one.
     */
    public static ResolvedStyle parseResolvedStyle(Map<String, Object> map) {
        if (!(map == null) && !(!(map.get("resolvedStyle") instanceof Map))) {
            Map map2 = (Map) map.get("resolvedStyle");
            if (!(!(numberOr(map2, "schema", 0.0) == 2.0))) {
                double iconZoom = numberOr(map2, "iconZoom", Double.NaN);
                double nameZoom = numberOr(map2, "nameZoom", Double.NaN);
                double priority = numberOr(map2, "priority", Double.NaN);
                // Accepted ranges: finite iconZoom of at least 0, nameZoom at least iconZoom and
                // at most 22 unless both are exactly 99, and priority a whole number from 0 to
                // 100; e.g. icon 15 with name 14 is rejected because the name would start first.
                if (!(!Double.isInfinite(iconZoom)
                        && !Double.isNaN(iconZoom)
                        && !Double.isInfinite(nameZoom)
                        && !Double.isNaN(nameZoom)
                        && !(iconZoom < 0.0)
                        && !(nameZoom < iconZoom)
                        && (!(nameZoom > 22.0) || iconZoom == 99.0 && nameZoom == 99.0)
                        && !Double.isInfinite(priority)
                        && !Double.isNaN(priority)
                        && !(priority < 0.0)
                        && !(priority > 100.0)
                        && !(priority != Math.rint(priority)))) {
                    return null;
                }
                String reason = Objects.toString(map2.get("reason"), "");
                String nameSource = Objects.toString(map2.get("nameSource"), "");
                // a name-only hidden style stores the real icon zoom separately
                if (iconZoom == 99.0 && nameZoom == 99.0 && reason.equals("name_hidden") && nameSource.equals("name_hidden")) {
                    // The stored pair is 99/99 because a nameZoom of 99 passes the range check
                    // only together with an iconZoom of 99; a real icon zoom from 0 to 22 is
                    // restored here and the reason cleared, so the icon shows while the name stays
                    // hidden.
                    double hiddenIconZoom = numberOr(map2, "nameOnlyHiddenIconZoom", Double.NaN);
                    if (!Double.isInfinite(hiddenIconZoom)
                            && !Double.isNaN(hiddenIconZoom)
                            && hiddenIconZoom >= 0.0
                            && !(hiddenIconZoom > 22.0)) {
                        iconZoom = hiddenIconZoom;
                        reason = "";
                    }
                }
                // Priority is a checked whole number, so the int cast loses nothing; subdued is
                // true only for a stored Boolean true.
                return new ResolvedStyle(iconZoom, nameZoom, (int) priority, reason, (Boolean.TRUE).equals(map2.get("subdued")), Objects.toString(map2.get("iconSource"), ""), nameSource);
            }
        }
        return null;
    }

    /**
     * Any non-Number value, including a missing key or a numeric string, yields the fallback; map
     * itself must not be null.
     */
    public static double numberOr(Map<String, Object> map, String key, double fallback) {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : fallback;
    }

    /**
     * Uses the key names parseResolvedStyle reads, with schema 2; Map.of gives an immutable map
     * that rejects null values, so callers that add keys copy it first.
     */
    public static Map<String, Object> toResolvedStyleMap(ResolvedStyle resolvedStyle) {
        return Map.of(
                "schema", 2,
                "iconZoom", resolvedStyle.iconZoom,
                "nameZoom", resolvedStyle.nameZoom,
                "priority", resolvedStyle.priority,
                "reason", resolvedStyle.reason,
                "subdued", resolvedStyle.subdued,
                "iconSource", resolvedStyle.iconSource,
                "nameSource", resolvedStyle.nameSource
        );
    }

    /**
     * The second argument acts as "verified" and the third as "shown" (see reason below). Steps
     * run in a fixed order: priority-derived zooms, then landmark scale, then explicit priority
     * and icon scale, so each later step overrides the earlier ones.
     */
    public static ResolvedStyle computeResolvedStyle(String type, boolean deleted, boolean hidden, double lat, double baseIconZoom, double baseNameZoom, int basePriority, Map<String, Object> displayOverrides) {
        Map<String, Object> map = displayOverrides == null ? Collections.emptyMap() : displayOverrides;
        // Only poi and building styles with priority of at least 20 get zooms from priority; a
        // base zoom of 99 skips this, so a hidden class stays hidden.
        if ((type.equals("poi") || type.equals("building")) && basePriority >= 20 && baseIconZoom < 90.0 && baseNameZoom < 90.0) {
            double clampedPriority = Math.max(20.0, Math.min(95.0, basePriority));
            // Piecewise linear in the clamped priority: 20 gives 16.5, 60 gives 14.0, 95 gives
            // 9.5; e.g. priority 40 gives icon 16.5 − 20 × 0.0625 = 15.25 and name 15.9.
            baseIconZoom = clampedPriority <= 60.0 ? 16.5 - ((clampedPriority - 20.0) * 0.0625) : 14.0 - ((clampedPriority - 60.0) * 0.12857142857142856);
            baseNameZoom = baseIconZoom + 0.65;
        }
        String landmark = Objects.toString(map.get("landmark"), "auto");
        // Landmark levels map to a ground scale; auto, ordinary or a missing value give 0 and
        // leave zooms and priority unchanged.
        double scaleMeters = landmark.equals("city") ? 2000.0 : landmark.equals("district") ? 500.0 : landmark.equals("local") ? 200.0 : 0.0;
        if (scaleMeters > 0.0) {
            // Because of min, a landmark can only make labels appear earlier; at the equator city
            // (2000 m) gives about zoom 10.33, district (500 m) 12.33 and local (200 m) 13.66.
            baseIconZoom = Math.min(baseIconZoom, scaleToZoom(scaleMeters, lat));
            baseNameZoom = Math.min(baseNameZoom, scaleToZoom(scaleMeters, lat));
            basePriority = landmark.equals("city") ? 95 : landmark.equals("district") ? 85 : 75;
        }
        // An explicit priority beats the landmark priority; the int cast truncates, and a
        // non-numeric value keeps the current priority.
        if (map.containsKey("priority")) {
            basePriority = (int) numberOr(map, "priority", basePriority);
        }
        if (map.containsKey("iconScaleMeters")) {
            // Unlike the landmark, an icon scale replaces the icon zoom outright, even when that
            // makes it later.
            baseIconZoom = scaleToZoom(numberOr(map, "iconScaleMeters", 50.0), lat);
        }
        double iconZoom = baseIconZoom;
        double nameZoom = baseNameZoom;
        // The name never starts before the icon: a name scale giving zoom 12 with icon zoom 14
        // yields 14.
        double effectiveNameZoom = Math.max(iconZoom, map.containsKey("nameScaleMeters") ? scaleToZoom(numberOr(map, "nameScaleMeters", 50.0), lat) : nameZoom);
        String visibility = Objects.toString(map.get("visibility"), "normal");
        // The first matching reason wins: unverified building, then hidden category, then manual
        // visibility "hidden"; any reason puts both zooms at 99, while nameHidden alone hides just
        // the name.
        String reason = type.equals("building") && !deleted ? "unverified" : !hidden ? "category_hidden" : visibility.equals("hidden") ? "manually_hidden" : "";
        boolean subdued = visibility.equals("subdued");
        boolean nameHidden = (type.equals("building") || type.equals("poi")) && (Boolean.TRUE.equals(map.get("nameHidden")));
        return new ResolvedStyle(reason.isEmpty() ? iconZoom : 99.0, reason.isEmpty() && !nameHidden ? effectiveNameZoom : 99.0, basePriority, reason, subdued, "legacy", nameHidden ? "name_hidden" : "legacy");
    }

    /**
     * Returns an unmodifiable, insertion-ordered map of checked, normalised values, or throws
     * IllegalArgumentException at the first bad key or value; null input gives an empty map and
     * null values are skipped.
     */
    public static Map<String, Object> validateDisplaySettings(Map<String, Object> map) {
        Map<String, Object> linkedHashMap = new LinkedHashMap<>();
        if (map == null) return linkedHashMap;
        for (String key : map.keySet()) {
            if (!displayKeys.contains(key)) {
                throw new IllegalArgumentException(RouteMath.concatStrings("Unknown display setting: ", key));
            }
            Object value = map.get(key);
            if (value == null) continue;
            boolean categoryScale = key.equals("iconMinZoom") || key.equals("nameMinZoom");
            Object finalValue;
            if (key.equals("nameHidden")) {
                if (!(value instanceof Boolean)) {
                    throw new IllegalArgumentException("Invalid nameHidden");
                }
                // A false nameHidden is dropped, so only true is ever stored.
                if (!(Boolean.TRUE).equals(value)) continue;
                finalValue = true;
            } else if (key.equals("landmark") || key.equals("visibility")) {
                String str = value.toString();
                // This local list shadows the field of the same name inside this branch.
                List<String> validValues = key.equals("landmark") ? List.of("auto", "ordinary", "local", "district", "city") : List.of("normal", "subdued", "hidden");
                if (!validValues.contains(str)) {
                    throw new IllegalArgumentException("Invalid " + key);
                }
                finalValue = str;
            } else {
                if (!(value instanceof Number)) {
                    throw new IllegalArgumentException("Invalid " + key);
                }
                double convertedValue = ((Number) value).doubleValue();
                if (Double.isInfinite(convertedValue) || Double.isNaN(convertedValue)) {
                    throw new IllegalArgumentException("Invalid " + key);
                }
                if (key.equals("priority")) {
                    if (convertedValue < 0.0 || convertedValue > 100.0 || convertedValue != Math.rint(convertedValue)) {
                        throw new IllegalArgumentException("Priority must be 0–100");
                    }
                    // Whole numbers from 0 to 100 are stored as int; e.g. 50.0 becomes 50, while
                    // 50.5 throws.
                    finalValue = (int) convertedValue;
                } else if (key.equals("linkedBuildingId")) {
                    // Building IDs must be whole numbers from 1 to 9007199254740991 and are stored
                    // as long.
                    if (convertedValue < 1.0 || convertedValue > 9.007199254740991E15 || convertedValue != Math.rint(convertedValue)) {
                        throw new IllegalArgumentException("Invalid building ID");
                    }
                    finalValue = ((Number) value).longValue();
                } else {
                    // Ranges: latitude −85 to 85, longitude −180 to 180, min zooms 0 to 22, scale
                    // meters 5 to 10000.
                    double min;
                    if (key.equals("anchorLatitude")) {
                        min = -85.0;
                    } else if (key.equals("anchorLongitude")) {
                        min = -180.0;
                    } else if (categoryScale) {
                        min = 0.0;
                    } else {
                        min = 5.0;
                    }
                    double max;
                    if (key.equals("anchorLatitude")) {
                        max = 85.0;
                    } else if (key.equals("anchorLongitude")) {
                        max = 180.0;
                    } else if (categoryScale) {
                        max = 22.0;
                    } else {
                        max = 10000.0;
                    }
                    if (convertedValue < min || convertedValue > max) {
                        throw new IllegalArgumentException("Invalid " + key);
                    }
                    finalValue = convertedValue;
                }
            }
            linkedHashMap.put(key, finalValue);
        }
        // Anchor coordinates must come as a pair or not at all.
        if (linkedHashMap.containsKey("anchorLatitude") != linkedHashMap.containsKey("anchorLongitude")) {
            throw new IllegalArgumentException("Both label anchor coordinates are required");
        }
        // A larger scale in meters gives a smaller, earlier zoom, so more name meters than icon
        // meters would show the name first; e.g. icon 200 with name 500 throws.
        if (linkedHashMap.containsKey("iconScaleMeters") && linkedHashMap.containsKey("nameScaleMeters") && numberOr(linkedHashMap, "nameScaleMeters", 0.0) > numberOr(linkedHashMap, "iconScaleMeters", 0.0)) {
            throw new IllegalArgumentException("Name cannot start before the icon");
        }
        // The defaults of 22 and 0 let this pass whenever either min zoom is absent.
        if (numberOr(linkedHashMap, "nameMinZoom", 22.0) < numberOr(linkedHashMap, "iconMinZoom", 0.0)) {
            throw new IllegalArgumentException("Name cannot start before the icon");
        }
        // Each threshold uses either a min zoom or a scale in meters, never both.
        if (linkedHashMap.containsKey("iconMinZoom") && linkedHashMap.containsKey("iconScaleMeters") || (linkedHashMap.containsKey("nameMinZoom") && linkedHashMap.containsKey("nameScaleMeters"))) {
            throw new IllegalArgumentException("Choose a single unit for each threshold");
        }
        return Collections.unmodifiableMap(linkedHashMap);
    }

    /**
     * Validates every key except resolvedStyle, which is re-read through parseResolvedStyle and
     * put back only if valid; an invalid stored style is dropped without error, while a bad
     * display key still throws.
     */
    public static Map<String, Object> withResolvedStyle(Map<String, Object> map) {
        if (map == null) return Collections.emptyMap();
        Map<String, Object> hashMap = new LinkedHashMap<>(map);
        hashMap.remove("resolvedStyle");
        Map<String, Object> hashMap2 = new LinkedHashMap<>(validateDisplaySettings(hashMap));
        ResolvedStyle resolvedStyle = parseResolvedStyle(map);
        if (resolvedStyle != null) {
            Map<String, Object> hashMap3;
            // A style with only the name hidden is written in the 99/99 form parseResolvedStyle
            // expects, with the icon zoom kept in nameOnlyHiddenIconZoom, so it round-trips; the
            // copy is needed because Map.of is immutable.
            if (resolvedStyle.nameSource.equals("name_hidden") && resolvedStyle.reason.isEmpty()) {
                hashMap3 = new LinkedHashMap(toResolvedStyleMap(resolvedStyle));
                hashMap3.put("nameOnlyHiddenIconZoom", resolvedStyle.iconZoom);
                hashMap3.put("iconZoom", 99);
                hashMap3.put("reason", "name_hidden");
            } else {
                hashMap3 = toResolvedStyleMap(resolvedStyle);
            }
            hashMap2.put("resolvedStyle", hashMap3);
        }
        return Collections.unmodifiableMap(hashMap2);
    }

    /**
     * River 8, lake or reservoir 10, stream or canal 13, any other type 16.
     */
    public static double waterwayZoom(String type) {
        return type.equals("river") ? 8.0 : type.equals("lake") || type.equals("reservoir") ? 10.0 : (type.equals("stream") || type.equals("canal")) ? 13.0 : 16.0;
    }

    // zoom level at which the given ground scale in meters fits, latitude clamped to ±80°
    public static double scaleToZoom(double scaleMeters, double latitude) {
        double max = Math.max(-80.0, Math.min(80.0, latitude));
        // E.g. 200 m at latitude 0 gives log2(78271.517 × 66 / 400) ≈ 13.66; at 60° the cosine
        // halves the ratio, giving 12.66, and doubling the meters likewise lowers the zoom by
        // exactly one.
        return Math.log(((Math.cos(Math.toRadians(max)) * 78271.517 * 66.0) / (scaleMeters * 2.0))) / Math.log(2.0);
    }

    /**
     * Puts a POI's or building's label style on its map feature: minZoom (icon), labelMinZoom
     * (name), priority and displayOpacity (0.5 when subdued), plus the item's own icon keys. A valid
     * resolved style in the item's display settings is used as is; otherwise the style is computed
     * from the class's catalog entry (catalog.poi or catalog.building, matched by value, label or
     * alias: minZoom, labelMinZoom, priority, mapVisible, icon), or without one from the class
     * name's place rank, and then the display overrides.
     */
    public static void putPoiStyle(JSONObject props, JSONObject item, JSONObject catalog, String kind, String cls, double lat) throws JSONException {
        // Without a display object there are no overrides; a valid resolved style stored inside it
        // is used before any computation.
        JSONObject display = item.optJSONObject("display");
        Map<String, Object> overrides = display == null ? Collections.emptyMap() : (Map<String, Object>) toPlain(display);
        JSONObject entry = findCatalogEntry(catalog, kind, cls);
        ResolvedStyle style = parseResolvedStyle(overrides);
        if (style == null) {
            // A class with no catalog entry counts as visible.
            boolean visible = entry == null || entry.optBoolean("mapVisible", true);
            int rank = CompatUtil.placeRank(cls);
            // A catalog entry with mapVisible false gives both zooms 99; without an entry, the
            // name follows the icon by 0.5 for place ranks of 85 or more and by 1 otherwise.
            double iconZoom = entry == null ? CompatUtil.getMarkerScale(cls) : visible ? entry.optDouble("minZoom", 16) : 99;
            double nameZoom = entry == null ? iconZoom + (rank >= 85 ? 0.5 : 1) : visible ? entry.optDouble("labelMinZoom", 18) : 99;
            // Catalog priority defaults to 40; without an entry, the place rank is the priority.
            int priority = entry == null ? rank : entry.optInt("priority", 40);
            // computeResolvedStyle reads its second argument as "verified" and its third as
            // "shown".
            boolean verified = !kind.equals("building") || item.optBoolean("fieldVerified");
            Map<String, Object> checked = new LinkedHashMap<>(overrides);
            checked.remove("resolvedStyle");
            style = computeResolvedStyle(kind, verified, visible, lat, iconZoom, nameZoom, priority, checked);
        }
        // JSONObject.put returns the object, so the calls chain; a subdued style is drawn at half
        // opacity.
        props.put("minZoom", style.iconZoom).put("labelMinZoom", style.nameZoom).put("priority", style.priority).put("displayOpacity", style.subdued ? 0.5 : 1.0);
        if (entry != null && !entry.optString("icon").isEmpty()) props.put("icon", entry.optString("icon"));
        // Item keys starting with "icon" are copied after the catalog icon, so an item's own icon
        // value replaces it.
        for (java.util.Iterator<String> keys = item.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.startsWith("icon")) props.put(key, item.get(key));
        }
        // Uses the item's category when present, else the class name.
        props.put("category", item.optString("category", cls));
    }

    /**
     * Returns the first entry in catalog[kind] whose value, label or any alias equals cls ignoring
     * case, checking each entry's value and label before its aliases; a null catalog, a missing
     * array or a null cls give null, and non-object items are skipped.
     */
    public static JSONObject findCatalogEntry(JSONObject catalog, String kind, String cls) {
        JSONArray entries = catalog == null ? null : catalog.optJSONArray(kind);
        if (entries == null || cls == null) return null;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.optJSONObject(i);
            if (e == null) continue;
            if (cls.equalsIgnoreCase(e.optString("value")) || cls.equalsIgnoreCase(e.optString("label"))) return e;
            JSONArray aliases = e.optJSONArray("aliases");
            if (aliases != null) for (int j = 0; j < aliases.length(); j++) if (cls.equalsIgnoreCase(aliases.optString(j))) return e;
        }
        return null;
    }

    /** JSON objects and arrays as Maps and Lists, so the display-setting checks can read them. */
    public static Object toPlain(Object value) throws JSONException {
        // Recurses so nested objects and arrays convert too, keeping key order; JSONObject.NULL
        // becomes Java null and other values pass through.
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toPlain(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new java.util.ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(toPlain(array.get(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
