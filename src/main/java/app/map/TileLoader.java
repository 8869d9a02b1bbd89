/*
 * Keeps bitmap tiles for the visible map area. updateTiles works out the tile grid covering the
 * viewport, evicts cached tiles that fell out of view, and submits the missing ones to one
 * background thread. Keys combine a per-loader prefix with zoom, x and y. tileCache holds finished
 * tiles and loadingTiles holds keys in flight. A tile's style layer uses the key itself and its
 * source uses the key plus "-source". updateTiles must run on the main thread.
 */
package app.map;

import app.delivery.ui.JourneySessionFactory;
import app.geo2.TileProvider;
import app.navigation2.CameraIdleDispatcher;
import app.navigation2.NamedThreadFactory;

import cn.zalleno.mapsdk.internal.LocalRecordStore;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.Objects;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;

public final class TileLoader {
    /**
     * Shared counter that gives each loader a distinct prefix, so several loaders on one style
     * don't clash over layer and source ids.
     */
    public static final AtomicLong idCounter = new AtomicLong();
    public final MapController controller;
    public final MapLibreMap mapLibreMap;
    public final TileProvider tileProvider;
    public final boolean enabled;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(4));
    public final LinkedHashMap tileCache = new LinkedHashMap();
    public final HashSet loadingTiles = new HashSet();
    public final CameraIdleDispatcher cameraIdleListener = new CameraIdleDispatcher(5, this);
    public final String sourcePrefix = "zalleno-tiles-" + idCounter.incrementAndGet();
    /**
     * requestId grows on each update and is handed to the load task along with the tile list.
     */
    public long requestId;
    public Future pendingTask;
    public boolean loading;

    public TileLoader(MapController controller, MapLibreMap mapLibreMap, LocalRecordStore store) {
        this.controller = controller;
        this.mapLibreMap = mapLibreMap;
        TileProvider tileProvider = (TileProvider) store.target;
        Objects.requireNonNull(tileProvider, "Tile provider required");
        this.tileProvider = tileProvider;
        this.enabled = true;
        mapLibreMap.addOnCameraIdleListener(this.cameraIdleListener);
    }

    public static double latToTileY(int zoom, double latitude) {
        // Clamps latitude to the Web Mercator limit of about ±85.05°, where y reaches the edge of
        // the grid.
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878d, Math.min(85.05112878d, latitude))));
        // Web Mercator tile row, where 12.566… is 4π. Latitude 0 gives sin 0 and log 1 = 0, so y =
        // 0.5 × 2^zoom, which is 2.0 at zoom 2. Northern latitudes give smaller y.
        return (0.5d - (Math.log((sin + 1.0d) / (1.0d - sin)) / 12.566370614359172d)) * (1 << zoom);
    }

    /**
     * Removes the tile's layer and source when a style is loaded, then drops and recycles its
     * cached bitmap. Keys that aren't present are ignored.
     */
    public final void removeTile(String str) {
        Style style = this.mapLibreMap.getStyle();
        if (style != null) {
            if (style.getLayer(str) != null) {
                style.removeLayer(str);
            }
            if (style.getSource(str + "-source") != null) {
                style.removeSource(str + "-source");
            }
        }
        Bitmap removedBitmap = (Bitmap) this.tileCache.remove(str);
        if (removedBitmap != null) {
            removedBitmap.recycle();
        }
    }

    public final void updateTiles() {
        // Skips the update while loading is set or the loader is disabled.
        if (this.loading || !this.enabled) {
            return;
        }
        this.controller.checkMainThread();
        MapLibreMap mapLibreMap = this.mapLibreMap;
        if (mapLibreMap.getStyle() == null) {
            return;
        }
        // The request id is bumped and any earlier task is cancelled with interruption before the
        // new pass starts.
        long request = this.requestId + 1;
        this.requestId = request;
        Future future = this.pendingTask;
        if (future != null) {
            future.cancel(true);
        }
        LatLngBounds latLngBounds = mapLibreMap.getProjection().getVisibleRegion().latLngBounds;
        // The camera zoom is floored and clamped to 0..24.
        int zoom = Math.max(0, Math.min(24, (int) Math.floor(mapLibreMap.getCameraPosition().zoom)));
        int tileCount;
        int minX;
        int maxX;
        int minY;
        int maxY;
        // Lower the zoom until at most 64 tiles cover the visible region
        while (true) {
            tileCount = 1 << zoom;
            minX = (int) Math.floor(((latLngBounds.getLonWest() + 180.0d) / 360.0d) * tileCount);
            int eastX = (int) Math.floor(((latLngBounds.getLonEast() + 180.0d) / 360.0d) * tileCount);
            // When the view crosses the antimeridian, the east column comes out smaller, and
            // adding the tile count unwraps it. At zoom 3, west 170° gives column 7 and east -170°
            // gives 0, which unwraps to 8, so the loop visits 7 and 8.
            if (eastX < minX) {
                eastX += tileCount;
            }
            // Caps the span at one world width so no column is visited twice.
            maxX = Math.min(eastX, minX + tileCount - 1);
            minY = Math.max(0, (int) Math.floor(latToTileY(zoom, latLngBounds.getLatNorth())));
            maxY = Math.min(tileCount - 1, (int) Math.floor(latToTileY(zoom, latLngBounds.getLatSouth())));
            // Zoom 0 also ends the loop, since its grid is a single tile.
            if ((long) (maxX - minX + 1) * (maxY - minY + 1) <= 64L || zoom == 0) {
                break;
            }
            zoom--;
        }
        ArrayList arrayList = new ArrayList();
        HashSet hashSet = new HashSet();
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                int wrappedX = Math.floorMod(x, tileCount);
                String str = this.sourcePrefix + "-" + zoom + "-" + wrappedX + "-" + y;
                hashSet.add(str);
                // Tiles already cached or in flight stay listed as visible but are not requested
                // again.
                if (!this.tileCache.containsKey(str) && !this.loadingTiles.contains(str)) {
                    arrayList.add(new int[]{wrappedX, y, zoom});
                }
            }
        }
        // Iterates a copy of the keys because removeTile deletes from tileCache.
        for (String key : new ArrayList<String>(this.tileCache.keySet())) {
            if (!hashSet.contains(key)) {
                removeTile(key);
            }
        }
        // In-flight keys that are no longer visible are forgotten.
        this.loadingTiles.retainAll(hashSet);
        // Submits the missing tiles as {x, y, zoom} arrays, together with this request id, to the
        // single worker thread.
        this.pendingTask = this.executor.submit(new JourneySessionFactory(this, arrayList, request, 2));
    }
}
