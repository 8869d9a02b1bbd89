/*
 * Clears one of two offline route caches off the UI thread and reports the result through the
 * fragment's UI handler. Mode 0 clears the graph cache and posts a DeferredUiTask of kind 3 on
 * success or kind 4 on failure. Other modes clear the corridor cache and post a localized message
 * in a MapActionRunnable.
 */
package app.navigation2;

import android.content.Context;
import android.os.Handler;

import offline.OfflineRouteCache;

// 缓存清理任务，处理缓存清理相关的异步任务
public final class CacheClearTask implements Runnable {
    public final int mode;
    public final NavigationFragment owner;
    public final Context context;

    public CacheClearTask(NavigationFragment owner, Context context, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final void run() {
        NavigationFragment mapFragment = this.owner;
        Context context = this.context;
        switch (mode) {
            case 0:
                Handler handler = mapFragment.uiHandler;
                try {
                    OfflineRouteCache.clearGraphCache(context);
                    handler.post(new DeferredUiTask(mapFragment, 3));
                } catch (Exception e) {
                    handler.post(new DeferredUiTask(mapFragment, 4));
                }
                break;
            default:
                // The success text is prepared first and replaced only if clearing throws, so
                // exactly one message is posted either way.
                String success = mapFragment.localize("沿线地图缓存已清理 · 点击重新下载");
                try {
                    OfflineRouteCache.clearCorridorCache(context);
                } catch (Exception ignored) {
                    success = mapFragment.localize("清理失败，请稍后重试");
                }
                mapFragment.uiHandler.post(new MapActionRunnable(mapFragment, success, 0));
                break;
        }
    }
}
