/*
 * Coordinates turn-by-turn navigation on the Android main thread. Callers supply road data, a
 * route provider or a fixed route, start navigation and feed location samples. Each sample or
 * configuration change copies the navigator's fields into a LocationUpdateTask on a serial task
 * queue. Results come back through publishState, which keeps only the newest state and posts one
 * release to the main thread; emitState then turns progress into listener callbacks, voice
 * guidance, arrival handling or reroute requests. Route fetches and road matching each run on a
 * one-worker executor, and the requestId, roadMatchId and navVersion counters separate current
 * work from stale work.
 */
package app.navigation3;

import app.delivery.ui.JourneySessionFactory;
import app.examples.menu.ReleaseTask;
import app.guidance.RouteProgress;
import app.input.CallbackDispatcher;
import app.navigation2.NamedThreadFactory;
import app.refresh.RefreshTask;
import app.route.NavigationHub;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoad;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;
import cn.zalleno.mapsdk.internal.CueBuilder;
import cn.zalleno.mapsdk.internal.LocalRecordStore;
import cn.zalleno.mapsdk.internal.MapRouteUtils;
import cn.zalleno.mapsdk.internal.MapUtils;
import cn.zalleno.mapsdk.internal.NavPhase;
import cn.zalleno.mapsdk.internal.NavStep;
import cn.zalleno.mapsdk.internal.RoadSegmentIndex;
import cn.zalleno.mapsdk.internal.VoiceGuidance;

import java.util.Objects;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Navigation coordinator. Public methods must be called on the main thread. */
public final class Navigator implements AutoCloseable {
    /**
     * Throws unless the caller's looper is the main looper; a thread with no looper also fails,
     * because myLooper returns null there.
     */
    public static void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Call on the main thread");
        }
    }

    /**
     * Posts state releases, the reroute check and request timeouts; close removes every callback
     * it holds.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker and a one-slot queue allow at most one running fetch and one waiting; a further
     * submit throws RejectedExecutionException, which requestRoute reports as a busy planner.
     */
    public final java.util.concurrent.ThreadPoolExecutor routeExecutor =
        new java.util.concurrent.ThreadPoolExecutor(1, 1, 0L, java.util.concurrent.TimeUnit.MILLISECONDS, new java.util.concurrent.ArrayBlockingQueue<>(1), new NamedThreadFactory(10));
    /**
     * Set by reportRoadClosure and cleared by stopNavigation. While it is set, emitState stops
     * before guidance and canSwitchRoute returns false. Volatile, so reads on other threads see
     * the latest write.
     */
    public volatile boolean roadClosed;
    /**
     * Replaced with a fresh NavigationHub on close, so later callbacks do not reach a listener the
     * caller installed.
     */
    public NavigationListener listener = new NavigationHub(24);
    public final VoiceGuidance navEngine;
    public RouteProvider routeProvider;
    public NavigationEngine routeEngine;
    /**
     * stopNavigation and arrival call cancelPending to drop queued snapshots once the version has
     * moved on.
     */
    public final SerialTaskQueue taskQueue = new SerialTaskQueue();
    /**
     * Guards pendingState and stateQueued; publishState updates them and stopNavigation clears
     * pendingState under it.
     */
    public final Object lock;
    /**
     * Latest published state that the main thread has not yet taken.
     */
    public RouteState pendingState;
    /**
     * True from the moment publishState posts a ReleaseTask; later publishes only overwrite
     * pendingState.
     */
    public boolean stateQueued;
    public boolean navigating;
    public boolean destroyed;
    public boolean calculating;
    /**
     * Set when an alternative route is adopted and reset when navigation starts; copied into every
     * snapshot.
     */
    public boolean routeChanged;
    /**
     * True only for routes given through setRoute; it makes offerAlternativeRoute refuse unforced
     * switches.
     */
    public boolean userRouteSet;
    /**
     * Incremented on start, stop, arrival and route switch. States carry the version they were
     * built for, and publishState drops any whose sequence no longer matches.
     */
    public volatile long navVersion;
    public RouteState currentState;
    public ZallenoLocationSample lastSample;
    public ZallenoRoute route;
    public ZallenoLatLng destination;
    public RoadSegmentIndex roadMatch;
    public RoadSegmentIndex pendingRoadMatch;
    public HeadingHint lastRequest;
    public CueBuilder initialPlan;
    public CueBuilder matchedPlan;
    public CueBuilder pendingPlan;
    public long lastEmitMillis = -1L;
    public long lastFixMillis = -1L;
    public final RouteProgress progressStats = new RouteProgress();
    public final DeviationTracker deviationTracker = new DeviationTracker();
    public Boolean lastHeadingValid;
    public TimeoutTask timeoutTask;
    /**
     * Incremented by every cancel and every new request. emitState compares a copy taken before
     * the listener call, so a callback that cancels or starts a request stops further handling.
     */
    public long requestId;
    /**
     * Posted 250 ms after start and removed on stop, on arrival and on close.
     */
    public final RefreshTask rerouteCheck;
    /**
     * Taken from startNavigation's argument; on arrival it decides whether the final announcement
     * is made.
     */
    public boolean autoRerouteEnabled;

    /**
     * Must run on the main thread. The -1 values in the progress and deviation trackers mean no
     * data yet. The voice engine receives the application context, so the context passed in is not
     * kept.
     */
    public Navigator(Context context) {
        progressStats.stepIndex = -1L;
        progressStats.endIndex = -1L;
        progressStats.cueIndex = -1L;
        deviationTracker.firstMillis = -1L;
        deviationTracker.lastMillis = -1L;
        lock = new Object();
        Collections.emptyList();
        rerouteCheck = new RefreshTask(6, this);
        autoRerouteEnabled = true;
        assertMainThread();
        Object sharedState = VoiceGuidance.SPEECH_EXECUTOR;
        Objects.requireNonNull(context);
        Context applicationContext = context.getApplicationContext();
        CallbackDispatcher dispatcher = new CallbackDispatcher(13, this);
        navEngine = new VoiceGuidance(applicationContext, true, dispatcher);
        navEngine.diagnosticsListener = new LocalRecordStore(23, this);
    }

    /**
     * Handle of the queued or running road-match job; cancelRoadMatch clears it.
     */
    public java.util.concurrent.Future roadMatchFuture;

    /**
     * Incremented by each cancel; a new match job receives the value current at submit time.
     */
    public long roadMatchId;

    /**
     * One worker with a one-slot queue. setRoads enables core thread timeout before each submit,
     * so an idle worker exits after 10 seconds.
     */
    public final java.util.concurrent.ThreadPoolExecutor roadMatchExecutor = new java.util.concurrent.ThreadPoolExecutor(1, 1, 10L, TimeUnit.SECONDS, new java.util.concurrent.ArrayBlockingQueue<>(1), new NamedThreadFactory(11));

    /**
     * Guards every public entry point: main thread only, and nothing may run after close.
     */
    public void ensureActive() {
        assertMainThread();
        if (destroyed) {
            throw new IllegalStateException("Navigation destroyed");
        }
    }

    /** Whether the current progress is stable enough to switch to another route. */
    public final boolean canSwitchRoute() {
        // Needs navigation in progress, no route calculation, no road closure, no speech, a
        // current state built for this navVersion and a known last sample; if any is missing the
        // result is false.
        ensureActive();
        boolean active = navigating;
        boolean safe = false;
        if (active && !calculating && !roadClosed && !navEngine.speaking) {
            RouteState state = this.currentState;
            if (state != null && state.sequence == navVersion && lastSample != null) {
                // Projects the state's progress forward by the time elapsed since the state was
                // built.
                MapEvent progress = this.currentState.progress.extrapolate(SystemClock.elapsedRealtime() - this.currentState.createdAtMillis);
                float accuracyMeters = lastSample.getAccuracyMeters();
                // The last sample's accuracy must be finite and in (0, 20] m, and it must be the
                // same fix the projected progress refers to.
                if (!Float.isInfinite(accuracyMeters) && !Float.isNaN(accuracyMeters)
                        && !(lastSample.getAccuracyMeters() <= 0.0F) && !(lastSample.getAccuracyMeters() > 20.0F)
                        && progress.fix.timestampMillis == lastSample.getRecordedAtMillis()) {
                    double traveledMeters = this.currentState.plan.totalMeters - progress.progress.getRemainingMeters();
                    // Lookahead is ten seconds of travel with a floor of 100 m: 150 m at 15 m/s,
                    // and the floor at 5 m/s.
                    double lookaheadMeters = Math.max(100.0, Math.max(0.0, progress.speedMetersPerSecond()) * 10.0);
                    CueBuilder plan = this.matchedPlan;
                    // Uses the matched plan when one is attached, otherwise the state's plan; only
                    // bend, critical and straight cues are checked.
                    for (NavStep step : (List<NavStep>) (plan == null ? this.currentState.plan : plan).cues) {
                        NavPhase phase = step.phase;
                        if (phase != NavPhase.BEND && phase != NavPhase.CRITICAL && phase != NavPhase.STRAIGHT) {
                            continue;
                        }
                        double offsetMeters = step.anchorMeters;
                        // A maneuver is close ahead: do not switch now
                        if (offsetMeters >= traveledMeters - 30.0 && offsetMeters - traveledMeters < lookaheadMeters) {
                            return false;
                        }
                    }
                    // Progress must also be reliable and aligned, not arrived, not off route and
                    // not near the start; the sample must be under 3 s old, and the next maneuver
                    // must lie beyond the same lookahead.
                    if (progress.reliable && progress.aligned && !progress.progress.hasArrived() && !progress.progress.isOffRoute()
                            && !progress.progress.isApproachingStart()
                            && System.currentTimeMillis() - lastSample.getRecordedAtMillis() < 3000L
                            && progress.progress.getDistanceToManeuverMeters() > Math.max(100.0, Math.max(0.0, progress.speedMetersPerSecond()) * 10.0)) {
                        safe = true;
                    }
                }
            }
        }
        return safe;
    }

    /**
     * Invalidates the current request id, removes its timeout, interrupts the fetch, and takes it
     * out of the executor queue if it has not started, then clears calculating.
     */
    public final void cancelRouteRequest() {
        requestId += 1L;
        TimeoutTask timeout = timeoutTask;
        if (timeout != null) {
            mainHandler.removeCallbacks(timeout);
        }
        Future future = routeFuture;
        if (future != null) {
            future.cancel(true);
            Future pending = routeFuture;
            if (pending instanceof Runnable) {
                routeExecutor.remove((Runnable) pending);
            }
            routeFuture = null;
        }
        calculating = false;
    }

    /**
     * Same pattern for road matching; it leaves calculating untouched.
     */
    public void cancelRoadMatch() {
        ++roadMatchId;
        if (roadMatchFuture != null) {
            roadMatchFuture.cancel(true);
            if (roadMatchFuture instanceof Runnable) {
                roadMatchExecutor.remove((Runnable) roadMatchFuture);
            }
            roadMatchFuture = null;
        }

    }

    public java.util.concurrent.Future routeFuture;

    /**
     * The listener may call back into the navigator, so destroyed, navigating and the requestId
     * copy are checked again after it returns.
     */
    public final void emitState(MapEvent progress, boolean notifyListener) {
        long requestSnapshotId = this.requestId;
        this.lastHeadingValid = progress.reliable;
        if (notifyListener) {
            this.listener.onProgressUpdated(progress);
        }
        if (!this.destroyed && this.navigating && requestSnapshotId == this.requestId) {
            if (this.roadClosed) {
                return;
            }
            boolean hasArrived = progress.progress.hasArrived();
            Float bearing = null;
            boolean farFromDestination = true;
            // Arrival ends navigation: the version bump makes queued snapshots stale, and the
            // fetch and reroute check are cancelled. farFromDestination stays true when the
            // route's last point lies more than 30 m from the destination, and it is passed to the
            // announcement.
            if (hasArrived) {
                this.navigating = false;
                this.navVersion += 1L;
                this.taskQueue.cancelPending();
                cancelRouteRequest();
                this.mainHandler.removeCallbacks(this.rerouteCheck);
                List<ZallenoLatLng> routeGeometry = this.route.getGeometry();
                if (!(MapUtils.haversineDistance(routeGeometry.get(routeGeometry.size() - 1), this.destination) > 30.0)) {
                    farFromDestination = false;
                }
                if (this.autoRerouteEnabled) {
                    this.navEngine.announceReroute(farFromDestination, progress.guidanceContext, null);
                }
                this.listener.onEventReceived(progress.event);
                return;
            }
            // Reroutes from the last sample and reuses the fix bearing when it is a number.
            // onReset may stop navigation or change the request, hence the second check.
            if (progress.rerouteRequired && this.routeProvider != null && this.lastSample != null) {
                this.listener.onReset();
                if (!this.destroyed && this.navigating && requestSnapshotId == this.requestId) {
                    this.requestRoute(this.lastSample.getLocation(), this.destination,
                            !Double.isNaN(progress.fix.bearingDeg) ? Float.valueOf((float) progress.fix.bearingDeg) : bearing, true);
                }
                return;
            }
            // Guidance is given only when no calculation is running and the progress is on route.
            // An unusable fix, or unaligned progress whose instruction equals a fixed text, is
            // voiced as a status message instead.
            if (!this.calculating && !progress.progress.isOffRoute()) {
                if (!progress.fix.usable) {
                    this.navEngine.onSignalStatus("\u5b9a\u4f4d\u4fe1\u53f7\u4e0d\u7a33\u5b9a\uff0c\u8bf7\u7559\u610f\u9053\u8def");
                    return;
                }
                if (!progress.aligned && "\u8bf7\u5728\u5141\u8bb8\u6389\u5934\u7684\u4f4d\u7f6e\u6389\u5934"
                        .equals(progress.progress.getInstruction())) {
                    this.navEngine.onSignalStatus("\u8bf7\u5728\u5141\u8bb8\u6389\u5934\u7684\u4f4d\u7f6e\u6389\u5934");
                    return;
                }
                this.navEngine.onNavigationProgress(progress.progress, this.route, progress.fix, progress.guidanceContext, progress.aligned);
            }
        }
    }

    public final boolean isGuidanceActive() {
        ensureActive();
        return navEngine.activeGuidance != null;
    }

    /**
     * Keeps only the newest state for the current navVersion. While a ReleaseTask is pending,
     * later calls just overwrite pendingState, so a burst of three states causes one post.
     */
    public void publishState(RouteState state) {
        synchronized (this.lock) {
            if (state.sequence != this.navVersion) {
                return;
            }
            this.pendingState = state;
            if (this.stateQueued) {
                return;
            }
            this.stateQueued = true;
        }

        this.mainHandler.post(new ReleaseTask(27, this));
    }

    /**
     * Copies the mutable fields at call time, so the queued task works on one consistent snapshot
     * even if the main thread changes them afterwards; nothing is queued when navigation is off.
     */
    public void dispatchStateUpdate() {
        if (!navigating) {
            return;
        }
        long version = this.navVersion;
        ZallenoRoute currentRoute = route;
        ZallenoLatLng currentDestination = destination;
        ZallenoLocationSample sample = lastSample;
        RoadSegmentIndex match = roadMatch;
        boolean routeSetByUser = userRouteSet;
        boolean routeCalculating = calculating;
        boolean changed = this.routeChanged;
        HeadingHint request = lastRequest;
        taskQueue.enqueue(new LocationUpdateTask(this, version, currentRoute, currentDestination, routeSetByUser, request, match, sample,
                routeCalculating, changed));
    }

    /**
     * Caps input at 50,000 roads and 500,000 points in total. Both limits are checked while
     * copying, so an oversized list throws before any navigator state changes.
     */
    public final void setRoads(List roads) {
        ensureActive();
        if (roads.size() > 50000) {
            throw new IllegalArgumentException("Too many matching roads");
        }
        ArrayList copies = new ArrayList<>();
        int pointCount = 0;
        for (ZallenoRoad road : (List<ZallenoRoad>) roads) {
            pointCount += road.getPoints().size();
            if (pointCount > 500000) {
                throw new IllegalArgumentException("Too many matching points");
            }
            copies.add(new ZallenoRoad(road.getId(), road.getName(), road.getRoadClass(), road.isOneWay(),
                    road.getSpeedKph(), road.getPoints(), road.isIsolated()));
        }
        // The earlier match is cancelled and cleared first. A running navigation gets a new
        // snapshot without a match, and an empty list leaves no match at all.
        cancelRoadMatch();
        Collections.unmodifiableList(copies);
        roadMatch = null;
        if (navigating) {
            dispatchStateUpdate();
        }
        if (copies.isEmpty()) {
            return;
        }
        // The job carries this roadMatchId, which any later cancel increments.
        long matchId = this.roadMatchId;
        ThreadPoolExecutor executor = this.roadMatchExecutor;
        executor.allowCoreThreadTimeOut(true);
        roadMatchFuture = executor.submit(new JourneySessionFactory(this, copies, matchId, 13));
    }

    /**
     * Allowed only while not navigating. Validation comes first, so an invalid route changes
     * nothing. The route is then marked as user-set.
     */
    public final void setRoute(ZallenoRoute route, ZallenoLatLng destination) {
        ensureActive();
        if (navigating) {
            throw new IllegalStateException("Stop navigation first");
        }
        NavigationEngine.validateRoute(route, destination);
        cancelRouteRequest();
        this.route = route;
        this.destination = destination;
        userRouteSet = true;
        lastRequest = null;
    }

    /**
     * Allowed only when idle. Installing a provider also drops the road match, route, destination
     * and last request.
     */
    public void setRouteProvider(RouteProvider provider) {
        this.ensureActive();
        if (!this.navigating && !this.calculating) {
            this.routeProvider = provider;
            this.cancelRoadMatch();
            this.roadMatch = null;
            Collections.emptyList();
            this.route = null;
            this.destination = null;
            this.lastRequest = null;
        } else {
            throw new IllegalStateException("Stop navigation before replacing route provider");
        }
    }

    /**
     * Progress stats are reset even when the call then throws or returns early. Needs a route and
     * no calculation in progress. A repeat call while navigating does nothing more. The version
     * bump makes earlier states stale, a first snapshot is queued, and the reroute check fires in
     * 250 ms.
     */
    public final void startNavigation(boolean announceOnArrival) {
        ensureActive();
        progressStats.reset();
        if (calculating || route == null) {
            throw new IllegalStateException("Calculate a route before starting navigation");
        }
        if (navigating) {
            return;
        }
        autoRerouteEnabled = announceOnArrival;
        matchedPlan = null;
        pendingPlan = null;
        navVersion += 1L;
        routeChanged = false;
        lastHeadingValid = null;
        navigating = true;
        navEngine.resetForNewRoute();
        dispatchStateUpdate();
        mainHandler.removeCallbacks(rerouteCheck);
        mainHandler.postDelayed(rerouteCheck, 250L);
    }

    /**
     * Bumps the version and drops queued snapshots, then queues a TimeoutTask with the new version
     * behind them; clears the current and pending state, cancels any fetch and the reroute check.
     */
    public final void stopNavigation() {
        ensureActive();
        progressStats.reset();
        roadClosed = false;
        navigating = false;
        long version = navVersion += 1L;
        taskQueue.cancelPending();
        taskQueue.enqueue(new TimeoutTask(this, version, 0));
        currentState = null;
        synchronized (lock) {
            pendingState = null;
        }
        cancelRouteRequest();
        mainHandler.removeCallbacks(rerouteCheck);
        navEngine.resetForNewRoute();
    }

    /**
     * Drops samples stamped more than 5 s ahead of the wall clock and samples older than the last
     * accepted one. Equal timestamps pass: after a sample at 10,000 ms, one at 9,999 is dropped
     * and one at 10,000 replaces it.
     */
    public void updateLocation(ZallenoLocationSample sample) {
        this.ensureActive();
        Objects.requireNonNull(sample);
        Objects.requireNonNull(sample.getLocation());
        if (sample.getRecordedAtMillis() > System.currentTimeMillis() + 5000L) {
            return;
        }
        if (this.lastSample != null && sample.getRecordedAtMillis() < this.lastSample.getRecordedAtMillis()) {
            return;
        }
        this.lastSample = sample;
        if (this.navigating) {
            dispatchStateUpdate();
        }
    }

    /**
     * Does nothing the second time. stopNavigation runs while ensureActive still passes; after
     * destroyed is set, every public call that checks it throws. Both executors are shut down with
     * interrupts.
     */
    @Override
    public void close() {
        assertMainThread();
        if (this.destroyed) {
            return;
        }

        this.stopNavigation();
        this.destroyed = true;
        this.taskQueue.close();
        this.cancelRoadMatch();
        this.roadMatchExecutor.shutdownNow();
        this.roadMatch = null;
        Collections.emptyList();
        this.routeExecutor.shutdownNow();
        this.mainHandler.removeCallbacksAndMessages((Object) null);
        this.navEngine.release();
        this.listener = new NavigationHub(25);
        this.routeProvider = null;
        this.route = null;
        this.destination = null;
        this.lastSample = null;
    }

    public final boolean offerAlternativeRoute(ZallenoRoute current, ZallenoRoute alternative, ZallenoLocationSample sample, boolean force) {
        ensureActive();
        // Requires the offer to name the route in use, a safe moment to switch and a sample at
        // most 15 s old. The alternative must end within 20 m of the current route's end.
        if (route == current && canSwitchRoute() && sample != null && System.currentTimeMillis() - sample.getRecordedAtMillis() <= 15000L) {
            NavigationEngine.validateRoute(alternative, destination);
            if (MapUtils.haversineDistance(current.getGeometry().get(current.getGeometry().size() - 1),
                    alternative.getGeometry().get(alternative.getGeometry().size() - 1)) > 20.0) {
                return false;
            }
            // The offered sample must lie within 100 m of the last sample, and the last sample
            // must not be deviated from the alternative and must be within max(10, min(25,
            // accuracy)) m of it: 10 m at accuracy 8, 18 m at 18, 25 m at 40.
            if (!(MapUtils.haversineDistance(sample.getLocation(), lastSample.getLocation()) > 100.0)
                    && !(MapRouteUtils.distanceToRoute(alternative, lastSample.getLocation()) > Math.max(10.0F, Math.min(25.0F, lastSample.getAccuracyMeters())))
                    && !MapRouteUtils.isDeviated(lastSample, alternative)) {
                // A forced offer returns true here without replacing the route. An unforced one is
                // refused when the route was user-set.
                if (force) {
                    return true;
                }
                if (userRouteSet) {
                    return false;
                }
                // Heading counts only when bearing and speed are known, speed is at least 1.2 m/s
                // and the alternative runs along the bearing; a match raises the required saving.
                int headingMatches = lastSample.hasBearing() && lastSample.hasSpeed() && lastSample.getSpeedMetersPerSecond() >= 1.2F
                        && MapUtils.isRouteHeadingAlong(alternative, lastSample.getBearingDegrees()) ? 1 : 0;
                double remainingSeconds = currentState.progress.progress.getRemainingSeconds();
                double alternativeSeconds = alternative.getDurationSeconds();
                if (!Double.isInfinite(remainingSeconds) && !Double.isNaN(remainingSeconds)
                        && !Double.isInfinite(alternativeSeconds) && !Double.isNaN(alternativeSeconds)) {
                    double leadMeters = 0.0;
                    if (!(remainingSeconds <= 0.0) && !(alternativeSeconds < 0.0)) {
                        double savedSeconds = remainingSeconds - alternativeSeconds;
                        double relativeThreshold;
                        double minimumSeconds;
                        // With a heading match the saving must reach max(180 s, 25% of remaining),
                        // otherwise max(60 s, 10%). With 1200 s remaining that is 300 s or 120 s.
                        if (headingMatches != 0) {
                            relativeThreshold = remainingSeconds * 0.25;
                            minimumSeconds = 180.0;
                        } else {
                            relativeThreshold = remainingSeconds * 0.1;
                            minimumSeconds = 60.0;
                        }
                        if (savedSeconds >= Math.max(minimumSeconds, relativeThreshold)) {
                            double speed = currentState.progress.speedMetersPerSecond();
                            double lookaheadMeters = Math.max(100.0,
                                    (!Double.isInfinite(speed) && !Double.isNaN(speed) ? Math.max(0.0, speed) : 0.0) * 10.0);
                            List<ZallenoLatLng> geometry = alternative.getGeometry();
                            // The first inner maneuver must leave enough distance to react
                            for (ZallenoRouteStep step : alternative.getSteps()) {
                                if (step.getGeometryIndex() <= 0 || step.getGeometryIndex() >= geometry.size() - 1) {
                                    continue;
                                }
                                for (int index = 1; index <= step.getGeometryIndex(); index++) {
                                    leadMeters += MapUtils.haversineDistance(geometry.get(index - 1), geometry.get(index));
                                }
                                if (leadMeters < lookaheadMeters) {
                                    return false;
                                }
                                break;
                            }
                            // Switching cancels any fetch, drops plans tied to the old route,
                            // bumps navVersion so older states are discarded, and clears
                            // userRouteSet before a fresh snapshot and the listener call.
                            cancelRouteRequest();
                            route = alternative;
                            lastRequest = null;
                            matchedPlan = null;
                            pendingPlan = null;
                            navVersion += 1L;
                            routeChanged = true;
                            userRouteSet = false;
                            navEngine.resetForNewRoute();
                            dispatchStateUpdate();
                            listener.onRouteChanged(alternative);
                            return true;
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Binds the plan only when navigating this exact route object with no calculation or closure.
     * The plan's route must have the same duration, a distance within 0.1 m, and
     * collinear-simplified points equal in number and each within 0.02 m.
     */
    public final boolean attachPlan(ZallenoRoute route, CueBuilder plan) {
        ensureActive();
        if (navigating && !calculating && !roadClosed && this.route == route) {
            ZallenoRoute plannedRoute = plan.route;
            if (route.getDurationSeconds() == plannedRoute.getDurationSeconds()
                    && !(Math.abs(route.getDistanceMeters() - plannedRoute.getDistanceMeters()) > 0.1)) {
                ArrayList points = MapRouteUtils.simplifyCollinear(route);
                ArrayList plannedPoints = MapRouteUtils.simplifyCollinear(plannedRoute);
                if (points.size() == plannedPoints.size()) {
                    for (int index = 0; index < points.size(); index++) {
                        if (MapUtils.haversineDistance((ZallenoLatLng) points.get(index), (ZallenoLatLng) plannedPoints.get(index)) > 0.02) {
                            return false;
                        }
                    }
                    this.matchedPlan = plan;
                    dispatchStateUpdate();
                    return true;
                }
            }
        }
        return false;
    }

    public final void reportRoadClosure() {
        ensureActive();
        // Needs navigation, a destination and a sample at most 5 s old.
        if (navigating && lastSample != null && destination != null && System.currentTimeMillis() - lastSample.getRecordedAtMillis() <= 5000L) {
            // Only the first report sets the flag, cancels any fetch and announces. A repeat
            // report while a fetch runs returns without a new request.
            if (!roadClosed) {
                roadClosed = true;
                if (calculating) {
                    cancelRouteRequest();
                }
                navEngine.announceIfIdle("\u524d\u65b9\u9053\u8def\u5c01\u95ed\uff0c\u8bf7\u52ff\u9a76\u5165\uff0c\u6b63\u5728\u91cd\u65b0\u89c4\u5212",
                        true);
            }
            if (calculating) {
                return;
            }
            listener.onReset();
            // The bearing is sent only if it is finite and the speed is at least 1.2 m/s.
            float bearingDegrees = lastSample.getBearingDegrees();
            Float bearing = !Float.isInfinite(bearingDegrees) && !Float.isNaN(bearingDegrees)
                    && lastSample.getSpeedMetersPerSecond() >= 1.2F ? Float.valueOf(lastSample.getBearingDegrees()) : null;
            requestRoute(lastSample.getLocation(), destination, bearing, true);
        }
    }

    public final void requestRoute(ZallenoLatLng start, ZallenoLatLng target, Float bearing, boolean reroute) {
        if (routeProvider == null) {
            throw new IllegalStateException("Set road data or route provider first");
        }
        // The cancel already increments requestId once, so this request's id is one more again.
        cancelRouteRequest();
        long id = requestId + 1L;
        requestId = id;
        calculating = true;
        DeviationTracker tracker = this.deviationTracker;
        tracker.firstMillis = -1L;
        tracker.lastMillis = -1L;
        tracker.count = 0;
        RouteProvider provider = routeProvider;
        RouteProgress stats = this.progressStats;
        double offset = stats.offset;
        int urgency;
        // Urgency is 2 when offset is at least 250. Otherwise it is 1 when endIndex is set,
        // stepIndex is at least 8000 past it and offset is at least 60; else 0. Offset 100,
        // stepIndex 9000 and endIndex 500 give 1.
        if (offset >= 250.0) {
            urgency = 2;
        } else {
            long endIndex = stats.endIndex;
            urgency = endIndex >= 0L && stats.stepIndex - endIndex >= 8000L && offset >= 60.0 ? 1 : 0;
        }
        // The bearing is marked to keep only for reroutes without a road closure. A new
        // destination clears the old route first.
        boolean keepBearing = reroute && !roadClosed && bearing != null;
        if (!reroute) {
            route = null;
            destination = null;
            userRouteSet = false;
        }
        // The 30 s timeout is posted before submit and removed again if the executor rejects the
        // task.
        TimeoutTask timeout = timeoutTask = new TimeoutTask(this, id, 1);
        mainHandler.postDelayed(timeout, 30000L);
        try {
            routeFuture = routeExecutor.submit(new RouteFetchTask(this, provider, start, target, bearing, keepBearing, urgency, id, reroute));
        } catch (RejectedExecutionException rejected) {
            mainHandler.removeCallbacks(timeoutTask);
            calculating = false;
            throw new IllegalStateException("Route planner is busy", rejected);
        }
    }

    public void setDestination(ZallenoLatLng start, ZallenoLatLng target, Float bearing) {
        this.ensureActive();
        if (this.navigating) {
            throw new IllegalStateException("Stop navigation before changing destination");
        }
        if (bearing != null) {
            float value = bearing;
            // A bearing must be null, or finite and within [0, 360).
            if (Float.isInfinite(value) || Float.isNaN(value) || bearing < 0.0F || bearing >= 360.0F) {
                throw new IllegalArgumentException("Bearing must be in [0,360)");
            }
        }
        Objects.requireNonNull(target);
        this.requestRoute(start, target, bearing, false);
    }

}
