/*
 * Keeps data for the camera viewport current, posting loads on a main-thread Handler and applying
 * responses through ResponseApplier. In region mode viewport and filter changes go to
 * RoadTileManager. Otherwise setViewport computes an expanded fetch area and either keeps what is
 * loaded or in flight, or schedules a load. requestCounter is a generation that every new
 * viewport, stop and error increments, so isCurrent rejects responses from older requests. Loading
 * needs start, stop allows a later start, and close ends all use.
 */
package app.map3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Objects;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import app.compat2.CompatUtil;
import app.geo.MapHelper;
import app.maps.core.CancelToken;
import app.maps.core.DispatchTask;
import app.maps.core.MapServiceClient;
import app.maps.core.ServiceException;
import app.navigation4.NetworkWatcher;
import app.refresh.RefreshTask;

/** Loads viewport data. Must be used on the main thread; close() is terminal. */
public final class ViewportLoader implements AutoCloseable {
    public final Context context;
    public final MapServiceClient options;
    public final LoadMode mode;
    public final ViewportListener listener;
    /**
     * Loads, retries and the start timeout are all posted here, so stop can clear them in one
     * call.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final MapHelper cacheMap = new MapHelper(3);
    public final MapHelper cacheQueue = new MapHelper(4);
    public final ArrayList tasks = new ArrayList();
    public final RoadTileManager regionLoader;
    public final DispatchTask loadRunnable = new DispatchTask(2, this);
    public final RefreshTask timeoutRunnable = new RefreshTask(13, this);
    public ConnectivityManager connectivityManager;
    public NetworkWatcher networkCallback;

    public CancelToken pendingTask;
    public CancelToken secondaryTask;

    public NetworkState networkState;
    public boolean started;
    public boolean closed;
    public boolean hasError;
    /**
     * Generation of the latest request; isCurrent compares request ids against it.
     */
    public long requestCounter;
    /**
     * Uptime in ms at which loadRunnable is due, or Long.MAX_VALUE when none is queued;
     * scheduleLoad only moves it earlier.
     */
    public long scheduledTime = Long.MAX_VALUE;
    /**
     * Uptime in ms before which scheduleLoad will not let a load run.
     */
    public long backoffUntil;
    public double[] currentBounds;


    /**
     * elapsedRealtime of the last applied response; loaded data is reused for under 120 s only.
     */
    public long lastLoadTime;

    public JSONObject data;

    public int failureCount;
    /**
     * cameraZoom is the clamped camera zoom, loadedZoom the fetch zoom of the latest viewport and
     * fetchedZoom that of the last applied response. activeZoom is matched against the fetch zoom
     * to keep a running load.
     */
    public int cameraZoom;
    public int loadedZoom;
    public int fetchedZoom;
    public int activeZoom;
    /** Set while the loader follows a route; pendingCenter and followRunnable are a recentre queued on handler. */
    public boolean following;
    public double[] pendingCenter;
    public Runnable followRunnable;

    public ViewportLoader(Context context, MapServiceClient options, LoadMode loaderMode,
                          ViewportListener loadListener) {
        this(context, options, loaderMode, loadListener, false, "");
    }

    public ViewportLoader(
        Context context,
        MapServiceClient options,
        LoadMode loaderMode,
        ViewportListener loadListener,
        boolean offlineConfigured,
        String offlineRegionId
    ) {
        this.context = context.getApplicationContext();
        this.options = Objects.requireNonNull(options);
        mode = Objects.requireNonNull(loaderMode);
        listener = loadListener;
        // Only region mode creates a RoadTileManager, and a non-null regionLoader is what routes
        // later calls to it.
        regionLoader = loaderMode == LoadMode.REGION ? new RoadTileManager(
            this.context,
            options,
            loadListener,
            offlineConfigured,
            offlineRegionId
        ) : null;
        if (regionLoader != null) regionLoader.viewportLoader = this;
    }

    /**
     * requestedBounds is the raw camera viewport, loadedBounds the fetch area of the last applied
     * response, and pendingBounds the in-flight area compared with the viewport.
     */
    public double[] requestedBounds;
    public double[] loadedBounds;

    public double[] pendingBounds;

    /** Sets the camera viewport in WGS84 degrees and schedules a load unless the data on hand covers it. */
    public void setViewport(double west, double south, double east, double north,
                            int zoom) {
        checkMainThread();
        // Zooms outside 0–24 are rejected; the rest are clamped to 8–22, so 23 becomes 22 and 5
        // becomes 8.
        if (zoom < 0 || zoom > 24) throw new IllegalArgumentException("Camera zoom must be 0–24");
        zoom = Math.max(8, Math.min(22, zoom));
        if (!Double.isFinite(west) || !Double.isFinite(south) || !Double.isFinite(east)
            || !Double.isFinite(north) || west < -180 || east > 180 || south < -90 || north > 90
            || west >= east || south >= north)
            throw new IllegalArgumentException("Invalid WGS84 viewport");
        if (regionLoader != null) {
            regionLoader.updateViewport(west, south, east, north, zoom);
            return;
        }
        cameraZoom = zoom;
        // Fetches never exceed zoom 15, so camera zooms 15 to 22 share one fetch zoom.
        int responseZoom = Math.min(zoom, 15);

        // The fetched area is centred on the viewport and capped in size, smaller from zoom 14 on.
        double centerWest = (west + east) / 2;
        double centerSouth = (south + north) / 2;
        double maxHalfSpan = responseZoom < 14 ? 0.99 : 0.039;
        // Each half-span is 0.7 of the full extent, kept between 2e-5 and the cap. A 0.2° by 0.1°
        // view at zoom 12 centred on 10.1, 50.05 gives half-spans 0.14 and 0.07 and the bounds
        // 9.96, 49.98, 10.24, 50.12.
        double halfWest = Math.min(maxHalfSpan, Math.max(2.0e-5, (east - west) * 0.7));
        double halfSouth = Math.min(maxHalfSpan, Math.max(2.0e-5, (north - south) * 0.7));
        double[] newBounds = new double[]{
            Math.max(-180, centerWest - halfWest),
            Math.max(-90, centerSouth - halfSouth),
            Math.min(180, centerWest + halfWest),
            Math.min(90, centerSouth + halfSouth)};
        currentBounds = newBounds;
        loadedZoom = responseZoom;
        requestedBounds = new double[]{west, south, east, north};

        // A running load at this zoom that already covers enough of the viewport is kept.
        if (hasPendingWork() && activeZoom == responseZoom) {
            double[] viewport = new double[]{west, south, east, north};
            // Kept when the in-flight area overlaps at least half the viewport's area and is no
            // more than four times that area.
            if (pendingBounds != null
                && CompatUtil.intersectionArea(pendingBounds, viewport) >= CompatUtil.area(viewport) * 0.5
                && CompatUtil.area(pendingBounds) <= CompatUtil.area(viewport) * 4.0) {
                return;
            }
        }

        // Reuse needs no running work, no error, the same fetch zoom, a load under 120 s old whose
        // area is at most four times the new fetch area, and the viewport wholly inside it.
        if (!hasPendingWork() && !hasError && loadedBounds != null && fetchedZoom == responseZoom
            && (loadedBounds[3] - loadedBounds[1]) * (loadedBounds[2] - loadedBounds[0])
            <= (newBounds[3] - newBounds[1]) * (newBounds[2] - newBounds[0]) * 4.0
            && SystemClock.elapsedRealtime() - lastLoadTime < 120000
            && west >= loadedBounds[0] && south >= loadedBounds[1]
            && east <= loadedBounds[2] && north <= loadedBounds[3]) {
            // The counter is still incremented, so a late response is discarded.
            requestCounter++;
            handler.removeCallbacks(loadRunnable);
            scheduledTime = Long.MAX_VALUE;
            cancelPending();
            failureCount = 0;
            return;
        }

        requestCounter++;
        cancelPending();
        failureCount = 0;
        // Before start nothing is posted; start then loads because currentBounds is set.
        if (started) scheduleLoad(300);
    }

    public void processResponse(ResponseApplier fetch, HashMap structureKeys, int fromZoomLevel) {
        ArrayDeque structureTiles = new ArrayDeque();
        // Structure tiles are gathered only for fetches at zoom 15 or above, at fromZoomLevel
        // minus one clamped to 16–20: 18 gives 17 and 22 gives 20.
        if (fetch.zoom >= 15) {
            int structureZoom = Math.max(16,
                Math.min(20, fromZoomLevel - 1));
            structureTiles.addAll(MapHelper
                .computeTileCover(fetch.bounds, structureZoom, 16).tiles());
        }
        int[] nextFetchIndex = new int[1];
        String version = (String) structureKeys.get("version");
        new DetailsFetchTask(this, fetch, nextFetchIndex, structureTiles, version,
            structureKeys).run();
    }

    public NetworkState currentNetworkState() {
        if (connectivityManager == null) return NetworkState.DISCONNECTED;
        try {
            Network current = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = current == null
                ? null
                : connectivityManager.getNetworkCapabilities(current);
            // Online requires the internet capability. The unmetered flag comes from the not-metered
            // capability, and the Network is kept only when online.
            boolean online = capabilities != null && capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET);
            return new NetworkState(online ? current : null, online, online
                && capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
        } catch (SecurityException ignored) {
            return NetworkState.DISCONNECTED;
        }
    }

    public void scheduleLoad(long delay) {

        // The delay is raised to the remaining backoff, and a load is posted only if it falls due
        // earlier than the queued one. With the backoff ending in 5000 ms, scheduleLoad(0) posts
        // at 5000 ms, and a following scheduleLoad(300) changes nothing.
        delay = Math.max(delay, Math.max(0, backoffUntil - SystemClock.uptimeMillis()));
        long dueTime = SystemClock.uptimeMillis() + delay;
        if (dueTime >= scheduledTime) return;
        handler.removeCallbacks(loadRunnable);
        scheduledTime = dueTime;
        handler.postDelayed(loadRunnable, delay);
    }

    public void setFilter(RouteBand routeBand) {
        checkMainThread();
        // Only region mode reacts, and only to a different band, so repeating the current filter
        // causes no rebuild.
        if (regionLoader != null && regionLoader.roadIndex != routeBand) {
            regionLoader.roadIndex = routeBand;
            regionLoader.generation += 1L;
            regionLoader.updateTileCover(true);
            regionLoader.requestDetailPrefetch();
            regionLoader.scheduleRefresh();
            regionLoader.refreshTiles();
        }
    }

    /** Brings the offline-display state the listener shows up to date. */
    public void updateIndicators() {
        if (regionLoader != null) regionLoader.refreshView();
    }

    public void setSuspended(boolean suspended) {
        checkMainThread();
        if (regionLoader != null && regionLoader.paused != suspended) {
            regionLoader.paused = suspended;
            if (!suspended && regionLoader.dirty && !regionLoader.scheduling) {
                regionLoader.dispatchMerge();
            }
            regionLoader.refreshTiles();
        }
    }

    public void start() {
        checkMainThread();
        // A second call does nothing; the timeout task is posted 15 s after the first.
        if (started) return;
        started = true;
        handler.postDelayed(timeoutRunnable, 15000);


        connectivityManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A first start has no earlier snapshot, so this is false; a start after stop can report a
        // switch of network.
        boolean networkChanged = updateNetwork();
        if (regionLoader != null) {

            if (networkChanged) {
                regionLoader.pendingTiles.clear();
                regionLoader.refreshTiles();
            }
            regionLoader.started = true;
            regionLoader.handler.removeCallbacks(regionLoader.secondaryCallback);
            regionLoader.handler.postDelayed(regionLoader.secondaryCallback, 15000);
            long aroundMs = SystemClock.elapsedRealtime();
            // Tiles refresh at once only when work was deferred, the token stays valid beyond 5 s
            // more, and at least one cached tile is fresh.
            if (regionLoader.dirty && regionLoader.client.getTokenExpiry() > System.currentTimeMillis() + 5000
                && regionLoader.activeTiles.keySet().stream()
                .anyMatch(new FreshnessPredicate(regionLoader, aroundMs))) regionLoader.scheduleRefresh();
            regionLoader.resultExpiryTask.run();
            if (regionLoader.lastResult != null) regionLoader.scheduleViewportRetry();
            regionLoader.requestDetailPrefetch();
            regionLoader.refreshTiles();
        } else if (networkChanged && hasError) {
            failureCount = 0;
        }

        networkCallback = new NetworkWatcher(1, this);
        try {
            // API 24 and later follow the default network; older releases watch any network with
            // internet. If registration throws, the callback is dropped so stop skips
            // unregistering it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
            } else {
                connectivityManager.registerNetworkCallback(
                    new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build(), networkCallback);
            }
        } catch (RuntimeException ignored) {
            networkCallback = null;
        }
        if (currentBounds != null) scheduleLoad(0);
    }

    public void stop() {
        // Checked before checkMainThread, so stop after close returns without throwing.
        if (closed) return;
        checkMainThread();
        started = false;
        // The counter bump makes responses in flight stale. Clearing all handler messages drops
        // queued loads and the timeout, and the reset scheduledTime lets a later start post again.
        requestCounter++;
        handler.removeCallbacksAndMessages(null);
        scheduledTime = Long.MAX_VALUE;
        cancelPending();
        if (regionLoader != null) {
            regionLoader.stopAll();
        }
        if (connectivityManager != null && networkCallback != null)
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {
            }
        networkCallback = null;
        connectivityManager = null;
    }

    public boolean updateNetwork() {
        NetworkState state = currentNetworkState();


        NetworkState oldState = networkState;
        networkState = state;
        // enabled is assigned only when an offline store exists, and the offline region loads only
        // when the state is not connected.
        if (regionLoader != null && regionLoader.offlineStore != null
            && !(regionLoader.enabled = state.connected)) regionLoader.requestDetailPrefetch();
        // True only with an earlier snapshot and a current network that differs from it or newly
        // has the unmetered flag.
        return oldState != null && state.network != null && (!state.network.equals(
            oldState.network) || state.unmetered && !oldState.unmetered);
    }

    @Override
    public void close() {
        if (closed) return;
        // stop runs while closed is still false, because stop returns early once it is set.
        stop();
        if (regionLoader != null) {
            regionLoader.close();
        }
        closed = true;
        currentBounds = null;
        loadedBounds = null;
        data = null;
        ((LinkedHashMap) cacheMap.store).clear();
        cacheMap.weight = 0;
        ((ArrayList) cacheQueue.store).clear();
        cacheQueue.weight = 0;
    }

    public void cancelPending() {

        if (pendingTask != null) pendingTask.cancel();
        if (secondaryTask != null) secondaryTask.cancel();
        pendingTask = null;
        secondaryTask = null;
        for (CancelToken token : (ArrayList<CancelToken>) tasks) token.cancel();
        tasks.clear();
    }

    public void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Call viewport loader on main thread");
        if (closed) throw new IllegalStateException("Viewport loader closed");
    }

    public boolean isCurrent(long requestId) {
        // An id is current only while started, not closed, and no later request has incremented
        // the counter.
        return started && !closed && requestId == requestCounter;
    }

    public void onLoadError(ServiceException serviceException) {
        hasError = true;
        // The counter is bumped before the listener runs; if the listener stops, closes or starts
        // a new request, isCurrent fails and no retry is scheduled.
        long generation = ++requestCounter;
        cancelPending();
        listener.onError(serviceException);
        if (!isCurrent(generation)) return;
        // Rate limits wait for the server's delay; transient failures retry with exponential backoff.
        if (serviceException.httpStatus == 429) {
            // A negative retry-after waits 60 s, and any value is raised to at least 1 s, so 200
            // ms becomes 1000 ms. Clearing scheduledTime makes scheduleLoad(0) replace a sooner
            // queued load.
            backoffUntil = SystemClock.uptimeMillis()
                + Math.max(1000,
                serviceException.retryAfterMillis < 0
                    ? 60000
                    : serviceException.retryAfterMillis);
            handler.removeCallbacks(loadRunnable);
            scheduledTime = Long.MAX_VALUE;
            scheduleLoad(0);
        } else if (serviceException.statusCode == 2001
            || "CLIENT_BUSY".equals(serviceException.errorCode) || "HTTP_ERROR".equals(
            serviceException.errorCode) && serviceException.getMessage().contains("503")) {
            // HTTP_ERROR counts only with 503 in its message, and other errors are not retried.
            // Delays double from 2 s as failures add up: 2, 4, 8, 16 s, then 32 s capped to 30 s.
            scheduleLoad(Math.min(30000, 2000L << Math.min(failureCount++, 4)));
        }
    }

    public boolean hasPendingWork() {
        return pendingTask != null || secondaryTask != null || !tasks.isEmpty();
    }

}
