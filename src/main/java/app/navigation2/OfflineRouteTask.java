/*
 * Background worker for offline route state, selected by mode. Mode 0 gathers cache and readiness
 * status for a dialog. Mode 1 downloads the route's tiles and builds the offline routing graph.
 * Any other mode refreshes a downloaded-tile count. Each mode first loads the RouteCacheEntry for
 * city, area and route. Results reach the UI only through tasks posted to the fragment's
 * uiHandler.
 */
package app.navigation2;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;

import app.offline2.DispatchRunnable;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import app.maps.core.CachedTokenProvider;
import app.maps.core.MapServiceClient;
import app.maps.core.BaseSingleton;
import menu.DialogFinishTask;
import app.navigation.NavigationHelper;
import offline.OfflineRouteCache;
import app.navigation4.RouteCache;
import app.navigation4.RouteCacheEntry;

import java.io.IOException;
import java.util.ArrayList;

public final class OfflineRouteTask implements Runnable {
    public final int mode;
    public final NavigationFragment owner;
    public final Context context;
    public final String cityCode;
    public final String areaCode;
    public final ZallenoRoute route;
    public final AlertDialog dialog;

    public OfflineRouteTask(NavigationFragment mapFragment, Context context, String str, String str2, ZallenoRoute route, AlertDialog dialog, int mode) {
        this.mode = mode;
        this.owner = mapFragment;
        this.context = context;
        this.cityCode = str;
        this.areaCode = str2;
        this.route = route;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                NavigationHelper[] navigationHelperArr = NavigationFragment.POI_CATEGORIES;
                NavigationFragment mapFragment = this.owner;
                // With no entry the counts stay 0, error stays null and the default message is
                // used.
                RouteCacheEntry load = RouteCache.load(this.context, this.cityCode, this.areaCode, this.route);
                String error = null;
                int countCached = 0;
                int size = 0;
                if (load != null) {
                    try {
                        // This first cache supplies the counts. A failure keeps its message in
                        // error, and any count already read stays.
                        OfflineRouteCache routeCache = new OfflineRouteCache(this.context, this.cityCode, this.areaCode, load.language, this.route, 3);
                        countCached = routeCache.countCached();
                        size = ((ArrayList) routeCache.tiles).size();
                    } catch (Exception e) {
                        error = e.getMessage();
                    }
                }
                String message = mapFragment.localize("尚未准备");
                if (load != null) {
                    try {
                        OfflineRouteCache offlineRouteCache = new OfflineRouteCache(this.context, this.cityCode, this.areaCode, load.language, this.route, 2);
                        ArrayList arrayList = (ArrayList) offlineRouteCache.tiles;
                        int countCached2 = offlineRouteCache.countCached();
                        String downloaded = mapFragment.localize("已下载 ") + countCached2 + "/" + arrayList.size();
                        // Only a complete download builds the routing graph and reports offline
                        // recomputation. 40/40 builds it; 37/40 asks the user to fill in the rest.
                        if (countCached2 == arrayList.size()) {
                            offlineRouteCache.buildRoutingGraph();
                            message = downloaded + mapFragment.localize("，可在覆盖范围内离线重算");
                        } else {
                            message = downloaded + mapFragment.localize("，请点击路线面板的“准备离线重算路网”补齐");
                        }
                    } catch (Exception e) {
                        // Any exception, including one from buildRoutingGraph, becomes the shown
                        // message.
                        message = mapFragment.localize("暂不可用：") + e.getMessage();
                    }
                }
                mapFragment.uiHandler.post(new RouteDialogUpdater(mapFragment, this.route, this.dialog, load, error, size, countCached, message));
                return;
            }
            case 1: {
                Handler uiHandler = this.owner.uiHandler;
                MapServiceClient mapServiceClient = null;
                try {
                    RouteCacheEntry load2 = RouteCache.load(this.context, this.cityCode, this.areaCode, this.route);
                    if (load2 == null) {
                        // The message reaches the user through TaskRunnable kind 3.
                        throw new IOException(this.owner.localize("请联网重新规划并缓存导航路线"));
                    }
                    OfflineRouteCache routeCache2 = new OfflineRouteCache(this.context, this.cityCode, this.areaCode, load2.language, this.route, 2);
                    CachedTokenProvider tokenProvider = BaseSingleton.createTokenProvider(this.context, this.cityCode, this.areaCode);
                    // A client is created for this run and closed in finally, whether the download
                    // succeeds or fails.
                    mapServiceClient = new MapServiceClient(this.cityCode, this.areaCode, tokenProvider, null);
                    mapServiceClient.setPublication(load2.language);
                    // Progress goes through RequestHandler kind 0. The graph is built only after
                    // the download returns, then success is posted as DispatchRunnable kind 6.
                    routeCache2.download(mapServiceClient, new RequestHandler(this.owner, 0, this.dialog));
                    routeCache2.buildRoutingGraph();
                    uiHandler.post(new DispatchRunnable(this.owner, 6, this.dialog));
                } catch (Exception e2) {
                    // Any failure, including the missing entry above, is reported instead of the
                    // success post.
                    uiHandler.post(new TaskRunnable(this.owner, this.dialog, e2, 3));
                } finally {
                    if (mapServiceClient != null) {
                        mapServiceClient.close();
                    }
                    // Posted last from this thread, so it runs after the success or error task on
                    // the UI queue.
                    uiHandler.post(new DialogFinishTask(1, this.dialog));
                }
                return;
            }
            default: {
                NavigationHelper[] navigationHelperArr = NavigationFragment.POI_CATEGORIES;
                try {
                    RouteCacheEntry load3 = RouteCache.load(this.context, this.cityCode, this.areaCode, this.route);
                    // Without an entry nothing is posted. Counts go to OfflineStatusTask kind 0.
                    if (load3 != null) {
                        OfflineRouteCache offlineRouteCache2 = new OfflineRouteCache(this.context, this.cityCode, this.areaCode, load3.language, this.route, 2);
                        this.owner.uiHandler.post(new OfflineStatusTask(this.owner, this.dialog, offlineRouteCache2.countCached(),
                                ((ArrayList) offlineRouteCache2.tiles).size(), 0));
                    }
                } catch (Exception e3) {
                    // Status refresh is best-effort.
                }
                return;
            }
        }
    }
}
