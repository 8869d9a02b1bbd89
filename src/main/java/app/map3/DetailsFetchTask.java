/*
 * Fills the details layer tile by tile: each run drains the queue of Tile targets while fewer than
 * two requests are in flight, answering tiles from a one-minute cache straight into state.extras
 * and submitting the rest. counts[0] is the in-flight count, passed by reference to each
 * OfflineRouteFetcher callback along with the queue and state. Once the queue is empty and nothing
 * is in flight, the extras are merged into state.cachedData; otherwise state.applyResponse() still
 * runs with canApply false.
 */
package app.map3;

import app.geo.MapHelper;

import app.maps.core.CancelToken;
import app.maps.core.ServiceException;

import app.navigation2.RequestHandler;
import app.navigation4.OfflineRouteFetcher;

import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 补齐 details 图层，最多两个请求并行。
 */
public final class DetailsFetchTask implements Runnable {
    public final ViewportLoader client;
    public final ResponseApplier state;
    public final int[] counts;
    public final ArrayDeque queue;
    public final String prefix;
    public final Map params;

    public DetailsFetchTask(ViewportLoader client, ResponseApplier state, int[] counts, ArrayDeque queue, String prefix, HashMap params) {
        this.client = client; this.state = state; this.counts = counts; this.queue = queue; this.prefix = prefix; this.params = params;
    }

    @Override
    /**
     * 先复用一分钟内的缓存，其余切片发起请求；全部完成后合并结果。
     */
    public void run() {
        if (!client.isCurrent(state.requestId)) return;
        while (counts[0] < 2 && !queue.isEmpty()) {
            final Tile target = (Tile) queue.remove();
            final String cacheKey = prefix + ":" + target.tileKey;
            final long now = SystemClock.elapsedRealtime();
            final MapHelper cache = client.cacheMap;
            final LinkedHashMap entries = (LinkedHashMap) cache.store;
            final SizedJson entry = (SizedJson) entries.get(cacheKey);
            JSONObject cached = null;
            if (entry != null) {
                // Example: an entry saved at 10000 ms is reused up to now = 70000; at 70001 it is
                // evicted and its byteSize taken off cache.weight.
                if (now - entry.savedAt <= 60000L) {
                    cached = entry.json;
                } else {
                    entries.remove(cacheKey);
                    cache.weight -= entry.byteSize;
                }
            }
            // Cache hits do not count toward the two-request limit.
            if (cached != null) { state.extras.put(target.tileKey, cached); continue; }
            final Map request = new HashMap(params);
            request.put("bbox", target.boundsKey);
            request.put("layer", "details");
            counts[0]++;
            // The one-element array lets the callback read the token assigned after submitAsync
            // returns.
            final CancelToken[] token = new CancelToken[1];
            // If the client refuses the submission, CLIENT_BUSY is reported and the rest of the
            // queue is abandoned without merging.
            try { token[0] = client.options.submitAsync(new RequestHandler(this, 9, request), new OfflineRouteFetcher(this, token, state, counts, target, queue, cacheKey)); client.tasks.add(token[0]); }
            catch (IllegalStateException exception) { client.onLoadError(new ServiceException(2005, "CLIENT_BUSY", exception.getMessage(), "")); return; }
        }
        try { final boolean complete = queue.isEmpty() && counts[0] == 0; state.canApply = complete; if (complete) state.cachedData = MapHelper.mergeResponses(state.extras.values()); state.applyResponse(); }
        catch (JSONException exception) { client.onLoadError(new ServiceException(2005, "INVALID_RESPONSE", exception.getMessage(), "")); }
    }
}
