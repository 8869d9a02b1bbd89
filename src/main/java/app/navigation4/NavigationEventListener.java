/*
 * Receives the navigator's callbacks and applies them to the foreground service's shared state:
 * route changes, voice track events, progress, reroute errors, reset and arrival. Several handlers
 * change fields on the service and then call notifyObservers so observers read the new status
 * text. Progress updates also drive the service's traffic session. They refetch traffic events at
 * most once per 20 s and pick the nearest closure or construction warning ahead. They then either
 * report a road closure or latch one construction event and request its voice cue, which
 * onTrackEvent later retires by matching the voice request id. recordMeasurement and
 * onLocationUpdated only enqueue diagnostic JSON events.
 */
package app.navigation4;

import app.examples.menu.ReleaseTask;
import app.location.LocationFix;
import app.map.BackgroundTask;
import app.navigation3.ArrivalEvent;
import app.navigation3.MapEvent;
import app.navigation3.NavigationListener;
import app.navigation3.Navigator;

import android.os.SystemClock;

import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.CueBuilder;
import cn.zalleno.mapsdk.internal.FileDeleteTask;
import cn.zalleno.mapsdk.internal.IdTracker;
import cn.zalleno.mapsdk.internal.RecoveryAction;
import cn.zalleno.mapsdk.internal.MatchResult;
import cn.zalleno.mapsdk.internal.RoadWarning;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the service reference; every value it reads or writes lives on the service or on the
 * service's traffic session.
 */
public final class NavigationEventListener implements NavigationListener {
    public NavigationEventListener(NavigationForegroundService service) {
        this.service = service;
    }
    @Override
    public void onRouteChanged(ZallenoRoute replacement) { NavigationForegroundService nav = this.service;
        // Progress and restored state are cleared before the replacement is installed, so nothing
        // from the previous route survives; route info is looked up for the current base URL and
        // profile.
        nav.resetRouteState(); nav.restoredState = null; nav.lastProgress = null; nav.activeRoute = replacement; nav.statusText = "线路已修改"; nav.currentRouteInfo = RouteCache.load(nav, nav.baseUrl, nav.profile, replacement);
        // A replacement found among the offline routes forces the check state to OFFLINE with
        // lastCheckedAt -1, meaning no check time; otherwise it becomes ONLINE stamped with now.
        // revision is bumped in both branches, and PerformanceReportTask captures it when it
        // starts a background check.
        if (nav.offlineRoutes.contains(replacement)) { CheckState state = nav.checkState; state.state = ConnectionState.OFFLINE; state.lastCheckedAt = -1; state.forced = true; ++state.revision; nav.offline = true; }
        else { CheckState state = nav.checkState; state.forced = false; state.lastCheckedAt = SystemClock.elapsedRealtime(); state.state = ConnectionState.ONLINE; ++state.revision; nav.offline = false; }
        // With no cached info but a routeMonitor present, a fresh entry is built with the current
        // wall time. The background task gets sameRoute true only when no reroute is pending. The
        // method then persists the interrupted navigation, reschedules both refreshes and notifies
        // observers.
        if (nav.currentRouteInfo == null && nav.routeMonitor != null) nav.currentRouteInfo = new RouteCacheEntry(replacement, nav.baseUrl, nav.profile, nav.journeySession.publication, nav.region, System.currentTimeMillis()); if (nav.currentRouteInfo != null) { boolean sameRoute = nav.pendingReroute == null; nav.worker.execute(new BackgroundTask(nav, nav.currentRouteInfo, sameRoute, 4)); } nav.notifier.logLifecycle("route-source", nav.offlineRoutes.contains(replacement) ? "offline" : "online"); nav.saveInterruptedNavigation(); nav.scheduleProgressRefresh(); nav.scheduleRouteRefresh(); nav.notifyObservers();
    }

    /**
     * Only events for the construction voice text that carry extras are matched against the
     * latched traffic event; every event is still forwarded to the service afterwards.
     */
    @Override
    public void onTrackEvent(String state, String text, int priority, String utteranceId, cn.zalleno.mapsdk.internal.LocationFix request, Double value, Map extras) {
        NavigationForegroundService nav = this.service;
        TrafficSession transaction = nav.trafficFeed;
        if (transaction != null && TRAFFIC_EVENT_VOICE.equals(text) && extras != null) {
            // A missing requestId defaults to -1.0, which fails the non-negative check below, so
            // events without an id leave the latch untouched.
            double requestId = (Double) extras.getOrDefault("requestId", -1.0);
            long now = SystemClock.elapsedRealtime();
            IdTracker eventSession = transaction.counter;
            // Matching needs a latched event (currentId non-null) and a finite, non-negative
            // request id.
            if (eventSession.currentId != null && !Double.isInfinite(requestId) && !Double.isNaN(requestId) && !(requestId < 0.0)) {
                if ("requested".equals(state)) {
                    // Only the first request is latched, while weight is still negative. Example:
                    // weight -1 and request 7 gives weight 7; a later request 8 is ignored.
                    if (eventSession.weight < 0.0) eventSession.weight = requestId;
                } else if (requestId == eventSession.weight) {
                    // State changes apply only to the latched request id: with weight 7,
                    // "finished" for 7 retires with true and failed, interrupted or skipped
                    // retires with false, while any event for id 8 is ignored.
                    if ("finished".equals(state)) eventSession.retire(now, true);
                    else if ("failed".equals(state) || "interrupted".equals(state) || "skipped".equals(state)) eventSession.retire(now, false);
                }
            }
        }
        nav.onEvent(state, text, priority, utteranceId, request, value, extras);
        // Runs after every "finished" event, whether or not it matched the traffic latch.
        if ("finished".equals(state)) nav.mainHandler.post(new ReleaseTask(28, this));
    }
    @Override
    public void onEventLogged(String type, String id, int layer, Map properties) {
        throw null;
    }
    @Override
    public void onError3(String message) {
        // The status text depends on whether an offline route can still be used; in both cases the
        // failure is reported under REROUTE_FAILED.
        NavigationForegroundService nav = this.service; nav.statusText = nav.canUseOfflineRoute() ? "重新规划未完成：" + message + "；原路线仍保留" : "重新规划失败：" + message; nav.onFailed("REROUTE_FAILED", message); nav.notifyObservers();
    }
    @Override
    public void onRouteStateChanged(CueBuilder snapshot) {
        // Route state snapshots go straight to the service's onComputed.
        this.service.onComputed(snapshot);
    }
    @Override
    public void onDeviceError(String message) {}
    /**
     * Counts fixes only while navigating; PerformanceReportTask kind 0 reads received, accepted
     * and rejections into each runtime report and then resets them.
     */
    public void recordMeasurement(LocationFix fix, boolean accepted, String reason) {
        NavigationForegroundService nav = this.service;
        if (nav.navigating) {
            DiagnosticLogger notifier = nav.notifier;
            notifier.received++;
            if (accepted) {
                notifier.accepted++;
            } else {
                HashMap<String, Integer> rejections = notifier.rejections;
                // Rejections are tallied per reason string, so two rejections with the same reason
                // give that key the value 2.
                rejections.put(reason, rejections.getOrDefault(reason, 0) + 1);
            }
            float bearingAccuracy = fix.bearingAccuracy;
            float speedAccuracy = fix.speedAccuracy;
            int errorCode = fix.errorCode;
            try {
                // A fix with a non-zero error code is logged as location_error instead of a
                // measurement.
                if (errorCode != 0) {
                    notifier.enqueue(DiagnosticLogger.createEvent("location_error").put("code", errorCode).put("message", fix.errorMessage).put("reason", reason));
                } else {
                    JSONObject object = DiagnosticLogger.createEvent("measurement").put("fixTime", fix.timeMs).put("latitude", fix.latitude)
                            .put("longitude", fix.longitude).put("accuracy", fix.accuracy).put("provider", fix.provider).put("accepted", accepted)
                            .put("reason", reason);
                    // Speed and bearing are added only when the fix reports them.
                    if (fix.hasSpeed) object.put("speed", fix.speed);
                    if (fix.hasBearing) object.put("bearing", fix.bearing);
                    // Accuracies are added only when finite, because org.json's put rejects NaN
                    // and infinite numbers with JSONException, and the catch below would drop the
                    // whole event.
                    if (!Float.isInfinite(speedAccuracy) && !Float.isNaN(speedAccuracy)) object.put("speedAccuracy", speedAccuracy);
                    if (!Float.isInfinite(bearingAccuracy) && !Float.isNaN(bearingAccuracy)) object.put("bearingAccuracy", bearingAccuracy);
                    notifier.enqueue(object);
                }
            } catch (JSONException ignored) {
            }
        }
    }
    @Override
    public void onLocationUpdated(ZallenoLocationSample rawSample, MatchResult rawMatch, MapEvent updated) {
        DiagnosticLogger notifier = this.service.notifier;
        try {
            JSONObject object = DiagnosticLogger.createEvent("navigation").put("fixTime", rawSample.getRecordedAtMillis())
                    .put("rawLatitude", rawSample.getLocation().getLatitude())
                    .put("rawLongitude", rawSample.getLocation().getLongitude());
            ZallenoNavigationProgress progress = updated.progress;
            JSONObject entry = object.put("latitude", progress.getLocation().getLatitude())
                    .put("longitude", progress.getLocation().getLongitude()).put("remaining", progress.getRemainingMeters())
                    .put("maneuverDistance", progress.getDistanceToManeuverMeters()).put("maneuverIndex", progress.getManeuverIndex())
                    .put("reliable", updated.reliable).put("offRoute", progress.isOffRoute());
            // Map-match fields are added only when a match exists; roadDistance is skipped when
            // non-finite for the same JSON reason as above.
            if (rawMatch != null) {
                double roadDistance = rawMatch.distance;
                entry.put("roadId", rawMatch.roadId).put("matched", rawMatch.matched).put("margin", rawMatch.margin);
                if (!Double.isInfinite(roadDistance) && !Double.isNaN(roadDistance)) entry.put("roadDistance", roadDistance);
            }
            // entry is the same object as object, because put returns the receiver.
            notifier.enqueue(entry);
        } catch (JSONException ignored) {
        }
    }
    @Override
    public void onProgressUpdated(MapEvent updated) {
        NavigationForegroundService nav = this.service;
        // The latest progress is stored first. The interrupted navigation is saved only for
        // reliable progress at least 10 000 ms after nav.lastCheckElapsed.
        nav.lastProgress = updated;
        if (updated.reliable && SystemClock.elapsedRealtime() - nav.lastCheckElapsed >= 10_000L) nav.saveInterruptedNavigation();
        TrafficSession transaction = nav.trafficFeed;
        if (transaction != null) {
            ZallenoRoute currentRoute = nav.activeRoute;
            long now = SystemClock.elapsedRealtime();
            // A route change resets the traffic session and cancels any request in flight.
            // nextRetryTime -20000 makes the next fetch due at once, since now minus -20000 is at
            // least 20000 for any non-negative elapsed time. lastFetchElapsed -60001 makes age
            // exceed 60000, so events are not inspected until lastFetchElapsed is set again.
            if (currentRoute != transaction.route) {
                if (transaction.request != null) transaction.request.cancel();
                transaction.request = null; transaction.route = currentRoute; transaction.events = new JSONArray(); transaction.nextRetryTime = -20_000L; transaction.lastFetchElapsed = -60_001L; transaction.lastUpdateWallTime = 0; transaction.retryPending = false;
            }
            ZallenoRoute route = transaction.route;
            if (route != null) {
                // Submits a new fetch only when none is in flight and 20 s have passed since the
                // last submission, which is stamped at submit time.
                if (transaction.request == null && now - transaction.nextRetryTime >= 20_000L) {
                    transaction.nextRetryTime = now; transaction.request = transaction.client.submitAsync(new TrafficUpdater(transaction, route), new TrafficUpdater(transaction, route));
                }
                boolean closedByRoadSense = transaction.manager.service.navigator.roadClosed;
                boolean freshContext = updated.reliable;
                boolean arrived = updated.progress.hasArrived();
                boolean offRoute = updated.progress.isOffRoute(); long age = now - transaction.lastFetchElapsed; long sinceRetry = now - transaction.lastAttemptElapsed;
                // Unreliable progress does nothing. A road closed by the navigator retries the
                // closure report once 20 s have passed since the last attempt. Otherwise events
                // are inspected unless the vehicle has arrived, is off route or the traffic data
                // is older than 60 s. Example: reliable, not closed, age 30000 gives
                // INSPECT_EVENTS.
                RecoveryAction recovery = !freshContext ? RecoveryAction.NONE : closedByRoadSense ? sinceRetry >= 20_000L ? RecoveryAction.RETRY_CLOSURE : RecoveryAction.NONE : arrived || offRoute || age > 60_000L ? RecoveryAction.NONE : RecoveryAction.INSPECT_EVENTS;
                // lastAttemptElapsed is stamped before reporting, which limits closure reports to
                // one per 20 s.
                if (recovery != RecoveryAction.NONE) if (recovery == RecoveryAction.RETRY_CLOSURE) { transaction.lastAttemptElapsed = now; transaction.manager.service.navigator.reportRoadClosure(); } else {
                    // routeOffset is the distance already driven, floored at 0: a 5000 m route
                    // with 3800 m remaining gives 1200.
                    double routeOffset = Math.max(0, transaction.route.getDistanceMeters() - updated.progress.getRemainingMeters()); double speed = updated.speedMetersPerSecond();
                    // Only CLOSURE and CONSTRUCTION items become warnings. A missing alongMeters
                    // becomes NaN, endAlongMeters defaults to the start, and the id falls back
                    // from warningId to id to -1.
                    ArrayList<RoadWarning> warnings = new ArrayList<>(); for (int i = 0; i < transaction.events.length(); i++) { JSONObject item = transaction.events.optJSONObject(i); if (item != null) { String kind = item.optString("kind"); if ("CLOSURE".equals(kind) || "CONSTRUCTION".equals(kind)) { double start = item.optDouble("alongMeters", Double.NaN); warnings.add(new RoadWarning(item.optLong("warningId", item.optLong("id", -1)), "CLOSURE".equals(kind), start, item.optDouble("endAlongMeters", start))); } } }
                    // Ids already being announced are collected so the same construction event is
                    // not picked again.
                    HashSet<Long> active = transaction.counter.collectActiveIds(now);
                    double maneuverDistance = updated.progress.getDistanceToManeuverMeters();
                    // Construction warnings are considered only when the vehicle is aligned with
                    // the route and not approaching the start.
                    boolean allowConstruction = updated.aligned && !updated.progress.isApproachingStart();
                    RoadWarning closed = null;
                    for (RoadWarning candidate : warnings) {
                        // The first closure whose end is at most 15 m behind the vehicle wins and
                        // stops the scan, replacing any construction picked earlier. Example:
                        // offset 1200 and closure end 1190 gives -10, which is at least -15, so it
                        // is selected.
                        if (candidate.closure && !Double.isInfinite(candidate.endAlongMeters) && !Double.isNaN(candidate.endAlongMeters) && !Double.isInfinite(routeOffset) && !Double.isNaN(routeOffset) && candidate.endAlongMeters - routeOffset >= -15.0) { closed = candidate; break; }
                        // A construction candidate needs finite bounds, an end not before its
                        // start, and a vehicle not yet past its end.
                        if (!candidate.closure && allowConstruction && !active.contains(candidate.id) && !Double.isInfinite(candidate.alongMeters) && !Double.isNaN(candidate.alongMeters) && !Double.isInfinite(candidate.endAlongMeters) && !Double.isNaN(candidate.endAlongMeters) && !Double.isInfinite(routeOffset) && !Double.isNaN(routeOffset) && candidate.endAlongMeters >= candidate.alongMeters && routeOffset <= candidate.endAlongMeters) { double distance = candidate.alongMeters - routeOffset;
                                // Non-finite or negative speed counts as 0.
                                double cleanSpeed = Double.isInfinite(speed) || Double.isNaN(speed) ? 0 : Math.max(0, speed);
                                // The lookahead window is speed × 15 s clamped to 80–350 m: 10 m/s
                                // gives 150, 30 m/s gives 350 and 2 m/s gives 80. The maneuver
                                // must be more than 25 m away, and the nearest candidate wins,
                                // with distances already passed counted as 0.
                                if (distance <= Math.min(350.0, Math.max(80.0, cleanSpeed * 15.0)) && maneuverDistance > 25.0 && (closed == null || Math.max(0, distance) < Math.max(0, closed.alongMeters - routeOffset))) closed = candidate;
                            }
                    }
                    // A selected closure is reported at most once per 20 s; it shares
                    // lastAttemptElapsed with the RETRY_CLOSURE branch above.
                    if (closed != null) if (closed.closure) { if (now - transaction.lastAttemptElapsed >= 20_000L) { transaction.lastAttemptElapsed = now; transaction.manager.service.navigator.reportRoadClosure(); } }
                    else { IdTracker eventSession = transaction.counter;
                        long eventId = closed.id;
                        // Only one construction event is latched at a time, and only when it is
                        // not already active.
                        if (!eventSession.collectActiveIds(now).contains(eventId) && eventSession.currentId == null) {
                            // weight -1 means no voice request id has been latched yet.
                            // onTrackEvent fills it in when the request is made.
                            eventSession.currentId = eventId; eventSession.weight = -1; eventSession.lastTime = now;
                            // The navigator is made active before the announcement is attempted.
                            Navigator navigator = transaction.manager.service.navigator; navigator.ensureActive();
                            // 封路中或施工播报未发出时，释放当前事件
                            if (navigator.roadClosed || !navigator.navEngine.announceIfIdle(TRAFFIC_EVENT_VOICE, false)) {
                                // The latch is cleared only if it still holds this event's id, so
                                // an event latched in the meantime is kept.
                                IdTracker eventSessionU = transaction.counter; if (eventSessionU.currentId != null && eventSessionU.currentId == eventId) { eventSessionU.currentId = null; eventSessionU.weight = -1; }
                            }
                        }
                    }
                }
            }
        }
        // Reads the service's current progress rather than updated. The closure message replaces
        // the instruction line; otherwise remaining meters are rounded, so 1234.6 is shown as
        // 1235.
        ZallenoNavigationProgress progress = nav.getCurrentProgress(); nav.statusText = nav.navigator.roadClosed ? "前方封路，请勿驶入，正在寻找可通行路线" : progress.getInstruction() + " · 剩余 " + Math.round(progress.getRemainingMeters()) + " 米";
        nav.notifyObservers();
    }
    @Override
    public void onReset() {
        // Reset only updates the status text and notifies observers.
        NavigationForegroundService nav = this.service; nav.statusText = "正在重新规划线路"; nav.notifyObservers();
    }
    @Override
    public void onEventReceived(ArrivalEvent event) {
        NavigationForegroundService nav = this.service;
        // While pendingReroute is set, arrival goes to onReachedStart instead of ending
        // navigation; a RuntimeException there becomes a NAVIGATION_START_FAILED failure.
        if (nav.pendingReroute != null) { try { NavigationForegroundService.onReachedStart(nav); } catch (RuntimeException e) { nav.fail("NAVIGATION_START_FAILED", "导航启动失败：" + e.getMessage()); } return; }
        // Final arrival clears progress and route state and deletes interrupted-navigation.json on
        // a background executor. It then stops location updates and posts tickRunnable after 15 s.
        nav.resetProgressState(); nav.resetRouteState(); ExecutorHolder.executor.execute(new FileDeleteTask(new File(nav.getFilesDir(), "interrupted-navigation.json"), 1)); nav.locationProvider.stop(); nav.onStopped("arrived"); nav.statusText = "已到达目的地"; nav.notifyObservers(); nav.mainHandler.postDelayed(nav.tickRunnable, 15_000L);
    }
    public final NavigationForegroundService service;
    /**
     * The same text requests the construction announcement and identifies its track events in
     * onTrackEvent.
     */
    private static final String TRAFFIC_EVENT_VOICE = "前方施工占道，小心驾驶";
}
