/*
 * Runs one of four deferred jobs, chosen by kind, and casts owner, payload and route back to the
 * types that kind's constructor stored. Kind 0 opens a new track on a NavigationTrackRecorder.
 * Kind 1 screens one location sample and appends it to the open track, splitting the track into
 * parts and writing route plans as needed. Kind 2 handles a failed online route check for
 * NavigationForegroundService. Any other kind, which the third constructor sets to 3, applies a
 * location status to WalkingNavigator and picks at most one spoken cue. The non-recorder branches
 * first compare generation and timestamp with the owner's current counters, so a task that
 * outlived its journey, route or fix does nothing.
 */
package cn.zalleno.mapsdk.internal;

import android.location.Location;
import android.os.SystemClock;

import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;
import app.maps.core.GeoPoint;
import app.geo2.LatLng2;
import app.maps.core.ServiceException;
import app.guidance.GuidanceStep;
import app.guidance.RouteSummary;
import app.navigation4.CheckState;
import app.navigation4.CheckpointProximityCheck;
import app.navigation4.RemainingDistanceCheck;
import app.navigation4.RouteActiveCheck;
import app.navigation4.RouteCache;
import app.navigation4.WalkingNavigator;
import app.navigation.NavigationHelper;
import offline.OfflineRouteCache;
import offline.RouteQuery;
import app.delivery.ui.ReadyCondition;
import app.navigation2.RouteMath;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class NavigationTrackTask implements Runnable {
    /**
     * Selects the branch in run(): 0 starts a track, 1 records a point, 2 handles a route-check
     * failure, and any other value takes the navigator branch.
     */
    public final int kind;
    public final Object owner;
    public final Object payload;
    public final Object route;
    /**
     * What this holds depends on kind: a route revision for kind 0, an uptime-style reference for
     * kind 1, the expected journey epoch for kind 2, and the route version for the navigator
     * branch.
     */
    public final long generation;
    /**
     * What this holds depends on kind: a route wall time for kind 0, an elapsed-realtime reference
     * for kind 1, the check revision for kind 2, and the location sequence for the navigator
     * branch.
     */
    public final long timestamp;

    public NavigationTrackTask(NavigationTrackRecorder owner, Object payload, ZallenoRoute route, long generation, long timestamp, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.route = route;
        this.generation = generation;
        this.timestamp = timestamp;
    }

    /**
     * Kind 2: routeRevision ends up in generation and is compared with service.journeyEpoch, and
     * the generation argument ends up in timestamp and is compared with checkState.revision.
     */
    public NavigationTrackTask(NavigationForegroundService owner, long routeRevision, long generation, ZallenoRoute route, Exception error) {
        this.kind = 2;
        this.owner = owner;
        this.generation = routeRevision;
        this.timestamp = generation;
        this.route = route;
        this.payload = error;
    }

    /**
     * Navigator branch: the RouteSummary goes into payload and the Location into route, and run()
     * casts them back in that order.
     */
    public NavigationTrackTask(WalkingNavigator owner, long routeVersion, long locationSeq, RouteSummary status, Location location) {
        this.kind = 3;
        this.owner = owner;
        this.generation = routeVersion;
        this.timestamp = locationSeq;
        this.payload = status;
        this.route = location;
    }

    @Override
    public void run() {
        NavigationTrackRecorder recorder;
        boolean routeChanged;
        int fixCount, routePlanCount, totalRoutePoints, routeVertices;
        long elapsedSinceTrackStart;
        JSONObject point;
        switch (this.kind) {
            case 0: {
                String trackName = (String) this.payload;
                ZallenoRoute startRoute = (ZallenoRoute) this.route;
                long startRouteRevision = this.generation;
                long startRouteWallTime = this.timestamp;
                recorder = (NavigationTrackRecorder) this.owner;
                // Only one track is open at a time, so a start request while a file is open is
                // ignored rather than restarting.
                if (recorder.recordFile != null) {
                    return;
                }
                try {
                    // Each journey gets a new random id and restarts part numbering at 0, and case
                    // 1 later increments partIndex under the same id.
                    recorder.journeyId = java.util.UUID.randomUUID().toString();
                    recorder.partIndex = 0;
                    recorder.startTrack(trackName, startRoute, startRouteRevision, startRouteWallTime);
                } catch (Exception failure) {
                    android.util.Log.w("NavigationTrack", "无法建立轨迹记录", failure);
                }
                return;
            }
            case 1: {
                recorder = (NavigationTrackRecorder) this.owner;
                // Without an open track, samples are dropped. This branch also drops null samples
                // and null routes.
                if (recorder.recordFile == null) {
                    return;
                }
                ZallenoLocationSample locationSample = (ZallenoLocationSample) this.payload;
                if (locationSample == null) {
                    return;
                }
                ZallenoRoute route = (ZallenoRoute) this.route;
                if (route == null) {
                    return;
                }
                try {
                    long nextPointTime = locationSample.getRecordedAtMillis();
                    // Sample times must strictly increase, so duplicate and out-of-order samples
                    // are discarded.
                    if (nextPointTime <= recorder.lastPointTime) {
                        return;
                    }
                    // Rejects samples more than 10 s before the track's startedAt or more than 10
                    // s ahead of the device clock; with startedAt 100 000, a sample at 89 999 is
                    // dropped.
                    if (nextPointTime < recorder.trackHeader.getLong("startedAt") - 10_000L
                            || nextPointTime > System.currentTimeMillis() + 10_000L) {
                        return;
                    }

                    // 1. 位置质量筛选（过滤无效、未来时间及非法精度坐标）
                    double latitude = locationSample.getLocation().getLatitude();
                    double longitude = locationSample.getLocation().getLongitude();
                    // Rejects non-finite coordinates, latitudes beyond ±85° and longitudes beyond
                    // ±180°.
                    if (Double.isInfinite(latitude) || Double.isNaN(latitude) || Double.isInfinite(longitude) || Double.isNaN(longitude) || Math.abs(latitude) > 85.0 || Math.abs(longitude) > 180.0) {
                        return;
                    }
                    float horizontalAccuracy = locationSample.getAccuracyMeters();
                    // Accuracy must be finite and between 0 and 10 000 m. A reported speed above
                    // 150 m/s rejects the sample, but a sample without speed skips that test.
                    if (Float.isInfinite(horizontalAccuracy) || Float.isNaN(horizontalAccuracy) || locationSample.getAccuracyMeters() < 0f || locationSample.getAccuracyMeters() > 10_000f
                            || locationSample.hasSpeed() && locationSample.getSpeedMetersPerSecond() > 150f) {
                        return;
                    }
                    // Thins points to at most one per 900 ms. A lastPointTime of 0 means no point
                    // has been written yet, so the first sample always passes this test.
                    if (recorder.lastPointTime > 0 && nextPointTime - recorder.lastPointTime < 900L) {
                        return;
                    }

                    // 2. 轨迹分段（点数达 10000、超过 5 分钟或路线变更过多时另起新段）
                    fixCount = recorder.fixCount;
                    routePlanCount = recorder.planCount;
                    totalRoutePoints = recorder.pointCount;
                    routeVertices = route.getGeometry().size();
                    // Compares references, so an equal but newly built ZallenoRoute counts as a
                    // change.
                    routeChanged = route != recorder.currentRoute;
                    
                    long currentSystemTime = System.currentTimeMillis();
                    elapsedSinceTrackStart = currentSystemTime - recorder.trackHeader.getLong("startedAt");
                    // The sample's age is uptimeMillis minus its recorded time, which feeds
                    // elapsedMillis below.
                    long uptimeMillis = this.generation;
                    long elapsedRealtimeMillis = this.timestamp;

                    // A new part starts at 10 000 fixes; or at 2 or more fixes once 5 minutes of
                    // wall time have passed since startedAt; or when the route object changed and
                    // the part already holds 50 plans, or its stored points plus the new geometry
                    // would exceed 45 000. For example, 44 000 points plus a 1 500-vertex route
                    // forces a split.
                    if (fixCount >= 10_000
                            || fixCount >= 2 && elapsedSinceTrackStart >= 5L * 60_000L
                            || routeChanged && (routePlanCount >= 50 || totalRoutePoints + routeVertices > 45_000)) {
                        // The name is read before finishTrack so that the next part can reuse it.
                        String archivedName = recorder.trackHeader.getString("name");
                        recorder.finishTrack("interrupted", uptimeMillis, elapsedRealtimeMillis);
                        // partIndex is incremented between closing and opening, so the new part is
                        // numbered one higher under the same journeyId.
                        recorder.partIndex++;
                        recorder.startTrack(archivedName, route, uptimeMillis, elapsedRealtimeMillis);
                    }

                    // 3. 路线变化时写入新路线计划
                    if (route != recorder.currentRoute) {
                        recorder.writePlan(new CueBuilder(route), uptimeMillis, false);
                        recorder.currentRoute = route;
                    }

                    // 4. 记录有效轨迹点
                    point = new JSONObject();
                    float speedAccuracy = locationSample.getSpeedAccuracyMetersPerSecond();
                    // An unknown speed or bearing is written as 0, with speedKnown and
                    // bearingKnown telling readers which values are real. A negative or non-finite
                    // speedAccuracy becomes JSON null.
                    point.put("fix", new JSONObject()
                            .put("latitude", latitude)
                            .put("longitude", longitude)
                            .put("accuracy", locationSample.getAccuracyMeters())
                            .put("speed", locationSample.hasSpeed() ? locationSample.getSpeedMetersPerSecond() : 0d)
                            .put("bearing", locationSample.hasBearing() ? locationSample.getBearingDegrees() : 0d)
                            .put("time", nextPointTime)
                            .put("_mock", locationSample.getMock() == null ? JSONObject.NULL : locationSample.getMock())
                            .put("speedKnown", locationSample.hasSpeed())
                            .put("bearingKnown", locationSample.hasBearing())
                            .put("speedAccuracy", !Float.isInfinite(speedAccuracy)
                                    && !Float.isNaN(speedAccuracy) && locationSample.getSpeedAccuracyMetersPerSecond() >= 0f
                                    ? locationSample.getSpeedAccuracyMetersPerSecond() : JSONObject.NULL)
                            .put("elapsedMillis", Math.max(0L, elapsedRealtimeMillis - recorder.startElapsed
                                    - Math.max(0L, uptimeMillis - nextPointTime))));
                    recorder.writeRecord(point);
                    // The counters advance only after writeRecord returns. If the write throws,
                    // lastPointTime is unchanged, so a later sample with the same time is still
                    // accepted.
                    recorder.fixCount++;
                    recorder.lastPointTime = nextPointTime;
                } catch (Exception failure) {
                    android.util.Log.w("NavigationTrack", "记录轨迹失败，保留原文件", failure);
                }
                return;
            }
            case 2: {
                NavigationForegroundService service = (NavigationForegroundService) this.owner;
                long expectedRevision = this.generation;
                long revision = this.timestamp;
                ZallenoRoute requestRoute = (ZallenoRoute) this.route;
                Throwable error = (Exception) this.payload;
                // Ignored once the service is destroyed or no longer navigating, or when a newer
                // journey epoch has started.
                if (service.destroyed || !service.navigating || service.journeyEpoch != expectedRevision) {
                    return;
                }
                CheckState checkState = service.checkState;
                // The result counts only if a check is still pending with a matching revision.
                // pending and preparingTask are cleared in every case, so even a stale result ends
                // the pending check.
                boolean currentCheck = checkState.pending && revision == checkState.revision;
                checkState.pending = false;
                service.preparingTask = null;
                // The check must also concern the route that is still active.
                if (!currentCheck || service.activeRoute != requestRoute) {
                    return;
                }
                Throwable cause = error;
                // Walks the cause chain. The first ServiceException that is a token rejection or a
                // ROAD_CLOSED code decides the outcome; any other ServiceException lets the walk
                // continue.
                while (cause != null) {
                    if (cause instanceof ServiceException) {
                        ServiceException rejection = (ServiceException) cause;
                        // On token rejection, the route info is cleared, the cached route for this
                        // baseUrl and profile is deleted, and navigation fails with an
                        // authorization code.
                        if (rejection.isTokenRejected()) {
                            service.currentRouteInfo = null;
                            RouteCache.deleteCached(service, service.baseUrl, service.profile);
                            service.fail("NAVIGATION_AUTHORIZATION", "导航授权已被拒绝，请联网检查授权");
                            return;
                        }
                        if ("ROAD_CLOSED".equals(rejection.errorCode)) {
                            service.navigator.reportRoadClosure();
                            return;
                        }
                    }
                    cause = cause.getCause();
                }
                // Otherwise the current route is kept. Only retryable errors also switch the
                // service to offline mode, and the lifecycle log and observer notification follow
                // in every case.
                if (OfflineRouteCache.isRetryable(error)) {
                    service.markOffline();
                }
                service.notifier.logLifecycle("online-check", "核对未完成，保留当前路线");
                service.notifyObservers();
                return;
            }
            default: {
                WalkingNavigator navigator = (WalkingNavigator) this.owner;
                // Stale if the navigator is closed or inactive, or if either the route version or
                // the location sequence has moved on.
                if (navigator.closed || !navigator.active || this.generation != navigator.routeVersion || this.timestamp != navigator.locationSeq) {
                    return;
                }
                RouteSummary locationStatus = (RouteSummary) this.payload;
                Location enrichedLocation = (Location) this.route;
                // A valid status whose fix is more than 8 s old is not stored; it only triggers a
                // signal-stability check.
                if (locationStatus.valid && System.currentTimeMillis() - enrichedLocation.getTime() > 8_000L) {
                    navigator.checkSignalStability(System.currentTimeMillis());
                    return;
                }
                navigator.status = locationStatus;
                if (locationStatus.valid) {
                    navigator.recalcPending = false;
                    navigator.lastLocation = enrichedLocation;
                    navigator.lastFixTime = enrichedLocation.getTime();
                    // Reported speed is clamped to 0–3 m/s, so 4.2 becomes 3.0. Without a speed,
                    // 1.4 is used.
                    navigator.speedFactor = enrichedLocation.hasSpeed() ? Math.max(0.0, Math.min(3.0, enrichedLocation.getSpeed())) : 1.4;
                }
                navigator.listener.onLocationUpdate(locationStatus);
                // The listener callback may change the navigator, so closed, active and
                // routeVersion are checked again. locationSeq is not rechecked.
                if (navigator.closed || !navigator.active || this.generation != navigator.routeVersion) {
                    return;
                }
                navigator.filter.onSample(SystemClock.elapsedRealtime(), locationStatus.traveledMeters, navigator.lastFixTime,
                        navigator.hasFreshFix(), navigator.speedFactor);
                double distanceAlong = locationStatus.traveledMeters;
                navigator.filter.updateMode(((RouteComplexity) navigator.routeSummary.context).classify(distanceAlong), SystemClock.elapsedRealtime());
                VoiceGuidance announcer = navigator.sdkNavigator;
                // While signalStable is false, state is cleared and the warning spoken only on the
                // first such status. signalUnstable stays set until a status with signalStable true.
                if (!locationStatus.signalStable) {
                    if (!navigator.signalUnstable) {
                        navigator.clearRouteState();
                        navigator.signalUnstable = true;
                        announcer.announceIfIdle("定位信号不稳定，请留意周围环境。", false);
                    }
                } else {
                    navigator.signalUnstable = false;
                    // When off route, route state is cleared. A reroute is requested only if
                    // rerouteDue is set, arrived is false and a last location exists.
                    if (locationStatus.offRoute) {
                        navigator.clearRouteState();
                        if (locationStatus.rerouteDue && !navigator.arrived && navigator.lastLocation != null) {
                            // arrived is set before the request, so later off-route statuses issue
                            // no further request while it stays true.
                            navigator.arrived = true;
                            navigator.listener.onReset();
                            // onReset may change the navigator, so it is checked again before the
                            // request is sent.
                            if (!navigator.closed && navigator.active && this.generation == navigator.routeVersion) {
                                Location last = navigator.lastLocation;
                                double lastLatitude = last.getLatitude(), lastLongitude = last.getLongitude();
                                // The last fix is converted through the engine, and a kind-3
                                // RouteQuery runs from that point to the stored destination.
                                GeoPoint geoPoint = navigator.engine.toGeoPoint(lastLatitude, lastLongitude);
                                LatLng2 currentPoint = new LatLng2(geoPoint.latitude, geoPoint.longitude);
                                LatLng2 destination = navigator.destination;
                                NavigationHelper uturn = new NavigationHelper(currentPoint, destination);
                                RouteQuery reroute = new RouteQuery(3, uturn);
                                navigator.router.fetchRouteAsync(reroute);
                            }
                        }
                    } else if (locationStatus.arrived) {
                        // Arrival stops navigation. The closing phrase is spoken only when
                        // trackingEnabled, and this path skips resetFields.
                        navigator.stopNavigation();
                        if (navigator.trackingEnabled) {
                            announcer.announceIfIdle("已到达目的地附近，导航结束", true);
                        }
                        navigator.listener.onStop();
                    } else {
                        String animated = navigator.voiceText;
                        GuidanceStep step = locationStatus.cue;
                        // State is cleared when the current cue differs from the step already
                        // voiced, or when distanceAlong has passed the cached distance.
                        if (animated != null && (step == null || !animated.equals(step.id))) {
                            navigator.clearRouteState();
                        } else if (navigator.cachedDistance != null && distanceAlong > navigator.cachedDistance) {
                            navigator.clearRouteState();
                        }
                        boolean alreadyArrived = navigator.arrived;
                        // A new step cue is issued only when nothing is pending: voiceText is set
                        // to the step id, and the offset and cached distance are cleared.
                        if (!alreadyArrived && navigator.voiceText == null && step != null) {
                            navigator.routeReady = false;
                            navigator.lastOffset = null;
                            navigator.cachedDistance = null;
                            navigator.voiceText = step.id;
                            OfflineRouteCache routeSummary = navigator.routeSummary;
                            double speedFactor = navigator.speedFactor;
                            // Age of the last fix in seconds, floored at 0.
                            double sinceFix = Math.max(0.0, (System.currentTimeMillis() - navigator.lastFixTime) / 1000.0);
                            String language = navigator.language;
                            String displayText = MapRouteUtils.simplifyInstruction(step.instruction);
                            boolean leftTurn = displayText.equals("前方左转。");
                            int stepIndex = step.pointIndex;
                            // 两个转弯相距很近时合并为一条播报
                            combine: {
                                // Merging is tried only for the plain left-turn and right-turn
                                // phrases, with a finite speed factor and a fix between 0 and 8 s
                                // old.
                                if ((leftTurn || displayText.equals("前方右转。"))
                                        && !Double.isInfinite(speedFactor) && !Double.isNaN(speedFactor)
                                        && !Double.isInfinite(sinceFix) && !Double.isNaN(sinceFix)
                                        && !(sinceFix < 0.0) && !(sinceFix > 8.0)) {
                                    // Finds the first actionable step whose geometry index lies
                                    // after the current step and before the last distance entry.
                                    // If there is none, no merge is made.
                                    Iterator iterator = ((ArrayList) routeSummary.routingRevision).iterator();
                                    ZallenoRouteStep nextStep;
                                    int nextIndex;
                                    do {
                                        if (!iterator.hasNext()) {
                                            break combine;
                                        }
                                        nextStep = (ZallenoRouteStep) iterator.next();
                                        nextIndex = nextStep.getGeometryIndex();
                                    } while (nextIndex <= stepIndex
                                            || nextIndex >= ((double[]) routeSummary.datasetVersion).length - 1
                                            || !OfflineRouteCache.isActionableStep(nextStep));
                                    String nextText = MapRouteUtils.simplifyInstruction(nextStep.getInstruction());
                                    double gap = routeSummary.cumulativeDistanceAt(nextIndex) - routeSummary.cumulativeDistanceAt(stepIndex);
                                    if (nextText.equals("前方左转。") || nextText.equals("前方右转。")) {
                                        // Drops the final full stop of the first phrase and joins
                                        // the two phrases into one.
                                        String combined = displayText.substring(0, displayText.length() - 1) + "，随后" + nextText;
                                        double speechSeconds = MapUtils.spokenDuration(combined, language);
                                        double pace = Math.max(0.7, Math.min(3.0, speedFactor));
                                        // Merges when the turns are at least 3 m apart and no
                                        // farther than min(25, (speech + 8) × pace), and when more
                                        // than (fix age + speech + 1.5) × pace metres remain to
                                        // the first turn. With 3 s of speech, pace 1.4 and a 1 s
                                        // fix age, the gap limit is 15.4 m and more than 7.7 m
                                        // must remain.
                                        if (gap >= 3.0 && gap <= Math.min(25.0, (speechSeconds + 8.0) * pace)
                                                && routeSummary.cumulativeDistanceAt(stepIndex) - distanceAlong > (sinceFix + speechSeconds + 1.5) * pace) {
                                            displayText = combined;
                                        }
                                    }
                                }
                            }
                            navigator.statusText = displayText;
                            String announcedStepId = navigator.voiceText;
                            // When announceWithSkip returns true, the method returns before
                            // resetFields.
                            if (announcer.announceWithSkip(displayText, true, new RouteActiveCheck(navigator, announcedStepId, stepIndex))) {
                                return;
                            }
                        } else if (!alreadyArrived && step == null && navigator.voiceText == null && navigator.cachedDistance == null && navigator.routeSummary.findNearbyDistance(distanceAlong) != null) {
                            Double nearbyDistance = navigator.routeSummary.findNearbyDistance(distanceAlong);
                            double nearbyValue = nearbyDistance;
                            navigator.routeReady = false;
                            navigator.lastOffset = null;
                            // Stored in cachedDistance so that the check near the top of this
                            // branch clears the cue once distanceAlong passes it.
                            navigator.cachedDistance = nearbyDistance;
                            String displayText = MapRouteUtils.simplifyInstruction("直行");
                            navigator.statusText = displayText;
                            if (announcer.announceWithSkip(displayText, true, new RemainingDistanceCheck(navigator, nearbyValue))) {
                                return;
                            }
                        } else {
                            // The continue-along-road cue is considered only when no cue, offset,
                            // cached distance or ready flag is pending.
                            if (navigator.arrived || step != null || navigator.voiceText != null || navigator.lastOffset != null
                                    || navigator.cachedDistance != null || navigator.routeReady) {
                                return;
                            }
                            OfflineRouteCache routeSummary = navigator.routeSummary;
                            double speedFactor = navigator.speedFactor;
                            double sinceFix = Math.max(0.0, (System.currentTimeMillis() - navigator.lastFixTime) / 1000.0);
                            String language = navigator.language;
                            double[] distances = (double[]) routeSummary.datasetVersion;
                            TurnCue laterCorner;
                            findCue: {
                                // Needs at least two cumulative distances; otherwise no cue is
                                // built.
                                if (distances.length >= 2) {
                                    // 找出最近一个已经过的转弯，以及前方下一个转弯（没有则为终点）
                                    double cueEnd = distances[distances.length - 1];
                                    ArrayList routeSteps = (ArrayList) routeSummary.routingRevision;
                                    int passedIndex = 0;
                                    double passedEnd = 0.0;
                                    // Skips the first and last indices and non-actionable steps. A
                                    // step counts as passed once distanceAlong exceeds its
                                    // distance by more than 3 m. With steps at 100 and 300 and
                                    // distanceAlong 150, passedIndex points at 100, passedEnd is
                                    // 103 and cueEnd is 300.
                                    for (ZallenoRouteStep routeStep : (ArrayList<ZallenoRouteStep>) routeSteps) {
                                        int geometryIndex = routeStep.getGeometryIndex();
                                        if (geometryIndex <= 0 || geometryIndex >= distances.length - 1
                                                || !OfflineRouteCache.isActionableStep(routeStep)) {
                                            continue;
                                        }
                                        double stepEnd = distances[geometryIndex] + 3.0;
                                        if (!(stepEnd < distanceAlong)) {
                                            cueEnd = distances[geometryIndex];
                                            break;
                                        }
                                        passedIndex = geometryIndex;
                                        passedEnd = stepEnd;
                                    }
                                    // Nothing is said if the passed index is in the cacheDir set;
                                    // index 0 is checked when no step has been passed.
                                    if (!((HashSet) routeSummary.cacheDir).contains(passedIndex) && !(distanceAlong < passedEnd)) {
                                        double remaining = cueEnd - distanceAlong;
                                        // Only speaks when more than 80 m remain to the next step;
                                        // with 150 m remaining it proceeds.
                                        if (!(remaining <= 80.0)) {
                                            // 前方 45 米内有其他动作或检查点时不播报
                                            boolean maneuverNear = false;
                                            for (ZallenoRouteStep routeStep : (ArrayList<ZallenoRouteStep>) routeSteps) {
                                                int geometryIndex = routeStep.getGeometryIndex();
                                                if (geometryIndex > 0 && geometryIndex < distances.length - 1) {
                                                    String instruction = routeStep.getInstruction();
                                                    // Any non-straight step, or one on a main road,
                                                    // within 45 m ahead suppresses the cue.
                                                    if (!GuidanceCodec.isStraightAction(instruction) || MapUtils.isMainRoad(instruction)) {
                                                        double stepDistance = distances[geometryIndex];
                                                        if (stepDistance >= distanceAlong && stepDistance - distanceAlong < 45.0) {
                                                            maneuverNear = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            if (!maneuverNear) {
                                                for (Object checkpoint : (List) routeSummary.distances) {
                                                    double checkpointDistance = (Double) checkpoint;
                                                    if (checkpointDistance >= distanceAlong && checkpointDistance - distanceAlong < 45.0) {
                                                        maneuverNear = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (!maneuverNear) {
                                                double pace = Math.max(0.0, Math.min(3.0, speedFactor));
                                                String cueText = "";
                                                double spokenDistance = remaining;
                                                double rounded = 0.0;
                                                // 按播报所需时间修正报出的距离，迭代 4 次
                                                for (int attempt = 0; attempt < 4; attempt++) {
                                                    double unit;
                                                    if (spokenDistance >= 1000.0) {
                                                        unit = 100.0;
                                                    } else {
                                                        unit = 10.0;
                                                    }
                                                    rounded = Math.max(10.0, Math.floor(spokenDistance / unit) * unit);
                                                    String distanceText;
                                                    // At 1 km or more, the distance is shown in km with
                                                    // one decimal and a trailing .0 removed: 1500 gives
                                                    // 1.5 and 2000 gives 2. Locale.ROOT keeps the
                                                    // decimal point fixed.
                                                    if (rounded >= 1000.0) {
                                                        distanceText = String.format(Locale.ROOT, "%.1f", Double.valueOf(rounded / 1000.0))
                                                                .replaceAll("\\.0$", "") + "公里";
                                                    } else {
                                                        distanceText = (long) rounded + "米";
                                                    }
                                                    cueText = RouteMath.concatStrings("沿当前道路继续步行", distanceText);
                                                    double lead = Math.max(0.0, sinceFix) + 0.7;
                                                    spokenDistance = Math.max(0.0,
                                                            remaining - (MapUtils.spokenDuration(cueText, language) + lead) * pace);
                                                }
                                                laterCorner = new TurnCue(passedIndex, cueEnd, rounded, cueText);
                                                break findCue;
                                            }
                                        }
                                    }
                                }
                                laterCorner = null;
                            }
                            if (laterCorner != null) {
                                navigator.lastOffset = laterCorner;
                                navigator.statusText = laterCorner.text;
                                if (announcer.announceWithSkip(navigator.statusText, false,
                                        new CheckpointProximityCheck(navigator, laterCorner))) {
                                    return;
                                }
                            } else {
                                // The fallback cue also needs the filter's permission and a clear
                                // stretch ahead.
                                if (!navigator.filter.shouldRecord(SystemClock.elapsedRealtime())) {
                                    return;
                                }
                                if (!navigator.routeSummary.isClearAhead(
                                        locationStatus.traveledMeters,
                                        navigator.speedFactor,
                                        Math.max(0.0, (System.currentTimeMillis() - navigator.lastFixTime) / 1000.0),
                                        navigator.language)) {
                                    return;
                                }
                                // routeReady stops this cue from repeating, because the gate above
                                // returns while it is set.
                                navigator.routeReady = true;
                                navigator.statusText = "继续沿当前道路步行。";
                                if (announcer.announceWithSkip("继续沿当前道路步行。", false,
                                        new ReadyCondition(1, navigator))) {
                                    return;
                                }
                                RecordingStateTracker scheduler = navigator.filter;
                                long now = SystemClock.elapsedRealtime();
                                // When announceWithSkip returns false, the filter's start delay is
                                // pushed to at least 15 s from now.
                                scheduler.startDelayMs = Math.max(scheduler.startDelayMs, now + 15_000L);
                            }
                        }
                        // Reached only when no earlier return occurred on this on-route path.
                        navigator.resetFields();
                    }
                }
                return;
            }
        }
    }
}
