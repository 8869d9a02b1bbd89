/*
 * Runs one of several background jobs or main-thread deliveries for the map and navigation
 * components, choosing the branch by kind and casting target and payload to the types that branch
 * expects. Background branches (route display preparation, tile decoding, paged building and POI
 * downloads, voice cue building, road index building, cached route lookup) post a follow-up to the
 * target's handler, often another instance of this class: kind 3 feeds 4, 6 feeds 7, 8 feeds 9 or
 * 10, and 13 feeds 11. Delivery branches compare generation with the target's current token and
 * ignore results whose token no longer matches or whose target is closed.
 */
package app.delivery.ui;

import app.compat2.MapUtils;
import app.geo2.LatLng2;
import app.map.MapController;
import app.map.TileLoader;
import app.map3.CacheFileFilter;
import app.map3.RequestSpec;
import app.map3.RoadTileManager;
import app.map3.RouteBand;
import app.maps.core.GeoCoordSystem;
import app.maps.core.GeoPoint;
import app.maps.core.ServiceException;
import app.navigation.NavigationHelper;
import app.navigation2.DeferredTask;
import app.navigation2.MapTask;
import app.navigation2.ResponseTask;
import app.navigation2.TaskRunnable;
import app.navigation3.ErrorTask;
import app.navigation3.Navigator;
import app.navigation4.DiagnosticLogger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;
import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;
import cn.zalleno.mapsdk.internal.BuildingInspectionLayer;
import cn.zalleno.mapsdk.internal.CollectionSession;
import cn.zalleno.mapsdk.internal.CueBuilder;
import cn.zalleno.mapsdk.internal.FileModifiedTimeFunction;
import cn.zalleno.mapsdk.internal.LocalRecordStore;
import cn.zalleno.mapsdk.internal.MapRouteUtils;
import cn.zalleno.mapsdk.internal.NavigationTrackRecorder;
import cn.zalleno.mapsdk.internal.ObserverNotifyTask;
import cn.zalleno.mapsdk.internal.OpusIOException;
import cn.zalleno.mapsdk.internal.PoiEditorController;
import cn.zalleno.mapsdk.internal.RoadSegmentIndex;
import cn.zalleno.mapsdk.internal.VoiceGuidance;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Point;

public final class JourneySessionFactory implements Runnable {
    /**
     * Selects the branch in run(); 0 to 15 are explicit, and every other value runs the
     * cached-route lookup.
     */
    public final int kind;
    public final Object target;
    /**
     * Usually a request token compared against the target's current one; branch 14 uses it as the
     * logged timestamp, and the default branch as a deadline in epoch milliseconds.
     */
    public final long generation;
    public final Object payload;

    public JourneySessionFactory(Object target, long generation, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.generation = generation;
        this.payload = payload;
    }

    /**
     * Sets the same fields as the other constructor with generation and payload swapped in the
     * parameter list; both build identical instances.
     */
    public JourneySessionFactory(Object target, Object payload, long generation, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.generation = generation;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                DeliveryNavigationActivity activity = (DeliveryNavigationActivity) target;
                ArrayList<LatLng2> displayCoordinates = new ArrayList<>();
                List<ZallenoLatLng> geometry = ((ZallenoRoute) payload).getGeometry();
                if (!geometry.isEmpty()) {
                    // Stride that keeps the sampled display list near 5,000 points, computed as
                    // ceil(size / 4999). For 10,000 points, (10000 + 4998) / 4999 = 3, so indexes
                    // 0, 3, ..., 9999 are taken; any list of up to 4,999 points gives stride 1.
                    int step = Math.max(1, (geometry.size() + 4998) / 4999);
                    for (int index = 0; index < geometry.size(); index += step) {
                        // An interrupted job returns without posting, so the activity receives
                        // nothing for this route.
                        if (Thread.currentThread().isInterrupted()) {
                            return;
                        }
                        ZallenoLatLng source = geometry.get(index);
                        displayCoordinates.add(new LatLng2(source.getLatitude(), source.getLongitude()));
                    }
                    if (!geometry.isEmpty()) {
                        // Appends the final coordinate so the displayed line always reaches the
                        // end of the route; when the stride already landed on it, as in the
                        // 10,000-point example, it appears twice.
                        ZallenoLatLng source = geometry.get(geometry.size() - 1);
                        displayCoordinates.add(new LatLng2(source.getLatitude(), source.getLongitude()));
                    }
                    // Unlike the display list, this keeps every point; a one-point route is padded
                    // to two rows by clamping the index, so both rows hold that single point.
                    double[][] routePoints = new double[Math.max(2, geometry.size())][2];
                    for (int index = 0; index < routePoints.length; index++) {
                        ZallenoLatLng source = geometry.get(Math.min(index, geometry.size() - 1));
                        // Coordinates are kept as they are when the target system is WGS84; any
                        // other system is treated as GCJ and converted, so the band always holds
                        // WGS84 values.
                        GeoPoint converted = (GeoCoordSystem) activity.serviceClient.coordinates.target == GeoCoordSystem.WGS84
                                ? MapUtils.newWgs84Point(source.getLatitude(), source.getLongitude())
                                : MapUtils.gcjToWgs84(source.getLatitude(), source.getLongitude());
                        routePoints[index][0] = converted.latitude;
                        routePoints[index][1] = converted.longitude;
                    }
                    RouteBand routeBand = new RouteBand(routePoints);
                    // The extremes start inverted so that the first point sets all four bounds.
                    double minLatitude = 90.0, maxLatitude = -90.0;
                    double minLongitude = 180.0, maxLongitude = -180.0;
                    boolean hasPoint = false;
                    for (LatLng2 point : displayCoordinates) {
                        Objects.requireNonNull(point);
                        hasPoint = true;
                        minLatitude = Math.min(minLatitude, point.latitude);
                        maxLatitude = Math.max(maxLatitude, point.latitude);
                        minLongitude = Math.min(minLongitude, point.longitude);
                        maxLongitude = Math.max(maxLongitude, point.longitude);
                    }
                    if (!hasPoint) {
                        throw new IllegalStateException("Include at least one coordinate");
                    }
                    // Built from the south-west and north-east corners of the sampled points
                    // rather than the full geometry; because sampling includes the first and last
                    // points, both endpoints fall inside.
                    NavigationHelper camera = new NavigationHelper(new LatLng2(minLatitude, minLongitude),
                            15, new LatLng2(maxLatitude, maxLongitude));
                    // Hands the band, display points and camera to the main thread, together with
                    // the generation this job started with.
                    activity.mainHandler.post(new DeferredTask(activity, generation, routeBand, displayCoordinates, camera, 1));
                }
                return;
            }
            case 1: {
                MapController controller = (MapController) target;
                // Drops fixes once the controller is destroyed, stops updating navigation, or has
                // a newer navigation token than this job.
                if (!controller.destroyed && controller.updatingNavigation && generation == controller.navigationToken) {
                    Location location = (Location) payload;
                    // Accepts only fixes that report a finite accuracy between 0 and 1,000,000
                    // metres and have finite, in-range coordinates; a fix at latitude 91 or with
                    // NaN accuracy is silently skipped.
                    if (location.hasAccuracy() && !Float.isInfinite(location.getAccuracy())
                            && !Float.isNaN(location.getAccuracy()) && location.getAccuracy() >= 0.0f
                            && location.getAccuracy() <= 1_000_000.0f
                            && !Double.isInfinite(location.getLatitude()) && !Double.isNaN(location.getLatitude())
                            && !Double.isInfinite(location.getLongitude()) && !Double.isNaN(location.getLongitude())
                            && Math.abs(location.getLatitude()) <= 90.0
                            && Math.abs(location.getLongitude()) <= 180.0) {
                        controller.onLocationChanged(location);
                    }
                }
                return;
            }
            case 2: {
                TileLoader loader = (TileLoader) target;
                // Each entry carries three integers, passed to the provider's getTile in their
                // stored order.
                for (int[] tile : (List<int[]>) payload) {
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    LocalRecordStore result;
                    try {
                        result = loader.tileProvider.getTile(tile[0], tile[1], tile[2]);
                    } catch (RuntimeException exception) {
                        Log.e("ZallenoTileOverlay", "Tile provider failed", exception);
                        continue;
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    Bitmap bitmap = null;
                    // The tile bytes sit in the record's target field; a null record or null bytes
                    // lead to a null bitmap below.
                    byte[] data = result != null ? (byte[]) result.target : null;
                    if (data != null && data.length > 0 && data.length <= 8 * 1024 * 1024) {
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        // Reads only the image header, so oversized images are rejected before any
                        // pixel memory is allocated; a 4096 by 256 tile fails the 2048 limit and
                        // is posted with a null bitmap.
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                        if (bounds.outWidth > 0 && bounds.outWidth <= 2048
                                && bounds.outHeight > 0 && bounds.outHeight <= 2048) {
                            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        }
                    }
                    // Posted even when the bitmap is null, so every tile that got past the
                    // provider reaches the loader with this job's generation.
                    loader.mainHandler.post(new MapTask(loader, generation, bitmap, tile, 5));
                }
                return;
            }
            case 3: {
                BuildingInspectionLayer layer = (BuildingInspectionLayer) target;
                long expectedGeneration = generation;
                String bounds = (String) payload;
                try {
                    // Paging cursor; it starts at 0 and is replaced by each page's nextAfter.
                    long after = 0L;
                    boolean first = true;
                    // Stops without posting an error when the layer closes, a newer request
                    // replaces this generation, or the thread is interrupted.
                    while (!layer.closed && expectedGeneration == layer.requestGeneration && !Thread.currentThread().isInterrupted()) {
                        JSONObject response = CollectionSession.request(layer.appName,
                                "/building-inspections?bbox=" + bounds + "&after=" + after + "&limit=100", null, false);
                        JSONArray items = response.getJSONArray("items");
                        ArrayList<Feature> features = new ArrayList<>();
                        for (int index = 0; index < items.length(); index++) {
                            features.add(BuildingInspectionLayer.buildFeature(items.getJSONObject(index)));
                        }
                        // Each page is delivered as soon as it arrives, and the first flag is true
                        // only for page one.
                        layer.mainHandler.post(new ResponseTask(layer, expectedGeneration, first, features));
                        if (!response.optBoolean("hasMore")) {
                            return;
                        }
                        long nextAfter = response.getLong("nextAfter");
                        // Rejects a cursor that does not advance, which would otherwise request
                        // the same page forever; the thrown exception is then reported like any
                        // network failure.
                        if (nextAfter <= after) {
                            throw new IllegalStateException("无效分页");
                        }
                        after = nextAfter;
                        first = false;
                    }
                } catch (Exception exception) {
                    // Any failure, including a missing JSON field, becomes a kind 4 delivery on
                    // the main thread tagged with the same generation.
                    layer.mainHandler.post(new JourneySessionFactory(layer, expectedGeneration, exception, 4));
                }
                return;
            }
            case 4: {
                BuildingInspectionLayer layer = (BuildingInspectionLayer) target;
                long expectedGeneration = generation;
                Exception exception = (Exception) payload;
                // Only the current, open request shows an error; an OpusIOException gets a prompt
                // to sign in with an account approved for maintenance, and any other error gets a
                // load-failure message followed by its text.
                if (!layer.closed && expectedGeneration == layer.requestGeneration) {
                    layer.messageSink.accept(exception instanceof OpusIOException
                            ? MapRouteUtils.localize(layer.context, "请登录已获批维护权限的账号，登录后重新进入建筑采集")
                            : MapRouteUtils.localize(layer.context, "建筑资料加载失败，请移动地图重试：") + MapRouteUtils.errorMessage(layer.context, exception));
                }
                return;
            }
            case 5: {
                CueBuilder planCues = (CueBuilder) payload;
                long planSequence = generation;
                NavigationTrackRecorder recorder = (NavigationTrackRecorder) target;
                try {
                    // Writes only while a record file is open, fewer than 50 plans have been
                    // written, and the total point count stays within 45,000; with 44,000 points
                    // already recorded, a 1,200-point route (45,200) is skipped.
                    if (recorder.recordFile != null && recorder.planCount < 50
                            && recorder.pointCount + planCues.route.getGeometry().size() <= 45000) {
                        recorder.writePlan(planCues, planSequence, true);
                    }
                } catch (Exception exception) {
                    // Write failures are logged as warnings and never reach the caller.
                    Log.w("NavigationTrack", "增补播报计划记录失败", exception);
                }
                return;
            }
            case 6: {
                ZallenoRoute requestedRoute = (ZallenoRoute) payload;
                long requestedGeneration = generation;
                VoiceGuidance guidance = (VoiceGuidance) target;
                Handler handler = guidance.handler;
                try {
                    // Success and failure of cue building are both handed back to the guidance
                    // handler with the requested generation.
                    CueBuilder cues = new CueBuilder(requestedRoute);
                    handler.post(new JourneySessionFactory(guidance, requestedGeneration, cues, 7));
                } catch (RuntimeException exception) {
                    // On failure, ObserverNotifyTask with code 0 is posted instead of the cue
                    // delivery.
                    handler.post(new ObserverNotifyTask(guidance, requestedGeneration, 0));
                }
                return;
            }
            case 7: {
                VoiceGuidance guidance = (VoiceGuidance) target;
                long visibleGeneration = generation;
                CueBuilder cues = (CueBuilder) payload;
                // Ignores cues once guidance has stopped or a newer route has changed its
                // generation.
                if (!guidance.stopped && visibleGeneration == guidance.generation) {
                    guidance.setRoute(cues);
                }
                return;
            }
            case 8: {
                PoiEditorController controller = (PoiEditorController) target;
                long version = generation;
                String bbox = (String) payload;
                try {
                    // Unlike the building loader, POI pages are collected and delivered in one
                    // post after the last page.
                    ArrayList<JSONObject> loaded = new ArrayList<>();
                    long after = 0L;
                    // Leaving the loop because the controller closed, its version changed or the
                    // thread was interrupted posts nothing at all.
                    while (!controller.closed && controller.version == version && !Thread.currentThread().isInterrupted()) {
                        JSONObject response = CollectionSession.request(controller.title,
                                "/pois?bbox=" + bbox + "&after=" + after + "&limit=100", null, false);
                        JSONArray items = response.getJSONArray("items");
                        for (int index = 0; index < items.length(); index++) {
                            loaded.add(items.getJSONObject(index));
                        }
                        if (!response.optBoolean("hasMore")) {
                            controller.handler.post(new JourneySessionFactory(controller, version, loaded, 9));
                            return;
                        }
                        long nextAfter = response.getLong("nextAfter");
                        // A cursor that fails to advance aborts with an error rather than looping,
                        // and that error takes the kind 10 path.
                        if (nextAfter <= after) {
                            throw new IllegalStateException("无效分页");
                        }
                        after = nextAfter;
                    }
                } catch (Exception exception) {
                    controller.handler.post(new JourneySessionFactory(controller, version, exception, 10));
                }
                return;
            }
            case 9: {
                PoiEditorController controller = (PoiEditorController) target;
                long version = generation;
                List<JSONObject> items = (List<JSONObject>) payload;
                // Replaces the whole POI map for the current version, then refreshes the source
                // once.
                if (!controller.closed && controller.version == version) {
                    controller.pois.clear();
                    for (JSONObject item : items) {
                        // Missing coordinates read as NaN from optDouble, and a missing id reads
                        // as 0.
                        Feature feature = Feature.fromGeometry(Point.fromLngLat(
                                item.optDouble("longitude"), item.optDouble("latitude")));
                        feature.addNumberProperty("id", item.optLong("id"));
                        feature.addStringProperty("name", item.optString("name"));
                        feature.addStringProperty("category", item.optString("category"));
                        // Keyed by id, so a later item with the same id overwrites an earlier one,
                        // and items without an id all share key 0.
                        controller.pois.put(item.optLong("id"), feature);
                    }
                    controller.updateSource();
                }
                return;
            }
            case 10: {
                PoiEditorController controller = (PoiEditorController) target;
                long version = generation;
                Exception exception = (Exception) payload;
                if (!controller.closed && version == controller.version) {
                    // The map is emptied on failure rather than left showing the POIs of a
                    // previous load.
                    controller.pois.clear();
                    controller.updateSource();
                    // Reported through onSelect; an OpusIOException asks the user to sign in with
                    // an approved account, and other errors append their message to the
                    // load-failure text.
                    controller.onSelect.accept(exception instanceof OpusIOException
                        ? MapRouteUtils.localize(controller.context, "请登录已获批维护权限的账号后编辑地点")
                        : MapRouteUtils.localize(controller.context, "地点加载失败，请移动地图重试：") + MapRouteUtils.errorMessage(controller.context, exception));
                }
                return;
            }
            case 11: {
                Navigator navigator = (Navigator) target;
                // Installs the index only for the latest match request and clears the pending
                // future at the same time.
                if (!navigator.destroyed && generation == navigator.roadMatchId) {
                    navigator.roadMatch = (RoadSegmentIndex) payload;
                    navigator.roadMatchFuture = null;
                    // A state update is pushed only while navigation is running.
                    if (navigator.navigating) {
                        navigator.dispatchStateUpdate();
                    }
                }
                return;
            }
            case 12: {
                Navigator navigator = (Navigator) target;
                // Fails only the current route request: its timeout callback is removed so it
                // cannot fire afterwards, the calculating flag is cleared, and a null exception
                // message falls back to the fixed text.
                if (!navigator.destroyed && generation == navigator.requestId) {
                    navigator.mainHandler.removeCallbacks(navigator.timeoutTask);
                    navigator.calculating = false;
                    navigator.listener.onError3(Objects.toString(((Exception) payload).getMessage(), "Route calculation failed"));
                }
                return;
            }
            case 13: {
                List<?> references = (List<?>) payload;
                long searchId = generation;
                Navigator navigator = (Navigator) target;
                Handler handler = navigator.mainHandler;
                try {
                    // Cancellation is swallowed without any post, while other runtime errors go to
                    // ErrorTask with code 0.
                    RoadSegmentIndex segmentIndex = new RoadSegmentIndex((ArrayList) references);
                    handler.post(new JourneySessionFactory(navigator, searchId, segmentIndex, 11));
                } catch (CancellationException ignored) {
                } catch (RuntimeException exception) {
                    handler.post(new ErrorTask(navigator, searchId, exception, 0));
                }
                return;
            }
            case 14: {
                ZallenoRoute route = (ZallenoRoute) payload;
                // Here generation carries the event time, not a request token.
                long timestamp = generation;
                DiagnosticLogger logger = (DiagnosticLogger) target;
                try {
                    JSONArray geometry = new JSONArray();
                    JSONArray steps = new JSONArray();
                    for (ZallenoLatLng point : route.getGeometry()) {
                        // Each point is stored as a latitude, longitude pair, and each step by its
                        // geometry index and instruction.
                        geometry.put(new JSONArray().put(point.getLatitude()).put(point.getLongitude()));
                    }
                    for (ZallenoRouteStep step : route.getSteps()) {
                        steps.put(new JSONObject().put("index", step.getGeometryIndex()).put("instruction", step.getInstruction()));
                    }
                    // A JSONException anywhere while building the event drops the whole event
                    // silently.
                    logger.appendLine(DiagnosticLogger.createEvent("route").put("time", timestamp).put("geometry", geometry).put("steps", steps));
                } catch (JSONException ignored) {
                }
                return;
            }
            case 15:
                // Reports the parse failure only for the current epoch of a started, open manager,
                // clearing the scheduling flag before onTileError runs.
                if (generation == ((RoadTileManager) target).epoch && ((RoadTileManager) target).started && !((RoadTileManager) target).closed) {
                    ((RoadTileManager) target).scheduling = false;
                    ((RoadTileManager) target).onTileError("", new ServiceException(2005, "INVALID_RESPONSE", ((JSONException) payload).getMessage(), ""));
                }
                return;
            default: {
                String code = (String) payload;
                RoadTileManager manager = (RoadTileManager) target;
                RequestSpec specification = null;
                // The lookup runs at default priority, and the thread is set back to background
                // priority on both the normal and the exceptional path.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
                try {
                    NavigationHelper cache = manager.offlineStore;
                    long requestNow = System.currentTimeMillis();
                    // The cache is searched only for a non-empty code before the deadline held in
                    // generation; otherwise the specification stays null.
                    if (!code.isEmpty() && requestNow < generation) {
                        // A null listing, which File.listFiles returns when the directory cannot
                        // be read, is treated as an empty cache.
                        File[] files = ((File) cache.target).listFiles(new CacheFileFilter(""));
                        if (files != null) {
                            // Newest files first
                            Arrays.sort(files, Comparator.comparingLong(new FileModifiedTimeFunction()).reversed());
                            for (File source : files) {
                                // The first file that yields a match wins, so newer files take
                                // precedence.
                                RequestSpec matched = cache.readCachedRoute(source, code, generation, requestNow);
                                if (matched != null) {
                                    specification = matched;
                                    break;
                                }
                            }
                        }
                    }
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    // Posts code 20 to the manager's handler whenever the lookup does not throw,
                    // with a null specification when nothing matched.
                    manager.handler.post(new TaskRunnable(manager, specification, code, 20));
                } catch (Throwable throwable) {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    // Rethrown after the priority reset, so no result is posted in that case.
                    throw throwable;
                }
            }
        }
    }
}
