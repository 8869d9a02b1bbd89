/*
 * Runnable that runs one of five deferred map actions, chosen by mode, on four untyped slots plus
 * a long. Mode 0 hands a style consumer to a route loader. Mode 1 redraws two route polylines in
 * the delivery activity. Mode 2 runs a callable and passes on its result or its exception. Mode 3
 * updates a walking navigator's cached route data. Any other mode writes an offline dataset
 * snapshot to disk. Each branch casts the slots to the types it expects, so the mode and the slot
 * contents must agree. Modes 0, 1 and 3 first compare timestamp with a counter on the target and
 * do nothing when it differs, so a task queued for an older request is dropped.
 */
package app.navigation2;

import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;
import cn.zalleno.mapsdk.internal.MapUtils;
import cn.zalleno.mapsdk.internal.RouteComplexity;

import app.examples.menu.DispatchConsumer;
import app.geo2.PolylineOptions2;
import app.map.GeoJsonBuilder;
import app.map.LayerApplyConsumer;
import app.map.MapController;
import app.map.PolylineHandle;
import app.map.SerialRunner;
import app.map3.RoadTileManager;
import app.map3.RouteBand;
import app.navigation.NavigationHelper;
import app.navigation4.WalkingNavigator;
import offline.OfflineRouteCache;

import java.util.Objects;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeferredTask implements Runnable {
    /**
     * Selects the branch in run: 0 route loader, 1 delivery overlays, 2 callable, 3 walking
     * navigator, anything else (the offline constructor uses 4) the snapshot writer.
     */
    public final int mode;

    public final Object target;
    public final Object payload;
    /**
     * In modes 0, 1 and 3 this is a version or sequence number checked against the target. In mode
     * 2 it is a request id forwarded with the outcome. In the snapshot branch it is stored as
     * savedAt and passed to pruneOldFiles.
     */
    public final long timestamp;
    public final Object extra;
    public final Object callback;

    /**
     * General constructor. The caller picks the mode, and the argument order (target, timestamp,
     * payload, extra, callback, mode) differs from the field order.
     */
    public DeferredTask(Object target, long timestamp, Object payload, Object extra, Object callback, int mode) {
        this.mode = mode;
        this.target = target;
        this.timestamp = timestamp;
        this.payload = payload;
        this.extra = extra;
        this.callback = callback;
    }

    /**
     * Snapshot task: payload is the publication string, extra holds the bounds (at least four
     * values are read), callback is the dataset JSON and timestamp is the save time.
     */
    public DeferredTask(RoadTileManager sink, String json, double[] bbox, JSONObject data, long now) {
        mode = 4;
        this.target = sink;
        this.payload = json;
        this.extra = bbox;
        this.callback = data;
        this.timestamp = now;
    }

    /**
     * Callable task: run casts payload to Callable, so the builder must implement it or a
     * ClassCastException is thrown. extra receives a successful result and callback receives a
     * thrown exception.
     */
    public DeferredTask(SerialRunner serialRunner, GeoJsonBuilder geoJsonBuilder, long currentRequestId, LayerApplyConsumer applyConsumer, DispatchConsumer dispatchConsumer) {
        mode = 2;
        this.target = serialRunner;
        this.payload = geoJsonBuilder;
        this.timestamp = currentRequestId;
        this.extra = applyConsumer;
        this.callback = dispatchConsumer;
    }

    @Override
    public final void run() {
        long stamp = this.timestamp;
        Object callbackObj = this.callback;
        Object payloadObj = this.payload;
        Object styleSource = this.target;
        Object extraObj = this.extra;
        switch (this.mode) {
            case 0:
                RouteLoader loader = (RouteLoader) styleSource;
                NavigationFragment fragment = loader.mapController;
                // All four checks must pass. The fragment's state version must still equal stamp,
                // its container must exist, and its database and controller must be the same
                // instances captured when the task was queued. Otherwise the fragment has moved on
                // and nothing happens.
                if (stamp == fragment.mapStateVersion.get() && fragment.containerLayout != null && fragment.mapDatabase == payloadObj && fragment.mapController == extraObj) {
                    // The consumer carries the same stamp, so it checks currency again when the
                    // style arrives, before notifyStyleReady triggers delivery.
                    loader.callbackA = new StyleConsumer((RouteLoader) styleSource, stamp, (MapStyleUpdater) callbackObj, 0);
                    loader.notifyStyleReady();
                    return;
                }
                return;
            case 1:
                DeliveryNavigationActivity activity = (DeliveryNavigationActivity) styleSource;
                // Ignored after destroy, when the map is gone, or when routeSequence has moved
                // past this task's stamp.
                if (!activity.destroyed) {
                    if (activity.map != null && stamp == activity.routeSequence) {
                        activity.mapContainer.setDetailCorridor((RouteBand) payloadObj);
                        // Both old overlays are removed before new ones are added, so running this
                        // again replaces the lines instead of stacking them.
                        PolylineHandle statusOverlay = activity.statusBarOverlay;
                        if (statusOverlay != null) {
                            statusOverlay.remove();
                        }
                        PolylineHandle secondary = activity.secondaryOverlay;
                        if (secondary != null) {
                            secondary.remove();
                        }
                        MapController overlayMap = activity.map;
                        // The same point list is drawn twice: first an 11-wide line with a fixed
                        // color, then a 7-wide line in the theme color for the current night mode.
                        PolylineOptions2 polylineOptions = new PolylineOptions2();
                        polylineOptions.addPoints((List) extraObj);
                        polylineOptions.color = -655361;
                        polylineOptions.setWidth(11.0f);
                        activity.secondaryOverlay = overlayMap.addPolyline(polylineOptions);
                        MapController map = activity.map;
                        PolylineOptions2 polylineOptions2 = new PolylineOptions2();
                        polylineOptions2.addPoints((List) extraObj);
                        polylineOptions2.color = MapUtils.getThemeColor(activity.nightMode);
                        polylineOptions2.setWidth(7.0f);
                        activity.statusBarOverlay = map.addPolyline(polylineOptions2);
                        activity.auxHelper = (NavigationHelper) callbackObj;
                        return;
                    }
                    return;
                }
                return;
            case 2:
                Callable callable = (Callable) payloadObj;
                long requestTime = this.timestamp;
                Consumer consumer = (Consumer) extraObj;
                SerialRunner serialRunner = (SerialRunner) styleSource;
                Consumer deliver = serialRunner.onSuccess;
                try {
                    // The callable runs on the calling thread. Either outcome goes through
                    // serialRunner.onSuccess as a MapTask: mode 3 carries the result and mode 4
                    // carries the caught exception, checked exceptions included.
                    Object result = callable.call();
                    deliver.accept(new MapTask(serialRunner, requestTime, (LayerApplyConsumer) consumer, result, 3));
                    return;
                } catch (Exception e) {
                    deliver.accept(new MapTask(serialRunner, requestTime, (DispatchConsumer) callbackObj, e, 4));
                    return;
                }
            case 3:
                WalkingNavigator navigator = (WalkingNavigator) styleSource;
                // Applied only while the navigator is open and active, is still on route version
                // stamp, and still holds the same summary instance that was queued.
                if (!navigator.closed && navigator.active && navigator.routeVersion == stamp) {
                    OfflineRouteCache offlineRouteCache = navigator.routeSummary;
                    OfflineRouteCache mapStyleUpdater = (OfflineRouteCache) payloadObj;
                    if (offlineRouteCache == mapStyleUpdater) {
                        mapStyleUpdater.getClass();
                        // The list is copied, so later changes to the caller's list do not reach
                        // the cache.
                        mapStyleUpdater.distances = new ArrayList((List) extraObj);
                        RouteComplexity value = (RouteComplexity) callbackObj;
                        // A null complexity throws here after distances have already been
                        // replaced, leaving context unchanged.
                        Objects.requireNonNull(value);
                        mapStyleUpdater.context = value;
                        return;
                    }
                    return;
                }
                return;
            default:
                double[] coverage = (double[]) extraObj;
                NavigationHelper helper = ((RoadTileManager) styleSource).offlineStore;
                helper.getClass();
                // A snapshot is written only when four conditions hold. The publication must be
                // non-empty, the helper must report the dataset current, the data must not be
                // flagged truncated, and the target directory must exist or be creatable. The
                // second isDirectory check still accepts the directory when mkdirs returned false
                // but the directory exists.
                if (!((String) payloadObj).isEmpty() && helper.isDatasetCurrent((String) payloadObj, (JSONObject) callbackObj) && !((JSONObject) callbackObj).optBoolean("truncated") && (((File) helper.target).isDirectory() || ((File) helper.target).mkdirs() || ((File) helper.target).isDirectory())) {
                    File tmp = null;
                    try {
                        JSONObject meta = ((JSONObject) callbackObj).optJSONObject("viewportCoverage");
                        // Zoom comes from viewportCoverage.zoom and defaults to 14 when the block
                        // or the key is missing. Values outside 8..22 write nothing.
                        final int coverageZoom = meta == null ? 14 : meta.optInt("zoom", 14);
                        if (coverageZoom >= 8 && coverageZoom <= 22) {
                            // Example: zoom 12 with bounds [116.1, 39.8, 116.5, 40.1] gives
                            // "z12_116.1000,39.8000,116.5000,40.1000.gz". From zoom 14 upward
                            // there is no prefix, so zooms 14 and 16 share a name. Locale.ROOT
                            // keeps the decimal point a period on every device locale.
                            String name = (coverageZoom < 14 ? ("z" + coverageZoom + "_") : "") + String.format(Locale.ROOT, "%.4f,%.4f,%.4f,%.4f.gz", Double.valueOf(coverage[0]), Double.valueOf(coverage[1]), Double.valueOf(coverage[2]), Double.valueOf(coverage[3]));
                            // The wrapper holds the bounds, the publication, savedAt and the data
                            // itself. Its size is measured as uncompressed UTF-8 bytes.
                            byte[] rawOutput = new JSONObject().put("bounds", new JSONArray(coverage))
                                    .put("publication", (String) payloadObj)
                                    .put("savedAt", stamp)
                                    .put("data", callbackObj)
                                    .toString()
                                    .getBytes(StandardCharsets.UTF_8);
                            // Anything over 16,777,216 bytes (16 MiB) uncompressed is skipped
                            // before any temp file exists, so there is nothing to clean up.
                            if (rawOutput.length > 16777216) {
                                return;
                            }
                            // Writing to a temp file in the same directory and then renaming means
                            // the final name only appears once the compressed write has finished.
                            tmp = File.createTempFile("offline-", ".tmp", (File) helper.target);
                            // Closing the gzip stream writes its trailer, and try-with-resources
                            // does this before the rename.
                            try (OutputStream gzOut = new GZIPOutputStream(new FileOutputStream(tmp))) {
                                gzOut.write(rawOutput);
                            }
                            // On a successful rename, older files are pruned and tmp is cleared so
                            // finally keeps the file. On a failed rename tmp stays set and is
                            // deleted.
                            if (tmp.renameTo(new File((File) helper.target, name))) {
                                helper.pruneOldFiles(stamp);
                                tmp = null;
                            }
                        }
                    } catch (IOException | JSONException ignored) {
                        // a partially written temporary file is removed below
                    } finally {
                        // Removes the temp file after a failed rename, an IOException or
                        // JSONException, or a runtime exception passing through.
                        if (tmp != null) {
                            tmp.delete();
                        }
                    }
                }
                return;
        }
    }
}
