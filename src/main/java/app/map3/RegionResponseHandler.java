/*
 * Receives the outcome of a tile region request, either a CacheEntry or a ServiceException, and
 * passes it on to tile loading. Results from an older epoch, results arriving after the manager
 * has stopped, and results whose token is no longer the in-flight token for the tile are dropped.
 * On a retry with no pending publication version, a rejected token clears the version state and
 * reports a tile error. Any other result is wrapped in a TileLoadTask, which is parked in
 * pendingKeys or run at once.
 */
package app.map3;

import java.util.concurrent.atomic.AtomicBoolean;

import app.maps.core.ResultCallback;
import app.maps.core.ServiceException;
import app.navigation2.TileLoadTask;

import org.json.JSONObject;

public final class RegionResponseHandler
implements ResultCallback {
    public final CacheKey request;
    public final long sequence;
    public final Object token;
    public final boolean retry;
    public final String hash;
    public final AtomicBoolean flag;
    public final String id;
    public final RoadTileManager app;

    public RegionResponseHandler(RoadTileManager roadTileManager, CacheKey cacheKey, long sequence, Object token, boolean retry, String hash, AtomicBoolean flag, String id) {
        this.app = roadTileManager;
        this.request = cacheKey;
        this.sequence = sequence;
        this.token = token;
        this.retry = retry;
        this.hash = hash;
        this.flag = flag;
        this.id = id;
    }

    @Override
    public final void onResult(Object object, ServiceException serviceException) {
        JSONObject json;
        
        CacheEntry cacheEntry = (CacheEntry)object;
        RoadTileManager roadTileManager = this.app;

        if (cacheEntry == null) {
            json = null;
        } else {
            json = cacheEntry.json;
        }
        
        // Trace logging happens before the staleness checks, so results that are later discarded
        // are logged too.
        if (roadTileManager.tracing) {
            String stage = serviceException != null ? serviceException.errorCode : "received";
            
            roadTileManager.traceLog(stage, this.request.key);
        }
        if (this.sequence != roadTileManager.epoch || !roadTileManager.started) return;

        // Ignore results of requests that have been superseded
        if (roadTileManager.inFlightTokens.get(this.request.key) != this.token) return;
        
        // Token rejection is handled specially only for retries while no publication version is
        // pending. Other errors go on to the TileLoadTask.
        if (this.retry && roadTileManager.pendingPubVersion.isEmpty() && serviceException != null && serviceException.isTokenRejected()) {
            roadTileManager.clearVersionState();
            
            roadTileManager.onTileError(this.request.key, serviceException);
            return;
        }
        
        TileLoadTask tileLoadTask = new TileLoadTask(roadTileManager, this.sequence, this.request, this.token, this.hash, serviceException, json, this.retry, this.flag, this.id, cacheEntry);
        
        // Retries made while no publication version is pending are held in pendingKeys under the
        // tile key instead of running now.
        if (this.retry && roadTileManager.pendingPubVersion.isEmpty()) {
            roadTileManager.pendingKeys.put(this.request.key, tileLoadTask);
            return;
        }
        
        // In every other case the task runs synchronously on the thread that delivered the
        // callback.
        tileLoadTask.run();
    }
}
