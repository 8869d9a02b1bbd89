/*
 * Works out which map tiles, in a roads layer and a details layer, the current viewport needs,
 * fetches them through the map service client, and merges the cached layers into one publication
 * for the listener. Control runs from updateViewport, which predicts the bounds ahead of a pan, to
 * updateTileCover, which rebuilds the active and pending tile sets, then to sortTiles and
 * refreshTiles, which submit at most four requests with per-key backoff. scheduleRefresh posts a
 * delayed merge, and dispatchMerge hands the chosen layers to ioExecutor. When an API key is
 * available, an offline store and preferences, named by a hash of the scope and key, hold a
 * versioned snapshot and load regions on their own executor. Mutable state is changed through
 * main-looper handlers, and epoch and generation values are captured at each submit and passed to
 * the background tasks.
 */
package app.map3;

import app.compat2.CompatUtil;
import app.compat2.MapUtils;
import app.examples.menu.DispatchConsumer;
import app.geo.MapHelper;
import app.input.CallbackDispatcher;
import app.location.ResultRelay;
import app.maps.core.BaseSingleton;
import app.maps.core.CancelToken;
import app.maps.core.DispatchTask;
import app.maps.core.MapServiceClient;
import app.maps.core.ServiceException;
import app.navigation.NavigationHelper;
import app.navigation2.DeferredTask;
import app.navigation2.FilterPredicate;
import app.navigation2.NamedThreadFactory;
import app.navigation2.PoiRequest;
import app.navigation4.RequestFactory;
import app.offline.OfflineMapCache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import cn.zalleno.mapsdk.internal.MarkerArt;
import cn.zalleno.mapsdk.internal.MatchRank;
import cn.zalleno.mapsdk.internal.SortKeyFunction;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AutoCloseable: close() stops all requests, empties the tile cache and shuts down the
 * executors, and the closed flag makes later viewport, tile and publication calls return early.
 */
public final class RoadTileManager implements AutoCloseable {
    /**
     * Delay before detailTask runs once requestDetailPrefetch finds the visible roads and
     * published details loaded.
     */
    private static final long EXPIRY_VIEWPORT_RETRY_MILLIS = 1_500L;
    /**
     * saveSnapshot skips a save when the same key and covering bounds were saved less than this
     * many milliseconds ago.
     */
    private static final long OFFLINE_SNAPSHOT_REFRESH_MILLIS = 60_000L;
    /**
     * A pan must move the view centre by more than this fraction of the view width or height
     * before the prefetch bounds are extended in that direction.
     */
    private static final double PREFETCH_INSET_RATIO = 0.025d;
    /**
     * Caps each prefetch extension at half the current view width or height.
     */
    private static final double PREFETCH_MAX_LAG_RATIO = 0.5d;
    /**
     * Divided by the pan duration in milliseconds, with a floor of 80, to get the lead multiplier:
     * 200 ms gives 2.1 and anything under 80 ms gives 5.25.
     */
    private static final double PREFETCH_REFERENCE_SPEED = 420d;

    /**
     * Road data that saveSnapshot hands to the offline store together with currentBounds and
     * currentKey.
     */
    public JSONObject snapshot;
    // The last merged roads that passed the coverage checks, even for another generation.
    public JSONObject pendingRoads;
    public double[] currentBounds;
    public double[] snapshotBounds; // The road area this snapshot is valid for
    /**
     * Compared with snapshotKey in saveSnapshot to decide whether the saved snapshot still
     * applies.
     */
    public int currentKey;
    public int snapshotKey;
    public long snapshotTime;
    public boolean snapshotDirty;
    public boolean detailPending;
    /**
     * Route band; while it is set, tiles are filtered to the route, offline region loads are
     * skipped and buildStatus emits no bounds.
     */
    public RouteBand roadIndex;
    public boolean routeFiltering;
    /**
     * Zoom-20 tile range around the viewport centre while a route touches the viewport, otherwise
     * null; a change in it forces a full tile rebuild.
     */
    public TileRange centerCover;
    // Tile covers that the active tile set was last built from.
    public TileRange roadCover;
    public TileRange detailCover;
    public TileRange detailCoverWide;
    public int roadZoom;
    public int detailZoom;
    /**
     * Non-null while the publication request is outstanding; submitPublication does nothing while
     * it is set.
     */
    public CancelToken publicationRequest;
    public JSONObject publication;
    public double[] viewport;
    public double[] tileBounds;
    public int zoom;
    public boolean offlineActive;
    public boolean started;
    public long offlineExpiry;
    public boolean closed;
    public boolean refreshScheduled;
    public boolean scheduling;
    /**
     * Bumped whenever the tile set changes or a background viewport leaves the covered area;
     * merges and region loads capture it at submit.
     */
    public long generation;
    public boolean dirty;
    public boolean loggedPending;
    public boolean paused;
    public boolean fetchingViewport;
    /**
     * Bumped by stopAll; every background task is given the value current at its submit.
     */
    public long epoch;
    public boolean fetchQueued;
    /**
     * elapsedRealtime until which refreshTiles submits nothing; raised by HTTP 429 errors.
     */
    public long rateLimitedUntil;
    public boolean interacting;
    public boolean viewportDirty;
    /**
     * 0 means no road retry window is open, -1 means roads were found so retrying is off, and a
     * positive value is the elapsedRealtime end of the window.
     */
    public long detailRetryAt;
    public double[] lastViewport;
    /**
     * Number of extra road retries granted by onTileError in the current cycle, capped at two.
     */
    public int retryCount;
    public RequestSpec lastResult;
    public CancelToken versionRequest;
    public long viewportTime;
    /** The viewport loader this manager loads for. */
    public ViewportLoader viewportLoader;
    /**
     * One thread at most, up to three queued tasks; when the queue is full the oldest queued task
     * is dropped for the new one, and the thread ends after 30 idle seconds.
     */
    public final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            0, 1, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(3),
            new NamedThreadFactory(15), new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Offline version read from preferences; usable only while versionExpires lies in the future.
     */
    public String version = "";
    public String pendingVersion = "";
    public String roadStamp = "";
    /**
     * Set to the stored version while tiles are fetched before the publication arrives; empty
     * otherwise, and clearVersionState resets it.
     */
    public String cachedVersion = "";
    /**
     * Trimmed to the in-flight keys when the stored version starts being used, and cleared by
     * clearVersionState.
     */
    public final LinkedHashMap<String, Runnable> pendingKeys = new LinkedHashMap<>();
    public final ViewportTask offlineExpiryTask = new ViewportTask(this, 0);
    public long loadedAt = -1L;
    public boolean enabled = true;
    public long loadedGeneration = -1L;
    /**
     * Carries the retry, expiry, refresh and detail tasks; stopAll removes everything posted to
     * it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Handler delayHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs the RoadsMerger tasks that dispatchMerge builds.
     */
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(16));
    public final AreaCache tileCache = new AreaCache();
    public final MarkerArt lock = new MarkerArt(13);
    /**
     * Keyed by CacheKey.key and rebuilt by updateTileCover, road tiles first, then detail tiles.
     */
    public final LinkedHashMap<String, CacheKey> activeTiles = new LinkedHashMap<>();
    /**
     * One cancel token per key with a request in flight; refreshTiles keeps at most four.
     */
    public final HashMap<String, CancelToken> inFlight = new HashMap<>();
    // Stamps that identify the current request for each in-flight key.
    public final HashMap<String, Object> inFlightTokens = new HashMap<>();
    /**
     * A tile whose key is here is replaced by its subdivided children in addActiveTile and is not
     * added as a pending tile.
     */
    public final HashSet<String> failedKeys = new HashSet<>();
    /**
     * elapsedRealtime per key before which the key is not requested again; Long.MAX_VALUE marks
     * errors without a retry delay, and the empty key is the publication request.
     */
    public final HashMap<String, Long> backoffUntil = new HashMap<>();
    /**
     * Neighbour tiles around the active set, fetched as prefetch only when the active tiles are
     * all fresh.
     */
    public final LinkedHashMap<String, CacheKey> pendingTiles = new LinkedHashMap<>();
    public final HashSet<String> retriedKeys = new HashSet<>();
    /**
     * Active and pending tiles in fetch order, replaced as a new list by each sortTiles call.
     */
    public List<CacheKey> sortedTiles = Collections.emptyList();
    public String pendingPubVersion = "";
    /**
     * Time for which expiryTask is currently posted; Long.MAX_VALUE means none is posted.
     */
    public long nextExpiry = Long.MAX_VALUE;
    public final ViewportTask retryTask = new ViewportTask(this, 0);
    /**
     * Read once at construction, so enabling the log tag later has no effect on this instance.
     */
    public final boolean tracing = Log.isLoggable("ZallenoRoadTiming", Log.DEBUG);
    public final ViewportTask resultExpiryTask = new ViewportTask(this, 1);
    public final ManagerCallback primaryCallback = new ManagerCallback(this, 0);
    public final ViewportTask detailTask = new ViewportTask(this, 2);
    public final ManagerCallback secondaryCallback = new ManagerCallback(this, 1);
    public final ViewportTask expiryTask = new ViewportTask(this, 3);
    public final String displayVersion;
    public final MapServiceClient client;
    public final ViewportListener listener;
    public final OfflineMapCache diskCache;
    public final NavigationHelper offlineStore;
    public final SharedPreferences prefs;
    public long versionExpires;
    public final ExecutorService offlineExecutor;

    public RoadTileManager(Context context, MapServiceClient tileClient,
                           ViewportListener viewportListener, boolean allowProviderMetadata,
                           String version) {
        displayVersion = Objects.requireNonNull(version);
        // An empty version is allowed; otherwise only 1 to 80 letters, digits, underscores and
        // hyphens pass.
        if (!displayVersion.isEmpty() && !displayVersion.matches("[a-zA-Z0-9_-]{1,80}")) {
            throw new IllegalArgumentException("Invalid display version");
        }
        // Each display version gets its own offline scope, because the suffix is only added for a
        // non-empty version.
        String persistentScope = tileClient.cacheKey()
                + (displayVersion.isEmpty() ? "" : "|display=" + displayVersion);
        client = tileClient;
        listener = viewportListener;
        diskCache = new OfflineMapCache(context.getCacheDir(), tileClient.cacheKey(), displayVersion);
        String key = "";
        // Without provider metadata, or with an empty API key, offline support stays off:
        // offlineStore, prefs and offlineExecutor remain null, and the offline methods check
        // offlineStore first.
        if (allowProviderMetadata) {
            key = BaseSingleton.getMetaDataString(context, "cn.zalleno.maps.API_KEY", "");
        }
        if (key.isEmpty()) {
            offlineExecutor = null;
            offlineStore = null;
            prefs = null;
        } else {
            String namespace;
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // Hashes scope, newline and key with SHA-256 into 64 lowercase hex characters, so
                // the store directory and preference file names do not contain the key itself.
                byte[] hash = digest.digest(
                        (persistentScope + '\n' + key).getBytes(StandardCharsets.UTF_8));
                StringBuilder text = new StringBuilder(hash.length * 2);
                for (byte value : hash) {
                    // Masks the signed byte to 0 to 255, then writes the high and low nibbles as
                    // two hex digits.
                    int item = value & 0xFF;
                    text.append(Character.forDigit(item >>> 4, 16));
                    text.append(Character.forDigit(item & 0xF, 16));
                }
                namespace = text.toString();
            } catch (java.security.NoSuchAlgorithmException exception) {
                // Java platforms are required to provide SHA-256, so this path is not expected to
                // run.
                throw new IllegalStateException(exception);
            }
            offlineStore = new NavigationHelper(
                    context.getNoBackupFilesDir(), namespace, displayVersion);
            prefs = context.getSharedPreferences("zalleno-offline-map-" + namespace, Context.MODE_PRIVATE);
            this.version = prefs.getString("version", "");
            versionExpires = prefs.getLong("expires", 0);
            // The road stamp is only read or created when the stored version has not yet expired.
            if (!this.version.isEmpty() && System.currentTimeMillis() < versionExpires) {
                loadRoadStamp();
            }
            offlineExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(17));
        }
    }

    /**
     * Coverage zoom defaults to 14; both zooms are capped at 14 before comparing. Coverage zoom 16
     * with view zoom 18 gives 14 and 14, a match, unless the result has filters: then roadZoomFor
     * gives 15 and 16 and the result is rejected.
     */
    public static boolean matchesCoverage(RequestSpec result, int zoom) {
        JSONObject coverage = result.json.optJSONObject("viewportCoverage");
        int coverageZoom = coverage == null ? 14 : coverage.optInt("zoom", 14);
        if (result.hasFilters && roadZoomFor(coverageZoom) != roadZoomFor(zoom)) {
            return false;
        }
        return Math.min(14, coverageZoom) == Math.min(14, zoom);
    }

    /**
     * Requires a bounds array and at least one requested tile in each of the roads and details
     * layers; unless allowIncomplete is true, each layer must also report complete.
     */
    public static boolean coverageComplete(JSONObject status, boolean allowIncomplete) {
        if (status.optJSONArray("bounds") == null) return false;
        for (String kind : new String[] {"roads", "details"}) {
            JSONObject layer = status.optJSONObject(kind);
            if (layer == null || layer.optInt("requested", 0) <= 0
                    || !allowIncomplete && !layer.optBoolean("complete", false)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Below 16 the zoom is clamped into 8 to 14, and from 16 it drops by one up to 16: 5 gives 8,
     * 15 gives 14, 16 gives 15, 17 and above give 16.
     */
    public static int roadZoomFor(int zoom) {
        if (zoom < 16) {
            return Math.max(8, Math.min(14, zoom));
        }
        return Math.min(16, zoom - 1);
    }

    /**
     * A road tile counts only while it intersects the visible viewport.
     */
    public static boolean isRoadTile(CacheKey tile) {
        return tile.intersectsRoute && tile.style.equals("roads");
    }

    /**
     * An empty active set returns false, so having no tiles is never treated as fully loaded.
     */
    public final boolean allActiveFresh() {
        if (activeTiles.isEmpty()) return false;
        long now = SystemClock.elapsedRealtime();
        for (String key : activeTiles.keySet()) {
            if (!tileCache.isFresh(now, key)) return false;
        }
        return true;
    }

    /**
     * Counts visible tiles per layer; three visible road tiles with two fresh give requested 3,
     * loaded 2, complete false. Bounds and zoom are written only when every visible tile has some
     * cache entry, both layers have visible tiles and no route is set.
     */
    public final JSONObject buildStatus(boolean complete) throws JSONException {
        JSONObject status = new JSONObject();
        long now = SystemClock.elapsedRealtime();
        if (!complete) {
            // When the caller passes false, the RoadFilter predicate over all active keys decides
            // completeness instead.
            complete = activeTiles.keySet().stream().allMatch(new RoadFilter(this, 2));
        }
        int requestZoom = 0;
        boolean available = true;
        for (String kind : new String[] {"roads", "details"}) {
            int requested = 0;
            int loaded = 0;
            for (CacheKey tile : activeTiles.values()) {
                if (tile.intersectsRoute && tile.style.equals(kind)) {
                    requested++;
                    if (tileCache.isFresh(now, tile.key)) {
                        loaded++;
                        continue;
                    }
                    // A stale entry still counts as available; only a tile with no entry at all
                    // clears the flag.
                    if (tileCache.get(tile.key) == null) available = false;
                }
            }
            status.put(kind, new JSONObject().put("requested", requested).put("loaded", loaded)
                    .put("complete", loaded == requested));
            available &= requested > 0;
        }
        if (available && roadIndex == null) {
            for (CacheKey tile : activeTiles.values()) {
                // While incomplete, only visible tiles set the alignment zoom.
                if (!complete && !tile.intersectsRoute) continue;
                requestZoom = Math.max(requestZoom, tile.tile.zoom);
            }
            // Complete data reports the predicted tile bounds, incomplete data the viewport,
            // aligned to the largest tile zoom found.
            status.put("bounds", new JSONArray(MapHelper.alignToTiles(
                    complete ? tileBounds : viewport, requestZoom)));
            status.put("zoom", zoom);
        }
        return status;
    }

    // Collects the cached layers to display, filling uncovered parts of the view with
    // cached road tiles that are not part of the active set.
    public final void dispatchMerge() {
        // Merges run only after start, while not paused, when something marked the state dirty and
        // no other merge is being prepared.
        if (!started || closed || !dirty || scheduling || paused) return;
        dirty = false;
        // Keeps scheduleRefresh from posting another merge; the early returns in this method clear
        // it again.
        scheduling = true;
        long epochAtSubmit = epoch;
        boolean complete = allActiveFresh();
        Set<String> active = activeTiles.keySet();
        // 16 and above map to 16, 14 and 15 map to 14, lower zooms stay as they are; the fallback
        // road keys are ordered by ZoomKeyDistance built from this value.
        int mergeZoom = zoom >= 16 ? 16 : zoom >= 14 ? 14 : zoom;
        double[] bounds = tileBounds;
        AreaCache cache = tileCache;
        ArrayList<JSONObject> layers = new ArrayList<>();
        ArrayList<double[]> claimed = new ArrayList<>();
        LinkedHashMap<String, CacheEntry> entries = cache.entries;
        double coverage = 0.0;
        // When every active tile is fresh, no fallback layers are gathered and claimed stays
        // empty.
        if (!complete) {
            ArrayList<double[]> activeRoads = new ArrayList<>();
            for (String key : active) {
                if (key.contains(":roads:")) {
                    CacheEntry entry = entries.get(key);
                    if (entry != null) activeRoads.add(entry.bounds);
                }
            }
            // The sorted copy gives a fixed key order and lets the loop read entries without
            // iterating the cache map itself.
            TreeSet<String> cachedKeys = new TreeSet<>(entries.keySet());
            ArrayList<String> fallbackRoads = new ArrayList<>();
            for (String key : cachedKeys) {
                if (!active.contains(key) && key.contains(":roads:")) fallbackRoads.add(key);
            }
            fallbackRoads.sort(Comparator.comparingInt(new ZoomKeyDistance(mergeZoom)));
            HashSet<String> chosen = new HashSet<>();
            for (String key : fallbackRoads) {
                CacheEntry entry = entries.get(key);
                JSONArray roads = entry.json.optJSONArray("roads");
                if (roads == null || roads.length() == 0) continue;
                double[] entryBounds = entry.bounds;
                // Bounds are west, south, east, north; this is the part of the cached tile inside
                // the predicted view.
                double[] overlap = {Math.max(entryBounds[0], bounds[0]), Math.max(entryBounds[1], bounds[1]),
                        Math.min(entryBounds[2], bounds[2]), Math.min(entryBounds[3], bounds[3])};
                if (overlap[0] >= overlap[2] || overlap[1] >= overlap[3]) continue;
                double covered = 0.0;
                for (double[] road : activeRoads) {
                    covered = CompatUtil.intersectionArea(overlap, road) + covered;
                }
                // Skip tiles whose part of the view is already covered by active roads.
                if (covered >= CompatUtil.area(overlap) * 0.999999999) continue;
                // First fit in sorted order: a fallback road tile overlapping one already chosen
                // is skipped, so chosen fallbacks do not overlap each other.
                boolean overlapsClaimed = false;
                for (double[] other : claimed) {
                    if (CompatUtil.intersectionArea(entryBounds, other) > 0.0) {
                        overlapsClaimed = true;
                        break;
                    }
                }
                if (!overlapsClaimed) {
                    claimed.add(entryBounds);
                    chosen.add(key);
                }
            }
            // Besides chosen fallback roads, any cached non-active detail entry that touches the
            // bounds is added.
            for (String key : cachedKeys) {
                if (active.contains(key)) continue;
                CacheEntry entry = entries.get(key);
                if (chosen.contains(key)
                        || key.contains(":details:") && AreaCache.intersects(entry.bounds, bounds)) {
                    layers.add(entry.json);
                }
            }
        }
        activeLoop:
        for (String key : new TreeSet<>(active)) {
            CacheEntry entry = entries.get(key);
            if (entry == null) continue;
            // An active road tile that overlaps a chosen fallback is left out, so two road layers
            // are not stacked over the same area.
            if (key.contains(":roads:")) {
                for (double[] other : claimed) {
                    if (CompatUtil.intersectionArea(entry.bounds, other) > 0.0) continue activeLoop;
                }
            }
            layers.add(entry.json);
        }
        // With nothing to merge, dirty is already false, so no merge follows until the next
        // scheduleRefresh.
        if (layers.isEmpty()) {
            scheduling = false;
            return;
        }
        // These values are copied now because the task runs on ioExecutor while the main thread
        // keeps changing the fields.
        RouteBand band = roadIndex;
        JSONObject publicationAtSubmit = publication;
        double[] viewBounds = tileBounds.clone();
        long generationAtSubmit = generation;
        int zoomAtSubmit = zoom;
        NavigationHelper store = offlineStore;
        if (store != null) coverage = roadCoverage();
        JSONObject status;
        try {
            status = buildStatus(complete);
        } catch (JSONException e) {
            scheduling = false;
            return;
        }
        // Offline bounds are passed only with a store, at zoom 8 or more, without a route and with
        // both layers complete; complete data uses the predicted bounds, incomplete data the
        // viewport.
        double[] offlineBounds = store != null && zoomAtSubmit >= 8 && band == null
                && coverageComplete(status, false)
                ? (complete ? viewBounds.clone() : viewport.clone()) : null;
        // The content version is looked up under the display version, or under the publication
        // version when no display version is set.
        long contentVersion = cache.versionFor(displayVersion.isEmpty() ? pendingPubVersion : displayVersion);
        RoadsMerger task = new RoadsMerger(this, layers, contentVersion, complete,
                publicationAtSubmit, status, viewBounds, band, epochAtSubmit, generationAtSubmit,
                zoomAtSubmit, coverage, offlineBounds);
        ioExecutor.execute(task);
    }

    /**
     * Requires prefs, so it is only reached with offline support on; a missing stamp is replaced
     * by a random UUID and written back with apply().
     */
    public final void loadRoadStamp() {
        SharedPreferences preferences = prefs;
        if ((roadStamp = preferences.getString("roadStamp", "")).isEmpty()) {
            roadStamp = UUID.randomUUID().toString();
            preferences.edit().putString("roadStamp", roadStamp).apply();
        }
    }

    /**
     * Errors arriving after stopAll or close are ignored.
     */
    public final void onTileError(String key, ServiceException e) {
        if (!started || closed) return;
        // A rejected token drops the stored offline version and its data before the listener hears
        // of the error.
        if (e.isTokenRejected()) resetState();
        listener.onError(e);
        long retryDelay = MapUtils.getRetryDelay(e);
        // A retriable error, other than a rejected token, also asks for an offline region load
        // with a disk freshness check.
        if (retryDelay >= 0 && !e.isTokenRejected()) submitRegionLoad(true);
        if (retryDelay < 0) {
            // A negative retry delay bars the key until its backoff entry is removed by
            // updateTileCover.
            backoffUntil.put(key, Long.MAX_VALUE);
        } else {
            long now = SystemClock.elapsedRealtime();
            long until = now + retryDelay;
            if (e.httpStatus == 429) {
                // The later of the current and new limit wins, so a shorter delay cannot shorten a
                // running rate limit.
                rateLimitedUntil = Math.max(rateLimitedUntil, until);
            }
            backoffUntil.put(key, until);
            var tile = activeTiles.get(key);
            int code = e.statusCode;
            // A visible road tile failing with 2001 during the retry window is retried at most twice.
            if (now < detailRetryAt && retryCount < 2 && tile != null && isRoadTile(tile)
                    && code == 2001) {
                retryCount++;
                // With a 1000 ms retry delay, retryTask is reposted in 4200 ms and the retry
                // window is stretched to end at the same time.
                var retry = retryDelay + 3200L;
                detailRetryAt = now + retry;
                handler.removeCallbacks(retryTask);
                handler.postDelayed(retryTask, retry);
            }
            if (code != 2002) {
                rescheduleExpiry(now);
            }
        }
    }

    public final void updateViewport(double west, double south, double east, double north,
                                     int newZoom) {
        // Spans over 8 degrees in either direction are dropped without updating any state.
        if (east - west > 8 || north - south > 8) return;
        var bounds = new double[] {west, south, east, north};
        // No previous viewport, or no overlapping area with it, counts as a jump.
        var jumped = viewport == null || CompatUtil.intersectionArea(viewport,
                bounds) == 0;
        var retry = retryTask;
        // With offline support, an interacting or disabled map only records the viewport;
        // viewportDirty makes refreshTiles rerun the full update later.
        var backgroundModeChanged = offlineStore != null && (interacting || !enabled);
        if (backgroundModeChanged) {
            if (jumped) {
                detailRetryAt = 0;
                retryCount = 0;
                handler.removeCallbacks(retry);
            }
            // Zooms are capped at 14 here, so moving between 15 and 17 is not a published zoom
            // change.
            var publishedZoomChanged = Math.min(14, zoom) != Math.min(14, newZoom);
            viewport = bounds;
            zoom = newZoom;
            viewportTime = 0;
            viewportDirty = true;
            refreshView();
            if (!interacting) {
                // A view still inside the last region-load bounds or the last result bounds at the
                // same published zoom needs no new generation.
                if (!publishedZoomChanged
                        && (CompatUtil.boundsContain(lastViewport, bounds)
                            || (lastResult != null && NavigationHelper.boundsContain(
                                lastResult.bounds, bounds)))) {
                    return;
                }
                generation++;
                requestDetailPrefetch();
            }
            return;
        }
        // The normal path computes prefetch bounds and rebuilds the tile cover.
        viewportDirty = false;
        var oldViewport = viewport;
        var oldTileBounds = tileBounds;
        var oldZoom = zoom;
        var moveTime = SystemClock.elapsedRealtime();
        viewport = bounds;
        zoom = newZoom;
        var sameZoom = newZoom == oldZoom;
        // Pan prediction needs the same zoom and a previous timed update; viewportTime is reset to
        // 0 by stopAll and by background updates.
        var previous = sameZoom && viewportTime != 0 ? oldViewport : null;
        var duration = moveTime - viewportTime;
        // Prediction starts from CompatUtil.expandBounds of the new viewport, and only the side
        // the pan moves toward is extended.
        var predicted = CompatUtil.expandBounds(bounds[0], bounds[1],
                bounds[2], bounds[3]);
        // Extend the prefetch bounds in the direction of a fast pan.
        if (previous != null && duration > 0 && duration <= 450) {
            var currentWidth = bounds[2] - bounds[0];
            var currentHeight = bounds[3] - bounds[1];
            var widthRatio = (previous[2] - previous[0]) / currentWidth;
            var heightRatio = (previous[3] - previous[1]) / currentHeight;
            // Width and height must stay within 0.85 to 1.18 of the previous view, so zoom
            // gestures are not read as pans.
            if (!(widthRatio < 0.85) && !(widthRatio > 1.18)
                    && !(heightRatio < 0.85) && !(heightRatio > 1.18)) {
                var dx = 0.5 * (bounds[0] + bounds[2]
                        - previous[0] - previous[2]);
                var dy = 0.5 * (bounds[1] + bounds[3]
                        - previous[1] - previous[3]);
                // A jump larger than one full view width or height is not extrapolated.
                if (!(Math.abs(dx) > currentWidth) && !(Math.abs(dy) > currentHeight)) {
                    // At 200 ms the lead is 2.1, so an eastward move of 0.1 widths extends the
                    // east edge by 0.21 widths; at 50 ms the lead is 5.25, and 0.2 widths would
                    // give 1.05 but is capped at 0.5.
                    var lead = PREFETCH_REFERENCE_SPEED / Math.max(80, duration);
                    if (dx < -PREFETCH_INSET_RATIO * currentWidth) {
                        // Extended edges are clamped to longitude ±180 and latitude ±85.
                        predicted[0] = Math.max(-180d,
                                predicted[0] - Math.min(PREFETCH_MAX_LAG_RATIO * currentWidth,
                                        -dx * lead));
                    }
                    if (dx > PREFETCH_INSET_RATIO * currentWidth) {
                        predicted[2] = Math.min(180d, predicted[2]
                                + Math.min(PREFETCH_MAX_LAG_RATIO * currentWidth, dx * lead));
                    }
                    if (dy < -PREFETCH_INSET_RATIO * currentHeight) {
                        predicted[1] = Math.max(-85d,
                                predicted[1] - Math.min(PREFETCH_MAX_LAG_RATIO * currentHeight,
                                        -dy * lead));
                    }
                    if (dy > PREFETCH_INSET_RATIO * currentHeight) {
                        predicted[3] = Math.min(85d, predicted[3]
                                + Math.min(PREFETCH_MAX_LAG_RATIO * currentHeight, dy * lead));
                    }
                }
            }
        }
        tileBounds = predicted;
        final boolean tilesChanged;
        try {
            // An IllegalArgumentException from the cover computation restores the previous
            // viewport, bounds and zoom and reports VIEWPORT_TOO_LARGE without fetching.
            tilesChanged = updateTileCover(false);
        } catch (IllegalArgumentException tooLarge) {
            viewport = oldViewport;
            tileBounds = oldTileBounds;
            zoom = oldZoom;
            listener.onError(new ServiceException(2003, "VIEWPORT_TOO_LARGE",
                    tooLarge.getMessage(), ""));
            return;
        }
        // A jump to a disjoint viewport restarts the road retry cycle.
        if (jumped) {
            detailRetryAt = 0;
            retryCount = 0;
            handler.removeCallbacks(retry);
        }
        // Recorded only after a successful cover update, as the start time for the next pan
        // prediction.
        viewportTime = moveTime;
        if (tilesChanged) {
            generation++;
            requestDetailPrefetch();
            scheduleRefresh();
        }
        // Runs on every successful update so visibility changes can start new fetches even when
        // the tile set is unchanged.
        refreshTiles();
    }

    public final boolean hasDetailAtZoom() {
        // Below zoom 14 this is false whatever the tiles are.
        return zoom >= 14 && activeTiles.values().stream().anyMatch(new RoadFilter(this, 1));
    }

    /**
     * Needs a non-null viewport; the cosine of the centre latitude is handed to DistanceToCenter.
     */
    public final void sortTiles() {
        ArrayList<CacheKey> tiles = new ArrayList<>(activeTiles.values());
        tiles.addAll(pendingTiles.values());
        double centerLon = (viewport[0] + viewport[2]) * 0.5;
        double centerLat = (viewport[1] + viewport[3]) * 0.5;
        double cos = Math.cos(Math.toRadians(centerLat));
        // Visible tiles first, then road tiles before detail tiles, then by distance to the centre.
        tiles.sort(Comparator.comparingInt((CacheKey tile) -> tile.intersectsRoute ? 0 : 1)
                .thenComparingInt(new SortKeyFunction(7))
                .thenComparingDouble(new DistanceToCenter(centerLon, cos, centerLat)));
        // At detail zooms the first visible detail tile follows the first road tile.
        if (zoom >= 14 && !tiles.isEmpty() && tiles.get(0).style.equals("roads")) {
            for (int i = 1; i < tiles.size() && tiles.get(i).intersectsRoute; i++) {
                if (tiles.get(i).style.equals("details")) {
                    // Moves the first visible detail tile to index 1, so [road, road, detail]
                    // becomes [road, detail, road]; the search stops at the first tile that is not
                    // visible.
                    tiles.add(1, tiles.remove(i));
                    break;
                }
            }
        }
        sortedTiles = tiles;
    }

    public final void saveSnapshot() {
        long now = System.currentTimeMillis();
        // Saves only with offline support, with snapshot data, when the publication version equals
        // the stored version, and before that version expires.
        if (offlineStore != null && snapshot != null && pendingPubVersion.equals(version)
                && now < versionExpires) {
            if (snapshotBounds != null && snapshotKey == currentKey
                    && NavigationHelper.boundsContain(snapshotBounds, currentBounds)
                    && now - snapshotTime < OFFLINE_SNAPSHOT_REFRESH_MILLIS) {
                return;
            }
            String savedVersion = version;
            JSONObject saved = snapshot;
            double[] savedBounds = snapshotBounds = currentBounds;
            snapshotKey = currentKey;
            snapshotTime = now;
            // The save runs on offlineExecutor with the version, bounds and data taken at this
            // moment.
            DeferredTask task = new DeferredTask(this, savedVersion, savedBounds, saved, now);
            offlineExecutor.execute(task);
        }
    }

    // Cancels lower-priority requests when visible tiles are waiting for a request slot.
    public final void evictDisplaced() {
        if (inFlight.isEmpty()) return;
        // The budget is 4 request slots, or 2 while fetching with the stored version before the
        // publication arrives.
        var missBudget = cachedVersion.isEmpty() ? 4 : 2;
        var missing = 0;
        for (var tile : activeTiles.values()) {
            if (tile.intersectsRoute && tileCache.get(tile.key) == null
                    && !inFlight.containsKey(tile.key)) missing++;
        }
        // With budget 4, three requests in flight and two missing visible tiles, 2 is more than 1,
        // so one slot is freed below.
        if (missing <= missBudget - inFlight.size()) return;
        var contenders = new TreeMap<String, Integer>();
        for (var key : inFlight.keySet()) {
            var tile = activeTiles.get(key);
            // Priority 2 is a key no longer active, 1 an active tile off screen, 0 a visible tile;
            // the TreeMap orders keys within a priority.
            contenders.put(key, tile == null ? 2 : tile.intersectsRoute ? 0 : 1);
        }
        // In the example above, min(2, 4) minus (4 minus 3) gives 1 request to cancel, taken from
        // priority 2 first.
        var target = Math.min(missing, missBudget) - (missBudget - contenders.size());
        var stale = Collections.<String>emptyList();
        if (target > 0) {
            stale = new ArrayList<>();
            // Visible tiles (priority 0) are never displaced.
            for (var priority = 2; priority > 0; priority--) {
                for (var item : contenders.entrySet()) {
                    if (item.getValue() != priority) continue;
                    stale.add(item.getKey());
                    if (stale.size() == target) break;
                }
                if (stale.size() == target) break;
            }
        }
        for (var key : stale) {
            traceLog("displaced", key);
            // The token is removed with the request so inFlightTokens and inFlight keep the same
            // keys.
            inFlightTokens.remove(key);
            inFlight.remove(key).cancel();
        }
    }

    public final void refreshTiles() {
        // Offline availability is updated even when fetching is not possible.
        refreshView();
        if (!started || closed || viewport == null || interacting
                || !enabled) return;
        if (viewportDirty) {
            // updateViewport clears viewportDirty and calls refreshTiles again, so this pass ends
            // here.
            updateViewport(viewport[0], viewport[1], viewport[2], viewport[3],
                    zoom);
            return;
        }

        long now = SystemClock.elapsedRealtime();
        // The expiry task is reposted for the earliest backoff or rate limit end, so a later pass
        // resumes fetching.
        rescheduleExpiry(now);

        // Skip fetching when rate limited
        if (now < rateLimitedUntil) return;
        boolean awaitingPublication = pendingPubVersion.isEmpty();
        if (awaitingPublication) {
            // onStart is sent once per loading cycle; loggedPending is cleared when the active
            // tiles all become fresh.
            if (!loggedPending) {
                loggedPending = true;
                listener.onStart();
            }
            submitPublication();
            // Until the publication arrives, only the stored offline version may be fetched.
            if (publicationRequest == null || offlineStore == null
                    || zoom < 14 || roadIndex != null
                    || version.isEmpty() || versionExpires <= System.currentTimeMillis()
                    || !version.equals(prefs.getString("version", ""))) return;
            // From here the pass fetches with the stored version; pendingKeys keeps only keys
            // still in flight.
            cachedVersion = version;
            pendingKeys.keySet().retainAll(inFlight.keySet());
        }
        // A missing or expired stored version triggers a version fetch once the publication is
        // known.
        if (!awaitingPublication && (version.isEmpty()
                || versionExpires <= System.currentTimeMillis())) fetchPublication();

        // Retry the viewport road request when no road data is loaded.
        var detailRetry = false;
        // Road retries run at zoom 14 and above without a route, when no window is open yet or the
        // current window has not ended; -1 disables them.
        if (!awaitingPublication && zoom >= 14 && roadIndex == null
                && detailRetryAt >= 0 && (detailRetryAt <= 0 || now < detailRetryAt)) {
            var result = lastResult;
            var covered = result != null && matchesCoverage(result, zoom)
                    && System.currentTimeMillis() < result.version
                    && NavigationHelper.boundsContain(result.bounds, viewport);
            if (!covered) {
                var roadsLoaded = false;
                var missingRoad = false;
                for (var tile : activeTiles.values()) {
                    if (isRoadTile(tile)) {
                        var key = tile.key;
                        var entry = tileCache.get(key);
                        var features = entry == null ? null : entry.json.optJSONArray("roads");
                        if (features != null && features.length() > 0) {
                            // Any visible road tile with road features ends retrying until a jump,
                            // stopAll or a later reset sets detailRetryAt back to 0.
                            detailRetryAt = -1;
                            handler.removeCallbacks(retryTask);
                            roadsLoaded = true;
                            break;
                        }
                        if (entry == null && now >= backoffUntil.getOrDefault(key, 0L)) {
                            missingRoad = true;
                        }
                    }
                }
                if (!roadsLoaded && missingRoad) {
                    // The first missing road opens a 3200 ms window and posts retryTask for its
                    // end.
                    if (detailRetryAt == 0) {
                        detailRetryAt = now + 3200L;
                        handler.removeCallbacks(retryTask);
                        handler.postDelayed(retryTask, 3200L);
                    }
                    detailRetry = true;
                }
            }
        }
        // Visible tiles that are neither loaded nor requested go first.
        List<CacheKey> tiles;
        // With four requests in flight the loop below breaks at once, so reordering is skipped.
        if (inFlight.size() >= 4) tiles = sortedTiles;
        else {
            List<CacheKey> displayTiles = null;
            List<CacheKey> backgroundTiles = null;
            // Moves visible, active, unrequested and uncached tiles to the front, keeping order:
            // sorted [A cached, B missing, C cached, D missing] becomes [B, D, A, C].
            for (var i = 0; i < sortedTiles.size(); i++) {
                var tile = sortedTiles.get(i);
                if (!tile.intersectsRoute || !activeTiles.containsKey(tile.key)
                        || inFlight.containsKey(tile.key) || tileCache.get(tile.key) != null) {
                    if (backgroundTiles != null) backgroundTiles.add(tile);
                    continue;
                }
                if (displayTiles == null) {
                    displayTiles = new ArrayList<>();
                    backgroundTiles = new ArrayList<>(sortedTiles.subList(0, i));
                }
                displayTiles.add(tile);
            }
            if (displayTiles != null) {
                displayTiles.addAll(backgroundTiles);
                tiles = displayTiles;
            } else {
                tiles = sortedTiles;
            }
        }
        // During a road retry, when the RoadFilter predicate matches an active tile, nothing is
        // submitted this pass.
        for (var tile : detailRetry
                && activeTiles.values().stream().anyMatch(new RoadFilter(this, 0))
                ? Collections.<CacheKey>emptyList() : tiles) {
            // Four concurrent tile requests at most.
            if (inFlight.size() >= 4) break;
            boolean isNewTile = !activeTiles.containsKey(tile.key);
            if (inFlight.containsKey(tile.key) || tileCache.isFresh(now, tile.key)) continue;
            if (now < backoffUntil.getOrDefault(tile.key, 0L)) continue;
            // A road retry admits only the visible road tiles that are still missing.
            if (detailRetry && (isNewTile || !isRoadTile(tile)
                    || tileCache.get(tile.key) != null)) continue;
            // Before the publication arrives, at most two requests run, and only for active
            // visible tiles.
            if (awaitingPublication && (inFlight.size() >= 2 || isNewTile || !tile.intersectsRoute)) continue;
            if (isNewTile) {
                // Pending neighbour tiles are prefetched only when every active tile is fresh,
                // nothing is in flight, the key was not retried and nothing is cached for it.
                if (!allActiveFresh() || !inFlight.isEmpty()
                        || retriedKeys.contains(tile.key)
                        || tileCache.get(tile.key) != null) continue;
                var cache = tileCache;
                // Prefetching stops once the cache is full.
                if (cache.byteSize >= 8388608L
                        || cache.entries.size() >= 128
                        || cache.approxSize >= 120000)
                    continue;
            }
            // A visible uncached road tile while no road data covers the view gets 3 slots, any
            // other tile 2; when that many matching requests are in flight and RefreshFilter
            // matches an active tile, this tile waits.
            int capacity = tile.intersectsRoute
                    && tile.style.equals("roads") && tileCache.get(tile.key) == null
                    && roadCoverage() == 0 ? 3 : 2;
            if (!isNewTile && inFlight.keySet().stream()
                    .filter(new FilterPredicate(2, tile)).count() >= capacity
                    && activeTiles.values().stream()
                    .anyMatch(new RefreshFilter(this, tile, now))) continue;

            if (!isNewTile && !loggedPending) {
                loggedPending = true;
                listener.onStart();
            }
            long epochAtSubmit = epoch;
            // Requests before the publication use the stored version, later ones the publication
            // version.
            var stamp = awaitingPublication ? cachedVersion : pendingPubVersion;
            // The road stamp is attached only when the request version is the unexpired stored
            // version.
            var responseStamp = stamp.equals(version) && versionExpires > System.currentTimeMillis()
                    ? roadStamp : "";
            // One cancel flag is shared by the fetcher and the response handler of this request.
            var requestCanceled = new AtomicBoolean();
            var tilesBeforeSubmit = tileCache;
            var cacheBeforeSubmit = tilesBeforeSubmit.get(tile.key);

            HashMap<String, String> params = new HashMap<>();
            var submittedTile = tile.tile;
            params.put("bbox", submittedTile.boundsKey);
            params.put("zoom", String.valueOf(tile.zoom));
            params.put("version", displayVersion.isEmpty() ? stamp : displayVersion);
            params.put("layer", tile.style);
            // Detail requests carry the value from versionFor for the request version; road
            // requests carry -1.
            long plannedContentBytes = tile.style.equals("details")
                    ? tilesBeforeSubmit.versionFor(params.get("version")) : -1;
            if (tile.style.equals("details")) params.put("mapSchema", "2");
            // A new object per submission goes both to the handler and into inFlightTokens, so
            // after a replacement or cancellation the map no longer holds the older request's
            // token.
            Object requestToken = new Object();
            inFlightTokens.put(tile.key, requestToken);
            // Detail tiles below zoom 22 ask for split overflow handling.
            if (tile.style.equals("details") && submittedTile.zoom < 22) {
                params.put("overflow", "split");
            }
            traceLog(tile.intersectsRoute ? "submit-screen" : "submit-margin", tile.key);
            try {
                inFlight.put(tile.key, client.submitAsync(new RegionFetcher(this, tile,
                        cacheBeforeSubmit, stamp, plannedContentBytes, params, awaitingPublication,
                        requestCanceled, responseStamp), new RegionResponseHandler(this, tile, epochAtSubmit,
                        requestToken, awaitingPublication, stamp, requestCanceled, responseStamp)));
            } catch (IllegalStateException rejected) {
                // A rejected submit removes the token, reports CLIENT_BUSY and ends the pass;
                // onTileError may then back the key off.
                inFlightTokens.remove(tile.key);
                onTileError(tile.key, new ServiceException(2005, "CLIENT_BUSY",
                        rejected.getMessage(), ""));
                return;
            }
            // A road retry submits one request per pass.
            if (detailRetry) break;
        }
        // When loading finishes, the flag is cleared and a merge is queued.
        if (allActiveFresh() && loggedPending) {
            loggedPending = false;
            scheduleRefresh();
        }
        if (!awaitingPublication) fetchPublication();
    }

    public final void scheduleRefresh() {
        // Merges need a known publication version, so nothing is queued before it arrives.
        if (!started || closed || pendingPubVersion.isEmpty()) return;
        dirty = true;
        // A merge that is already queued or running picks up the dirty flag.
        if (paused || scheduling || refreshScheduled) return;
        refreshScheduled = true;
        // A merge task is posted 40 ms later; refreshScheduled keeps repeated calls from posting
        // more.
        handler.postDelayed(new ViewportTask(this, 4), 40);
    }

    // Loads the offline region unless the visible roads are already covered; then only a
    // delayed detail pass is queued.
    public final void requestDetailPrefetch() {
        if (offlineStore != null && started && !closed
                && !interacting) {
            // Visible roads count as loaded only when enabled, a publication exists, a region load
            // has completed at least once and every visible road tile has a cache entry.
            boolean visibleRoadsLoaded = enabled && publication != null && loadedGeneration >= 0;
            if (visibleRoadsLoaded) {
                for (var tile : activeTiles.values()) {
                    if (tile.intersectsRoute && tile.style.equals("roads")
                            && tileCache.get(tile.key) == null) {
                        visibleRoadsLoaded = false;
                        break;
                    }
                }
            }
            if (!visibleRoadsLoaded) {
                submitRegionLoad(false);
                return;
            }
            boolean publishedDetailsLoaded = roadCoverage() > 0;
            if (!publishedDetailsLoaded) {
                submitRegionLoad(false);
                return;
            }
            // detailPending keeps a single detail task posted; it is queued when the loaded
            // generation is behind or detail tiles apply at this zoom.
            if (!detailPending && (loadedGeneration != generation || hasDetailAtZoom())) {
                detailPending = true;
                handler.postDelayed(detailTask, EXPIRY_VIEWPORT_RETRY_MILLIS);
            }
        }
    }

    public final void submitRegionLoad(boolean verifyDiskFreshness) {
        long now = System.currentTimeMillis();
        // Skips the load without offline support, below zoom 8, with a route, with an expired or
        // missing version, when all active tiles are fresh and the view is not dirty, or when the
        // last unexpired result already covers the view at a matching zoom.
        if (offlineStore == null || !started || closed
                || interacting || viewport == null
                || zoom < 8 || roadIndex != null
                || (paused && enabled && publication != null)
                || version.isEmpty() || now >= versionExpires
                || (!viewportDirty && allActiveFresh())
                || (lastResult != null
                    && (!lastResult.hasFilters || !hasDetailAtZoom())
                    && matchesCoverage(lastResult, zoom)
                    && now < lastResult.version
                    && NavigationHelper.boundsContain(lastResult.bounds, viewport))) return;
        // One region load at a time; a call during a load sets fetchQueued instead.
        if (fetchingViewport) {
            fetchQueued = true;
            return;
        }
        fetchingViewport = true;
        long epochAtSubmit = epoch; var generationAtSubmit = generation;
        long expiryAtSubmit = versionExpires; var versionAtSubmit = version;
        var viewportAtSubmit = viewport.clone();
        var zoomAtSubmit = this.zoom; var stampAtSubmit = roadStamp;
        // The expanded submit viewport lets later background updates inside it skip a new
        // generation.
        lastViewport = CompatUtil.expandBounds(viewportAtSubmit[0], viewportAtSubmit[1],
                viewportAtSubmit[2], viewportAtSubmit[3]);
        RoadLoadTask loadService = new RoadLoadTask(this,
                versionAtSubmit, expiryAtSubmit, viewportAtSubmit, zoomAtSubmit,
                now, stampAtSubmit, epochAtSubmit, generationAtSubmit, verifyDiskFreshness);
        // The task gets copies of every field it needs, taken at submit time.
        offlineExecutor.execute(loadService);
    }

    public final void submitPublication() {
        // Submits only when not closed, nothing is outstanding, no publication version is known
        // and the empty-key backoff has passed.
        if (closed || publicationRequest != null || !pendingPubVersion.isEmpty()
                || SystemClock.elapsedRealtime() < backoffUntil.getOrDefault("", 0L)) return;
        long epochAtSubmit = epoch;
        traceLog("publication-submit", "");
        try {
            publicationRequest = client.submitAsync(new CallbackDispatcher(17, this),
                    new PoiRequest(epochAtSubmit, this));
        } catch (IllegalStateException rejected) {
            // Busy errors are reported only while started.
            if (started) {
                onTileError("", new ServiceException(2005, "CLIENT_BUSY",
                        rejected.getMessage(), ""));
            }
        }
    }

    /**
     * Sums, in square degrees, the overlap of each visible cached road tile with the viewport; 0
     * means no visible road data is loaded. Requires a non-null viewport.
     */
    public final double roadCoverage() {
        double covered = 0;
        for (var tile : activeTiles.values()) {
            if (tile.intersectsRoute && tile.style.equals("roads")
                    && tileCache.get(tile.key) != null) {
                covered += CompatUtil.intersectionArea(tile.tile.bounds,
                        viewport);
            }
        }
        return covered;
    }

    public final void resetState() {
        NavigationHelper store = offlineStore;
        // Works only with offline support and before close.
        if (store == null || closed) return;
        clearVersionState();
        if (versionRequest != null) versionRequest.cancel();
        versionRequest = null;
        // With no version, result or snapshot there is nothing more to clear.
        if (version.isEmpty() && lastResult == null && snapshot == null) return;
        version = "";
        roadStamp = "";
        versionExpires = 0;
        snapshot = null;
        snapshotBounds = null;
        lastViewport = null;
        refreshView();
        // Clears every stored preference, including version, expiry and road stamp, then empties
        // the store on offlineExecutor.
        prefs.edit().clear().apply();
        DispatchTask clear = new DispatchTask(1, store);
        offlineExecutor.execute(clear);
        handler.removeCallbacks(resultExpiryTask);
        if (lastResult != null) {
            lastResult = null;
            // The listener is told idle only when a result had been shown.
            listener.onIdle();
        }
    }

    /**
     * The next wake is the rate limit end while it lies ahead, otherwise the earliest backoff
     * after now; with backoffs at now+500, now+2000 and MAX, it is now+500.
     */
    public final void rescheduleExpiry(long now) {
        long next = rateLimitedUntil;
        if (now >= next) {
            next = Long.MAX_VALUE;
            for (var backoff : backoffUntil.values()) {
                if (backoff > now && backoff < next) next = backoff;
            }
        }
        // The task is reposted only when the wake time changes; Long.MAX_VALUE entries are never
        // picked because none is below the start value.
        if (next == nextExpiry) return;
        handler.removeCallbacks(expiryTask);
        nextExpiry = next;
        if (next == Long.MAX_VALUE) return;
        handler.postDelayed(expiryTask, next - now);
    }

    public final void stopAll() {
        clearVersionState();
        // A dirty snapshot is saved before started is cleared and requests are cancelled.
        if (snapshotDirty) saveSnapshot();
        snapshotDirty = false;
        detailPending = false;
        started = false;
        // Raising the epoch marks the values captured by earlier tasks as old.
        epoch++;
        viewportTime = 0;
        // Removes every posted task, including retry, expiry, detail and offline expiry tasks.
        handler.removeCallbacksAndMessages(null);
        nextExpiry = Long.MAX_VALUE;
        detailRetryAt = 0;
        retryCount = 0;
        // With started now false, offline availability is recomputed as off.
        refreshView();
        // A merge in preparation leaves dirty set, so the next start merges again.
        dirty |= scheduling;
        refreshScheduled = false;
        scheduling = false;
        if (versionRequest != null) versionRequest.cancel();
        versionRequest = null;
        fetchingViewport = false;
        fetchQueued = false;
        if (publicationRequest != null) publicationRequest.cancel();
        publicationRequest = null;
        for (var request : inFlight.values()) request.cancel();
        inFlight.clear();
        inFlightTokens.clear();
        loggedPending = false;
    }

    public final void traceLog(String event, String key) {
        // Logs elapsedRealtime, event and key only when the tag was loggable at construction.
        if (tracing) {
            Log.d("ZallenoRoadTiming", SystemClock.elapsedRealtime() + " " + event + " " + key);
        }
    }

    public final boolean updateTileCover(boolean force) {
        // Without predicted bounds there is no cover to build.
        if (tileBounds == null) return false;
        var currentZoom = zoom;
        var newRoadZoom = currentZoom >= 16 ? 16
                : currentZoom >= 14 ? 14 : currentZoom;
        // Zoom 14 fetches detail tiles at 15; other zooms use the zoom itself.
        var newDetailZoom = currentZoom == 14 ? 15 : currentZoom;
        var cover = MapHelper.computeTileCover(tileBounds,
                roadZoomFor(currentZoom), 16);
        var detailProcedure = zoom >= 14;
        // At zoom 14 and above the detail cover uses zoom minus one, clamped to 16 to 20,
        // otherwise at least 8; zoom 18 gives road cover at 16, physical roads at 16, logical
        // details at 17 and physical details at 18.
        var detailLogicalZoom = detailProcedure
                ? Math.max(16, Math.min(20, zoom - 1))
                : Math.max(8, zoom);
        var detailCovers = MapHelper.computeTileCover(tileBounds,
                detailLogicalZoom, 16);
        var widePhysicalStorage = MapHelper.computeTileCover(tileBounds,
                detailLogicalZoom, 64);
        // The route counts as in view when it touches the viewport within its buffer, at least 240
        // metres.
        var routeBand = roadIndex != null && roadIndex.touchesRect(viewport[0],
                viewport[1], viewport[2], viewport[3],
                Math.max(roadIndex.bufferMeters, 240.0));
        var routeCenterLon = (viewport[0] + viewport[2]) * 0.5;
        var routeCenterLat = (viewport[1] + viewport[3]) * 0.5;
        var activeSpatialCover = routeBand ? MapHelper.computeTileCover(new double[] {
                routeCenterLon, routeCenterLat, routeCenterLon, routeCenterLat,
        }, 20, 16) : null;
        // When the zooms, route state and all four covers match the last build, the tile set is
        // kept.
        if (!force && newRoadZoom == roadZoom && newDetailZoom == detailZoom
                && routeBand == routeFiltering
                && (activeSpatialCover == null
                    ? centerCover == null : activeSpatialCover.sameRange(centerCover))
                && cover.sameRange(roadCover)
                && detailCovers.sameRange(detailCover)
                && widePhysicalStorage.sameRange(detailCoverWide)) {
            // Same tile set: only the visibility flags can change.
            var changed = false;
            for (var tile : activeTiles.values()) {
                var intersects = AreaCache.intersects(tile.tile.bounds,
                        viewport);
                changed |= intersects != tile.intersectsRoute;
                tile.intersectsRoute = intersects;
            }
            if (changed) {
                sortTiles();
                evictDisplaced();
            }
            return changed;
        }
        // The covers are split into physical tiles at the layer zooms before the active set is
        // rebuilt.
        var roadPhysical = MapHelper.splitViewport(cover, newRoadZoom);
        var detailPhysical = MapHelper.splitViewport(detailCovers, newDetailZoom);
        roadCover = cover;
        detailCover = detailCovers;
        detailCoverWide = widePhysicalStorage;
        routeFiltering = routeBand;
        centerCover = activeSpatialCover;
        roadZoom = newRoadZoom;
        detailZoom = newDetailZoom;
        activeTiles.clear();
        for (var tile : roadPhysical) {
            addActiveTile(tile, "roads", roadZoom);
        }
        for (var covered : detailPhysical) {
            MapHelper.forEachTile(covered, detailCoverWide,
                    new RoadFilter(this, 3), new DispatchConsumer(9, this));
        }
        pendingTiles.clear();
        // Neighbour rings for prefetch are only built without a route.
        if (roadIndex == null) {
            for (var tile : MapHelper.pickNeighborTiles(roadPhysical, 2)) {
                addPendingTile((Tile) tile, "roads", roadZoom);
            }
            for (var tile : MapHelper.pickNeighborTiles(detailPhysical, 4)) {
                addPendingTile((Tile) tile, "details", detailZoom);
            }
        }
        // Retry marks are kept only for keys that are still pending.
        retriedKeys.retainAll(pendingTiles.keySet());
        sortTiles();
        var cache = tileCache;
        // The new active keys are pinned in the cache before eviction runs.
        cache.pinnedKeys = new HashSet<>(activeTiles.keySet());
        cache.evict();
        // Requests for tiles in neither set are cancelled; the key set is copied because entries
        // are removed in the loop.
        for (var tile : new ArrayList<>(inFlight.keySet())) {
            if (!activeTiles.containsKey(tile) && !pendingTiles.containsKey(tile)) {
                traceLog("left", tile);
                inFlightTokens.remove(tile);
                inFlight.remove(tile).cancel();
            }
        }
        evictDisplaced();
        // Backoff entries are trimmed by the RoadFilter predicate after the rebuild.
        backoffUntil.keySet().removeIf(new RoadFilter(this, 4));
        return true;
    }

    /** Stops following a route: the route filter is dropped, so the tiles cover the viewport again. */
    public final void stopFollowing() {
        // Requires viewportLoader to be set.
        viewportLoader.setFilter(null);
    }

    // Tracks whether the stored offline version can be shown and when it expires.
    public final void refreshView() {
        long remaining = versionExpires - System.currentTimeMillis();
        long expiry = 0L;
        // Offline data can show only while started, at zoom 8 to 13, without a route, with an
        // unexpired stored version that matches the publication version or while no publication
        // version is known.
        boolean available = started && !closed && viewport != null && zoom >= 8 && zoom < 14
                && roadIndex == null && remaining > 0L && !version.isEmpty()
                && (pendingPubVersion.isEmpty() || pendingPubVersion.equals(version));
        // Clearing pendingVersion after expiry lets fetchPublication request the version again.
        if (remaining <= 0L && !version.isEmpty() && version.equals(pendingVersion)) {
            pendingVersion = "";
        }
        if (available) expiry = versionExpires;
        // No change in availability or expiry leaves the listener and the posted task alone.
        if (available == offlineActive && expiry == offlineExpiry) return;
        offlineExpiry = expiry;
        if (available != offlineActive) {
            offlineActive = available;
            listener.onLoading(available);
        }
        handler.removeCallbacks(offlineExpiryTask);
        if (available) {
            // Availability is rechecked when the stored version expires.
            handler.postDelayed(offlineExpiryTask, remaining);
        }
    }

    @Override
    public final void close() {
        // stopAll runs before closed is set, so a dirty snapshot can still be saved.
        stopAll();
        closed = true;
        delayHandler.removeCallbacksAndMessages(null);
        publication = null;
        var cache = tileCache;
        cache.entries.clear();
        cache.approxSize = 0;
        cache.byteSize = 0L;
        cache.pinnedKeys = Collections.emptySet();
        cache.datasetVersion = "";
        cache.version = -1L;
        // The merge and worker executors are interrupted; offlineExecutor only stops taking new
        // tasks, so queued saves still run.
        ioExecutor.shutdownNow();
        worker.shutdownNow();
        if (offlineExecutor != null) offlineExecutor.shutdown();
    }

    public final void addActiveTile(Tile tile, String kind, int tileZoom) {
        // With a route, detail tiles must touch the route within its buffer; road tiles all pass
        // while route filtering is off, otherwise they must touch the route within at least 240
        // metres or contain the view centre.
        if (roadIndex != null) {
            var b = tile.bounds;
            boolean intersects;
            if (kind.equals("details")) {
                intersects = roadIndex.touchesRect(b[0], b[1], b[2], b[3], roadIndex.bufferMeters);
            } else if (!routeFiltering) {
                intersects = true;
            } else {
                var centerLon = (viewport[0] + viewport[2]) * 0.5;
                var centerLat = (viewport[1] + viewport[3]) * 0.5;
                intersects = roadIndex.touchesRect(b[0], b[1], b[2], b[3],
                        Math.max(roadIndex.bufferMeters, 240.0))
                        || b[0] <= centerLon
                        && b[2] >= centerLon
                        && b[1] <= centerLat
                        && b[3] >= centerLat;
            }
            if (!intersects) return;
        }
        var key = new CacheKey(tile, kind, tileZoom, viewport);
        // A failed key is replaced by its subdivided children at the same kind and zoom, recursing
        // while child keys have failed as well.
        if (failedKeys.contains(key.key)) {
            for (var child : MapHelper.subdivide(tile)) {
                addActiveTile((Tile) child, kind, tileZoom);
            }
        } else activeTiles.put(key.key, key);
    }

    public final void addPendingTile(Tile tile, String kind, int tileZoom) {
        var key = new CacheKey(tile, kind, tileZoom, viewport);
        // Active or failed keys are not added as pending.
        if (!activeTiles.containsKey(key.key) && !failedKeys.contains(key.key)) {
            pendingTiles.put(key.key, key);
        }
    }

    public final void scheduleViewportRetry() {
        handler.removeCallbacks(resultExpiryTask);
        var result = lastResult;
        if (result != null) {
            // The result version is read as a wall-clock expiry in milliseconds; an expiry already
            // past posts the task at once.
            handler.postDelayed(resultExpiryTask, Math.max(0L, result.version - System.currentTimeMillis()));
        }
    }

    public final void fetchPublication() {
        // Fetches only with offline support, no version request outstanding, and a publication
        // version different from pendingVersion.
        if (offlineStore != null && versionRequest == null && !pendingPubVersion.equals(pendingVersion)) {
            long epochAtSubmit = epoch;
            String publicationVersion = pendingPubVersion;
            try {
                MapServiceClient service = client;
                ResultRelay callback = new ResultRelay(this, epochAtSubmit, publicationVersion, 2);
                // The relay gets the epoch and publication version taken now; a rejected submit
                // leaves versionRequest null.
                versionRequest = service.submitAsync(new RequestFactory(service, 2), callback);
            } catch (IllegalStateException ignored) {
                // The request is submitted again on the next refresh.
            }
        }
    }

    public final void clearVersionState() {
        // Acts only while fetching with the stored version; all in-flight requests are cancelled
        // because they may have used it.
        if (cachedVersion.isEmpty()) return;
        cachedVersion = "";
        pendingKeys.clear();
        for (var request : inFlight.values()) request.cancel();
        inFlight.clear();
        inFlightTokens.clear();
    }
}
