/*
 * Matches successive position fixes against one route polyline and turns each into a
 * ZallenoNavigationProgress. The constructor precomputes cumulative vertex distances and the
 * merged turn steps; update snaps the fix to the best-scoring segment, scoring distance to the
 * projection plus penalties for large or backward jumps from the last snap, heading mismatch and
 * progress implausible for the time elapsed. Good snaps are kept in the last* fields, so one
 * instance must see its fixes in time order. From the snap it derives on/off-route state,
 * remaining distance, next turn, instruction text, arrival and remaining seconds.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;

import java.util.List;
import app.navigation2.RouteMath;

/** 判断当前位置是否沿正确路线行驶，并计算剩余距离、ETA 和下一步转向。 */
public final class RouteTracker2 {
    public final ZallenoRoute route;
    /**
     * The search in update breaks at the first step past the snapped segment, so it assumes
     * ascending geometry index.
     */
    public final List steps;
    /**
     * Distance along the line from vertex 0 to vertex i; e.g. vertices 100 m then 50 m apart give
     * [0, 100, 150].
     */
    public final double[] cumulativeDistances;
    public boolean started;
    public boolean onRoute;
    /**
     * NaN until the first accepted snap, which switches off the continuity penalty for the first
     * fix.
     */
    public double lastSnapOffset = Double.NaN;
    public long lastUpdateTimeMillis;
    public ZallenoLatLng lastLocation;
    public double lastRouteDistance;

    public RouteTracker2(ZallenoRoute route, boolean started) {
        this.route = route;
        this.steps = CueBuilder.mergeTurnSteps(route);
        cumulativeDistances = new double[route.getGeometry().size()];
        for (int i = 1; i < cumulativeDistances.length; i++) {
            cumulativeDistances[i] = MapUtils.haversineDistance(
                    (ZallenoLatLng) route.getGeometry().get(i - 1), (ZallenoLatLng) route.getGeometry().get(i))
                    + cumulativeDistances[i - 1];
        }
        this.started = started;
        // A tracker created as started counts as on route at once; otherwise the first update
        // decides.
        this.onRoute = started;
    }

    public final ZallenoNavigationProgress update(ZallenoLatLng current, double offsetMeters, long timeMillis, double accuracyMeters) {
        if (route.getGeometry().isEmpty()) {
            return new ZallenoNavigationProgress(current, 0, 0, "没有可用路线", 0, false);
        }
        double startDistance = MapUtils.haversineDistance(current, route.getGeometry().get(0));
        if (route.getGeometry().size() == 1) {
            // With one vertex there is no segment: within 25 m counts as arrival, otherwise the
            // user is sent to the start; offRoute is raised only if previously on route, voice
            // only if not.
            String text = startDistance <= 25 ? "已到达目的地附近，导航结束" : "请先到导航起始位置";
            boolean offRoute = startDistance > 25 && onRoute;
            boolean voice = startDistance > 25 && !onRoute;
            return new ZallenoNavigationProgress(
                    current, startDistance, 0, text, startDistance, offRoute, voice, startDistance <= 25, 0);
        }
        TrackPoint2 best = null;
        double bestWeight = Double.POSITIVE_INFINITY;
        for (int i = 0; i < route.getGeometry().size() - 1; i++) {
            ZallenoLatLng a = route.getGeometry().get(i);
            ZallenoLatLng b = route.getGeometry().get(i + 1);
            // Projects the fix onto the segment in a local flat frame: latitude differences use
            // 110_540 per degree, and this scale, 111_320 times the cosine of the mean latitude,
            // goes to RouteMath for the longitude axis.
            double scale = 111_320 * Math.cos(Math.toRadians((a.getLatitude() + b.getLatitude()) / 2.0));
            double abX = RouteMath.longitudeScaled(a, b.getLongitude(), scale);
            double abY = (b.getLatitude() - a.getLatitude()) * 110_540;
            double apX = RouteMath.longitudeScaled(a, current.getLongitude(), scale);
            double apY = (current.getLatitude() - a.getLatitude()) * 110_540;
            double denom = abX * abX + abY * abY;
            // Clamping t keeps the snap within the segment; a zero-length segment from duplicate
            // vertices gives t = 0 and snaps to a.
            double t = denom == 0 ? 0 : Math.max(0, Math.min(1, (apX * abX + apY * abY) / denom));
            ZallenoLatLng projected = new ZallenoLatLng(
                    RouteMath.latitudeScaledOffset(a, b.getLatitude(), t, a.getLatitude()),
                    RouteMath.longitudeScaledOffset(a, b.getLongitude(), t, a.getLongitude()));
            double distance = MapUtils.haversineDistance(current, projected);
            double weight = distance;
            TrackPoint2 candidate = new TrackPoint2(i, projected, distance);
            // Continuity penalty: 0.002 per metre of jump from the last snap, capped at 12, plus
            // 12 more when the candidate lies over 30 m behind it; e.g. 40 m back costs 0.08 + 12.
            if (!Double.isInfinite(lastSnapOffset) && !Double.isNaN(lastSnapOffset)) {
                double snappedOffset = cumulativeDistances[i] + MapUtils.haversineDistance(route.getGeometry().get(i), projected);
                double offsetJump = Math.abs(snappedOffset - lastSnapOffset);
                weight += Math.min(12, offsetJump * 0.002) + (snappedOffset < lastSnapOffset - 30 ? 12 : 0);
            }
            // offsetMeters is used as an angle here: its gap to the segment bearing adds one point
            // per 6, capped at 20, so 90 adds 15.
            if (!Double.isInfinite(offsetMeters) && !Double.isNaN(offsetMeters)) {
                double segmentHeading = MapRouteUtils.bearingBetween(
                        route.getGeometry().get(i), route.getGeometry().get(i + 1));
                double diff = MapRouteUtils.angleDifference(segmentHeading, offsetMeters);
                weight += Math.min(20, diff / 6.0);
            }
            // Applies only with a previous fix under 8 s earlier. Allowed progress is 1.8 times
            // the distance moved plus twice the accuracy clamped to 25–60 m: moving 10 m at 10 m
            // accuracy allows 18 + 25 = 43 m, so a 100 m jump exceeds it by 57 and adds 45.6,
            // capped at 150.
            if (timeMillis > lastUpdateTimeMillis && lastUpdateTimeMillis > 0
                    && timeMillis - lastUpdateTimeMillis < 8000 && lastLocation != null) {
                double snappedOffset = cumulativeDistances[i] + MapUtils.haversineDistance(route.getGeometry().get(i), projected);
                double elapsedMeters = MapUtils.haversineDistance(lastLocation, current);
                double progressJump = Math.abs(snappedOffset - lastRouteDistance);
                double maxProgressJump = elapsedMeters * 1.8
                        + Math.max(25.0, Math.min(60.0, accuracyMeters * 2.0));
                double excessProgress = Math.max(0.0, progressJump - maxProgressJump);
                weight += Math.min(150.0, excessProgress * 0.8);
            }
            if (weight < bestWeight) {
                bestWeight = weight;
                best = candidate;
            }
        }
        // Only fixes with a positive time and weight at most 30 update the reference state, so a
        // poor match does not shift later continuity and progress checks.
        if (timeMillis > 0 && best.weight <= 30) {
            lastUpdateTimeMillis = timeMillis;
            lastLocation = current;
            lastRouteDistance = cumulativeDistances[best.index] + MapUtils.haversineDistance(route.getGeometry().get(best.index), best.position);
            lastSnapOffset = lastRouteDistance;
        }
        // On the first update of an unstarted tracker, weight up to 25 decides onRoute; after that
        // this method only ever sets it back to true.
        if (!started) {
            started = true;
            onRoute = best.weight <= 25;
        }
        if (!onRoute) {
            // Rejoining needs the fix within 25 m of the start or a tighter weight of at most 15.
            if (startDistance <= 25 || best.weight <= 15) {
                onRoute = true;
            }
        }
        if (!onRoute) {
            // Off route: the totals add the distance to the start, timed at 2 m per second (100 m
            // adds 50 s), and the step index is -2.
            return new ZallenoNavigationProgress(
                    current,
                    route.getDistanceMeters() + startDistance,
                    route.getDurationSeconds() + Math.round(startDistance / 2.0),
                    "请先到导航起始位置",
                    startDistance,
                    false,
                    true,
                    false,
                    -2);
        }
        ZallenoLatLng snapped = best.position;
        int segmentIndex = best.index;
        ZallenoLatLng segmentEnd = route.getGeometry().get(segmentIndex + 1);
        // Remaining distance is the rest of the current segment plus every later segment.
        double remainingDistance = MapUtils.haversineDistance(snapped, segmentEnd);
        for (int i = segmentIndex + 2; i < route.getGeometry().size(); i++) {
            remainingDistance += MapUtils.haversineDistance(route.getGeometry().get(i - 1), route.getGeometry().get(i));
        }
        if (steps.isEmpty()) {
            // Without steps the text is fixed and the last flag is set when weight exceeds 22.
            return new ZallenoNavigationProgress(
                    current, remainingDistance, 0, "沿当前道路继续行驶", remainingDistance, best.weight > 22);
        }
        ZallenoRouteStep currentStep = (ZallenoRouteStep) steps.get(0);
        ZallenoRouteStep nextStep = (ZallenoRouteStep) steps.get(steps.size() - 1);
        // currentStep becomes the last step at or before the snapped segment, nextStep the first
        // after it; e.g. steps at 0, 4, 9 and segment 5 give 4 and 9. If none lies after, nextStep
        // stays the last step.
        for (ZallenoRouteStep step : (List<ZallenoRouteStep>) steps) {
            if (step.getGeometryIndex() <= segmentIndex) {
                currentStep = step;
            }
            if (step.getGeometryIndex() > segmentIndex) {
                nextStep = step;
                break;
            }
        }
        // A negative index means the end of the route; larger indexes are clamped to the last
        // vertex.
        int nextStepIndex = nextStep.getGeometryIndex() < 0 ? route.getGeometry().size() - 1
                : Math.min(nextStep.getGeometryIndex(), route.getGeometry().size() - 1);
        double nextTurnDistance = MapUtils.haversineDistance(snapped, route.getGeometry().get(segmentIndex + 1));
        for (int i = segmentIndex + 2; i <= nextStepIndex; i++) {
            nextTurnDistance += MapUtils.haversineDistance(route.getGeometry().get(i - 1), route.getGeometry().get(i));
        }
        String instruction = nextStep.getInstruction();
        // An instruction containing "到达" more than 30 m out is replaced: by the current step's own
        // text if that step starts at index 0 or below, else by a generic continue-to-destination
        // line.
        String text = instruction.contains("到达") && remainingDistance > 30
                ? currentStep.getGeometryIndex() <= 0 ? currentStep.getInstruction() : "沿当前道路继续直行，前往目的地"
                : instruction;
        if (!(route.getDistanceMeters() <= 0)) {
            route.getDurationSeconds();
            route.getDistanceMeters();
        }
        // Arrival needs all four: not off route per MapRouteUtils, at most 20 m remaining, weight
        // at most 25 and within 30 m of the last vertex.
        boolean arrived = !MapRouteUtils.isOffRoute(route.getGeometry(), current)
                && remainingDistance <= 20
                && best.weight <= 25
                && MapUtils.haversineDistance(current, route.getGeometry().get(route.getGeometry().size() - 1)) <= 30;
        if (arrived) {
            text = "已到达目的地附近，导航结束";
        }
        // Holds the current segment's length, floored at 0.001 m so a zero-length segment cannot
        // divide by zero; fraction is the share still ahead, e.g. 30 m left of 120 m gives 0.25.
        double legDuration = Math.max(
                0.001,
                MapUtils.haversineDistance(route.getGeometry().get(segmentIndex), route.getGeometry().get(segmentIndex + 1)));
        double fraction = MapUtils.haversineDistance(snapped, route.getGeometry().get(segmentIndex + 1)) / legDuration;
        long duration = route.remainingSeconds(segmentIndex, fraction, remainingDistance);
        // The next turn can never be reported beyond the remaining distance.
        nextTurnDistance = Math.min(nextTurnDistance, remainingDistance);
        // Flagged off route when weight exceeds 22 or MapRouteUtils rejects the fix, even while
        // onRoute stays true.
        return new ZallenoNavigationProgress(
                current,
                remainingDistance,
                duration,
                text,
                nextTurnDistance,
                best.weight > 22 || MapRouteUtils.isOffRoute(route.getGeometry(), current),
                false,
                arrived,
                nextStepIndex);
    }
}
