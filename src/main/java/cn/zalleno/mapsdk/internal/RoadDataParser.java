/*
 * Parses a map-package JSON object and reuses earlier results for sections that did not change
 * since the last call. For each of the four keys it decides whether the section changed, by array
 * identity in incremental mode (which the constructor enables) or by comparing text otherwise. It
 * then passes the flags and the cached maps to MapUtils.parseMapPackage and keeps the new state
 * for the next call.
 */
package cn.zalleno.mapsdk.internal;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.offline.OfflineMapCache;

public final class RoadDataParser {
    public final boolean incremental;
    public OfflineMapCache cachedResult;
    public Map cachedRoads = Collections.emptyMap();
    public Map cachedPois = Collections.emptyMap();
    public String[] cachedSources;
    public JSONArray[] cachedArrays;

    public RoadDataParser() {
        incremental = true;
    }

    public final OfflineMapCache parse(JSONObject root) throws IOException, JSONException {
        String[] keys = new String[]{"roads", "pois", "buildings", "waters"};
        String[] sources = new String[keys.length];
        boolean[] unchanged = new boolean[keys.length];
        JSONArray[] arrays = new JSONArray[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // "roads" and "pois" are required, and getJSONArray throws if either is missing.
            // "buildings" and "waters" are optional and come back null when absent.
            JSONArray array = i < 2 ? root.getJSONArray(keys[i]) : root.optJSONArray(keys[i]);
            arrays[i] = array;
            if (incremental) {
                // Only the very same JSONArray object counts as unchanged. On the first call
                // cachedResult is null, so every section counts as changed.
                unchanged[i] = cachedResult != null && array == cachedArrays[i];
            } else {
                // A missing array is compared as "[]", so a missing section and an empty one count
                // as equal.
                String source = array == null ? "[]" : array.toString();
                sources[i] = source;
                unchanged[i] = cachedResult != null && source.equals(cachedSources[i]);
            }
        }
        // Fresh identity maps are made only for changed sections, and null is passed for unchanged
        // ones. The map for index 2 is paired with cachedRoads, and the map for index 0 with
        // cachedPois, both here and when stored below.
        IdentityHashMap buildings = incremental && !unchanged[2]
                ? new IdentityHashMap<>() : null;
        IdentityHashMap roads = incremental && !unchanged[0] ? new IdentityHashMap<>() : null;
        OfflineMapCache result = MapUtils.parseMapPackage(root, cachedResult, unchanged,
                cachedRoads, buildings, cachedPois, roads);
        // An unchanged section keeps its previous map.
        if (buildings != null) {
            cachedRoads = buildings;
        }
        if (roads != null) {
            cachedPois = roads;
        }
        // State is replaced only after parseMapPackage returns, so if it throws, the previous
        // cache stays in place. In incremental mode every sources entry is null.
        cachedResult = result;
        cachedSources = sources;
        cachedArrays = arrays;
        return result;
    }
}
