/*
 * Turns raw location samples into navigation progress for one fixed route and destination.
 * processSample drops out-of-order or future samples, filters speed and fix quality, and can snap
 * the position to a nearby road from a RoadSegmentIndex. It then drives the route tracker, turn
 * detector, arrival tracker and deviation checks in that order and stores the result in progress.
 * createUpdate reuses that stored progress when there is no new sample. Match continuity is
 * written back into the shared index.
 */
package app.navigation3;

import app.location.RouteMatcher;
import app.navigation2.RouteMath;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;
import cn.zalleno.mapsdk.internal.ArrivalTracker;
import cn.zalleno.mapsdk.internal.DwellDetector;
import cn.zalleno.mapsdk.internal.LocationFilter;
import cn.zalleno.mapsdk.internal.LocationFix;
import cn.zalleno.mapsdk.internal.LocationSmoother;
import cn.zalleno.mapsdk.internal.MapRouteUtils;
import cn.zalleno.mapsdk.internal.MapUtils;
import cn.zalleno.mapsdk.internal.MatchResult;
import cn.zalleno.mapsdk.internal.RoadDistanceInfo;
import cn.zalleno.mapsdk.internal.RoadSegmentIndex;
import cn.zalleno.mapsdk.internal.RouteTracker2;
import cn.zalleno.mapsdk.internal.SnapCandidate;
import cn.zalleno.mapsdk.internal.SpeedFilter;
import cn.zalleno.mapsdk.internal.TurnDetector;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NavigationEngine {
    public final LocationSmoother locationFilter = new LocationSmoother();
    public final RouteTracker2 progressTracker;
    public final LocationFilter stateTracker = new LocationFilter();
    public final SpeedFilter sampleFilter = new SpeedFilter();
    public final TurnDetector instructionTracker = new TurnDetector();
    public final ArrivalTracker guidanceState = new ArrivalTracker();
    public final DwellDetector offRouteTimer = new DwellDetector();
    public final RouteMatcher deviationMonitor;

    public final ZallenoRoute route;
    public final ZallenoLatLng destination;
    /**
     * Assigned by the caller after construction; null disables road matching entirely.
     */
    public RoadSegmentIndex matchIndex;
    public MatchResult lastMatch;

    public ZallenoNavigationProgress progress;
    /**
     * Starts at Long.MIN_VALUE so the first sample always passes the ordering check.
     */
    public long lastRecordedAtMillis = Long.MIN_VALUE;
    public long lastElapsedMillis = Long.MIN_VALUE;
    /**
     * Consecutive samples where the matched point is close to its road but away from the route;
     * three in a row force deviation.
     */
    public int mismatchCount;

    public NavigationEngine(ZallenoRoute route, ZallenoLatLng destination) {
        this.deviationMonitor = new RouteMatcher();
        this.route = Objects.requireNonNull(route);
        this.destination = Objects.requireNonNull(destination);
        // Validation runs before RouteTracker2 is built, so a malformed route fails here with
        // IllegalArgumentException.
        validateRoute(route, destination);
        this.progressTracker = new RouteTracker2(route, false);
    }

    /**
     * Rejects a route if its geometry or steps are empty, or its distance is NaN, infinite or
     * negative. It also rejects a negative duration, more than 500,000 points, and any step that
     * is null, lacks an instruction, or indexes past the last point or below -1. An index of -1 is
     * accepted. RouteFetchTask also calls this on fetched routes.
     */
    public static void validateRoute(ZallenoRoute route, ZallenoLatLng destination) {
        Objects.requireNonNull(route);
        Objects.requireNonNull(destination);
        if (route.getGeometry().isEmpty() || route.getSteps().isEmpty()) {
            throw new IllegalArgumentException("Navigation route requires geometry and maneuver instructions");
        }
        if (Double.isNaN(route.getDistanceMeters())
                || Double.isInfinite(route.getDistanceMeters())
                || route.getDistanceMeters() < 0.0
                || route.getDurationSeconds() < 0
                || route.getGeometry().size() > 500_000) {
            throw new IllegalArgumentException("Invalid navigation route metrics");
        }
        for (ZallenoRouteStep step : route.getSteps()) {
            if (step == null
                    || step.getInstruction() == null
                    || step.getGeometryIndex() >= route.getGeometry().size()
                    || step.getGeometryIndex() < -1) {
                throw new IllegalArgumentException("Invalid maneuver index or instruction");
            }
        }
    }

    /**
     * Before any sample, the progress starts at the first geometry point with the full route
     * distance and duration and a placeholder instruction. An unusable fix swaps in a weak-signal
     * warning, clears arrival and withholds the match. The eligibility flag is always false here.
     */
    public final MapEvent createUpdate(long elapsedMillis) {
        LocationFix fix = stateTracker.snapshot(elapsedMillis);
        ZallenoNavigationProgress current = this.progress;
        if (current == null) {
            current = new ZallenoNavigationProgress(
                    route.getGeometry().get(0), route.getDistanceMeters(), (long) route.getDurationSeconds(), "等待定位",
                    route.getDistanceMeters(), false);
        }
        if (!fix.usable) {
            current = new ZallenoNavigationProgress(
                    current.getLocation(), current.getRemainingMeters(), current.getRemainingSeconds(),
                    "定位信号不稳定，请留意道路", current.getDistanceToManeuverMeters(), false, current.isApproachingStart(), false,
                    current.getManeuverIndex());
        }
        return new MapEvent(current, fix, guidanceState.lastDirection, instructionTracker.isReady(), false, fix.usable ? lastMatch : null);
    }

    public final MapEvent processSample(ZallenoLocationSample sample, long elapsedMillis, long nowMillis, boolean mapUnknown) {
        Objects.requireNonNull(sample);
        Objects.requireNonNull(sample.getLocation());
        // Recorded time must strictly increase and elapsed time must not go back; a repeated
        // timestamp returns null, so the caller falls back to createUpdate.
        if (sample.getRecordedAtMillis() <= lastRecordedAtMillis || elapsedMillis < lastElapsedMillis) {
            return null;
        }
        // A sample stamped more than 5 s ahead of wall-clock time is rejected before the stored
        // timestamps change.
        if (sample.getRecordedAtMillis() > nowMillis + 5_000L) {
            return null;
        }
        // Timestamps advance before filtering, so a sample that turns out unusable still blocks
        // older ones.
        lastRecordedAtMillis = sample.getRecordedAtMillis();
        lastElapsedMillis = elapsedMillis;
        sample = sampleFilter.filter(sample);
        stateTracker.offer(sample, elapsedMillis, nowMillis);
        LocationFix fix = stateTracker.snapshot(elapsedMillis);
        // An unusable fix clears the match and returns a status event without advancing the route
        // tracker.
        if (!fix.usable) {
            lastMatch = null;
            return createUpdate(elapsedMillis);
        }
        if (matchIndex != null) {
            ZallenoLatLng raw = sample.getLocation();
            // Accuracy that is non-finite or outside (0, 30] m gives an unmatched result with road
            // id -1, and no search is made.
            if (sample.getAccuracyMeters() <= 0 || sample.getAccuracyMeters() > 30
                    || Float.isInfinite(sample.getAccuracyMeters()) || Float.isNaN(sample.getAccuracyMeters())) {
                lastMatch = new MatchResult(raw, -1, Double.NaN, 0.0, false);
            } else {
                // A recent accepted match restricts which roads can be matched without penalty
                boolean continuity = matchIndex.roadIndex != null && matchIndex.roadIndex.matched
                        && sample.getRecordedAtMillis() > matchIndex.lastTimestamp
                        && sample.getRecordedAtMillis() - matchIndex.lastTimestamp < 8_000;
                // Candidates are the index's large segments plus the grid buckets around the
                // sample: 3 latitude rows by 2*cellRadius+1 longitude columns. For example, at
                // latitude 60° the cosine is 0.5, so cellRadius is 2 and 5×3 cells are scanned.
                // The 0.02 floor caps the radius at 50 near the poles.
                Set<RoadDistanceInfo> candidateSet = new HashSet<>(matchIndex.largeSegments);
                int x0 = RoadSegmentIndex.toGridCell(raw.getLongitude());
                int y0 = RoadSegmentIndex.toGridCell(raw.getLatitude());
                // Longitude cells shrink toward the poles, so widen the search horizontally
                int cellRadius = Math.min(50, (int) Math.ceil(1.0 / Math.max(0.02, Math.cos(Math.toRadians(raw.getLatitude())))));
                for (int x = x0 - cellRadius; x <= x0 + cellRadius; x++) {
                    for (int y = y0 - 1; y <= y0 + 1; y++) {
                        List<RoadDistanceInfo> bucket = (List<RoadDistanceInfo>) matchIndex.cellSegments.get(x + ":" + y);
                        if (bucket != null) {
                            candidateSet.addAll(bucket);
                        }
                    }
                }
                // Best projection per road, scored by distance plus heading mismatch
                Map<Long, SnapCandidate> best = new HashMap<>();
                for (RoadDistanceInfo segment : candidateSet) {
                    double scale = Math.cos(Math.toRadians(raw.getLatitude()));
                    double dx = RouteMath.longitudeScaled(segment.start, segment.end.getLongitude(), scale);
                    double dy = segment.end.getLatitude() - segment.start.getLatitude();
                    double lengthSq = dx * dx + dy * dy;
                    // Projection is done in a local plane with longitude differences scaled by
                    // cos(latitude); zero-length segments are skipped to avoid dividing by zero.
                    if (lengthSq == 0.0) {
                        continue;
                    }
                    double raw1 = ((raw.getLongitude() - segment.start.getLongitude()) * scale * dx
                            + (raw.getLatitude() - segment.start.getLatitude()) * dy) / lengthSq;
                    // Clamping to [0, 1] keeps the snapped point on the segment, endpoints
                    // included.
                    double ratio = Math.max(0.0, Math.min(1.0, raw1));
                    ZallenoLatLng point = new ZallenoLatLng(
                            RouteMath.latitudeScaledOffset(segment.start, segment.end.getLatitude(), ratio, segment.start.getLatitude()),
                            RouteMath.longitudeScaledOffset(segment.start, segment.end.getLongitude(), ratio, segment.start.getLongitude()));
                    double distance = MapUtils.haversineDistance(raw, point);
                    // The limit is 1.5 × accuracy, bounded to 12–30 m: accuracy 4 m gives 12 m, 10
                    // m gives 15 m and 25 m gives 30 m.
                    if (distance > Math.min(30.0, Math.max(12.0, sample.getAccuracyMeters() * 1.5))) {
                        continue;
                    }
                    double score = distance;
                    // Heading counts only at 1.2 m/s or more, with a bearing whose accuracy is at
                    // most 35° or not finite. Each degree adds 0.3 to the score. On two-way roads
                    // the difference is folded, so 170° becomes 10° and adds 3.
                    if (sample.hasSpeed() && sample.getSpeedMetersPerSecond() >= 1.2 && sample.hasBearing()
                            && (Float.isInfinite(sample.getBearingAccuracyDegrees()) || Float.isNaN(sample.getBearingAccuracyDegrees())
                            || sample.getBearingAccuracyDegrees() <= 35.0f)) {
                        double heading = MapRouteUtils.angleDifference(sample.getBearingDegrees(),
                                (Math.toDegrees(Math.atan2(dx, dy)) + 360.0) % 360.0);
                        if (!segment.road.isOneWay()) {
                            heading = Math.min(heading, 180.0 - heading);
                        }
                        score = distance + heading * 0.3;
                    }
                    SnapCandidate candidate = new SnapCandidate(segment, point, distance, score);
                    // Keeps only the lowest-score projection for each road id.
                    SnapCandidate old = best.get(segment.road.getId());
                    if (old == null || candidate.score < old.score) {
                        best.put(segment.road.getId(), candidate);
                    }
                }
                // With no road in range, the streak counter resets and the result is unmatched.
                if (best.isEmpty()) {
                    matchIndex.segmentCount = 0;
                    lastMatch = new MatchResult(raw, -1, Double.NaN, 0.0, false);
                } else {
                    // projected is the nearest road by distance alone, ignoring heading.
                    // lastUpdate and segmentCount track how many consecutive samples it has stayed
                    // the same road.
                    SnapCandidate projected = Collections.min(best.values(), Comparator.comparingDouble(c -> c.distance));
                    if (projected.segment.road.getId() == matchIndex.lastUpdate) {
                        matchIndex.segmentCount++;
                    } else {
                        matchIndex.lastUpdate = projected.segment.road.getId();
                        matchIndex.segmentCount = 1;
                    }
                    // Penalize jumps to roads not connected to the last accepted road
                    for (SnapCandidate candidate : best.values()) {
                        // No penalty applies without continuity, or for the same or a connected
                        // road. The nearest road is also spared once it has held for 3 samples
                        // within 5 m. The added 18 changes candidate.score, which the ranking
                        // below then uses.
                        if (!continuity
                                || candidate.segment.road.getId() == matchIndex.roadIndex.roadId
                                || ((Map<Long, Set<Long>>) matchIndex.connectedRoads).getOrDefault(matchIndex.roadIndex.roadId, Collections.<Long>emptySet()).contains(candidate.segment.road.getId())
                                || (matchIndex.segmentCount >= 3 && candidate == projected && candidate.distance <= 5.0)) {
                            continue;
                        }
                        candidate.score += 18.0;
                    }
                    List<SnapCandidate> ranked = new ArrayList<>(best.values());
                    ranked.sort(Comparator.comparingDouble(c -> c.score));
                    SnapCandidate winner = ranked.get(0);
                    // The score gap to the second-best road, or 100 when only one road qualifies.
                    double runnerUp = ranked.size() > 1 ? ranked.get(1).score - winner.score : 100.0;
                    // Acceptance needs four things. The winner must be the nearest road or at most
                    // 3 m farther, and lead by at least 5. It must lie within accuracy bounded to
                    // 4–10 m, and heading plus penalty must add at most 12. For example, a winner
                    // scoring 8 at 3 m, a runner-up at 14 and accuracy 6 m give a gap of 6 and an
                    // addition of 5, so the match is accepted.
                    boolean convincing = (winner == projected || !(projected.distance + 3.0 < winner.distance))
                            && runnerUp >= 5.0
                            && winner.distance <= Math.min(10.0f, Math.max(4.0f, sample.getAccuracyMeters()))
                            && winner.score - winner.distance <= 12.0;
                    lastMatch = new MatchResult(convincing ? winner.snapped : raw, winner.segment.road.getId(),
                            winner.distance, runnerUp, convincing);
                    // Only an accepted match becomes the continuity anchor; a rejected one still
                    // reports the winning road id but keeps the raw point.
                    if (convincing) {
                        matchIndex.roadIndex = lastMatch;
                        matchIndex.lastTimestamp = sample.getRecordedAtMillis();
                    }
                }
            }
        } else {
            lastMatch = null;
        }
        MatchResult accepted = lastMatch;
        // The snapped point replaces the location only when the smoother returned the sample's own
        // location object (a reference comparison) and the match was accepted.
        ZallenoLatLng rawLocation = locationFilter.smooth(sample);
        if (rawLocation == sample.getLocation() && accepted != null && accepted.matched) {
            rawLocation = accepted.point;
        } else if (rawLocation == sample.getLocation()) {
            rawLocation = sample.getLocation();
        }
        // Below 1.2 m/s the bearing is passed as NaN.
        double progressBearing = fix.speedMps >= 1.2 ? fix.bearingDeg : Double.NaN;
        ZallenoNavigationProgress updated = progressTracker.update(
                rawLocation, progressBearing, sample.getRecordedAtMillis(), sample.getAccuracyMeters());
        instructionTracker.updateState(route, updated, fix, destination);

        // The arrival tracker updates only within max(500 m, 20 s of travel) of the end; at 30 m/s
        // that window is 600 m.
        if (updated.getRemainingMeters() < Math.max(500.0, fix.speedMps * 20.0)) {
            guidanceState.update(sample.getLocation(), destination, fix);
        }
        boolean arrived = guidanceState.checkArrival(updated, fix, instructionTracker.isReady());

        // Raw position far from the route while the road match sits close: treat as a mismatch
        boolean jumpedTowardDestination = accepted != null && accepted.matched
                && accepted.distance <= 4.0
                && sample.getAccuracyMeters() <= 12.0f
                && MapRouteUtils.distanceToRoute(route, sample.getLocation()) - accepted.distance >= 6.0
                && MapRouteUtils.distanceToRoute(route, accepted.point) >= 8.0;
        // The streak resets on any non-mismatching sample; a mismatch also blocks arrival for that
        // sample.
        mismatchCount = jumpedTowardDestination ? mismatchCount + 1 : 0;
        if (jumpedTowardDestination) {
            arrived = false;
        }

        // True when the raw point is farther from the route than max(35 m, twice the fix
        // accuracy).
        boolean notSnapped = MapRouteUtils.distanceToRoute(route, sample.getLocation()) > Math.max(35.0, fix.accuracyMeters * 2.0);
        // Parsed as (ready && !approachingStart) || notSnapped || mismatchCount >= 3. These
        // conditions only nominate a deviation, which isDeviated must confirm unless the mismatch
        // streak is three or more.
        boolean deviated = instructionTracker.isReady() && !updated.isApproachingStart() || notSnapped || mismatchCount >= 3;
        if (deviated) {
            deviated = MapRouteUtils.isDeviated(sample, route) || mismatchCount >= 3;
        }

        // The route tracker's text is used once guidance is ready or while approaching the start,
        // and the detector's hint otherwise. If the tracker reports arrival but the arrival check
        // does not, a position description replaces the text.
        String text = instructionTracker.isReady() || updated.isApproachingStart() ? updated.getInstruction() : instructionTracker.getHint();
        if (updated.hasArrived() && !arrived && instructionTracker.isReady()) {
            text = ArrivalTracker.describePosition(guidanceState.lastDirection);
        }
        this.progress = new ZallenoNavigationProgress(
                updated.getLocation(), updated.getRemainingMeters(), updated.getRemainingSeconds(), text,
                updated.getDistanceToManeuverMeters(), deviated, updated.isApproachingStart(), arrived, updated.getManeuverIndex());

        // acceptSample runs on every sample. Because of short-circuiting, shouldTrigger is skipped
        // once arrived, so the eligible flag needs no arrival plus a stable deviation accepted by
        // the timer.
        boolean stable = deviationMonitor.acceptSample(route, sample, deviated, elapsedMillis);
        boolean eligible = !arrived && offRouteTimer.shouldTrigger(deviated && stable, fix, elapsedMillis, mapUnknown);
        return new MapEvent(progress, fix, guidanceState.lastDirection, instructionTracker.isReady(), eligible, lastMatch);
    }
}
