/*
 * Clusters a fixed list of point items into count-labelled markers for the visible part of the
 * map. recluster() runs on the main thread: it advances the version, cancels earlier work, keeps
 * the positions inside the visible bounds, projects them to screen pixels and submits a grouping
 * MapTask to a single-thread executor. The grouped results come back to the main handler, and
 * addMarkersBatch adds the markers 32 at a time. Every batch re-checks the version and the
 * destroyed flag, so results from an outdated pass are dropped. clusterMap ties each marker to its
 * items for click handling, and destroy() stops the worker, removes the markers and unregisters.
 */
package app.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;

import app.examples.menu.ItemHolder;
import app.geo2.BitmapCopy;
import app.geo2.LatLng2;
import app.geo2.MarkerOptions2;
import app.input.CallbackDispatcher;
import app.map2.ClusterSummary;
import app.map2.ScreenPoint;
import app.navigation.NavigationHelper;
import app.offline.ClusterLog;

public final class ClusterManager implements AnnotationListener {
    public final MapController map;
    public final Handler mainHandler;
    public final ThreadPoolExecutor executor;
    /**
     * Side of a grouping cell in screen pixels. In grid mode, points within the same 60×60 px cell
     * share a cluster.
     */
    public final int gridSize;
    /**
     * Compared against the camera zoom, not a pixel distance. Grid grouping applies only below
     * zoom 20.
     */
    public final float clusterRadius;
    /**
     * Maps each cluster marker to an unmodifiable list of its ItemHolder entries.
     * handleMarkerClick reads it, and clearClusterMarkers empties it.
     */
    public final LinkedHashMap clusterMap;
    /**
     * Cluster icons keyed by item count. The whole cache is cleared once it reaches 64 entries.
     */
    public final HashMap iconCache;
    /**
     * Generation counter. recluster() and destroy() both increment it, and any batch carrying an
     * older value returns without adding markers.
     */
    public long version;
    public Future<?> pending;
    /**
     * Parallel to positions: positions.get(i) is the location of items.get(i), and ScreenPoint ids
     * are these indices.
     */
    public List items;
    public List positions;
    public CallbackDispatcher listener;
    public boolean destroyed;

    public ClusterManager(MapController map, ArrayList markersData, Context context) {
        this.map = map;
        Looper mainLooper = Looper.getMainLooper();
        this.mainHandler = new Handler(mainLooper);
        int corePoolSize = 1;
        // One worker thread with an unbounded queue, so grouping passes run one at a time in the
        // order they were submitted.
        this.executor = new ThreadPoolExecutor(corePoolSize, corePoolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
        this.clusterRadius = 20.0f;
        this.items = Collections.EMPTY_LIST;
        this.positions = Collections.EMPTY_LIST;
        this.clusterMap = new LinkedHashMap();
        this.iconCache = new HashMap();
        Objects.requireNonNull(map);
        map.checkMainThread();
        Objects.requireNonNull(context);
        this.gridSize = 60;
        // Inputs of more than 20000 items throw before anything is copied or registered.
        if (markersData.size() <= 20000) {
            List newItems = new ArrayList();
            List newPositions = new ArrayList();

            // A null holder, or a holder with a null location, makes requireNonNull throw.
            for (ItemHolder i : (ArrayList<ItemHolder>)markersData) {
                Objects.requireNonNull(i);
                newItems.add(i);
                LatLng2 location = i.item;
                Objects.requireNonNull(location);
                newPositions.add(location);
            }
            this.items = Collections.unmodifiableList(newItems);
            this.positions = Collections.unmodifiableList(newPositions);
            map.checkMainThread();
            // The listener is registered only after the lists are built. The first clustering pass
            // then runs immediately.
            map.markerDragListeners.add(this);
            recluster();
            return;
        }
        throw new IllegalArgumentException("At most 20000 cluster items");
    }

    @Override
    public final boolean handleMarkerClick(MapMarker marker) {
        // Markers that this manager did not create are not keys in clusterMap, so the click is not
        // consumed.
        List items = (List)this.clusterMap.get(marker);

        if (items == null) {
            return false;
        }
        CallbackDispatcher listener = this.listener;
        if (listener != null) {
            ClusterLog target = (ClusterLog)listener.target;
            // The message reports the number of items in the clicked cluster.
            String message = "聚合包含 " + items.size() + " 个合成点";
            ((Consumer)target.messageSink).accept(message);
        }
        return true;
    }

    @Override
    public final void refresh() {
        if (!this.destroyed) {
            recluster();
        }
    }

    @Override
    public final boolean handleLongPress(LatLng2 point) {
        return false;
    }

    @Override
    public final boolean handleAction(MapMarker mapMarker, int rotation) {
        return false;
    }

    @Override
    public final void destroy() {
        this.map.checkMainThread();
        if (this.destroyed) {
            return;
        }
        this.destroyed = true;
        // Bumping the version makes any batch that still runs after this point return at its
        // version check.
        long ver = this.version + 1L;
        this.version = ver;
        Future future = this.pending;
        if (future != null) {
            future.cancel(true);
        }
        // shutdownNow interrupts a running grouping task. MapTask checks for interruption and then
        // skips posting its results.
        this.executor.shutdownNow();
        this.mainHandler.removeCallbacksAndMessages(null);
        // Removes every cluster marker from the map before the item lists are emptied.
        clearClusterMarkers();
        this.iconCache.clear();
        List list = Collections.emptyList();
        this.items = list;
        list = Collections.emptyList();
        this.positions = list;
        this.listener = null;
        map.markerDragListeners.remove(this);
    }

    public final void clearClusterMarkers() {
        for (MapMarker marker : (Set<MapMarker>)this.clusterMap.keySet()) {
            marker.remove();
        }
        this.clusterMap.clear();
    }

    /**
     * Each call supersedes all earlier passes. It cancels the running grouping, purges cancelled
     * entries from the queue and removes posted marker batches before starting a new pass under a
     * new version.
     */
    public final void recluster() {
        long gen = this.version + 1L;
        this.version = gen;

        Future<?> pendingFuture = this.pending;
        if (pendingFuture != null) {
            pendingFuture.cancel(true);
        }
        this.executor.purge();
        // A null token removes every callback and message on this manager's own handler, including
        // pending marker batches.
        this.mainHandler.removeCallbacksAndMessages(null);
        this.map.checkMainThread();
        LatLngBounds bounds = this.map.map.getProjection().getVisibleRegion().latLngBounds;
        LatLng south = bounds.getSouthWest();
        LatLng north = bounds.getNorthEast();
        double southLat = south.getLatitude();
        double southLng = south.getLongitude();
        // Both corners of the visible region must be finite and inside WGS84 ranges; otherwise the
        // pass throws before any work is submitted.
        if (Double.isNaN(southLat) || Double.isInfinite(southLat) || Double.isNaN(southLng)
                || Double.isInfinite(southLng) || Math.abs(southLat) > 90.0 || Math.abs(southLng) > 180.0) {
            throw new IllegalArgumentException("Invalid WGS84 coordinate");
        }
        double northLat = north.getLatitude();
        double northLng = north.getLongitude();
        if (Double.isNaN(northLat) || Double.isInfinite(northLat) || Double.isNaN(northLng)
                || Double.isInfinite(northLng) || Math.abs(northLat) > 90.0 || Math.abs(northLng) > 180.0) {
            throw new IllegalArgumentException("Invalid WGS84 coordinate");
        }

        NavigationHelper projection = this.map.getProjection();
        ArrayList<ScreenPoint> visibleItems = new ArrayList<>();

        int i = 0;
        while (i < this.positions.size()) {
            LatLng2 item = (LatLng2)this.positions.get(i);
            double itemLng = item.longitude;
            boolean inLngRange;
            // For example, with southLng 170 and northLng −170, longitudes 175 and −175 pass the
            // check and 0 fails.
            if (southLng <= northLng) {
                inLngRange = itemLng >= southLng && itemLng <= northLng;
            } else {
                // Visible region crosses the antimeridian
                inLngRange = itemLng >= southLng || itemLng <= northLng;
            }
            double itemLat = item.latitude;
            // Latitude bounds are inclusive. Only items inside the visible region are projected
            // and sent to the worker.
            if (!(itemLat < southLat) && !(itemLat > northLat) && inLngRange) {
                Point screen = projection.toScreenPoint(item);
                // Stores the index i so that grouped results can be mapped back to items.get(i).
                ScreenPoint sp = new ScreenPoint(i, screen.x, screen.y, item);
                visibleItems.add(sp);
            }
            i++;
        }

        List group = this.items;
        // At zoom 20 and above, every visible point becomes its own single-item cluster.
        boolean useGrid = this.map.getCameraPosition().zoom < this.clusterRadius;

        // The task carries gen so that its results can be matched against the version when they
        // come back.
        Future<?> submitFuture = this.executor.submit(
            new MapTask(this, visibleItems, useGrid, gen, group)
        );
        this.pending = submitFuture;
    }

    /**
     * Runs on the main thread and adds clusters from startIndex up to startIndex + 32, then posts
     * the next batch 16 ms later. For example, 70 clusters are added as 0–31, 32–63 and 64–69 in
     * three messages.
     */
    public final void addMarkersBatch(List clusters, List items, int startIndex, long expectedVersion) {
        int rounded;
        if (this.destroyed) return;
        if (this.version != expectedVersion) return;
        // Markers are added in batches of 32 per main-thread message
        int endIndex = Math.min(clusters.size(), startIndex + 32);
        int i = startIndex;
        while (i < endIndex) {
            ClusterSummary summary = (ClusterSummary)clusters.get(i);
            ArrayList group = new ArrayList();
            for (Integer itemIndex : (List<Integer>)summary.ids) {
                ItemHolder item = (ItemHolder)items.get(itemIndex.intValue());
                group.add(item);
            }
            int count = group.size();
            BitmapCopy icon = (BitmapCopy)this.iconCache.get(count);
            if (icon == null) {
                float density = this.map.mapView.getResources().getDisplayMetrics().density;
                // Icon side is 44 dp, at least 24 px. For example, density 2.0 gives 88 px, and
                // density 0.5 gives 22 px, which is raised to 24.
                rounded = Math.max(24, Math.round(44.0f * density));
                Bitmap bitmap = Bitmap.createBitmap(rounded, rounded, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                try {
                    // Flag 1 is Paint.ANTI_ALIAS_FLAG. After the disc is drawn, the colour -1
                    // (opaque white) is used for the count text.
                    Paint paint = new Paint(1);
                    paint.setColor(-15570715);
                    float r = (float) rounded / 2.0f;
                    canvas.drawCircle(r, r, 0.47f * (float) rounded, paint);
                    paint.setColor(-1);
                    paint.setTextAlign(Paint.Align.CENTER);
                    // Counts of 1000 or more use smaller text so four or more digits fit in the
                    // disc.
                    float textSizeFactor = count >= 1000 ? 0.25f : 0.34f;
                    paint.setTextSize(textSizeFactor * (float) rounded);
                    // ascent() is negative and descent() positive, so subtracting their average
                    // from the centre puts the text's vertical middle on the disc centre.
                    float baseline = r - (paint.ascent() + paint.descent()) / 2.0f;
                    canvas.drawText(Integer.toString(count), r, baseline, paint);
                    icon = new BitmapCopy(bitmap);
                    // Clearing before insertion keeps the cache at 64 entries or fewer.
                    if (this.iconCache.size() >= 64) {
                        this.iconCache.clear();
                    }
                    this.iconCache.put(count, icon);
                } finally {
                    // Recycled in finally, so the source bitmap is released even when drawing
                    // throws; the icon is the BitmapCopy made from it.
                    bitmap.recycle();
                }
            }
            // Checked again for every cluster, just before its marker is added.
            if (this.destroyed) return;
            if (this.version != expectedVersion) return;
            MarkerOptions2 markerOpts = new MarkerOptions2();
            markerOpts.position = summary.center;
            markerOpts.icon = icon;
            // Markers are created hidden.
            markerOpts.visible = false;
            MapMarker marker = this.map.addMarker(markerOpts);
            List groupCopy = Collections.unmodifiableList(group);
            // The unmodifiable group is what handleMarkerClick later counts for the clicked
            // marker.
            this.clusterMap.put(marker, groupCopy);
            i++;
        }
        // Further batches are posted with a 16 ms delay and keep the same expected version.
        if (endIndex < clusters.size()) {
            Runnable task = () -> addMarkersBatch(clusters, items, endIndex, expectedVersion);
            this.mainHandler.postDelayed(task, 16L);
        }
    }
}
