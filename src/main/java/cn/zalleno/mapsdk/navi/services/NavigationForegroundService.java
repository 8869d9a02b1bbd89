/*
 * Runs one turn-by-turn navigation journey as an Android service, started in the foreground and
 * bound by callers on the main thread. startJourney sets up a route, session and navigator without
 * starting anything. requestStart sends an ACTION_START intent carrying journeyEpoch, and
 * onStartCommand enters the foreground, starts location and timers, then either runs at once from
 * a usable cached route or requests traffic and leaves pendingStart set until beginRunning runs.
 * While running, the two schedule*Refresh methods submit background work keyed by RetryState tags,
 * saveInterruptedNavigation writes a snapshot to interrupted-navigation.json, and notifyObservers
 * pushes state to the live card, the notification and listeners. finishNavigation tears the
 * journey down and bumps journeyEpoch, and the static currentInstance keeps a second instance from
 * navigating at the same time.
 */
package cn.zalleno.mapsdk.navi.services;

import app.data.ForegroundCompat;

import app.navigation2.JourneyTask;
import app.navigation2.RouteMath;
import app.navigation2.RouteTask;
import app.navigation2.ServiceListener;

import app.location.LocationClient;
import app.location.LocationRequest;
import app.location.UsageScope;

import app.compat.AndroidCompatHelpers;
import app.storage.NavInstructions;
import app.map.BackgroundTask;
import app.offline2.TaskRunnable;
import app.delivery.ui.JourneySessionFactory;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.LocationFix;
import cn.zalleno.mapsdk.internal.MapRouteUtils;
import cn.zalleno.mapsdk.internal.RetryState;
import cn.zalleno.mapsdk.internal.RouteComplexity;
import cn.zalleno.mapsdk.internal.NavStep;
import cn.zalleno.mapsdk.internal.CueBuilder;
import cn.zalleno.mapsdk.internal.PromptPlanner;
import cn.zalleno.mapsdk.internal.LocalRecordStore;
import cn.zalleno.mapsdk.internal.FileDeleteTask;
import cn.zalleno.mapsdk.internal.MapUtils;

import app.navigation3.HeadingHint;
import app.navigation3.MapEvent;
import app.navigation3.NavigationEngine;
import app.navigation3.Navigator;
import app.navigation3.RouteProvider;
import app.navigation3.RouteState;

import app.navigation4.ConnectionState;
import app.navigation4.CheckState;
import app.navigation4.RouteApplyTask;
import app.navigation4.DiagnosticLogger;
import app.navigation4.ExecutorHolder;
import app.navigation4.NavigationBinder;
import app.navigation4.NavigationEventListener;
import app.navigation4.NavigationExecutors;
import app.navigation4.NavigationNotifier;
import app.navigation4.NavigationTask;
import app.navigation4.NearbyRouteLoader;
import app.navigation4.NetworkWatcher;
import app.navigation4.OfflineRouteCalculator;
import app.navigation4.PerformanceReportTask;
import app.navigation4.RequestFactory;
import app.navigation4.RouteCache;
import app.navigation4.RouteCacheEntry;
import app.navigation4.RouteNotice;
import app.navigation4.RouteRequestCallback;
import app.navigation4.ServiceLocationCallback;
import app.navigation4.TrafficExecutors;
import app.navigation4.TrafficSession;

import app.maps.core.BaseSingleton;
import app.maps.core.CachedTokenProvider;
import app.maps.core.MapServiceClient;

import java.util.Objects;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import offline.OfflineRouteCache;

import org.json.JSONException;

public class NavigationForegroundService extends Service {
    /**
     * Intent actions this service handles in onStartCommand; ACTION_START carries
     * EXTRA_JOURNEY_EPOCH so a request can be matched against the current journey.
     */
    private static final String ACTION_START = "cn.zalleno.maps.START_NAVIGATION";
    private static final String ACTION_STOP = "cn.zalleno.maps.STOP_NAVIGATION";
    private static final String EXTRA_JOURNEY_EPOCH = "journeyEpoch";
    /**
     * The instance that owns navigation process-wide: requestStart and onStartCommand claim it,
     * finishNavigation releases it only when it is this instance, and ensureNoActiveNavigation
     * rejects any other instance while it is set.
     */
    public static NavigationForegroundService currentInstance;
    /**
     * Every posted and delayed runnable goes through this handler, and finishNavigation clears all
     * of its callbacks and messages at once, so nothing posted during a journey outlives it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final HashSet<ServiceListener> observers = new HashSet<>();
    public String language = "zh-CN";
    /**
     * elapsedRealtime of the last remote notification push; notifyObservers pushes at most once
     * per second, and buildNotification also stamps it.
     */
    public long lastCardUpdate;
    public NavigationNotifier liveCard;
    public String statusText = "尚未开始导航";
    public MapEvent lastProgress;
    public String baseUrl;
    public String profile;
    public String region;
    /**
     * "TIME" or "DISTANCE" after selectPath; prepareRoute stores whatever it is given.
     */
    public volatile String routePreference = "TIME";
    public volatile ZallenoRoute activeRoute;
    public Long journeyId;
    /**
     * Progress hint set by restoreState or rebuilt by saveInterruptedNavigation, and written out
     * with the snapshot.
     */
    public HeadingHint restoredState;
    /**
     * A second leg and its destination, held while the current route runs: getCurrentProgress adds
     * the leg to the totals, saveInterruptedNavigation saves it in place of the active route, and
     * onReachedStart moves it into activeRoute and destination.
     */
    public ZallenoRoute pendingReroute;
    public ZallenoLatLng pendingLocation;
    public Long pendingRerouteId;
    public ZallenoLatLng destination;
    public ZallenoLocationSample startSample;
    public boolean preferFlag;
    /**
     * True from requestStart until onStartCommand picks the request up, sending fails, or
     * finishNavigation runs.
     */
    public boolean launching;
    public boolean navigating;
    /**
     * Set together with navigating in onStartCommand and cleared by beginRunning; while set,
     * refreshes and snapshots are skipped.
     */
    public boolean pendingStart;
    public boolean offline;
    /**
     * Bumped by startJourney and finishNavigation; the start intent, loadTraffic and
     * OfflineRouteCalculator capture it so work from an older journey can be told apart.
     */
    public long journeyEpoch;
    public int retryCount;
    /**
     * elapsedRealtime deadline set by beginRunning 24 hours after a start from a matching cache;
     * until then canUseOfflineRoute accepts the cached route by path and profile.
     */
    public long offlineGraceUntil;
    /**
     * Cache entry for the active route; while null, neither refresh is scheduled and no snapshot
     * is written.
     */
    public RouteCacheEntry currentRouteInfo;
    public LocationClient locationProvider;
    public Navigator navigator;
    public LocalRecordStore routeMonitor;
    public DiagnosticLogger notifier;
    public NearbyRouteLoader navigationLog;
    /**
     * Made non-reference-counted in onCreate, so the single release in finishNavigation frees it
     * however many times it was acquired.
     */
    public PowerManager.WakeLock wakeLock;
    public ConnectivityManager connectivityManager;
    /**
     * Lets onDestroy unregister networkCallback only if onCreate managed to register it.
     */
    public boolean networkCallbackRegistered;
    public Future preparingTask;
    /**
     * destroying is raised at the start of onDestroy and destroyed after its stopNavigation, so
     * that stop still runs but keeps the interrupted-navigation file.
     */
    public boolean destroying;
    public boolean destroyed;
    public volatile MapServiceClient routeSession;
    public MapServiceClient journeySession;
    public volatile MapServiceClient routeSaveSession;
    /**
     * Bookkeeping for the route refresh: tag identifies the work, taskId is bumped whenever the
     * work changes or is reset, and paused marks that a task has been submitted.
     */
    public final RetryState routeState = new RetryState();
    public final NavigationTask routeCheckRunnable = new NavigationTask(this, 0);
    public Future routeTask;
    /**
     * A computed cue result and the route it was computed for, held until applyPendingRouteResult
     * can attach it.
     */
    public CueBuilder pendingRouteResult;
    public ZallenoRoute pendingRoute;
    public boolean liveUpdates = true;
    /**
     * The routes OfflineRouteCalculator computed offline (weakly held, by identity); a route change
     * to one of them means offline mode. A set, because a reroute with a bearing plans twice (with
     * and without it) and the navigator may keep either result.
     */
    public final Set<ZallenoRoute> offlineRoutes = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    public String lastErrorMessage;
    public long lastRecalcTime;
    /** Whether the last road-event fetch failed. */
    public boolean trafficFailed;
    public TrafficSession trafficFeed;
    public boolean trafficLoading;
    /**
     * Same bookkeeping as routeState, for the TaskRunnable refresh on TrafficExecutors.
     */
    public final RetryState progressState = new RetryState();
    public final NavigationTask progressCheckRunnable = new NavigationTask(this, 1);
    public Future routeSaveTask;
    public volatile ZallenoRoute activeRouteCandidate;
    /**
     * One thread, so the cache saves queued by prepareRoute run one at a time in submission order;
     * shut down in onDestroy.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final CheckState checkState;
    public long lastCheckElapsed;
    /**
     * Uptime, thread CPU and process CPU readings taken in onStartCommand when startCheckRunnable
     * is posted to run five seconds later.
     */
    public long startUptime;
    public long startCpuTime;
    public long startProcessCpuTime;

    public long lastRouteCheckTime;
    public final NetworkWatcher networkCallback = new NetworkWatcher(0, this);

    public long lastNotifyTime;
    public long lastRefreshTime;
    public boolean appInFront = true;
    public final PerformanceReportTask startCheckRunnable = new PerformanceReportTask(this, 0);
    public final NavigationTask scheduleRunnable = new NavigationTask(this, 2);
    public final NavigationTask tickRunnable = new NavigationTask(this, 3);
    public final NavigationTask refreshRunnable = new NavigationTask(this, 4);
    public final NavigationTask timeoutRunnable = new NavigationTask(this, 5);
    public final PerformanceReportTask postStartRunnable = new PerformanceReportTask(this, 1);

    public NavigationForegroundService() {
        // Starts in CHECKING with no check recorded and forced set, the same lastCheckedAt and
        // forced values markOffline uses for OFFLINE.
        CheckState state = new CheckState();
        state.state = ConnectionState.CHECKING;
        state.lastCheckedAt = -1L;
        state.retryAfter = -30000L;
        state.forced = true;
        checkState = state;
    }

    public static void onReachedStart(NavigationForegroundService service) {
        // Runs when the first leg ends: the pending leg becomes the active route and destination,
        // refresh state and old preparation are dropped, and the route is prepared again before
        // the navigator restarts. The pending values are read into locals before the fields are
        // cleared.
        ZallenoRoute reroute = service.pendingReroute;
        Long rerouteId = service.pendingRerouteId;
        service.activeRoute = reroute;
        service.destination = service.pendingLocation;
        service.pendingReroute = null;
        service.pendingLocation = null;
        service.pendingRerouteId = null;
        service.resetProgressState();
        service.resetRouteState();
        if (service.preparingTask != null) service.preparingTask.cancel(true);
        service.preparingTask = null;
        service.restoredState = null;
        service.lastProgress = null;
        // The cache may have no entry for the new leg; prepareRoute then builds one stamped with
        // the current time. journeySession has to be set here.
        service.currentRouteInfo = RouteCache.load(
                service, service.baseUrl, service.profile, reroute);
        service.prepareRoute(service.baseUrl, service.profile, reroute,
                service.region, service.routePreference, rerouteId,
                service.journeySession.publication);
        // prepareRoute has already given the navigator its new provider and route; it must not
        // still be navigating when startNavigation(true) is called.
        Navigator navigator = service.navigator;
        boolean preferFlag = service.preferFlag;
        navigator.ensureActive();
        if (navigator.navigating) {
            throw new IllegalStateException("Use selectNaviPath during navigation");
        }
        navigator.userRouteSet = preferFlag;
        service.statusText = "已到达起点，继续导航";
        service.navigator.startNavigation(true);
        // The snapshot, both refreshes and observers come after the restart so each sees the new
        // activeRoute.
        service.saveInterruptedNavigation();
        service.scheduleProgressRefresh();
        service.scheduleRouteRefresh();
        service.notifyObservers();
    }

    /**
     * Overridable hook; beginRunning calls it with region as the source once the start phase ends.
     */
    public void onRouteSet(ZallenoRoute route, String source) {        // Default no-op.
    }

    /**
     * Overridable hook; fail calls it after navigation has already been finished.
     */
    public void onFailed(String error, String source) {
    }

    public void onLocationUpdate(ZallenoLocationSample sample, ZallenoRoute route) {
    }

    // ---- Journey management ----

    public void startJourney(String baseUrl, String profile, ZallenoRoute route,
                      ZallenoLatLng destination, String region,
                      ZallenoLocationSample startSample,
                      RouteProvider provider) {
        // Prepares a journey without starting it; requestStart launches it afterwards. Main thread
        // only, and it throws before changing anything if another instance owns navigation, this
        // one is navigating or launching, or the route fails validation.
        checkMainThread();
        ensureNoActiveNavigation();
        if (navigating || launching) {
            throw new IllegalStateException("Stop existing journey first");
        }
        NavigationEngine.validateRoute(route, destination);

        // Drop any pending reroute
        this.pendingReroute = null;
        this.pendingLocation = null;
        this.pendingRerouteId = null;
        this.preferFlag = false;
        resetProgressState();
        resetRouteState();

        // Reset journey state
        this.journeyEpoch++;
        this.restoredState = null;
        this.lastCheckElapsed = 0;
        this.offlineGraceUntil = 0;
        this.trafficLoading = false;
        if (this.preparingTask != null) {
            this.preparingTask.cancel(true);
        }
        this.preparingTask = null;
        this.routeMonitor = null;
        this.activeRouteCandidate = null;

        if (this.trafficFeed != null) {
            this.trafficFeed.close();
            this.trafficFeed = null;
        }

        if (this.navigationLog != null) {
            this.navigationLog.close();
        }

        if (this.journeySession != null) {
            this.journeySession.close();
        }
        // Each journey gets its own token provider and MapServiceClient; the old session was
        // closed above, and the loader is rebuilt on the new one.
        CachedTokenProvider publication = BaseSingleton.createTokenProvider(this, baseUrl, profile);
        this.journeySession = new MapServiceClient(baseUrl, profile, publication, this.language);
        this.navigationLog = new NearbyRouteLoader(this.journeySession);

        // Set provider and route directly
        this.navigator.setRouteProvider(provider);
        // The caller's provider and route go straight to the navigator; prepareRoute later
        // replaces the provider with an OfflineRouteCalculator.
        this.navigator.setRoute(route, destination);

        // Update fields
        this.activeRoute = route;
        this.destination = destination;
        this.region = region;
        this.startSample = startSample;
        lastProgress = null;
        this.statusText = "路线已准备";
        this.baseUrl = baseUrl;
        this.profile = profile;
        this.currentRouteInfo = RouteCache.load(this, baseUrl, profile, route);
        this.offline = false;
        this.journeyId = null;
        // A cache hit lets checkState start from a known cached route; a miss resets it with
        // false.
        this.checkState.reset(this.currentRouteInfo != null);
        if (startSample != null) {
            // Gives the navigator a position before location updates begin.
            this.navigator.updateLocation(startSample);
        }

        notifyObservers();
    }

    public final void scheduleRouteRefresh() {
        // Submits at most one RouteTask per distinct piece of work, and only while live updates
        // are on, the journey is past its start phase, a cache entry exists and the route is not
        // finished.
        if (liveUpdates && navigating && !pendingStart && !destroyed && this.currentRouteInfo != null) {
            MapEvent event = this.lastProgress;
            if (event == null || !event.progress.hasArrived()) {
                RouteCacheEntry entry = this.currentRouteInfo;
                ZallenoRoute route = this.activeRoute;
                String tag;
                try {
                    // The tag joins cache path, profile and language with the active route's JSON,
                    // so a change to any of them counts as new work; if serialization fails the
                    // refresh is skipped.
                    tag = entry.path + "\n" + entry.profile + "\n" + entry.language + "\n"
                            + RouteCache.toJson(route);
                } catch (Exception error) {
                    return;
                }
                RetryState state = routeState;
                // New work supersedes the old: the bumped taskId goes into the next RouteTask, the
                // previous task and session are cancelled and closed, and a cue result computed
                // for the previous route is dropped.
                if (!state.tag.equals(tag)) {
                    state.tag = tag;
                    state.taskId++;
                    state.retryCount = 0;
                    state.dispatched = false;
                    state.cancelled = false;
                    state.paused = false;
                    mainHandler.removeCallbacks(routeCheckRunnable);
                    if (routeTask != null) {
                        routeTask.cancel(true);
                    }
                    MapServiceClient session = routeSession;
                    if (session != null) {
                        session.close();
                    }
                    pendingRouteResult = null;
                    pendingRoute = null;
                }
                RetryState current = routeState;
                // paused is set before submitting, so a second call with the same tag submits
                // nothing: two calls in a row for one route submit one task. An empty tag, as
                // resetRouteState leaves it, never submits.
                if (!current.tag.isEmpty() && !current.paused && !current.cancelled && !current.dispatched) {
                    current.paused = true;
                    int taskId = routeState.taskId;
                    RouteTask task = new RouteTask(this, entry, route, taskId);
                    routeTask = NavigationExecutors.EXECUTOR.submit(task);
                }
            }
        }
    }

    public final void scheduleProgressRefresh() {
        // Same scheme as scheduleRouteRefresh on progressState, but the tag uses the cache entry's
        // own route rather than activeRoute, the work is a TaskRunnable on TrafficExecutors, and a
        // pending cue result is kept.
        if (liveUpdates && navigating && !pendingStart && !destroyed && this.currentRouteInfo != null) {
            MapEvent event = this.lastProgress;
            if (event == null || !event.progress.hasArrived()) {
                RouteCacheEntry entry = this.currentRouteInfo;
                String tag;
                try {
                    tag = entry.path + "\n" + entry.profile + "\n" + entry.language + "\n"
                            + RouteCache.toJson(entry.route);
                } catch (Exception error) {
                    return;
                }
                RetryState state = progressState;
                if (!state.tag.equals(tag)) {
                    state.tag = tag;
                    state.taskId++;
                    state.retryCount = 0;
                    state.dispatched = false;
                    state.cancelled = false;
                    state.paused = false;
                    mainHandler.removeCallbacks(progressCheckRunnable);
                    if (routeSaveTask != null) {
                        routeSaveTask.cancel(true);
                    }
                    MapServiceClient session = routeSaveSession;
                    if (session != null) {
                        session.close();
                    }
                }
                RetryState current = progressState;
                if (!current.tag.isEmpty() && !current.paused && !current.cancelled && !current.dispatched) {
                    current.paused = true;
                    int taskId = progressState.taskId;
                    TaskRunnable task = new TaskRunnable(this, entry, taskId, 10);
                    routeSaveTask = TrafficExecutors.EXECUTOR.submit(task);
                }
            }
        }
    }

    public final void calculateRoute(OfflineRouteCache cache, ZallenoRoute arg, int timeoutMs, boolean useCache) throws JSONException {
        // Checks the thread's interrupt flag after each expensive step, so a cancelled Future
        // never posts a result to the main thread.
        ArrayList arrayList = cache.collectRoads();
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        ZallenoRoute applied = arg;
        ZallenoRoute copy = MapRouteUtils.applyJunctionNotices(applied, arrayList, false);
        ZallenoRoute route = MapUtils.markStraightSteps(copy, arrayList);
        // With roads, a CueBuilder with a complexity score is made; with no roads and neither
        // utility returning a new object (route == applied), null is passed since nothing changed;
        // with no roads but a changed route, a plain CueBuilder carries the change.
        CueBuilder cueBuilder = arrayList.isEmpty() ? (route == applied ? null : new CueBuilder(route)) : new CueBuilder(route, RouteComplexity.fromRoadsAndRoute(route, arrayList, useCache, false));
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        // RouteApplyTask gets the original route, not the modified one, together with the roads
        // and the cue builder.
        mainHandler.post(new RouteApplyTask(this, applied, timeoutMs, useCache, arrayList, cueBuilder));
    }

    public final void ensureNoActiveNavigation() {
        // Passes when no instance owns navigation or this one does; otherwise throws with the
        // message translated into this service's language.
        NavigationForegroundService existing = currentInstance;
        if (existing != null && existing != this) {
            throw new IllegalStateException(NavInstructions.lookupTranslation(this.language, "已有导航正在进行"));
        }
    }

    public final void restoreState(HeadingHint requestId) {
        // Must run before navigation starts; the hint is also stored as navigator.lastRequest,
        // which saveInterruptedNavigation falls back to while the navigator has no current state.
        checkMainThread();
        if (navigating) {
            throw new IllegalStateException("Restore before starting");
        }
        restoredState = requestId;
        Navigator navigator = this.navigator;
        navigator.ensureActive();
        if (navigator.navigating) {
            throw new IllegalStateException("Restore before starting navigation");
        }
        navigator.lastRequest = requestId;
    }

    public final void saveInterruptedNavigation() {
        // Nothing is saved before the running phase or after arrival, and lastCheckElapsed is
        // stamped only for saves that go ahead.
        if (!navigating || pendingStart || lastProgress != null && lastProgress.progress.hasArrived()) {
            return;
        }
        lastCheckElapsed = SystemClock.elapsedRealtime();
        // With a pending leg, the snapshot stores that leg under the current cache path, profile,
        // language and savedAt, with the pending location, reroute id, guidance flag and final
        // destination but no progress hint; it is written only if both the cache entry and the
        // pending location exist.
        if (pendingReroute != null) {
            if (currentRouteInfo != null) {
                RouteCacheEntry entry = new RouteCacheEntry(pendingReroute, currentRouteInfo.path, currentRouteInfo.profile, currentRouteInfo.language, region, currentRouteInfo.savedAt);
                ZallenoLatLng location = pendingLocation;
                Long value = pendingRerouteId;
                boolean engine = navigator.navEngine.enabled;
                ZallenoLatLng destination = this.destination;
                if (location != null) {
                    File file = new File(getFilesDir(), "interrupted-navigation.json");
                    long now = System.currentTimeMillis();
                    JourneyTask task = new JourneyTask(entry, now, location, engine, value, destination, null, this, file, 1);
                    ExecutorHolder.executor.execute(task);
                }
            }
            return;
        }
        HeadingHint formattedValues;
        Navigator navigator = this.navigator;
        navigator.ensureActive();
        RouteState state = navigator.currentState;
        // A state whose sequence equals navVersion belongs to the route in use; selectPath bumps
        // navVersion, so a state from before a route switch falls through to
        // navigator.lastRequest.
        if (state != null && state.sequence == navigator.navVersion) {
            // Extrapolating by the time since the state was created makes the saved distance match
            // now rather than the last fix.
            MapEvent event = navigator.currentState.progress.extrapolate(SystemClock.elapsedRealtime() - navigator.currentState.createdAtMillis);
            if (event.reliable && !event.progress.isOffRoute() && !event.progress.isApproachingStart()) {
                // Distance travelled is total minus remaining, floored at zero: a 12000 m plan
                // with 4500 m left saves 7500, and remaining above the total saves 0.
                double value2 = Math.max(0.0, navigator.currentState.plan.totalMeters - event.progress.getRemainingMeters());
                long sequence = event.fix.timestampMillis;
                PromptPlanner guidance = navigator.navEngine.activeGuidance;
                List list;
                if (guidance == null) {
                    list = Collections.emptyList();
                } else {
                    ArrayList<String> keys = new ArrayList<>();
                    for (NavStep step : (List<NavStep>) guidance.route.cues) {
                        // "C|" marks cues that are skipped or already passed, and "P|" marks cues
                        // already shown. A single cue can produce both keys.
                        if (guidance.skippedIds.contains(step.id) || guidance.maxProgress > step.endMeters) {
                            keys.add("C|" + PromptPlanner.stepKey(step));
                        }
                        if (guidance.shownIds.contains(step.id)) {
                            keys.add("P|" + PromptPlanner.stepKey(step));
                        }
                    }
                    list = keys;
                }
                formattedValues = new HeadingHint(value2, sequence, list);
            } else {
                // An unreliable, off-route or approaching-start estimate gives null, which leaves
                // the earlier restoredState in place.
                formattedValues = null;
            }
        } else {
            formattedValues = navigator.lastRequest;
        }
        if (formattedValues != null) {
            restoredState = formattedValues;
        }
        RouteCacheEntry entry = currentRouteInfo;
        ZallenoLatLng location = destination;
        Long value2 = journeyId;
        boolean value3 = this.navigator.navEngine.enabled;
        HeadingHint list = restoredState;
        // The write runs on ExecutorHolder's executor, so callers don't wait for disk; without a
        // cache entry or destination nothing is written.
        if (entry != null && location != null) {
            File file = new File(getFilesDir(), "interrupted-navigation.json");
            long now = System.currentTimeMillis();
            JourneyTask task = new JourneyTask(entry, now, location, value3, value2, null, list, this, file, 1);
            ExecutorHolder.executor.execute(task);
        }
    }

    public final void selectPath(ZallenoRoute route, String profile) {
        // Switches the running navigator to another route in place, without restarting it. Does
        // nothing while a pending leg exists, and an unknown preference throws before any state
        // changes.
        checkMainThread();
        if (!this.navigating || this.pendingStart) {
            throw new IllegalStateException("Navigation is not ready");
        }
        if (this.pendingReroute != null) {
            return;
        }
        if (!"TIME".equals(profile) && !"DISTANCE".equals(profile)) {
            throw new IllegalArgumentException("Invalid route preference");
        }
        this.routePreference = profile;
        if (this.preparingTask != null) this.preparingTask.cancel(true);
        this.preparingTask = null;
        this.checkState.pending = false;
        // Restart navigator with new route
        Navigator navigator = this.navigator;
        navigator.ensureActive();
        if (navigator.navigating) {
            // The new route is validated from the last known location; with no sample yet, the
            // switch throws below.
            ZallenoLatLng location = navigator.lastSample == null ? null : navigator.lastSample.getLocation();
            if (location != null) {
                NavigationEngine.validateRoute(route, location);
                navigator.cancelRouteRequest();
                navigator.route = route;
                navigator.userRouteSet = true;
                navigator.roadClosed = false;
                navigator.lastRequest = null;
                navigator.matchedPlan = null;
                navigator.pendingPlan = null;
                // Bumping navVersion makes saveInterruptedNavigation treat every RouteState from
                // the old route as stale; the listener hears of the change after the state update
                // is dispatched.
                navigator.navVersion += 1L;
                navigator.routeChanged = true;
                navigator.navEngine.resetForNewRoute();
                navigator.dispatchStateUpdate();
                navigator.listener.onRouteChanged(route);
                return;
            }
        }
        throw new IllegalStateException("Start navigation before selecting another path");
    }

    public final void setAppInFront(boolean appInFront) {
        // Unlike checkMainThread, calls off the main thread or after destruction are ignored
        // rather than rejected.
        if (!destroyed && Looper.myLooper() == Looper.getMainLooper()) {
            this.appInFront = appInFront;
            if (navigating) {
                NavigationNotifier card = this.liveCard;
                if (card != null) {
                    card.updateOverlay(buildCardState(), this.appInFront);
                }
            }
        }
    }

    public final void setGuidanceEnabled(boolean enabled) {
        checkMainThread();
        Navigator navigator = this.navigator;
        navigator.ensureActive();
        // The engine is toggled only on a real change, but the snapshot is saved either way so its
        // guidance flag stays current.
        if (navigator.navEngine.enabled != enabled) {
            navigator.navEngine.setEnabled(enabled, true);
        }
        saveInterruptedNavigation();
        notifyObservers();
    }

    /** Whether a journey is starting or running, as startJourney checks. */
    public final boolean hasJourney() {
        return navigating || launching;
    }

    /** Turns the background route and graph refreshes on or off; ignored once destroyed. */
    public final void setLiveUpdates(boolean enabled) {
        if (destroyed) {
            return;
        }
        checkMainThread();
        liveUpdates = enabled;
        if (enabled) {
            scheduleRouteRefresh();
            scheduleProgressRefresh();
        }
        notifyObservers();
    }

    /** A failed road-event fetch: events already held are dropped, so no warning rests on them. */
    public final void resetTrafficAlerts() {
        trafficFailed = true;
        if (trafficFeed != null) {
            trafficFeed.events = new org.json.JSONArray();
        }
    }

    public final void requestStart() {
        // A second call while launching or navigating returns quietly.
        checkMainThread();
        if (this.navigating || this.launching) {
            return;
        }
        ensureNoActiveNavigation();
        if (this.activeRoute == null || this.journeySession == null) {
            throw new IllegalStateException("Prepare route first");
        }
        // Claiming currentInstance before sending the intent lets onStartCommand's
        // ensureNoActiveNavigation see this instance as owner; if sending throws, both claims are
        // rolled back and the exception rethrown.
        currentInstance = this;
        launching = true;
        try {
            Intent service = new Intent(this, getClass())
                    .setAction(ACTION_START)
                    .putExtra(EXTRA_JOURNEY_EPOCH, journeyEpoch);
            // API 26 and later go through AndroidCompatHelpers.startNavigationForeground instead
            // of startService.
            if (Build.VERSION.SDK_INT >= 26) {
                AndroidCompatHelpers.startNavigationForeground(this, service);
            } else {
                startService(service);
            }
        } catch (RuntimeException error) {
            launching = false;
            if (currentInstance == this) {
                currentInstance = null;
            }
            throw error;
        }
    }

    public final void stopNavigation() {
        finishNavigation("导航已结束");
    }

    public final void finishNavigation(String status) {
        // A no-op once destroyed; ownership and the navigating flag are read first because both
        // are cleared along the way.
        if (destroyed) {
            return;
        }
        boolean ownerNavigating = currentInstance == this;
        boolean wasNavigating = this.navigating;
        if (ownerNavigating) {
            currentInstance = null;
        }
        launching = false;
        resetProgressState();
        resetRouteState();
        // The snapshot file is deleted only for a stop of the owning instance outside onDestroy,
        // so a destroyed service leaves it on disk.
        if (!destroying && ownerNavigating) {
            File file = new File(getFilesDir(), "interrupted-navigation.json");
            FileDeleteTask task = new FileDeleteTask(file, 1);
            ExecutorHolder.executor.execute(task);
        }
        // navigating still holds its old value here; it is cleared a few steps below.
        if (navigating) {
            this.notifier.logLifecycle("stopped", status);
        }
        journeyEpoch += 1L;
        pendingStart = false;
        navigating = false;

        if (liveCard != null) {
            liveCard.lastRouteKey = "";
            liveCard.overlay.dismiss();
        }

        trafficLoading = false;
        if (preparingTask != null) {
            preparingTask.cancel(true);
        }
        preparingTask = null;
        checkState.pending = false;
        if (trafficFeed != null) {
            trafficFeed.close();
            trafficFeed = null;
        }
        // This removes the timeout, start checks and every other runnable posted during the
        // journey.
        mainHandler.removeCallbacksAndMessages(null);
        if (locationProvider != null) {
            locationProvider.stop();
        }
        if (navigator != null) {
            navigator.stopNavigation();
        }
        onStopped("stopped");
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // Only onStartCommand enters the foreground, and it also sets navigating, so journeys that
        // never got that far skip stopForeground.
        if (wasNavigating) {
            stopForeground(true);
        }
        stopSelf();
        // The final status is set after teardown, so observers see it with navigating already
        // false.
        statusText = status;
        notifyObservers();
    }

    public final void applyPendingRouteResult() {
        // A result attaches only while running and only to the exact route object it was computed
        // for; if attachPlan declines it is kept for a later try, otherwise it is discarded.
        if (pendingRouteResult == null) {
            return;
        }
        if (navigating && !destroyed) {
            ZallenoRoute route = pendingRoute;
            if (activeRoute == route) {
                if (navigator.attachPlan(route, pendingRouteResult)) {
                    pendingRouteResult = null;
                    pendingRoute = null;
                }
                return;
            }
        }
        pendingRouteResult = null;
        pendingRoute = null;
    }

    public final void loadTraffic(boolean force) {
        // trafficLoading keeps at most one request in flight; the callback receives the current
        // epoch, the session and force, which onStartCommand sets when no cached route is usable.
        if (navigating) {
            MapServiceClient session = this.journeySession;
            if (session != null && !trafficLoading) {
                trafficLoading = true;
                long expectedEpoch = journeyEpoch;
                session.submitAsync(new RequestFactory(session, 0), new RouteRequestCallback(this, expectedEpoch, session, force));
            }
        }
    }

    public final void beginRunning() {
        // Completes the start phase once per start: it returns unless pendingStart is set, clears
        // it, and sends any runtime failure through fail.
        if (!pendingStart) {
            return;
        }
        try {
            mainHandler.removeCallbacks(timeoutRunnable);
            // A start from a matching cache grants 24 * 60 * 60 * 1000 = 86,400,000 ms of grace
            // for canUseOfflineRoute.
            if (currentRouteInfo != null && currentRouteInfo.matches(baseUrl, profile, System.currentTimeMillis())) {
                offlineGraceUntil = SystemClock.elapsedRealtime() + 24 * 60 * 60 * 1000L;
            }
            pendingStart = false;
            String source = region;
            onRouteSet(activeRoute, source);
            DiagnosticLogger logger = this.notifier;
            ZallenoRoute route = this.activeRoute;
            long now = System.currentTimeMillis();
            DiagnosticLogger.writeExecutor.execute(new JourneySessionFactory(logger, route, now, 14));
            // The running steps below go ahead only if navigating is still true after the
            // onRouteSet hook.
            if (!navigating) {
                return;
            }
            ZallenoRoute initial = pendingReroute;
            // True only when there is no pending leg.
            navigator.startNavigation(
                    initial == null);
            saveInterruptedNavigation();
            scheduleProgressRefresh();
            scheduleRouteRefresh();
            notifier.logLifecycle("running", statusText);
            notifyObservers();
        } catch (RuntimeException error) {
            fail("NAVIGATION_START_FAILED", "导航启动失败：" + error.getMessage());
        }
    }

    // ---- App state ----

    public final boolean canUseOfflineRoute() {
        // A cache entry that matches now is enough; otherwise only a running journey inside its
        // grace window accepts it, and then the path must equal baseUrl without trailing slashes
        // (so "maps/v1//" compares as "maps/v1") and the profile must be equal.
        return currentRouteInfo != null && (currentRouteInfo.matches(baseUrl, profile, System.currentTimeMillis())
                || navigating && !pendingStart
                && SystemClock.elapsedRealtime() < offlineGraceUntil
                && currentRouteInfo.path.equals(baseUrl.replaceAll("/+$", ""))
                && currentRouteInfo.profile.equals(profile));
    }

    public final void resetRouteState() {
        // Emptying the tag makes scheduleRouteRefresh treat its next call as new work; the bumped
        // taskId, cancelled task, closed session and dropped cue result clear everything from the
        // old route.
        mainHandler.removeCallbacks(routeCheckRunnable);
        routeState.tag = "";
        routeState.taskId++;
        routeState.retryCount = 0;
        routeState.dispatched = false;
        routeState.cancelled = false;
        routeState.paused = false;
        if (routeTask != null) {
            routeTask.cancel(true);
        }
        routeTask = null;
        if (routeSession != null) {
            routeSession.close();
        }
        routeSession = null;
        pendingRouteResult = null;
        pendingRoute = null;
    }

    public final void resetProgressState() {
        // Mirror of resetRouteState for progressState, its task and session; a pending cue result
        // is left alone.
        mainHandler.removeCallbacks(progressCheckRunnable);
        progressState.tag = "";
        progressState.taskId++;
        progressState.retryCount = 0;
        progressState.dispatched = false;
        progressState.cancelled = false;
        progressState.paused = false;
        if (routeSaveTask != null) {
            routeSaveTask.cancel(true);
        }
        routeSaveTask = null;
        if (routeSaveSession != null) {
            routeSaveSession.close();
        }
        routeSaveSession = null;
    }

    public final void notifyObservers() {
        if (destroyed) {
            return;
        }
        // The overlay is updated on every call, but the system notification is re-posted only when
        // the hint changes and at least one second has passed since the last push.
        if (navigating && liveCard != null) {
            RouteNotice card = buildCardState();
            liveCard.updateOverlay(card, appInFront);
            long now = SystemClock.elapsedRealtime();
            // Only the hint is compared, so the same turn arrow with a new distance refreshes the
            // overlay but not the notification.
            if (!card.hint.equals(liveCard.lastRouteKey)
                    && now - lastCardUpdate >= 1_000L) {
                lastCardUpdate = now;
                liveCard.lastRouteKey = card.hint;
                try {
                    // The same id is passed to startForeground, so this replaces the foreground
                    // notification; a failure is logged and navigation carries on.
                    getSystemService(NotificationManager.class)
                            .notify(4817, liveCard.buildRemoteNotification(language, card));
                } catch (RuntimeException error) {
                    Log.w("ZallenoNavigation", "Live card update failed", error);
                }
            }
        }
        // Iterating a copy lets observers add or remove listeners during the callback, and each
        // failure is logged without stopping the rest.
        for (ServiceListener observer : new ArrayList<>(observers)) {
            try {
                observer.onServiceUpdate(this);
            } catch (RuntimeException error) {
                Log.w("ZallenoNavigation", "Observer failed", error);
            }
        }
    }

    public final void checkMainThread() {
        // Rejects calls after destruction as well as calls off the main thread.
        if (destroyed || Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Use attached service on main thread");
        }
    }

    public final void prepareRoute(String baseUrl, String profile, ZallenoRoute route,
                              String region, String routePreference, Long journeyId,
                              String publication) {
        // Binds a journey to its session: stores id and preference, updates the cache entry,
        // replaces the traffic session and record store, and gives the navigator an
        // OfflineRouteCalculator plus the route.
        this.journeyId = journeyId;
        this.routePreference = routePreference;
        this.journeySession.setPublication(publication);
        // The entry is rebuilt only when missing or when its region or language differ, keeping
        // the earlier savedAt; the new entry is saved on worker.
        if (currentRouteInfo == null || !Objects.equals(currentRouteInfo.region, region)
                || !Objects.equals(currentRouteInfo.language, publication)) {
            long savedAt = currentRouteInfo == null
                    ? System.currentTimeMillis()
                    : currentRouteInfo.savedAt;
            currentRouteInfo = new RouteCacheEntry(
                    route, baseUrl.replaceAll("/+$", ""), profile, publication, region, savedAt);
            RouteCacheEntry saved = currentRouteInfo;
            boolean initial = pendingReroute == null;
            worker.execute(new BackgroundTask(this, saved, initial, 4));
        }
        // reset(true) holds because a cache entry exists by this point.
        checkState.reset(true);
        if (trafficFeed != null) {
            trafficFeed.close();
        }
        trafficFeed = new TrafficSession(journeySession, new NavigationEventListener(this));
        MapServiceClient session = journeySession;
        // A non-null routeMonitor is what makes getStatusText report the online connection state.
        routeMonitor = new LocalRecordStore(session);
        LocalRecordStore feed = routeMonitor;
        long expectedEpoch = journeyEpoch;
        navigator.setRouteProvider(new OfflineRouteCalculator(
                this, feed, journeyId, expectedEpoch, session,
                route, baseUrl, profile));
        navigator.setRoute(route, destination);
    }

    public LocationClient createLocationSource() {
        // Overridable factory called once from onCreate, which configures the result.
        return new LocationClient(getApplicationContext());
    }

    public final RouteNotice buildCardState() {
        // Builds the live card; the main instruction is the closure hint if closed, else the
        // progress instruction, else the status text, else an empty string.
        boolean drifting = navigator != null && !navigator.navEngine.enabled;
        boolean blocked = navigator != null && navigator.roadClosed;
        String closedHint = "前方封路，请勿驶入，正在寻找可通行路线";
        String blockedHint = blocked ? closedHint : null;
        String appLanguage = language;

        ZallenoNavigationProgress progress = getCurrentProgress();
        String situation = blockedHint != null ? blockedHint : statusText;
        // A status text that starts with the closure prefix counts as closed, as well as the
        // navigator's roadClosed flag.
        boolean closed = situation != null && situation.startsWith("前方封路");
        String instruction;
        if (closed) {
            instruction = closedHint;
        } else if (progress != null && progress.getInstruction() != null
                && !progress.getInstruction().isEmpty()) {
            instruction = progress.getInstruction();
        } else if (situation != null) {
            instruction = situation;
        } else {
            instruction = "";
        }
        // The weak-positioning warning in the instruction switches the hint to the signal label
        // and hides the distance.
        boolean degraded = instruction.contains("定位信号不稳定");
        String displayInstruction;
        if (instruction.isEmpty()) {
            displayInstruction = NavInstructions.lookupTranslation(appLanguage, "正在获取导航指令");
        } else {
            displayInstruction = NavInstructions.translateInstruction(appLanguage, instruction);
        }

        // Hint
        String hint;
        if (degraded) {
            hint = "信号";
        } else if (instruction.contains("环岛")) {
            hint = "环岛";
        } else {
            hint = MapUtils.getTurnArrow(instruction);
        }

        // Distance to the next maneuver
        String distance;
        if (closed) {
            distance = NavInstructions.lookupTranslation(appLanguage, "封路绕行");
        } else if (!degraded && progress != null) {
            distance = RouteNotice.formatDistance(appLanguage, progress.getDistanceToManeuverMeters());
        } else {
            distance = "—";
        }

        if (displayInstruction == null || displayInstruction.isEmpty()) {
            displayInstruction = NavInstructions.lookupTranslation(appLanguage, "正在获取导航指令");
        } else {
            boolean chinese = "zh-CN".equals(NavInstructions.resolveLanguage(appLanguage));
            if (chinese) {
                // Keep only the part after "，进入" (or ",进入") when something follows it
                String trigger = "，进入";
                int idx = displayInstruction.indexOf(trigger);
                int afterIdx = idx >= 0 ? idx + 1 : -1;
                if (afterIdx >= displayInstruction.length()) {
                    afterIdx = -1;
                }
                if (afterIdx < 0) {
                    int altIdx = displayInstruction.indexOf(",进入");
                    if (altIdx >= 0) {
                        afterIdx = altIdx + 1;
                        if (afterIdx >= displayInstruction.length()) {
                            afterIdx = -1;
                        }
                    }
                }
                // For "X，进入Y" afterIdx points at "进入", so the card keeps "进入Y": only the comma and
                // what comes before it are dropped.
                if (afterIdx >= 0) {
                    displayInstruction = displayInstruction.substring(afterIdx);
                }
            }
        }

        // Remaining
        String remaining = "";
        if (progress != null) {
            remaining = RouteNotice.formatDistance(appLanguage, progress.getRemainingMeters());
        }

        // Compact notice
        String compactNotice;
        // Without progress only the instruction shows; otherwise distance, instruction and the
        // translated remaining-distance text are joined by " · ".
        if (progress == null) {
            compactNotice = displayInstruction;
        } else {
            compactNotice = distance + " · " + displayInstruction + " · "
                    + NavInstructions.formatTranslated(appLanguage, "剩余 %s", remaining);
        }
        // A disabled guidance engine adds the paused-guidance note to the full notice only.
        String fullNotice = drifting
                ? compactNotice + " · " + NavInstructions.lookupTranslation(appLanguage, "导航播报暂停")
                : compactNotice;

        // Steps
        List steps = Collections.emptyList();

        // steps is always empty here, so its count in the key is 0; the key still changes with
        // hint, distance, instruction and guidance state.
        String routeKey = hint + "\n" + distance + "\n"
                + displayInstruction + "\n" + steps.size() + "\n"
                + (drifting ? 1 : 0);

        return new RouteNotice(
                hint, distance, displayInstruction, compactNotice,
                fullNotice, steps, routeKey);
    }

    public final void removeObserver(ServiceListener listener) {
        observers.remove(listener);
    }

    public final void fail(String error, String source) {
        // Finishes navigation with the message as the final status before the onFailed hook runs.
        finishNavigation(source);
        onFailed(error, source);
    }

    /** The last heading, despite the name: NavigationTicker and DeliveryNavigationService read it so. */
    public double getLastAccuracy() {
        checkMainThread();
        return locationProvider.getHeading();
    }

    @Override
    public final void onCreate() {
        // The navigator must exist before its listener is set below, and the location client is
        // configured before any journey starts it.
        super.onCreate();
        liveCard = new NavigationNotifier(this);
        notifier = new DiagnosticLogger(this);
        navigator = new Navigator(this);

        locationProvider = createLocationSource();
        UsageScope scope = UsageScope.NAVIGATION;
        locationProvider.checkMainThread();
        Objects.requireNonNull(scope);
        locationProvider.usageScope = scope;
        // Samples every second with a 10 s timeout and heading enabled, accepting cached fixes up
        // to 3 s old.
        LocationRequest request = new LocationRequest();
        request.setInterval(1000L);
        request.setTimeout(10000L);
        request.useCache = true;
        request.enableHeading = true;
        request.setCacheAge(3000L);
        locationProvider.setOptions(request);
        NavigationEventListener sampleListener = new NavigationEventListener(this);
        locationProvider.checkMainThread();
        locationProvider.sampleListener = sampleListener;
        locationProvider.setCallback(new ServiceLocationCallback(this));
        NavigationEventListener navigatorListener = new NavigationEventListener(this);
        navigator.ensureActive();
        navigator.listener = navigatorListener;

        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = power.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":navigation");
        wakeLock.setReferenceCounted(false);

        connectivityManager = getSystemService(ConnectivityManager.class);
        if (connectivityManager != null) {
            try {
                // API 24 and later follow the default network, older versions any network with
                // internet; a SecurityException leaves the callback unregistered instead of
                // failing creation.
                if (Build.VERSION.SDK_INT >= 24) {
                    connectivityManager.registerDefaultNetworkCallback(networkCallback);
                } else {
                    connectivityManager.registerNetworkCallback(
                            new NetworkRequest.Builder()
                                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                    .build(), networkCallback);
                }
                networkCallbackRegistered = true;
            } catch (SecurityException error) {
                networkCallbackRegistered = false;
            }
        }
    }

    public final ZallenoNavigationProgress getCurrentProgress() {
        // Returns the last progress as is, or with the pending leg folded in: its distance and
        // duration add to the remaining totals (800 m left plus a 5200 m leg reports 6000 m),
        // arrival shows the continue-navigation text, and the arrived flag is cleared since the
        // journey goes on.
        MapEvent event = this.lastProgress;
        if (event == null) {
            return null;
        }
        ZallenoNavigationProgress progress = event.progress;
        if (pendingReroute == null) {
            return progress;
        }
        // Include the remaining reroute leg in the totals
        return new ZallenoNavigationProgress(progress.getLocation(),
                progress.getRemainingMeters() + pendingReroute.getDistanceMeters(),
                progress.getRemainingSeconds() + pendingReroute.getDurationSeconds(),
                progress.hasArrived() ? "已到达起点，继续导航" : progress.getInstruction(),
                progress.getDistanceToManeuverMeters(), progress.isOffRoute(), progress.isApproachingStart(),
                false, progress.getManeuverIndex());
    }

    public final String getStatusText() {
        // With live updates on, only the plain status is shown; otherwise the offline note, or the
        // online state plus traffic age, is appended.
        if (liveUpdates) {
            return statusText;
        }
        String text;
        if (offline) {
            text = RouteMath.appendBoth(new StringBuilder(), statusText,
                    " · 离线模式，使用已缓存路线，实时路况待联网更新");
        } else {
            StringBuilder builder = new StringBuilder().append(statusText);
            String trafficText = "";
            StringBuilder withState = builder.append(routeMonitor == null ? ""
                    : checkState.state == ConnectionState.CHECKING ? " · 已联网，正在核对路线"
                    : " · 在线导航");
            if (this.trafficFeed != null) {
                StringBuilder trafficBuilder = new StringBuilder(" · ");
                TrafficSession feed = this.trafficFeed;
                long updatedAt = feed.lastUpdateWallTime;
                String trafficState;
                // Before any successful fetch an updating or retrying message shows; after one,
                // the last update time is shown and marked expired once more than 60 s of elapsed
                // time have passed since the last fetch.
                if (updatedAt == 0L) {
                    trafficState = feed.retryPending ? "路况暂不可用，正在重试" : "正在更新路况";
                } else {
                    String time = DateFormat.format("HH:mm:ss", updatedAt).toString();
                    trafficState = SystemClock.elapsedRealtime() - feed.lastFetchElapsed > 60000L
                            ? RouteMath.concatTriple("路况已过期（上次 ", time, "），请留意现场")
                            : RouteMath.appendBoth(new StringBuilder(),
                            feed.retryPending ? "路况更新失败，上次 " : "路况更新 ", time);
                }
                trafficText = trafficBuilder.append(trafficState).toString();
            }
            text = withState.append(trafficText).toString();
        }
        return text;
    }

    public final boolean hasInternet() {
        // A missing manager or a SecurityException counts as online; otherwise the active network
        // must report internet capability, and no active network means offline.
        try {
            if (connectivityManager == null) {
                return true;
            }
            Network active = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = active == null
                    ? null : connectivityManager.getNetworkCapabilities(active);
            return capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (SecurityException ignored) {
            return true;
        }
    }

    public final boolean isActive() {
        // True while launching, during the start phase, or while the navigator itself navigates;
        // navigating with a stopped navigator counts as inactive.
        if (launching) {
            return true;
        }
        if (navigating) {
            if (pendingStart) {
                return true;
            }
            Navigator navigator = this.navigator;
            navigator.ensureActive();
            if (navigator.navigating) {
                return true;
            }
        }
        return false;
    }

    public final void markOffline() {
        // Same shape as the constructor's initial state, but OFFLINE instead of CHECKING.
        offline = true;
        CheckState state = checkState;
        state.state = ConnectionState.OFFLINE;
        state.lastCheckedAt = -1L;
        state.forced = true;
        // The revision bump lets a check that was started before going offline be told apart
        // from newer ones.
        state.revision += 1L;
    }

    public final Notification buildNotification() {
        // Without a live card a bare notification with secret visibility is returned. Recording
        // the hint and time here makes notifyObservers treat this card as already pushed, and a
        // failing remote form falls back to the plain one.
        RouteNotice card = buildCardState();
        if (liveCard == null) {
            return new Notification.Builder(this)
                    .setSmallIcon(android.R.drawable.ic_menu_directions)
                    .setVisibility(Notification.VISIBILITY_SECRET)
                    .build();
        }
        liveCard.lastRouteKey = card.hint;
        lastCardUpdate = SystemClock.elapsedRealtime();
        try {
            return liveCard.buildRemoteNotification(language, card);
        } catch (RuntimeException error) {
            Log.w("ZallenoNavigation", "Live card failed", error);
            return liveCard.buildNotification(language, card);
        }
    }

    public final void addObserver(ServiceListener listener) {
        // The new listener is called at once with the current state.
        checkMainThread();
        observers.add(listener);
        listener.onServiceUpdate(this);
    }

    public void onEvent(String category, String stage, int level,
                        String message, LocationFix location, Double distance,
                        Map<String, Object> extra) {
        onEventEmitted(category, stage, level, extra);
    }

    public void onEventEmitted(String category, String stage,
                                   int level, Map<String, Object> extra) {
        // No-op by default.
    }

    public void onComputed(CueBuilder computed) {
    }

    public void onStopped(String reason) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Each bind gets a new NavigationBinder wrapping this service.
        return new NavigationBinder(this);
    }

    @Override
    public final void onDestroy() {
        // destroying goes up before stopNavigation so the snapshot file survives, and destroyed
        // only after it, because finishNavigation does nothing once destroyed.
        destroying = true;
        stopNavigation();
        destroyed = true;
        // The rest is released after the stop: worker, network callback, loader, observers,
        // location client, navigator and session.
        worker.shutdownNow();
        if (networkCallbackRegistered) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallbackRegistered = false;
        }
        if (navigationLog != null) {
            navigationLog.close();
        }
        observers.clear();
        if (locationProvider != null) {
            locationProvider.destroy();
        }
        if (navigator != null) {
            navigator.close();
        }
        if (journeySession != null) {
            journeySession.close();
        }
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or ACTION_STOP stops navigation; ACTION_START while already navigating, or
        // any other action, does nothing.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            stopNavigation();
            return Service.START_NOT_STICKY;
        }
        if (ACTION_START.equals(intent.getAction()) && !navigating) {
            // Ignore start requests left over from an earlier journey
            if (intent.getLongExtra(EXTRA_JOURNEY_EPOCH, -1) != journeyEpoch) {
                stopSelf(startId);
                return Service.START_NOT_STICKY;
            }
            try {
                ensureNoActiveNavigation();
                // Claims ownership even if the start did not come through requestStart, and ends
                // the launching phase.
                currentInstance = this;
                launching = false;
                if (liveCard != null) {
                    liveCard.createChannel(language);
                }
                statusText = "正在启动导航";

                // Foreground is entered before navigating is set, which is what finishNavigation's
                // stopForeground pairs with.
                if (Build.VERSION.SDK_INT >= 29) {
                    ForegroundCompat.startForeground(this, buildNotification());
                } else {
                    startForeground(4817, buildNotification());
                }
                navigating = true;
                pendingStart = true;
                retryCount = 0;
                // postStartRunnable runs next, startCheckRunnable after 5 s and timeoutRunnable
                // after 30 s; beginRunning removes the timeout.
                mainHandler.post(postStartRunnable);
                checkState.reset(canUseOfflineRoute());
                startUptime = SystemClock.uptimeMillis();
                startCpuTime = Debug.threadCpuTimeNanos() / 1_000_000;
                startProcessCpuTime = android.os.Process.getElapsedCpuTime();
                mainHandler.postDelayed(startCheckRunnable, 5000);
                locationProvider.start();
                mainHandler.postDelayed(timeoutRunnable, 30_000);

                this.notifier.logLifecycle("starting", statusText);
                notifyObservers();
                // The route check comes after entering the foreground, so its failure goes through
                // fail, which leaves the foreground and stops the service.
                if (journeySession == null || activeRoute == null) {
                    throw new IllegalStateException("请重新选择路线开始导航");
                }
                // A usable cached route starts at once in offline mode with an unforced traffic
                // load; otherwise a forced load is requested and pendingStart stays set until
                // beginRunning runs.
                if (canUseOfflineRoute()) {
                    offline = true;
                    beginRunning();
                    loadTraffic(false);
                } else {
                    loadTraffic(true);
                }
            } catch (RuntimeException error) {
                fail("NAVIGATION_START_FAILED", "无法启动后台导航：" + error.getMessage());
            }
        }
        return Service.START_NOT_STICKY;
    }
}
