/*
 * Routes one asynchronous result back to its owner, with kind selecting what target and extra are.
 * deliverFix serves LocationClient relays, with extra holding the LocationRequest, and queues a
 * DeliverFixTask. onResult handles kind 1, a BaseRequest forwarding to a wrapped callback; kind 2,
 * a RoadTileManager dataset-version reply; and any other kind, a ViewportLoader response. Every
 * path compares the relay's token with the owner's current generation, epoch or loader token, so
 * results from superseded work are discarded.
 */
package app.location;

import android.os.SystemClock;

import app.map3.ResponseApplier;
import app.map3.RoadTileManager;
import app.map3.ViewportLoader;
import app.maps.core.BaseRequest;
import app.maps.core.ResultCallback;
import app.maps.core.ServiceException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ResultRelay implements ResultCallback {


    /**
     * Chooses the branch in onResult; 1 and 2 have their own cases and every other value takes the
     * default branch.
     */
    public final int kind;

    public final Object target;

    public final Object extra;


    /**
     * Generation captured at creation; each path accepts a result only while its owner still holds
     * this value.
     */
    public final long token;

    public ResultRelay(Object object, long token, Object extra, int kind) {
        this.kind = kind;
        this.target = object;
        this.token = token;
        this.extra = extra;
    }

    /**
     * Runs on the source's thread: records arrival time, then enqueues under client.lock only if
     * the client is not cancelled and still on this generation.
     */
    public void deliverFix(LocationFix fix) {
        LocationClient client = (LocationClient) this.target;
        long token = this.token;
        LocationRequest request = (LocationRequest) this.extra;
        long now = SystemClock.elapsedRealtime();
        long sourceTime = -1L;
        if (fix != null && fix.errorCode == 0) {
            // Future-stamped fixes count as age 0; null or error fixes keep -1.
            sourceTime = Math.max(0L, System.currentTimeMillis() - fix.timeMs);
        }
        synchronized (client.lock) {
            if (!client.cancelled && token == client.generation) {
                // Keep at most 32 pending deliveries, dropping the oldest
                if (client.pendingQueue.size() == 32) {
                    client.pendingQueue.removeFirst();
                }
                client.pendingQueue.addLast(new DeliverFixTask(client, now, sourceTime, fix, token, request));
                // Posts timeoutCallback only when started is false and sets it, so later
                // deliveries just enqueue until started is cleared again.
                if (!client.started) {
                    client.started = true;
                    client.handler.post(client.timeoutCallback);
                }
            }
        }
    }

    @Override
    public void onResult(Object obj, ServiceException serviceException) {
        switch (kind) {
            default:
                JSONObject json = (JSONObject) obj;
                long loaderToken = this.token;
                ViewportLoader loader = (ViewportLoader) target;
                // A response for a superseded token is dropped; otherwise secondaryTask is cleared
                // and the data and error go to the ResponseApplier.
                if (loader.isCurrent(loaderToken)) {
                    loader.secondaryTask = null;
                    ResponseApplier applier = (ResponseApplier) extra;
                    applier.newData = json;
                    applier.pendingError = serviceException;
                    applier.applyResponse();
                    return;
                }
                return;
            case 1:
                BaseRequest baseRequest = (BaseRequest) this.target;
                long requestToken = this.token;
                synchronized (baseRequest) {
                    // lastError is recorded before the wrapped callback in extra is invoked, all
                    // under the request's lock.
                    if (!baseRequest.destroyed && requestToken == baseRequest.generation) {
                        baseRequest.lastError = serviceException;
                        if (!baseRequest.destroyed && requestToken == baseRequest.generation) {
                            ((ResultCallback) extra).onResult(obj, serviceException);
                            return;
                        }
                        return;
                    }
                    return;
                }
            case 2:
                JSONObject response = (JSONObject) obj;
                RoadTileManager roadTileManager = (RoadTileManager) target;
                long epoch = roadTileManager.epoch;
                long tileToken = this.token;
                // Accepted only for the current epoch, with a version request outstanding and the
                // manager open.
                if (tileToken == epoch && roadTileManager.versionRequest != null && !roadTileManager.closed) {
                    roadTileManager.versionRequest = null;
                    if (serviceException != null) {
                        // A rejected token resets state and reports a tile error; other errors are
                        // dropped after versionRequest is cleared.
                        if (serviceException.isTokenRejected()) {
                            roadTileManager.resetState();
                            roadTileManager.onTileError("", serviceException);
                            return;
                        }
                        return;
                    }
                    String version = (String) extra;
                    roadTileManager.pendingVersion = version;
                    JSONArray capabilities = response.optJSONArray("capabilities");
                    int hasMap = 0;
                    if (capabilities != null) {
                        int flags = 0;
                        // hasMap becomes 1 if any capability string equals "map".
                        for (int index = 0; index < capabilities.length(); index++) {
                            flags |= "map".equals(capabilities.optString(index)) ? 1 : 0;
                        }
                        hasMap = flags;
                    }
                    long currentTimeMillis = System.currentTimeMillis();
                    // Datasets expire after a week unless the server says sooner
                    long expiresAt = 604800000 + currentTimeMillis;
                    if (response.has("expiresAt") && !response.isNull("expiresAt")) {
                        // The server can only shorten the expiry; for example now+1 day is used,
                        // but now+30 days stays at now+7 days.
                        expiresAt = Math.min(expiresAt, response.optLong("expiresAt", 0));
                    }
                    // The dataset is adopted only with the map capability, a future expiry, and a
                    // datasetVersion equal to the requested one; anything else resets state.
                    if (hasMap != 0 && expiresAt > currentTimeMillis && (version.equals(response.optString("datasetVersion")))) {
                        roadTileManager.version = version;
                        roadTileManager.versionExpires = expiresAt;
                        roadTileManager.loadRoadStamp();
                        roadTileManager.refreshView();
                        // The accepted version and expiry are persisted with apply(), an
                        // asynchronous write.
                        roadTileManager.prefs.edit().putString("version", roadTileManager.version).putLong("expires", roadTileManager.versionExpires).apply();
                        // The snapshot save is scheduled once, 1.2 s later, and only with an offline
                        // store.
                        if (roadTileManager.offlineStore != null && !roadTileManager.snapshotDirty) {
                            roadTileManager.snapshotDirty = true;
                            roadTileManager.handler.postDelayed(roadTileManager.primaryCallback, 1200);
                            return;
                        }
                        return;
                    }
                    roadTileManager.resetState();
                    return;
                }
                return;
        }
    }
}
