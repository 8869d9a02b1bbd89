/*
 * Caches area tiles by key in access order and trims them to 128 entries, 120000 item-size units
 * and 8 MiB, never removing pinned keys. An entry is fresh for 15 s, and keys containing
 * ":details:" also need a current areaVersion for the matching dataset. Static helpers copy and
 * size JSON trees and test bounds overlap.
 */
package app.map3;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AreaCache {
    /**
     * With access order, iteration runs from least to most recently used, and every get, including
     * those in isFresh, moves an entry to the end.
     */
    public final LinkedHashMap entries =
        new LinkedHashMap(32, 0.75f, true);
    public Set pinnedKeys = Collections.emptySet();


    /**
     * Running totals that evict lowers as it removes entries.
     */
    public int approxSize;
    public long byteSize;
    public String datasetVersion = "";
    public long version = -1;

    public boolean isFresh(long now, String key) {
        CacheEntry entry = (CacheEntry) entries.get(key);
        if (entry == null || now - entry.timestamp >= 15000) return false;
        return !key.contains(":details:") || isVersionCurrent(entry.json,
            versionFor(entry.json.optString("datasetVersion")
        ));
    }

    public CacheEntry get(String key) {
        return (CacheEntry) entries.get(key);
    }

    /** Returns the tile with its areas emptied when their version is not the current one. */
    public JSONObject stripAreas(JSONObject tile) {
        JSONArray areas = tile.optJSONArray("areas");
        if (areas == null || areas.length() == 0) return tile;
        // A copy is returned and the given tile is left alone; values other than areas are shared,
        // not copied.
        if (isVersionCurrent(tile, versionFor(tile.optString("datasetVersion"))))
            return tile;
        try {
            JSONObject copy = new JSONObject();
            for (Iterator<String> iterator = tile.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                if (!key.equals("areas")) copy.put(key, tile.get(key));
            }
            return copy.put("areas", new JSONArray()).put("areasTruncated", false);
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Drops least recently used entries that are not pinned until the cache is within its limits. */
    public void evict() {
        // The limits are rechecked after each removal, so eviction stops once all three hold; if
        // only pinned entries remain, the cache can stay over them.
        for (Iterator<Map.Entry<String, CacheEntry>>
             iterator = entries.entrySet().iterator();
             iterator.hasNext()
                 && (entries.size() > 128 || approxSize > 120000 || byteSize > 8 * 1024 * 1024); ) {
            Map.Entry<String, CacheEntry> entry = iterator.next();
            if (pinnedKeys.contains(entry.getKey())) continue;
            approxSize -= entry.getValue().estimatedSize;
            byteSize -= entry.getValue().byteSize;
            iterator.remove();
        }
    }

    public static Object deepCopy(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            JSONObject copy = new JSONObject();
            for (Iterator<String> iterator = json.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                copy.put(key, deepCopy(json.get(key)));
            }
            return copy;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            JSONArray copy = new JSONArray();
            for (int index = 0; index < array.length(); index++)
                copy.put(deepCopy(array.get(index)));
            return copy;
        }
        return value;
    }

    public static long estimateSize(Object value) {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            // Costs are 64 per object, plus 64 and two per key character for each member; an array
            // costs 32 plus 8 per slot, a string 40 plus two per character, anything else 24. So
            // {"a":"xy"} gives 64 + 64 + 2 + 44 = 174.
            long size = 64;
            for (Iterator<String> iterator = json.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                size += 64 + key.length() * 2L + estimateSize(json.opt(key));
            }
            return size;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            long size = 32 + 8L * array.length();
            for (int index = 0; index < array.length(); index++)
                size += estimateSize(array.opt(index));
            return size;
        }
        if (value instanceof String) return 40 + ((String) value).length() * 2L;
        return 24;
    }

    public static boolean intersects(double[] first, double[] second) {
        // Bounds are west, south, east, north, and edges that only touch count as intersecting.
        return first[0] <= second[2] && first[2] >= second[0]
            && first[1] <= second[3] && first[3] >= second[1];
    }

    public static boolean isVersionCurrent(JSONObject json, long requiredVersion) {
        // A negative required version always passes; otherwise a missing areaVersion reads as -1
        // and fails.
        return requiredVersion < 0
            || json != null && json.optLong("areaVersion", -1) >= requiredVersion;
    }

    public long versionFor(String dataset) {
        // Any dataset but the current one yields -1, which isVersionCurrent accepts.
        return datasetVersion.equals(dataset) ? version : -1;
    }
}
