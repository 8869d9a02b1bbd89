/*
 * Wraps one cached tile with its bounds and time, plus two size estimates that AreaCache.evict
 * subtracts from its totals.
 */
package app.map3;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CacheEntry {
    public final JSONObject json;
    public final double[] bounds;
    public final long timestamp;
    public final int estimatedSize;
    public final long byteSize;

    public CacheEntry(
        JSONObject json,
        double[] bounds,
        long timestamp
    ) {
        this.json = json;
        this.bounds = bounds;
        this.timestamp = timestamp;
        // The score starts at 1 and adds 32 per item in the five lists, two per point and a
        // quarter of each geometry's JSON length. One road with 10 points and no geometry scores
        // 53.
        int size = 1;
        for (String key : new String[]{"roads", "buildings", "pois", "waters", "areas"}) {
            JSONArray items = json.optJSONArray(key);
            if (items == null) continue;
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                size += 32;
                if (item == null) continue;
                JSONArray points = item.optJSONArray("points");
                if (points != null) size += points.length() * 2;
                JSONObject geometry = item.optJSONObject("geometry");
                if (geometry != null) size += geometry.toString().length() / 4;
            }
        }
        estimatedSize = size;
        byteSize = AreaCache.estimateSize(json);
    }

    /**
     * Refreshes the timestamp while sharing json and bounds and keeping both sizes.
     */
    public CacheEntry(CacheEntry source,
                      long timestamp) {
        this.json = source.json;
        bounds = source.bounds;
        this.timestamp = timestamp;
        estimatedSize = source.estimatedSize;
        byteSize = source.byteSize;
    }
}
