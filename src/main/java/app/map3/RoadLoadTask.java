/*
 * Builds road data for a viewport from cached files and bundles, then hands the results to the
 * owner's handler. It first looks for a stored route file that overlaps the viewport, then, unless
 * that route fully covers it, tries street bundles from the disk cache. When both come up empty it
 * merges up to six fresh cached road tiles into one spec. Each stage needs a non-empty map id and
 * a time before expiry, and the later stages also need a non-empty offline stamp.
 */
package app.map3;

import android.os.Handler;

import app.compat2.CompatUtil;
import app.geo.MapHelper;
import app.navigation.NavigationHelper;
import app.offline.OfflineMapCache;

import cn.zalleno.mapsdk.internal.FileModifiedTimeFunction;
import cn.zalleno.mapsdk.internal.MarkerArt;
import cn.zalleno.mapsdk.internal.ToDoubleMapper;

import java.util.Comparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RoadLoadTask implements Runnable {
    public final RoadTileManager owner;
    public final String mapId;
    public final long expiry;
    public final double[] polygon;
    public final int zoom;
    public final long now;
    /**
     * Compared with each road tile's stored _offlineStamp; a tile with a different stamp is
     * skipped.
     */
    public final String offlineStamp;
    public final long requestId;
    public final long token;
    public final boolean forceRefresh;

    public RoadLoadTask(RoadTileManager owner, String mapId, long expiry, double[] polygon, int zoom, long now, String offlineStamp, long requestId, long token, boolean forceRefresh) {
        this.owner = owner;
        this.mapId = mapId;
        this.expiry = expiry;
        this.polygon = polygon;
        this.zoom = zoom;
        this.now = now;
        this.offlineStamp = offlineStamp;
        this.requestId = requestId;
        this.token = token;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public final void run() {
        RoadTileManager owner = this.owner;
        NavigationHelper helper = owner.offlineStore;
        String mapId = this.mapId;
        boolean noMap = mapId.isEmpty();
        long expiry = this.expiry;
        double[] polygon = this.polygon;
        int zoom = this.zoom;
        long now = this.now;
        RequestSpec currentSpec;
        search: {
            if (!noMap && now < expiry) {
                // Below zoom 14 only files with a zoom prefix are listed, e.g. zoom 12 uses
                // "z12_"; from 14 up the prefix is empty.
                String prefix = zoom < 14 ? "z" + zoom + "_" : "";
                File[] files = ((File) helper.target).listFiles(new CacheFileFilter(prefix));
                // listFiles returns null when the target is not a readable directory, which skips
                // the search.
                if (files != null) {
                    // Highest ranked candidate files first
                    Arrays.sort(files,
                            Comparator.comparingDouble(new ToDoubleMapper(1,
                            polygon)).thenComparingLong(new FileModifiedTimeFunction()).reversed());
                    for (File file : files) {
                        // The loop stops at the first file whose parsed bounds do not overlap the
                        // polygon; files after it in sorted order are never read.
                        if (NavigationHelper.overlapArea(NavigationHelper.parseBounds(file), polygon) <= 0.0) {
                            break;
                        }
                        currentSpec = helper.readCachedRoute(file, mapId, expiry, now);
                        if (currentSpec != null && NavigationHelper.overlapArea(currentSpec.bounds, polygon) > 0.0) {
                            // An overlapping readable route ends the labelled block with
                            // currentSpec set, skipping the reset below.
                            break search;
                        }
                    }
                }
            }
            currentSpec = null;
        }
        String offlineStamp = this.offlineStamp;
        RequestSpec streetSpec;
        // A stored route that fully contains the viewport makes a street bundle unnecessary.
        if (currentSpec != null && NavigationHelper.boundsContain(currentSpec.bounds, polygon)) {
            streetSpec = null;
        } else if (zoom >= 14 && !mapId.isEmpty() && !offlineStamp.isEmpty() && now < expiry) {
            // Bundles go from most to least specific: zoom 14 uses style zoom 15 and tries (15,
            // ":style2") then (15, ""); zoom 17 tries (17, ":style2"), (15, ":style2"), then (15,
            // "").
            int styleZoom = zoom == 14 ? 15 : zoom;
            OfflineMapCache cache = owner.diskCache;
            streetSpec = NavigationHelper.buildStreetBundle(cache, mapId, offlineStamp, expiry, polygon, zoom, now, styleZoom, ":style2");
            if (streetSpec == null && styleZoom != 15) {
                streetSpec = NavigationHelper.buildStreetBundle(cache, mapId, offlineStamp, expiry, polygon, zoom, now, 15, ":style2");
            }
            if (streetSpec == null) {
                streetSpec = NavigationHelper.buildStreetBundle(cache, mapId, offlineStamp, expiry, polygon, zoom, now, 15, "");
            }
        } else {
            streetSpec = null;
        }

        if (currentSpec == null && streetSpec == null) {
            if (!offlineStamp.isEmpty() && !mapId.isEmpty() && now < expiry) {
                int targetZoom;
                // Zoom 16 and above read zoom 16 tiles; below that the tile zoom is capped at 14,
                // so zoom 15 reads 14 and zoom 12 reads 12.
                if (zoom >= 16) {
                    targetZoom = 16;
                } else {
                    targetZoom = Math.min(14, zoom);
                }

                ArrayList tileJsons = new ArrayList<>();
                Map boundsByKey = new LinkedHashMap<>();
                HashMap hashByKey = new HashMap<>();
                // Each accepted tile adds its key and validation time, e.g.
                // "roads:14:roads:14/1/2@1000/", so revalidating any tile changes the spec key.
                StringBuilder keyBuilder = new StringBuilder("roads:");
                double[] firstBounds = null;
                int used = 0;
                long validUntil = expiry;
                for (Tile tile : (ArrayList<Tile>) MapHelper.splitViewport(MapHelper.computeTileCover(polygon, RoadTileManager.roadZoomFor(zoom), 16), targetZoom)) {
                    if (CompatUtil.intersectionArea(tile.bounds, polygon) <= 0.0) {
                        continue;
                    }
                    int next = used + 1;
                    // Counts only tiles that intersect the polygon, hit or miss, and stops once
                    // six have been looked up.
                    if (used == 6) {
                        break;
                    }
                    String key = targetZoom + ":roads:" + tile.tileKey;
                    OfflineMapCache cache = owner.diskCache;
                    JSONObject tileJson = cache.load(cache.cacheFile(mapId, key), mapId, null);
                    // Tiles missing from the cache or saved under another offline stamp are
                    // skipped, but still count toward the six.
                    if (tileJson != null && offlineStamp.equals(tileJson.optString("_offlineStamp"))) {
                        long validatedAt = tileJson.optLong("_validatedAt", 0L);
                        JSONArray roads = tileJson.optJSONArray("roads");
                        // Cached road tiles stay valid for seven days
                        if (validatedAt <= now && now - validatedAt < 604800000L && roads != null && roads.length() != 0) {
                            tileJsons.add(tileJson);
                            keyBuilder.append(key).append('@').append(validatedAt).append('/');
                            boundsByKey.put(key, tile.bounds);
                            hashByKey.put(key, tileJson.optString("contentHash"));
                            // The spec is valid only until the earliest accepted tile turns seven
                            // days old or the map expires, whichever comes first.
                            validUntil = Math.min(validUntil, validatedAt + 604800000L);
                            if (firstBounds == null) {
                                firstBounds = tile.bounds;
                            }
                        }
                    }
                    used = next;
                }

                if (!tileJsons.isEmpty()) {
                    try {
                        JSONObject merged = new MarkerArt(13).mergeTiles(tileJsons, false, -1L);
                        // Records the viewing zoom, not the tile zoom, e.g. zoom 15 is stored even
                        // though zoom 14 tiles were merged.
                        merged.put("viewportCoverage", new JSONObject().put("zoom", zoom));
                        String specKey = keyBuilder.toString();
                        currentSpec = new RequestSpec(specKey, firstBounds, validUntil, merged, boundsByKey, hashByKey);
                    } catch (JSONException e) {
                        currentSpec = null;
                    }
                } else {
                    currentSpec = null;
                }
            } else {
                currentSpec = null;
            }
        }

        Handler handler = owner.handler;
        long token = this.token;
        boolean forceRefresh = this.forceRefresh;
        long requestId = this.requestId;
        // Both results, either of which may be null, are posted together with the request id,
        // token and forceRefresh flag captured at construction.
        handler.post(new CachedViewUpdater(owner, requestId, streetSpec, offlineStamp, currentSpec, token, forceRefresh, mapId));
    }
}
