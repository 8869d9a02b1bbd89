/*
 * Runs on a background thread to fill the offline map data along a route and annotate the route
 * from it, then hands the results to the fragment's UI handler. When persist is set, the tiles are
 * downloaded first, with progress going to a SearchCallback. The cached roads then add junction
 * notices and mark straight steps, giving a new route that is saved to RouteCache if it changed.
 * The UI thread always receives a RouteDownloadTask with the cache counts, and also a RouteTask
 * when silent preparation finds every tile cached. Exceptions are posted instead as a TaskRunnable
 * carrying the same request id, and the map service client is closed on every exit.
 */
package app.navigation2;

import android.content.Context;
import android.os.Handler;

import app.maps.core.MapServiceClient;
import offline.OfflineRouteCache;
import app.navigation4.RouteCache;
import app.navigation4.RouteCacheEntry;
import app.offline2.TaskRunnable;

import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.CueBuilder;
import cn.zalleno.mapsdk.internal.MapRouteUtils;
import cn.zalleno.mapsdk.internal.MapUtils;
import cn.zalleno.mapsdk.internal.RouteComplexity;

import java.util.ArrayList;

public final class RouteCalculationRunnable implements Runnable {
    public final NavigationFragment host;
    public final boolean persist;
    public final OfflineRouteCache searchResult;
    public final MapServiceClient resource;
    public final int requestId;
    public final ZallenoRoute originalRoute;
    public final Context context;
    public final RouteCacheEntry persistParams;

    public RouteCalculationRunnable(NavigationFragment navigationFragment, boolean persist, OfflineRouteCache offlineRouteCache, MapServiceClient cacheSession, int requestId, ZallenoRoute zallenoRoute, Context context, RouteCacheEntry routeCacheEntry) {
        host = navigationFragment;
        this.persist = persist;
        searchResult = offlineRouteCache;
        resource = cacheSession;
        this.requestId = requestId;
        originalRoute = zallenoRoute;
        this.context = context;
        persistParams = routeCacheEntry;
    }

    @Override
    public final void run() {
        ZallenoRoute zallenoRoute = originalRoute;
        Context context = this.context;
        RouteCacheEntry routeCacheEntry = persistParams;
        NavigationFragment navigationFragment = host;
        Handler handler = navigationFragment.uiHandler;
        boolean shouldPersist = persist;
        OfflineRouteCache offlineRouteCache = searchResult;
        MapServiceClient cacheSession = resource;
        int request = requestId;
        try {
            if (shouldPersist) {
                offlineRouteCache.download(cacheSession, new SearchCallback(navigationFragment, request));
            }
            // countCached and the tile list size are passed on and compared below. When they are
            // equal, every tile for the route is cached.
            int countCached = offlineRouteCache.countCached();
            int size = ((ArrayList) offlineRouteCache.tiles).size();
            ArrayList roads = offlineRouteCache.collectRoads();
            ZallenoRoute annotatedRoute = MapRouteUtils.applyJunctionNotices(zallenoRoute, roads, false);
            ZallenoRoute updatedRoute = MapUtils.markStraightSteps(annotatedRoute, roads);
            // Checked after the heavy work. An interrupted job saves and posts nothing, but the
            // finally block still closes the session.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            // This is a reference comparison: the save happens only when annotation produced a
            // different route object, and only when persisting.
            if (shouldPersist && updatedRoute != zallenoRoute) {
                RouteCache.save(context, routeCacheEntry.path, routeCacheEntry.profile, routeCacheEntry.language, routeCacheEntry.region, updatedRoute, true);
            }
            // For example, 12 original steps and 15 updated steps give 3. A CueBuilder is built
            // only when steps were added; otherwise null is posted along with the count.
            int addedSteps = updatedRoute.getSteps().size() - zallenoRoute.getSteps().size();
            CueBuilder cueBuilder = null;
            if (addedSteps > 0) {
                RouteComplexity complexity = RouteComplexity.fromRoute(updatedRoute, false);
                cueBuilder = new CueBuilder(updatedRoute, complexity);
            }
            handler.post(new RouteDownloadTask(navigationFragment, request, zallenoRoute, countCached, size, shouldPersist, updatedRoute, cueBuilder, addedSteps));
            // Silent preparation goes on to the offline reroute network once the corridor map is in.
            if (shouldPersist && countCached == size && navigationFragment.isSilentPreparation()) {
                handler.post(new RouteTask(navigationFragment, updatedRoute, request, routeCacheEntry));
            }
        } catch (Exception exception) {
            // Any exception from the download, annotation or save is posted to the UI thread with
            // the request id, instead of being thrown on the worker.
            handler.post(new TaskRunnable(navigationFragment, request, exception, 1));
        } finally {
            // cacheSession may be null. When present, it is closed on normal completion, on an
            // interrupt return and after an exception.
            if (cacheSession != null) {
                cacheSession.close();
            }
        }
    }
}
