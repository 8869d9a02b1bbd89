/*
 * Runnable that carries a task kind, a target, two payload objects and a token, and dispatches on
 * the kind when run. Each branch casts the target to a different type and usually checks the token
 * or the target's state before acting, so stale work is dropped. The branches animate the camera,
 * deliver a location fix, rebuild cluster markers, hand results to a serial runner, add a map tile
 * as a raster layer, or compute walking junction metadata. Kind 6 is the default branch. Tasks are
 * usually posted to a handler and run later, which is why each branch checks its token again.
 */
package app.navigation2;

import android.graphics.Bitmap;
import android.util.Log;

import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.Debouncer;
import cn.zalleno.mapsdk.internal.ResetTask;
import cn.zalleno.mapsdk.internal.RouteComplexity;

import app.location.LocationClient;
import app.location.LocationFix;
import app.location.LocationRequest;
import app.map.ClusterManager;
import app.map.LayerApplyConsumer;
import app.map.MapController;
import app.map.SerialRunner;
import app.map.TileLoader;
import app.examples.menu.DispatchConsumer;
import app.navigation4.RouteCache;
import app.navigation4.WalkingNavigator;
import app.offline2.DispatchRunnable;
import offline.OfflineRouteCache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngQuad;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.RasterLayer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.ImageSource;

/**
 * The meaning of target, payload and extra depends entirely on kind; a mismatched kind fails with
 * ClassCastException.
 */
public final class MapTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    public final Object extra;
    public final long token;

    /**
     * This constructor always sets kind 6, which matches no case and so runs the default branch.
     */
    public MapTask(final WalkingNavigator target, final ZallenoRoute payload, final OfflineRouteCache extra,
            final long token) {
        this.kind = 6;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
        this.token = token;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                RouteLoader renderer = (RouteLoader) this.target;
                // Stale work is dropped: the renderer must still own the token, and the map must
                // still hold the very same Style object.
                if (renderer.isCurrent(this.token)
                        && renderer.mapController.mapLibreMap.getStyle() == (Style) this.payload) {
                    StyleCallback callback = (StyleCallback) this.extra;
                    Runnable immediate = new FlagRunnable(callback, 0);
                    // A follow-up runnable is added only while navigating or paused; otherwise
                    // only the immediate one is requested.
                    Runnable next = renderer.mapController.isNavigating
                            || renderer.mapController.paused
                            ? new FlagRunnable(callback, 1)
                            : null;
                    Debouncer animator = renderer.mapController.cameraAnimator;
                    // If the animator already has an immediate task or is paused, the request is
                    // discarded, not queued.
                    if (animator.immediateTask == null && !animator.isPaused.getAsBoolean()) {
                        animator.request(immediate, next, false);
                    }
                }
                break;
            }
            case 1: {
                LocationClient client = (LocationClient) this.target;
                // The fix is delivered only to a live, active client whose session still matches
                // the token.
                if (!client.destroyed && client.active && client.sessionId == this.token) {
                    client.deliverFix(this.token, (LocationFix) this.payload, (LocationRequest) this.extra);
                }
                break;
            }
            case 2: {
                ClusterManager manager = (ClusterManager) this.target;
                // Markers are replaced only if the manager's version still equals the token. The
                // batch starts at index 0 and carries the token.
                if (!manager.destroyed && manager.version == this.token) {
                    manager.clearClusterMarkers();
                    manager.addMarkersBatch(
                            (List) this.payload,
                            (List) this.extra,
                            0,
                            this.token);
                }
                break;
            }
            case 3: {
                SerialRunner controller = (SerialRunner) this.target;
                controller.getClass();
                // Both runnables receive extra; the first wraps the payload consumer and the
                // second wraps the runner itself, and the choice between them is left to
                // runIfCurrent with the token.
                controller.runIfCurrent(this.token, new DispatchRunnable(
                                        (LayerApplyConsumer) this.payload, 11, this.extra),
                                new DispatchRunnable((SerialRunner) controller, 12, this.extra));
                break;
            }
            case 4: {
                SerialRunner bundleController = (SerialRunner) this.target;
                bundleController.getClass();
                // Here extra is cast to an Exception and handed to the payload consumer.
                bundleController.runIfCurrent(this.token,
                        new DispatchRunnable(
                                (DispatchConsumer) this.payload, 13, (Exception) this.extra),
                        new ResetTask(1));
                break;
            }
            case 5: {
                TileLoader loader = (TileLoader) this.target;
                Bitmap tile = (Bitmap) this.payload;
                // extra is an int array holding x, y and zoom. The id is prefix-zoom-x-y, so
                // prefix "p" with {3, 5, 4} gives "p-4-3-5".
                if (!loader.loading && loader.requestId == this.token) {
                    String id = loader.sourcePrefix + "-" + ((int[]) this.extra)[2]
                            + "-" + ((int[]) this.extra)[0]
                            + "-" + ((int[]) this.extra)[1];
                    // A null bitmap records the id in loadingTiles and adds no layer.
                    if (tile == null) {
                        loader.loadingTiles.add(id);
                        break;
                    }
                    Style style = loader.mapLibreMap.getStyle();
                    // Without a style there is nowhere to draw, so the bitmap is recycled to free
                    // its memory.
                    if (style == null) {
                        tile.recycle();
                        break;
                    }
                    // Standard Web Mercator tile bounds. At zoom 1, x 1, y 0: tiles is 2, west 0,
                    // east 180, north atan(sinh(pi)) ≈ 85.05 and south atan(sinh(0)) = 0.
                    double tiles = 1 << ((int[]) this.extra)[2];
                    double west = ((int[]) this.extra)[0] / tiles * 360.0 - 180.0;
                    double east = (((int[]) this.extra)[0] + 1) / tiles * 360.0 - 180.0;
                    double north = Math.toDegrees(Math.atan(Math.sinh(
                            Math.PI * (1.0 - 2.0 * ((int[]) this.extra)[1] / tiles))));
                    double south = Math.toDegrees(Math.atan(Math.sinh(
                            Math.PI * (1.0 - 2.0 * (((int[]) this.extra)[1] + 1) / tiles))));
                    // Corners go clockwise from the top-left, the order LatLngQuad expects for an
                    // image source.
                    LatLngQuad coordinates = new LatLngQuad(
                            new LatLng(north, west),
                            new LatLng(north, east),
                            new LatLng(south, east),
                            new LatLng(south, west));
                    String sourceId = RouteMath.concatPair(id, "-source");
                    try {
                        style.addSource(new ImageSource(sourceId, coordinates, tile));
                        RasterLayer layer = new RasterLayer(id, sourceId).withProperties(
                                PropertyFactory.rasterFadeDuration(0f),
                                PropertyFactory.visibility(loader.enabled ? "visible" : "none"));
                        String symbol = null;
                        MapController controller = loader.controller;
                        // If another tracker still caches tiles while loading, the
                        // IllegalStateException is caught below and this tile is rolled back.
                        for (TileLoader k : (ArrayList<TileLoader>) controller.cameraTrackers) {
                            if (k != loader) {
                                LinkedHashMap<String, Bitmap> cache = k.tileCache;
                                String oldest = cache.isEmpty() ? null : cache.keySet().iterator().next();
                                if (oldest != null) {
                                    k.controller.checkMainThread();
                                    if (k.loading) {
                                        throw new IllegalStateException("TileOverlay removed");
                                    }
                                }
                            }
                        }
                        // Raster tiles go below the first symbol or circle layer.
                        for (Layer layer2 : controller.map.getStyle().getLayers()) {
                            if (layer2 instanceof SymbolLayer || layer2 instanceof CircleLayer) {
                                symbol = layer2.getId();
                                break;
                            }
                        }
                        // The symbol layer is looked up in controller.map's style, so its presence
                        // is checked again in this style; otherwise the raster goes on top.
                        if (symbol != null && style.getLayer(symbol) != null) {
                            style.addLayerBelow(layer, symbol);
                        } else {
                            style.addLayer(layer);
                        }
                        // The bitmap is cached only after the source and layer were both added.
                        loader.tileCache.put(id, tile);
                    } catch (RuntimeException failure) {
                        // Any part that was added is removed before the bitmap is recycled, so a
                        // failure leaves no half-built source or layer behind.
                        if (style.getLayer(id) != null) {
                            style.removeLayer(id);
                        }
                        if (style.getSource(sourceId) != null) {
                            style.removeSource(sourceId);
                        }
                        tile.recycle();
                        Log.e("ZallenoTileOverlay", "Tile render failed", failure);
                    }
                } else if (tile != null) {
                    tile.recycle();
                }
                break;
            }
            default: {
                ZallenoRoute route = (ZallenoRoute) this.payload;
                OfflineRouteCache plan = (OfflineRouteCache) this.extra;
                WalkingNavigator navigator = (WalkingNavigator) this.target;
                try {
                    // Roads are fetched for the route before notice distances are derived from
                    // them.
                    ArrayList roads = RouteCache.fetchRoads(navigator.options, route);
                    List distances = plan.straightNoticeDistances(roads);
                    double[] distanceMeters = (double[]) plan.datasetVersion;
                    // The last entry of the distance array is taken as the route length, and 0 is
                    // used when the array is empty.
                    double length = distanceMeters.length == 0
                            ? 0.0
                            : distanceMeters[distanceMeters.length - 1];
                    RouteComplexity complexity = RouteComplexity.fromRoadsAndRoute(
                            new ZallenoRoute(
                                    (ArrayList) plan.rootDir,
                                    (ArrayList) plan.routingRevision,
                                    length,
                                    0L),
                            roads,
                            true,
                            true);
                    // The result is posted to the main handler with the token and code 3; the
                    // DeferredTask then decides whether it still applies.
                    navigator.mainHandler.post(
                            new DeferredTask(navigator, this.token, plan, distances, complexity, 3));
                } catch (Exception optionalFailure) {
                    Log.i("ZallenoWalking", "Optional junction metadata unavailable; turn guidance remains active");
                }
                break;
            }
        }
    }

    /**
     * General constructor; note that token comes before payload here, unlike the field order.
     */
    public MapTask(final Object target, final long token, final Object payload, final Object extra, final int kind) {
        this.kind = kind;
        this.target = target;
        this.token = token;
        this.payload = payload;
        this.extra = extra;
    }
}
