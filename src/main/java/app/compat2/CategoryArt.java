/*
 * Maps a POI category name to a one-character glyph and to a hex colour string, each from its own
 * table built once at class load. Lookups fall back to a default for any name not in a table, null
 * included.
 */
package app.compat2;

import java.util.HashMap;
import java.util.Map;

/**
 * The glyph and disc colour of each POI category, the same tables PoiIconDrawer.drawPoiIcon and
 * PoiMarkerDrawable (kind 0) draw with. Unlisted categories get "点" on slate.
 */
public final class CategoryArt {
    /**
     * Keys are exact lowercase names and lookup is case-sensitive, so "Cafe" gets the default.
     * carwash and laundry share 洗, so a glyph alone does not identify a category.
     */
    private static final Map<String, String> GLYPHS = pairs(
            "restaurant", "餐", "cafe", "咖", "bakery", "焙", "dessert", "甜", "bar", "酒", "shop", "店",
            "shopping", "购", "beauty", "美", "hair", "发", "fuel", "油", "parking", "P",
            "toilet", "厕", "repair", "修", "entertainment", "娱", "cinema", "影", "library", "书",
            "attraction", "景", "park", "园", "hotel", "宿", "hospital", "医", "pharmacy", "药",
            "gym", "健", "sport", "体", "wellness", "养", "ktv", "歌", "nightclub", "舞", "school", "学",
            "bank", "银", "police", "警", "fire", "消", "government", "政", "temple", "寺",
            "worship", "宗", "transit", "车", "airport", "航", "train", "铁", "parcel", "邮",
            "company", "企", "factory", "厂", "carwash", "洗", "laundry", "洗", "village", "寨",
            "residential", "住", "charging", "电", "night_market", "市");
    /**
     * Colours repeat across categories: #7c3aed serves cinema, library, government and nightclub.
     * repair and factory are only in the glyph table, so each draws its glyph on the default
     * #64748b.
     */
    private static final Map<String, String> COLORS = pairs(
            "restaurant", "#f97316", "pharmacy", "#16a34a", "charging", "#16a34a",
            "bakery", "#d97706", "night_market", "#d97706", "beauty", "#ec4899",
            "cinema", "#7c3aed", "library", "#7c3aed", "government", "#7c3aed",
            "nightclub", "#7c3aed", "transit", "#0284c7", "airport", "#0284c7",
            "toilet", "#0284c7", "gym", "#0284c7", "train", "#0284c7", "parcel", "#b45309",
            "temple", "#b45309", "worship", "#b45309", "police", "#1d4ed8", "school", "#2563eb",
            "parking", "#2563eb", "wellness", "#0d9488", "shopping", "#db2777", "ktv", "#db2777",
            "dessert", "#db2777", "hospital", "#e53935", "laundry", "#0891b2", "sport", "#0891b2",
            "carwash", "#0891b2", "bar", "#9333ea", "bank", "#b7791f", "cafe", "#92400e",
            "fire", "#dc2626", "fuel", "#475569", "company", "#475569", "hair", "#8b5cf6",
            "park", "#15803d", "shop", "#ea580c", "hotel", "#0f766e", "attraction", "#059669",
            "village", "#4d7c0f", "entertainment", "#c026d3", "residential", "#6366f1");

    private CategoryArt() {
    }

    /**
     * Reads the arguments as key, value pairs: index i is a key and i+1 its value. A repeated key
     * keeps the later value.
     */
    private static Map<String, String> pairs(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    public static String getCategoryGlyph(String category) {
        // For example, "hotel" gives "宿", while null or an unlisted name gives "点".
        return GLYPHS.getOrDefault(category, "点");
    }

    public static String getCategoryColor(String category) {
        // Returns the colour as a "#rrggbb" string, not a parsed int. For example, "cafe" gives
        // "#92400e".
        return COLORS.getOrDefault(category, "#64748b");
    }
}
