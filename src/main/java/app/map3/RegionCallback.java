/*
 * Handles the main response for a viewport load: ignores stale request ids, clears the pending
 * task, reports errors, and otherwise caches complete REGION responses before passing them to the
 * listener and to state.applyResponse().
 */
package app.map3;

import app.geo.MapHelper;

import app.maps.core.ResultCallback;
import app.maps.core.ServiceException;

import android.os.SystemClock;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 当前区域加载完整切片后的主结果回调，负责写入区域缓存并把视口应用到页面状态。
 */
public final class RegionCallback implements ResultCallback {
    public final ViewportLoader owner;
    public final long requestId;
    public final JSONObject json;
    public final int flags;
    public final double[] bounds;
    public final ResponseApplier state;

    public RegionCallback(ViewportLoader owner, long requestId, JSONObject json, int flags, double[] bounds, ResponseApplier state) {
        this.owner = owner; this.requestId = requestId; this.json = json; this.flags = flags;
        this.bounds = bounds; this.state = state;
    }

    @Override
    /**
     * 当切片任务结束后应用服务器响应
     */
    public void onResult(Object value, ServiceException error) {
        final JSONObject response = (JSONObject) value;
        if (!owner.isCurrent(requestId)) return;
        owner.pendingTask = null;
        if (error != null) { owner.onLoadError(error); return; }
        // Responses flagged truncated are never cached, and the cache key is the version string of
        // the request JSON, not of the response.
        if (owner.mode == LoadMode.REGION && !response.optBoolean("truncated")) {
            final String version = json.optString("version");
            final long now = SystemClock.elapsedRealtime();
            final MapHelper cache = owner.cacheQueue;
            final LoadedViewport entry = new LoadedViewport();
            entry.key = version;
            entry.zoom = flags;
            // Copied so that later changes to the caller's array do not alter the cached entry.
            entry.bounds = (double[]) bounds.clone();
            entry.timestamp = now;
            entry.json = response;
            // 按 UTF-16 字符估算字节数；超过 4 MB 的响应不缓存
            if ((entry.priority = response.toString().length() * 2) <= 4194304) {
                final ArrayList entries = (ArrayList) cache.store;
                entries.add(entry);
                cache.weight += entry.priority;
                // 最多保留 12 条且总量不超过 4 MB，先淘汰最早的条目
                while (entries.size() > 12 || cache.weight > 4194304) {
                    cache.weight -= ((LoadedViewport) entries.remove(0)).priority;
                }
            }
        }
        owner.loadedBounds = null;
        state.newData = response;
        // The listener sees the response before state applies it.
        owner.listener.onRegion(response);
        state.applyResponse();
    }
}
