/*
 * Loads the region data for one tile as a cancellable work item and returns it wrapped in a
 * CacheEntry stamped with elapsed realtime. The work prefers the in-memory entry, and otherwise
 * the disk copy for this dataset. A disk copy validated very recently is returned without any
 * network call. Otherwise the tile is requested with the stored content hash, so the server can
 * answer "not modified". A full or revalidated result that is not truncated is either written to
 * disk through a StoreTask or, for background loads, only flagged through the shared
 * AtomicBoolean.
 */
package app.map3;

import android.os.SystemClock;

import app.maps.core.CancelToken;
import app.maps.core.MapServiceClient;
import app.maps.core.RequestWork;
import app.offline.OfflineMapCache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class RegionFetcher
implements RequestWork {
    public final CacheKey request;
    public final CacheEntry cached;
    public final String key;
    public final long lastFetch;
    public final Map params;
    public final boolean background;
    public final AtomicBoolean pendingFlag;
    public final String tag;
    public final RoadTileManager app;

    public RegionFetcher(RoadTileManager roadTileManager, CacheKey cacheKey, CacheEntry cacheEntry, String dataset, long lastFetch, HashMap params, boolean background, AtomicBoolean pendingFlag, String tag) {
        this.app = roadTileManager;
        this.request = cacheKey;
        this.cached = cacheEntry;
        this.key = dataset;
        this.lastFetch = lastFetch;
        this.params = params;
        this.background = background;
        this.pendingFlag = pendingFlag;
        this.tag = tag;
    }

    @Override
    public final Object execute(CancelToken cancelToken)
    throws app.maps.core.ServiceException, JSONException, java.io.IOException {
        RoadTileManager roadTileManager = this.app;

        CacheKey cacheKey = this.request;
        roadTileManager.traceLog("worker", cacheKey.key);

        CacheEntry cacheEntry = this.cached;

        String dataset = this.key;

        OfflineMapCache offlineMapCache = roadTileManager.diskCache;

        String tileKey = cacheKey.key;

        // The in-memory entry takes precedence. Only when it is missing is the dataset-specific
        // disk file read.
        JSONObject stored = cacheEntry == null ? offlineMapCache.load(offlineMapCache.cacheFile(dataset, tileKey), dataset, null) : cacheEntry.json;

        long now = System.currentTimeMillis();

        MapServiceClient mapServiceClient = roadTileManager.client;

        // A stored copy validated within the last 15 seconds is used without asking the server
        JSONObject result = null;
        // The shortcut applies only to disk copies and only while the service token stays valid
        // for more than 5000 ms past now.
        if (cacheEntry == null && mapServiceClient.getTokenExpiry() > now + 5000L && stored != null) {
            long age = now - stored.optLong("_validatedAt", 0L);
            // The age must be between 0 and 15000 ms. A missing _validatedAt gives an age equal to
            // now, so such a copy is never used this way. For example, a copy validated 10000 ms
            // ago passes if its version is current.
            if (age >= 0L && age < 15l * 1000L && AreaCache.isVersionCurrent(stored, this.lastFetch)) {
                result = stored;
            }
        }
        if (result == null)
        {
            if (stored == null) {
                // Without a dataset copy, the "latest" file is tried, so a hash can still be
                // offered to the server.
                stored = offlineMapCache.load(offlineMapCache.cacheFile("latest", tileKey), null, null);
            }

            String hash = stored == null ? "" : stored.optString("contentHash");

            boolean noHash = hash.isEmpty();

            Map params = this.params;
            // cachedHash is sent only when a hash exists. Without one, a "not modified" answer is
            // rejected below.
            if (!noHash) {
                params.put("cachedHash", hash);
            }

            roadTileManager.traceLog("http", tileKey);
            JSONObject response;
            // The finally block logs "http-end" even when the request throws, and the exception
            // then leaves execute.
            try {
                response = mapServiceClient.executeRequest("maps/region", params, null, cancelToken);
            }
            finally
            {
                roadTileManager.traceLog("http-end", tileKey);
            }

            if (response.optBoolean("notModified"))
            {
                // A "not modified" answer is accepted only when a hash was sent and the server
                // echoes the same contentHash. Anything else throws.
                if (!hash.isEmpty() && hash.equals(response.optString("contentHash")))
                {
                    String datasetVersion = response.getString("datasetVersion");
                    // With the same dataset version and an in-memory entry, that entry is reused
                    // with a new timestamp, and nothing is written to disk.
                    if (cacheEntry != null && datasetVersion.equals(stored.optString("datasetVersion"))) {
                        return new CacheEntry(cacheEntry, SystemClock.elapsedRealtime());
                    }
                    // The result is a new top-level object holding the stored values, with
                    // datasetVersion and generatedAt taken from the response. Nested values are
                    // shared with stored.
                    result = new JSONObject();
                    Iterator iterator = stored.keys();

                    while (iterator.hasNext())
                    {
                        String name = (String)iterator.next();
                        result.put(name, stored.get(name));
                    }
                    result.put("datasetVersion", (Object)datasetVersion);
                    result.put("generatedAt", response.opt("generatedAt"));
                }
                else
                {
                    throw new JSONException("Invalid block revalidation");
                }
            }
            else {
                result = response;
            }

            boolean truncated = result.optBoolean("truncated");

            // Truncated results are never persisted or flagged.
            if (!truncated)
            {
                if (this.background)
                {
                    this.pendingFlag.set(true);
                }
                else
                {
                    // Foreground loads persist the result asynchronously on the manager's worker,
                    // under this dataset, the tile key and the tag.
                    roadTileManager.worker.execute((Runnable)new StoreTask(roadTileManager, dataset, cacheKey, result, this.tag, 0));
                }
            }
        }

        // This point is also reached when a recently validated disk copy is returned, and in that
        // case nothing is stored.
        return new CacheEntry(result, this.request.tile.bounds, SystemClock.elapsedRealtime());
    }
}
