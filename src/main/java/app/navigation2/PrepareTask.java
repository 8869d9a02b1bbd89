/*
 * Delivers a prepared style result for a RouteLoader, but only if the map state it was built for
 * is still current. It first clears the loader's busy flag. It then drops stale work by comparing
 * its token with mapStateVersion and the fragment's map instance, database and controller. A route
 * result is parked as the loader's secondary style consumer. Any other result builds a
 * StyleReadyConsumer, may report a provisional result at once, and queues a ReleaseTask plus an
 * optional JourneyTask with the camera animator. Every exit path ends with loader.flush() so the
 * next pending load can start.
 */
package app.navigation2;

import cn.zalleno.mapsdk.internal.CacheSnapshot;
import cn.zalleno.mapsdk.internal.CartographicLabelView;
import cn.zalleno.mapsdk.internal.MapDataDatabase;
import cn.zalleno.mapsdk.internal.ThrottleController;
import app.offline.OfflineMapCache;
import app.maps.core.MapServiceClient;
import app.examples.menu.ReleaseTask;

import java.util.function.BiConsumer;

import org.maplibre.android.maps.Style;

public final class PrepareTask implements Runnable {
    public final RouteLoader loader;
    /**
     * The mapStateVersion value captured when the task was built; any increment since then makes
     * run discard the task.
     */
    public final long token;
    public final MapDataDatabase expectedSource;
    public final MapServiceClient callback;
    public final boolean isRoute;
    /**
     * Stored as a raw BiConsumer and cast back to StyleReadyListener wherever run uses it.
     */
    public final BiConsumer consumer;
    public final Style style;
    public final StyleCallback styleCallback;
    public final boolean keepOpen;
    public final boolean forceRefresh;
    public final CacheSnapshot options;
    public final String cacheKey;
    public final OfflineMapCache listener;
    public final CartographicLabelView requestParams;

    public PrepareTask(RouteLoader loader, long token, MapDataDatabase expectedSource, MapServiceClient callback,
                boolean isRoute, StyleReadyListener consumer, Style style, StyleCallback styleCallback,
                boolean keepOpen, boolean forceRefresh, CacheSnapshot options, String cacheKey,
                OfflineMapCache listener, CartographicLabelView requestParams) {
        this.loader = loader;
        this.token = token;
        this.expectedSource = expectedSource;
        this.callback = callback;
        this.isRoute = isRoute;
        this.consumer = consumer;
        this.style = style;
        this.styleCallback = styleCallback;
        this.keepOpen = keepOpen;
        this.forceRefresh = forceRefresh;
        this.options = options;
        this.cacheKey = cacheKey;
        this.listener = listener;
        this.requestParams = requestParams;
    }

    @Override
    public final void run() {
    	// Cleared before the staleness check so every flush() below, including the one on the
    	// stale path, can start the next pending load; flush does nothing while busy is set.
    	loader.busy = false;
        NavigationFragment fragment = loader.mapController;
        if (token != fragment.mapStateVersion.get() || fragment.mapInstance == null
                || fragment.mapDatabase != expectedSource || fragment.mapController != callback) {
            loader.flush();
            return;
        }
        if (isRoute) {
            // notifyStyleReady only calls callbackB once secondaryReady is set; until then this
            // consumer waits for a later notifyStyleReady call.
            loader.callbackB = new StyleConsumer(loader, token, (StyleReadyListener) consumer, 1);
            loader.notifyStyleReady();
            loader.flush();
            return;
        }

        StyleCallback styleCallback = this.styleCallback;
        StyleReadyListener readyListener = (StyleReadyListener) consumer;
        Style style = this.style;
        StyleReadyConsumer styleReady = new StyleReadyConsumer(loader, token, style, styleCallback, readyListener);
        boolean paused = fragment.paused;
        boolean forceRefresh = this.forceRefresh;
        ThrottleController throttle = fragment.lifecycleHelper;
        
        // While neither paused nor throttled, keepOpen reports false and ends without scheduling
        // anything. Otherwise a provisional true is reported at once unless forceRefresh; the
        // scheduled task (ReleaseTask 4) then completes with false.
        if (!paused && !throttle.active) {
            if (keepOpen) {
                styleReady.accept(false);
                loader.flush();
                return;
            }
            if (!forceRefresh) {
                styleReady.accept(true);
            }
        }

        // 计算是否需要创建 JourneyTask
        boolean active = fragment.isNavigating || throttle.paused;
        JourneyTask journey = null;
        if (options != null || active) {
            journey = new JourneyTask(loader, token, style, active,
                    cacheKey, options, listener, expectedSource, requestParams, 0);
        }

        ReleaseTask task = new ReleaseTask(4, styleReady);
        // The animator receives the ReleaseTask, the possibly null journey and forceRefresh
        // together.
        fragment.cameraAnimator.request(task, journey, forceRefresh);
        loader.flush();
    }

}
