/*
 * Loads offline map data for a bounding box, optionally filters it through a RouteBand, parses it
 * into an OfflineMapCache and posts the outcome to the fragment's UI handler. A finished load,
 * including an empty one, goes to a kind 0 UiUpdateTask that carries every input, so the task can
 * check whether the query is still current. An exception in loading, filtering or parsing posts a
 * DispatchRunnable instead.
 */
package app.navigation2;

import android.os.Handler;

import cn.zalleno.mapsdk.internal.MapDataDatabase;
import cn.zalleno.mapsdk.internal.MapUtils;

import app.offline2.DispatchRunnable;
import app.offline.OfflineMapCache;
import offline.OfflineRouteCache;
import app.map3.RouteBand;

import java.util.Collections;

import org.json.JSONObject;

public final class RouteQueryTask implements Runnable {
    public final double maxLat;
    public final double maxLon;
    public final double minLat;
    public final double minLon;
    public final NavigationFragment mapFragment;
    public final MapDataDatabase callback;
    public final OfflineRouteCache query;
    public final RouteBand parser;
    public final String source;

    /**
     * The bounds arrive in the order min longitude, min latitude, max longitude, max latitude.
     */
    public RouteQueryTask(NavigationFragment navigationFragment, OfflineRouteCache offlineRouteCache, double d, double d2, double d3, double d4, RouteBand roadParser, MapDataDatabase databaseCallback, String str) {
        this.mapFragment = navigationFragment;
        this.query = offlineRouteCache;
        this.minLon = d;
        this.minLat = d2;
        this.maxLon = d3;
        this.maxLat = d4;
        this.parser = roadParser;
        this.callback = databaseCallback;
        this.source = str;
    }

    @Override
    public final void run() {
        OfflineRouteCache boundsQuery = this.query;
        double d = this.minLon;
        double d2 = this.minLat;
        double d3 = this.maxLon;
        double d4 = this.maxLat;
        MapDataDatabase databaseCallback = this.callback;
        String sourceTag = this.source;
        NavigationFragment f = this.mapFragment;
        Handler uiHandler = f.uiHandler;
        JSONObject queryResult;
        try {
            queryResult = boundsQuery.loadBoundsJson(d, d2, d3, d4);
            RouteBand parser = this.parser;
            // The filter is skipped when there is no result or no parser, which leaves the raw
            // JSON.
            if (queryResult != null && parser != null) {
                queryResult = parser.filterFeatures(queryResult);
            }
            OfflineMapCache parseEntry = null;
            // A null load result is still posted, with a null parse entry, so the receiving task
            // handles the no-data case.
            if (queryResult != null) {
                parseEntry = MapUtils.parseMapPackage(queryResult, null, new boolean[4], Collections.emptyMap(), null, Collections.emptyMap(), null);
            }
            // The seven-argument UiUpdateTask constructor stores its second argument in data and
            // its third in result. Those are the slots where kind 0 reads the route cache and the
            // database.
            uiHandler.post(new UiUpdateTask(f, boundsQuery, databaseCallback, sourceTag, parser, parseEntry, 0));
            return;
        } catch (Exception e) {
            // any failure falls through to the failure callback below
        }
        uiHandler.post(new DispatchRunnable(f, 8, boundsQuery));
    }
}
