/*
 * Serves three roles through one set of Object-typed fields, and each constructor fills those
 * fields with its own kind of value. routeOffline, used with the service constructor, builds a
 * routing graph from an OfflineRouteCache and returns the cheapest route between snapped endpoints
 * that stays inside offline coverage. execute, used with the LocalRecordStore constructor, sends
 * an online driving request, checks the response's dataset version, coordinate system, path and
 * maneuver indices, and builds a ZallenoRoute with merged turn steps. onResult, used with the
 * DetailsFetchTask constructor, handles one viewport tile response: it subdivides dense tiles onto
 * the shared stack or caches and stores the response, then runs the task again.
 */
package app.navigation4;

import android.content.Context;
import android.os.SystemClock;

import app.geo.MapHelper;
import app.map3.DetailsFetchTask;
import app.map3.ResponseApplier;
import app.map3.SizedJson;
import app.map3.Tile;
import app.map3.ViewportLoader;
import app.maps.core.CancelToken;
import app.maps.core.GeoCoordSystem;
import app.maps.core.MapServiceClient;
import app.maps.core.RequestWork;
import app.maps.core.ResultCallback;
import app.maps.core.ServiceException;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;
import cn.zalleno.mapsdk.internal.CueBuilder;
import cn.zalleno.mapsdk.internal.GuidanceCodec;
import cn.zalleno.mapsdk.internal.LocalRecordStore;
import cn.zalleno.mapsdk.internal.MapUtils;
import cn.zalleno.mapsdk.internal.RouteWithCost;
import cn.zalleno.mapsdk.internal.TrackPoint;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import offline.OfflineRouteCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.navigation.NavigationHelper;

/** 请求联网或离线驾车路线；也用作视口分块请求的结果回调。 */
public final class OfflineRouteFetcher implements RequestWork, ResultCallback {

    /**
     * Each entry point casts these fields to the types its own constructor stored, so calling a
     * method on an instance built by another constructor fails with a ClassCastException.
     */
    public final Object owner;
    public final Object origin;
    public final Object destination;
    public final String policy;
    public final Serializable heading;
    public final Object via;
     public final Object entranceRoadId;

     /**
      * Builds the instance used by execute: owner is the router whose target is the client, and
      * heading, via and entranceRoadId may be null and are then left out of the request body.
      */
     public OfflineRouteFetcher(LocalRecordStore router, ZallenoLatLng origin, ZallenoLatLng destination,
                                 String policy, Float heading, ZallenoLatLng via, Long entranceRoadId) {
        this.owner = router;
        this.origin = origin;
        this.destination = destination;
        this.policy = policy;
        this.heading = heading;
        this.via = via;
        this.entranceRoadId = entranceRoadId;
    }

    /**
     * Needs the service-built instance, where via holds the offline package name and
     * entranceRoadId holds the MapServiceClient. Every failure, including a checked IOException,
     * leaves through sneakyThrow unchanged.
     */
    public ZallenoRoute routeOffline(ZallenoRoute route) {
        try {
            Context context = (NavigationForegroundService) owner;
            String policy = this.policy;
            String offlinePackage = (String) via;
            MapServiceClient client = (MapServiceClient) entranceRoadId;
            ZallenoLatLng origin = (ZallenoLatLng) this.origin;
            ZallenoLatLng destination = (ZallenoLatLng) this.destination;
            Float heading = (Float) this.heading;
            NavigationForegroundService running = NavigationForegroundService.currentInstance;
            OfflineRouteCache cache = new OfflineRouteCache(context.getApplicationContext(), policy, offlinePackage,
                    client.publication, route, 2);
            // Both endpoints must lie inside the downloaded coverage before any graph is built;
            // otherwise an IOException is thrown.
            if (!cache.coversPoint(origin) || !cache.coversPoint(destination)) {
                throw new IOException("\u5df2\u8d85\u51fa\u4e0b\u8f7d\u7684\u79bb\u7ebf\u8def\u7f51\u8303\u56f4");
            }
            NavigationHelper graph = cache.buildRoutingGraph();
            // Only the start snap is given the heading; the destination is snapped with null.
            TrackPoint start = graph.snapToGraph(origin, heading);
            RouteWithCost best = null;
            TrackPoint end = graph.snapToGraph(destination, null);
            ArrayList<TrackPoint> starts = new ArrayList<>();
            ArrayList<TrackPoint> ends = new ArrayList<>();
            starts.add(start);
            ends.add(end);
            // 起终点各取吸附点及备选点，选代价最小的离线路线。
            if (heading == null) {
                TrackPoint alternativeStart = graph.reverseSnap(start);
                if (alternativeStart != null) {
                    starts.add(alternativeStart);
                }
            }
            TrackPoint alternativeEnd = graph.reverseSnap(end);
            if (alternativeEnd != null) {
                ends.add(alternativeEnd);
            }
            IllegalStateException lastError = null;
            for (TrackPoint from : starts) {
                for (TrackPoint to : ends) {
                    try {
                        RouteWithCost candidate = graph.findRoute(from, to);
                        // A lower score wins, and the strict comparison keeps the earlier pair on
                        // a tie. A pair that throws IllegalStateException is only recorded, so one
                        // failing pair does not stop the others.
                        if (best == null || candidate.score < best.score) {
                            best = candidate;
                        }
                    } catch (IllegalStateException failure) {
                        lastError = failure;
                    }
                }
            }
            // Only when no pair produced a route is the last recorded failure thrown, or a new
            // IllegalStateException if none was recorded.
            if (best == null) {
                throw lastError == null
                        ? new IllegalStateException("\u6ca1\u6709\u5408\u6cd5\u79bb\u7ebf\u8def\u7ebf") : lastError;
            }
            ZallenoRoute result = best.route;
            // Every point of the chosen geometry is checked again, because a route between two
            // covered endpoints can still pass outside coverage.
            for (ZallenoLatLng point : result.getGeometry()) {
                if (!cache.coversPoint(point)) {
                    throw new IOException(
                            "\u53ef\u7528\u7ed5\u884c\u7ebf\u8def\u8d85\u51fa\u79bb\u7ebf\u8986\u76d6\u8303\u56f4");
                }
            }
            return result.withRoutingRevision((String) cache.routingRevision);
        } catch (Throwable failure) {
            throw sneakyThrow(failure);
        }
    }

    @Override
    public Object execute(CancelToken cancel) throws ServiceException, IOException, JSONException {
        LocalRecordStore router = (LocalRecordStore) owner;
        MapServiceClient client = (MapServiceClient) router.target;
        String version = client.fetchDatasetVersion(cancel);
        final org.json.JSONObject body = new org.json.JSONObject().put("origin", LocalRecordStore.latLngToJson((ZallenoLatLng) origin))
                        .put("destination", LocalRecordStore.latLngToJson((ZallenoLatLng) destination)).put("version", version)
                        .put("policy", policy).put("routingVersion", 1);
        Float heading = (Float) this.heading;
        if (heading != null) {
            body.put("heading", heading);
        }
        ZallenoLatLng via = (ZallenoLatLng) this.via;
        if (via != null) {
            body.put("via", LocalRecordStore.latLngToJson(via));
        }
        Long entranceRoadId = (Long) this.entranceRoadId;
        if (entranceRoadId != null) {
            body.put("entranceRoadId", entranceRoadId);
        }
        body.put("guidanceVersion", 2);
        final org.json.JSONObject response = client.executeRequest("navigation/driving", Collections.emptyMap(), body, cancel);
        // A response whose datasetVersion differs from the requested one, or whose
        // coordinateSystem differs from the client's enum name, is rejected.
        if (!version.equals(response.getString("datasetVersion"))
                || !((GeoCoordSystem) client.coordinates.target).name().equals(response.getString("coordinateSystem"))) {
            throw new IllegalArgumentException("Route publication mismatch");
        }
        ArrayList<ZallenoLatLng> geometry = new ArrayList<ZallenoLatLng>();
        final org.json.JSONArray path = response.getJSONArray("path");
        // The path must hold between 2 and 100000 points.
        if (path.length() < 2 || path.length() > 100000) {
            throw new IllegalArgumentException("Invalid route geometry");
        }
        for (int i = 0; i < path.length(); i++) {
            org.json.JSONArray pair = path.getJSONArray(i);
            // Each pair is stored as [longitude, latitude]; for example [116.4, 39.9] becomes lat
            // 39.9, lng 116.4.
            final double lat = pair.getDouble(1), lng = pair.getDouble(0);
            // NaN or infinite values, latitudes beyond ±85 and longitudes beyond ±180 reject the
            // whole route.
            if (Double.isInfinite(lat) || Double.isNaN(lat) || Double.isInfinite(lng)
                    || Double.isNaN(lng) || Math.abs(lat) > 85.0 || Math.abs(lng) > 180.0) {
                throw new IllegalArgumentException("Invalid route coordinate");
            }
            geometry.add(new ZallenoLatLng(lat, lng));
        }
        ArrayList<ZallenoRouteStep> steps = new ArrayList<ZallenoRouteStep>();
        final org.json.JSONArray maneuvers = response.getJSONArray("maneuvers");
        for (int i = 0; i < maneuvers.length(); i++) {
            org.json.JSONObject item = maneuvers.getJSONObject(i);
            int vertex = item.getInt("geometryIndex");
            // A geometryIndex must address an existing point, from 0 to size − 1.
            if (vertex < 0 || vertex >= geometry.size()) {
                throw new IllegalArgumentException("Invalid maneuver index");
            }
            String instruction = item.getString("instruction");
            int size = geometry.size();
            // osm-turn-instructions 模式下，中间节点的直行或沿路转弯改写为岔路口说明。
            if (response.optString("guidanceMode").equals("osm-turn-instructions") && vertex > 0 && vertex < size - 1) {
                final String action = GuidanceCodec.firstClause(instruction);
                if (GuidanceCodec.isStraightAction(action)) {
                    instruction = instruction.replace(action, "直行通过岔路口");
                } else if (action.equals("沿当前道路向左转弯")) {
                    instruction = instruction.replace(action, "岔路口向左前方行驶");
                } else if (action.equals("沿当前道路向右转弯")) {
                    instruction = instruction.replace(action, "岔路口向右前方行驶");
                }
            }
            ZallenoRouteStep step = new ZallenoRouteStep(instruction,
                    item.getDouble("distanceMeters"), vertex);
            // The test runs on the possibly rewritten text, and isMainRoad on that text sets the
            // straight-notice flag.
            if (GuidanceCodec.isStraightAction(step.getInstruction())) {
                step = step.withStraightNotice(MapUtils.isMainRoad(step.getInstruction()));
            }
            steps.add(step);
        }
        ArrayList<Integer> junctions = new ArrayList<Integer>();
        final org.json.JSONArray junctionValues = response.getJSONArray("junctionIndices");
        for (int i = 0; i < junctionValues.length(); i++) {
            junctions.add(Integer.valueOf(junctionValues.getInt(i)));
        }
        double distance = response.getDouble("distance"); long duration = response.getLong("time");
        ArrayList<Double> moving = LocalRecordStore.parseRouteTimings(response.getJSONArray("movingSeconds"));
        ArrayList<Double> entry = LocalRecordStore.parseRouteTimings(response.getJSONArray("entryDelays"));
        // The routing revision becomes the empty string when the response has none.
        ZallenoRoute publicRoute = new ZallenoRoute(geometry, steps, distance, duration, moving, entry, junctions)
                .withRoutingRevision(response.optString("routingRevision", ""));
        // 合并转向步骤后，用新的步骤列表重建路线。
        List compact = CueBuilder.mergeTurnSteps(publicRoute);
        // The route is rebuilt only when mergeTurnSteps returned a different list object.
        // Geometry, totals, timings, junctions and revision carry over unchanged.
        if (compact != publicRoute.getSteps()) {
            publicRoute = new ZallenoRoute(geometry, compact, publicRoute.getDistanceMeters(),
                    publicRoute.getDurationSeconds(), publicRoute.getMovingSeconds(), publicRoute.getEntryDelays(),
                    junctions).withRoutingRevision(publicRoute.getRoutingRevision());
        }
        return publicRoute;
    }

    @Override
    public void onResult(Object result, ServiceException error) {
        JSONObject response = (JSONObject) result;
        DetailsFetchTask task = (DetailsFetchTask) this.owner;
        final ViewportLoader source = task.client;
        // The token is removed from source.tasks before the staleness check, so a stale reply also
        // frees its slot.
        source.tasks.remove(((CancelToken[]) this.via)[0]);
        ResponseApplier request = (ResponseApplier) this.entranceRoadId;
        // A reply for a superseded request returns here without decrementing the pending counter
        // or touching the stack.
        if (!source.isCurrent(request.requestId)) {
            return;
        }
        ((int[]) this.origin)[0]--;
        Tile tile = (Tile) this.destination;
        ArrayDeque stack = (ArrayDeque) this.heading;
        if (error != null) {
            // A too-dense error below zoom 22 pushes the tile's children onto the stack and runs
            // the task to fetch them. Any other error, or one at zoom 22 or above, goes to
            // onLoadError.
            if ("VIEWPORT_TOO_DENSE".equals(error.errorCode) && tile.zoom < 22) {
                stack.addAll(MapHelper.subdivide(tile));
                task.run();
            } else {
                source.onLoadError(error);
            }
            return;
        }
        // A truncated reply below zoom 22 is subdivided and neither cached nor stored. At zoom 22
        // or above it is reported as error 2005 with code VIEWPORT_TOO_DENSE.
        if (response.optBoolean("truncated")) {
            if (tile.zoom >= 22) {
                source.onLoadError(new ServiceException(
                        2005, "VIEWPORT_TOO_DENSE",
                        "\u5efa\u7b51\u5bc6\u96c6\uff0c\u8bf7\u7ee7\u7eed\u653e\u5927\u6216\u91cd\u8bd5", ""));
                return;
            }
            stack.addAll(MapHelper.subdivide(tile));
        } else {
            long now = SystemClock.elapsedRealtime();
            MapHelper cache = source.cacheMap;
            SizedJson cached = new SizedJson(response, now);
            int size = cached.byteSize;
            // 单条不超过 4 MiB 才缓存；按插入顺序淘汰，最多 64 条、总计 4 MiB。
            if (size <= 4194304) {
                LinkedHashMap entries = (LinkedHashMap) cache.store;
                // When the key was already present, the old entry's size is subtracted first so
                // weight stays exact.
                SizedJson replaced = (SizedJson) entries.put(policy, cached);
                if (replaced != null) {
                    cache.weight -= replaced.byteSize;
                }
                cache.weight += size;
                // Eviction removes keys from the front of the iteration order until both limits
                // hold. For example, a weight of 4,000,000 plus a new 500,000-byte entry gives
                // 4,500,000, so the oldest entries are dropped until the weight is at most
                // 4,194,304.
                while (entries.size() > 64 || cache.weight > 4194304) {
                    String oldest = (String) entries.keySet().iterator().next();
                    cache.weight -= ((SizedJson) entries.remove(oldest)).byteSize;
                }
            }
            // The response is stored under the tile key even when it was too large to cache.
            request.extras.put(tile.tileKey, response);
        }
        // Running the task again lets it take the next tile from the stack.
        task.run();
    }

    /**
     * Builds the instance used by routeOffline: via holds the offline package name and
     * entranceRoadId the client.
     */
    public OfflineRouteFetcher(NavigationForegroundService service, String policy, String offlinePackage,
                               MapServiceClient client, ZallenoLatLng origin, ZallenoLatLng destination, Float heading) {
        this.owner = service;
        this.policy = policy;
        this.via = offlinePackage;
        this.entranceRoadId = client;
        this.origin = origin;
        this.destination = destination;
        this.heading = heading;
    }

    /**
     * Builds the instance used by onResult, packing the tokens, request, pending counter, tile,
     * queue and cache key into the shared fields.
     */
    public OfflineRouteFetcher(DetailsFetchTask task, CancelToken[] tokens, ResponseApplier request, int[] pending,
                               Tile tile, ArrayDeque queue, String cacheKey) {
        this.owner = task;
        this.via = tokens;
        this.entranceRoadId = request;
        this.origin = pending;
        this.destination = tile;
        this.heading = queue;
        this.policy = cacheKey;
    }

    /** 不声明受检异常地重新抛出。 */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable, checked or not, propagates
        // unchanged. The method never returns normally; its RuntimeException return type only lets
        // callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
