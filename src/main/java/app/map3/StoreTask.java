/*
 * Writes a JSON payload to the manager's offline disk cache under a name, the tile's key and an
 * extra string. Every value of kind leads to the same store call.
 */
package app.map3;

import app.offline.OfflineMapCache;

import org.json.JSONObject;

public final class StoreTask
implements Runnable {
    public final int kind;
	public final RoadTileManager app;
    public final String name;
    public final CacheKey item;
    public final JSONObject payload;
    public final String extra;
    

    public StoreTask(RoadTileManager roadTileManager, String name, CacheKey cacheKey, JSONObject payload, String extra, int kind) {
		this.kind = kind;
        this.app = roadTileManager;
        this.name = name;
        this.item = cacheKey;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void run() {
		RoadTileManager roadTileManager;
        OfflineMapCache offlineMapCache;
        CacheKey cacheKey;
		
		switch (this.kind) 
		{
        
			case 0:
			roadTileManager = this.app;
			offlineMapCache = roadTileManager.diskCache;
			
			cacheKey = item;
		
			// RegionFetcher uses kind 0, passing the dataset as name and the request tag as extra.
			offlineMapCache.store(this.name, cacheKey.key, this.extra, this.payload);
		break;
		
		default:
			roadTileManager = this.app;
			offlineMapCache = roadTileManager.diskCache;
			
			cacheKey = item;
		
			offlineMapCache.store(this.name, cacheKey.key, this.extra, this.payload);
		break;
		
	}
}
}
