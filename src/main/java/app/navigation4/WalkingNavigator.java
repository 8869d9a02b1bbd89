/*
 * Drives walking guidance for one route at a time, on the main thread. planRoute requests a route.
 * startNavigation turns the stored plan into guidance cues with applyPlan, submits it to a
 * one-thread executor and arms an 8 s timeout. onLocationChanged hands each accepted fix to a
 * separate one-thread location executor. routeVersion and locationSeq are bumped on stop and on
 * each applied plan, and background tasks receive the values current at submission. checkThread
 * guards the public entry points, so after close every guarded call throws.
 */
package app.navigation4;

import app.navigation2.MapTask;
import app.guidance.GeoPoint;
import app.guidance.GuidanceStep;
import app.guidance.WalkingPath;
import app.geo2.LatLng2;
import app.maps.core.MapServiceClient;
import app.navigation.NavigationHelper;
import app.route2.RouteDetails;
import app.route2.RouteResult;
import app.route2.RouteService;
import app.route2.RouteStep;
import app.route2.RouteStepView;
import app.route2.RouteSummary;
import app.refresh.RefreshTask;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;
import cn.zalleno.mapsdk.internal.GuidanceCodec;
import cn.zalleno.mapsdk.internal.LocalRecordStore;
import cn.zalleno.mapsdk.internal.MapUtils;
import cn.zalleno.mapsdk.internal.RecordingStateTracker;
import cn.zalleno.mapsdk.internal.TurnCue;
import cn.zalleno.mapsdk.internal.VoiceGuidance;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import offline.OfflineRouteCache;
import offline.RouteQuery;

/** Walking navigator; its public operations must be called on the main thread. */
public final class WalkingNavigator implements AutoCloseable {
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * One worker with an unbounded queue; each new fix cancels the previous job first, so matching
   * work does not pile up.
   */
  public final ThreadPoolExecutor locationExecutor =
      new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Replaced with the same arguments whenever guidance is toggled or a plan is applied, discarding
   * its accumulated state.
   */
  public RecordingStateTracker filter = new RecordingStateTracker(100.0, 0.35, 240_000L);
  public final MapServiceClient options;
  public final LocalRecordStore engine;
  public final RouteService router;
  public final VoiceGuidance sdkNavigator;
  public NavigationListener listener = new CollectionFactory(0);
  public RouteResult plan;
  public WalkingPath route;
  public OfflineRouteCache routeSummary;
  public app.guidance.RouteSummary status;
  public Location lastLocation;
  public Future locationFuture;
  public Future routeFuture;
  public TurnCue lastOffset;
  public Double cachedDistance;
  public LatLng2 destination;
  public String voiceText;
  public String statusText;
  /**
   * Incremented by stopNavigation and applyPlan; route and location tasks are given the value
   * current when they are submitted.
   */
  public long routeVersion;
  public long locationSeq;
  /**
   * Wall-clock millis of the last fix; reset to 0 on stop and on a new plan, which makes
   * hasFreshFix false.
   */
  public long lastFixTime;
  public boolean guidanceEnabled = true;
  public double speedFactor = 1.4;
  public String language = "zh";
  public boolean active;
  public boolean arrived;
  /** Cleared by each valid fix. */
  public boolean recalcPending;
  public boolean signalUnstable;
  public boolean unstableAnnounced;
  public boolean closed;
  public final RefreshTask timeoutTask = new RefreshTask(8, this);
  public boolean trackingEnabled = true;
  public boolean routeReady;

  public WalkingNavigator(Context context, MapServiceClient mapService) {
    options = mapService;
    engine = mapService.coordinates;
    router = new RouteService(mapService);
    sdkNavigator = new VoiceGuidance(context.getApplicationContext(), true, new RouteEventListener(this));
    language = mapService.language;
    sdkNavigator.setLanguage(language);
    sdkNavigator.diagnosticsListener = new RouteEventListener(this);
    router.listener = new LocalRecordStore(26, this);
  }

  // Switching the setting resets the location filter; disabling also clears the voice state.
  public void setGuidanceEnabled(boolean guidanceEnabled) {
    checkThread();
    if (this.guidanceEnabled != guidanceEnabled) {
      filter = new RecordingStateTracker(100.0, 0.35, 240_000L);
      this.guidanceEnabled = guidanceEnabled;
    }
    // Runs on every disabling call, not only when the setting changes.
    if (!guidanceEnabled) clearRouteState();
    // Forwarded unconditionally, so repeated calls still reach the voice guidance.
    sdkNavigator.setEnabled(guidanceEnabled, false);
  }

  // Stops any running navigation and requests a walking route from start to destination.
  public void planRoute(LatLng2 start, LatLng2 destination) {
    checkThread();
    stopNavigation();
    this.destination = destination;
    // plan stays null until a route result is stored again, and startNavigation throws meanwhile.
    plan = null;
    RouteQuery req = new RouteQuery(3, new NavigationHelper(start, destination));
    router.fetchRouteAsync(req);
  }

  // Starts guidance along the first route of the current plan.
  public void startNavigation(boolean sdkLog) {
    checkThread();
    RouteResult currentPlan = plan;
    if (currentPlan == null) throw new IllegalStateException("Plan a walking route first");
    stopNavigation();
    // applyPlan bumps routeVersion again and resets the filter, status and fix time for the new
    // route.
    applyPlan(currentPlan);
    trackingEnabled = sdkLog;
    active = true;
    RouteSummary route = plan.routes.get(0).summary;
    sdkNavigator.onRouteStarted((float) route.distance, route.time);
    submitRoute();
    // timeoutTask fires after 8 s unless stopNavigation removes it first.
    mainHandler.postDelayed(timeoutTask, 8000);
  }

  public void stopNavigation() {
    checkThread();
    if (routeFuture != null) routeFuture.cancel(true);
    routeFuture = null;
    // Incrementing both counters gives tasks submitted before this call older values than any
    // submitted later.
    routeVersion++;
    locationSeq++;
    active = false;
    arrived = false;
    unstableAnnounced = false;
    router.cancelActive();
    cancelLocationTask();
    mainHandler.removeCallbacks(timeoutTask);
    clearRouteState();
    lastLocation = null;
    lastFixTime = 0;
  }

  public void onLocationChanged(Location location) {
    checkThread();
    // Fixes are ignored while not navigating, and fixes without an accuracy estimate are dropped
    // below.
    if (!active) return;
    // Copied so later changes to the caller's object don't reach the background task; a null
    // location throws NullPointerException.
    Location snapshot = new Location(Objects.requireNonNull(location));
    if (!snapshot.hasAccuracy()) return;
    app.maps.core.GeoPoint raw = engine.toGeoPoint(snapshot.getLatitude(), snapshot.getLongitude());
    // A NaN or infinite coordinate, or one outside ±90 latitude or ±180 longitude, throws instead
    // of being dropped.
    if (Double.isNaN(raw.latitude)
        || Double.isInfinite(raw.latitude)
        || Double.isNaN(raw.longitude)
        || Double.isInfinite(raw.longitude)
        || Math.abs(raw.latitude) > 90
        || Math.abs(raw.longitude) > 180)
      throw new IllegalArgumentException("Invalid WGS84 coordinate");
    GeoPoint wgs84 = new GeoPoint(raw.latitude, raw.longitude);
    // seq is new for each fix; the route reference and both counters are captured on the main
    // thread before the hand-off.
    long version = routeVersion, seq = ++locationSeq;
    WalkingPath currentRoute = route;
    cancelLocationTask();
    locationFuture =
        locationExecutor.submit(
            new LocationMatchTask(this, currentRoute, wgs84, snapshot, version, seq));
  }

  @Override
  public void close() {
    // A repeated close returns before checkThread, so it neither throws nor needs the main thread.
    if (closed) return;
    checkThread();
    stopNavigation();
    closed = true;
    router.destroy();
    sdkNavigator.release();
    // shutdownNow interrupts running workers and discards queued jobs of both executors.
    locationExecutor.shutdownNow();
    executor.shutdownNow();
    mainHandler.removeCallbacksAndMessages(null);
    listener = new CollectionFactory(1);
  }

  public void clearRouteState() {
    resetFields();
    sdkNavigator.resetState();
  }

  public void resetFields() {
    routeReady = false;
    voiceText = statusText = null;
    lastOffset = null;
    cachedDistance = null;
  }

  public void applyPlan(RouteResult route) {
    RouteDetails path = route.routes.get(0);
    ArrayList<GeoPoint> pathPoints = new ArrayList<>();
    for (LatLng2 point : path.summary.path)
      pathPoints.add(new GeoPoint(point.latitude, point.longitude));
    ArrayList<GuidanceStep> steps = new ArrayList<>();
    ArrayList<ZallenoLatLng> pathLatLngs = new ArrayList<>();
    for (LatLng2 point : path.summary.path)
      pathLatLngs.add(new ZallenoLatLng(point.latitude, point.longitude));
    ArrayList<ZallenoRouteStep> zallenoSteps = new ArrayList<>();
    // Cue ids count only the kept steps. Example: for a left turn, a straight action that
    // isMainRoad rejects, and a right turn, all three go into zallenoSteps, but the cues are
    // walk-0 and walk-1.
    int cue = 0;
    for (RouteStepView stepView : path.steps) {
      // Throws before any field changes, leaving the previous route in place.
      if (stepView.step.instruction.isEmpty())
        throw new IllegalArgumentException("Walking guidance requires an updated server");
      RouteStep step = stepView.step;
      zallenoSteps.add(new ZallenoRouteStep(step.instruction, (float) step.distance, step.startIndex));
      String action = step.instruction;
      if (GuidanceCodec.isStraightAction(action) && !MapUtils.isMainRoad(action)) continue;
      steps.add(new GuidanceStep("walk-" + (cue++), step.instruction, step.startIndex));
    }
    OfflineRouteCache summary = new OfflineRouteCache(pathLatLngs, zallenoSteps);
    // Uses the destination stored by planRoute; a null destination throws NullPointerException
    // here.
    LatLng2 destination = this.destination;
    GeoPoint endpoint = new GeoPoint(destination.latitude, destination.longitude);
    WalkingPath guidance = new WalkingPath(pathPoints, steps, endpoint);
    // Everything is built first; the version bump and the cancel come before the fields are
    // swapped, so the old location job sees an older version.
    ++routeVersion;
    cancelLocationTask();
    clearRouteState();
    this.plan = route;
    this.route = guidance;
    this.routeSummary = summary;
    status = null;
    lastLocation = null;
    lastFixTime = 0;
    signalUnstable = false;
    filter = new RecordingStateTracker(100.0, 0.35, 240_000L);
  }

  // Hands the first route of the plan to the background executor.
  public void submitRoute() {
    // Interrupts a previous route job; the new job carries the version current now.
    if (routeFuture != null) routeFuture.cancel(true);
    long version = routeVersion;
    OfflineRouteCache summary = routeSummary;
    RouteDetails route = plan.routes.get(0);
    var pathPoints = new java.util.ArrayList<ZallenoLatLng>();
    for (var p : route.summary.path) pathPoints.add(new ZallenoLatLng(p.latitude, p.longitude));
    ZallenoRoute zallenoRoute =
        new ZallenoRoute(
            pathPoints, Collections.emptyList(), (float) route.summary.distance, route.summary.time);
    routeFuture = executor.submit(new MapTask(this, zallenoRoute, summary, version));
  }

  public void checkThread() {
    // Looper.myLooper is null on a thread without a looper, which also fails this check.
    if (Looper.myLooper() != Looper.getMainLooper())
      throw new IllegalStateException("Call on main thread");
    if (closed) throw new IllegalStateException("Walking navigation closed");
  }

  // True while navigating with a valid status and a fix no older than 8 s.
  public boolean hasFreshFix() {
    // Example: lastFixTime 10,000 and now 18,000 gives 8,000, still fresh; at 18,001 the fix is
    // stale.
    if (!active || arrived || status == null || !status.valid || status.offRoute || status.arrived) return false;
    return System.currentTimeMillis() - lastFixTime <= 8000;
  }

  // After 8 s without a fix, reports an empty status and announces the unstable signal once.
  public void checkSignalStability(long time) {
    // signalUnstable latches until it is reset. Example: time 20,000 and lastFixTime 11,000 gives
    // 9,000, above 8,000, so the check triggers.
    if (!signalUnstable && time - lastFixTime > 8000) {
      signalUnstable = true;
      long version = routeVersion;
      if (status != null) {
        // Keeps the traveled, remaining and speed values but sets every flag false, so hasFreshFix
        // reports false afterwards.
        status = new app.guidance.RouteSummary(false, false, false, false, false, status.traveledMeters, status.remainingMeters, status.walkSpeed, null);
        listener.onLocationUpdate(status);
      }
      // The spoken warning is given at most once per navigation, because only stopNavigation
      // clears unstableAnnounced.
      if (!active || version != routeVersion || unstableAnnounced) return;
      clearRouteState();
      unstableAnnounced = true;
      sdkNavigator.announceIfIdle("定位信号不稳定，请留意周围环境。", false);
    }
  }

  public void cancelLocationTask() {
    // cancel(false) lets a match already running finish; purge removes cancelled jobs still
    // waiting in the queue.
    if (locationFuture != null) locationFuture.cancel(false);
    locationExecutor.purge();
    locationFuture = null;
  }
}
