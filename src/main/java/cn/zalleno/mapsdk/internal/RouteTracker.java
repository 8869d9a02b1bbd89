/*
 * Turns location fixes into a camera position and bearing that move smoothly between fixes. update
 * takes each fix and drops stale or repeated ones. It smooths the fix unless it is a slow restart,
 * rebuilds cumulative distances when the route object changes, sanitises speed, and decides
 * whether the display continues from the current prediction or restarts at the fix. With a route,
 * positions are handled as progress along the geometry: projectOnRoute turns a point into progress
 * and positionAtProgress turns progress back into a point. predict, called between updates, blends
 * from displayPoint toward the latest fix over smoothingMillis, adding speed-based slack along the
 * route.
 */
package cn.zalleno.mapsdk.internal;

import app.map.CameraTarget;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;

import java.util.List;
import app.navigation2.RouteMath;

/**
 * Interpolates the displayed position, along the route when there is one, between location updates.
 */
public final class RouteTracker {
    public final LocationSmoother smoother = new LocationSmoother();
    public ZallenoRoute route;
    public CameraTarget lastSample;
    public CameraTarget displayPoint;
    /**
     * Entry i is the summed haversine length from geometry point 0 to point i, and entry 0 is 0;
     * update builds it and both projection methods read it.
     */
    public double[] cumulativeDistances;
    /**
     * Time of the last accepted update; predict measures its elapsed time from here.
     */
    public long lastUpdateMillis;
    /**
     * Along-route progress of the displayed start point; predict moves from here toward
     * currentProgress.
     */
    public double startProgress;
    public double currentProgress;
    /**
     * End of the route segment the latest fix projects onto; predict never places the point beyond
     * it.
     */
    public double maxProgress;
    /**
     * Extra progress that predict pushes ahead; it only grows inside predict, and update resets it
     * to 0.
     */
    public double progressSlack;
    /**
     * When true, predict also blends linearly from displayPoint to the route position while the
     * blend is unfinished.
     */
    public boolean onTrack;
    public double speed;
    /**
     * Blend duration used by predict: 250 when stopped without a restart, 650 otherwise.
     */
    public double smoothingMillis = 650d;
    /**
     * Starting at Long.MIN_VALUE lets the first fix through the ordering check.
     */
    public long lastRecordedAt = Long.MIN_VALUE;
    private ZallenoLatLng lastRawPoint;
    private double lastRawBearing;

    public final void update(
            ZallenoLocationSample locationSample,
            ZallenoLatLng raw,
            double bearing,
            ZallenoRoute nextRoute,
            long now
    ) {
        // Drops fixes recorded earlier than the last accepted one.
        if (locationSample.getRecordedAtMillis() < lastRecordedAt) {
            return;
        }
        // Also drops an exact repeat: same time, same coordinates and a bearing within 0.001 of
        // the last one.
        if (locationSample.getRecordedAtMillis() == lastRecordedAt
                && lastRawPoint != null
                && lastRawPoint.getLatitude() == raw.getLatitude()
                && lastRawPoint.getLongitude() == raw.getLongitude()
                && MapRouteUtils.angleDifference(lastRawBearing, bearing) < 0.001d) {
            return;
        }
        lastRecordedAt = locationSample.getRecordedAtMillis();
        lastRawPoint = raw;
        lastRawBearing = bearing;
        // A slow, nonzero speed under 1.2 resets the smoother's anchor, and the raw fix is used
        // instead of the smoother's output.
        boolean restartedAtRest = locationSample.hasSpeed()
                && locationSample.getSpeedMetersPerSecond() > 0f
                && locationSample.getSpeedMetersPerSecond() < 1.2d;
        if (restartedAtRest) {
            smoother.anchor = null;
            smoother.stableCount = 0;
            smoother.lastSampleTime = 0L;
        }
        ZallenoLatLng observed = restartedAtRest ? locationSample.getLocation() : smoother.smooth(locationSample);
        // When the smoother returns the fix's own location object, the new bearing is used;
        // otherwise the previous sample's bearing is kept.
        double effectiveBearing = observed == locationSample.getLocation()
                ? bearing
                : (lastSample == null ? bearing : lastSample.bearing);
        // An unsmoothed fix is replaced by the raw position.
        ZallenoLatLng observedPoint = observed == locationSample.getLocation() ? raw : observed;
        // The prediction under the old state; it must be taken before lastSample and
        // lastUpdateMillis are overwritten.
        CameraTarget trustedPredicted = predict(Double.NaN, now);
        double previousSlack = progressSlack;
        // This is a reference comparison, so a new but equal route object still counts as a change
        // and rebuilds the distances.
        boolean sameRoute = route == nextRoute;
        route = nextRoute;
        lastSample = new CameraTarget(observedPoint, effectiveBearing);
        lastUpdateMillis = now;
        progressSlack = 0d;
        if (!sameRoute) {
            // Example: points A, B and C with legs of 100 and 40 give {0, 100, 140}.
            cumulativeDistances = route == null ? null : new double[route.getGeometry().size()];
            if (cumulativeDistances != null) {
                for (int index = 1; index < cumulativeDistances.length; index++) {
                    cumulativeDistances[index] = cumulativeDistances[index - 1] + MapUtils.haversineDistance(
                            route.getGeometry().get(index - 1),
                            route.getGeometry().get(index)
                    );
                }
            }
        }
        // Speed is trusted only when it is finite and accuracy lies in (0, 25]; it is then clamped
        // to [0, 55], and anything under 1.2 counts as stopped.
        if (Float.isInfinite(locationSample.getSpeedMetersPerSecond())
                || Float.isNaN(locationSample.getSpeedMetersPerSecond())
                || locationSample.getAccuracyMeters() <= 0f
                || locationSample.getAccuracyMeters() > 25f) {
            speed = 0d;
        } else {
            speed = Math.max(0f, Math.min(55f, locationSample.getSpeedMetersPerSecond()));
        }
        if (speed < 1.2d) {
            speed = 0d;
        }
        // Distance between the prediction and the fix, or infinity when there is no prediction
        // yet.
        double trustedDistanceSquared = trustedPredicted == null
                ? Double.POSITIVE_INFINITY
                : MapUtils.haversineDistance((ZallenoLatLng) trustedPredicted.target, observedPoint);
        // onTrack becomes true only on a route change, and only when the prediction is within 25
        // of the fix.
        onTrack = !sameRoute
                && trustedPredicted != null
                && trustedDistanceSquared <= 25d;
        // The prediction stays as the next blend start unless there is none, the route changed
        // while off track, or it lies more than 50 from the fix. Example: same route at distance
        // 30 keeps the prediction; a changed route at distance 30 restarts at the fix.
        displayPoint = trustedPredicted == null || (!sameRoute && !onTrack)
                || trustedDistanceSquared > 50d
                ? lastSample
                : trustedPredicted;
        smoothingMillis = speed == 0d && !restartedAtRest ? 250d : 650d;
        if (route != null) {
            // Entry 0 is the fix's progress; entry 1 is the end of its segment, which predict uses
            // as a cap.
            double[] current = projectOnRoute(observedPoint);
            currentProgress = current[0];
            maxProgress = current[1];
            startProgress = projectOnRoute((ZallenoLatLng) displayPoint.target)[0];
            // If display and fix are more than 60 apart along the route, the display jumps to the
            // fix instead of sliding.
            if (Math.abs(currentProgress - startProgress) > 60d) {
                displayPoint = lastSample;
                startProgress = currentProgress;
                onTrack = false;
            }
            double backward = startProgress - currentProgress;
            // The look-ahead point is 5 past the fix, clamped to the route's end.
            ZallenoLatLng lookAhead = positionAtProgress(
                    Math.min(cumulativeDistances[cumulativeDistances.length - 1], currentProgress + 5d)
            );
            // On the same route while moving, a fix slightly behind the display is treated as lag
            // from the earlier slack. Here slightly behind means at most max(3, previous slack),
            // with a heading within 60 of the direction to the look-ahead point. Progress is then
            // held at startProgress and speed is zeroed, so no new slack builds. Example: start
            // 103, current 101, slack 2.5 gives backward 2, which is at most 3, so progress holds
            // at 103.
            if (sameRoute
                    && speed >= 1.2d
                    && backward > 0d
                    && backward <= Math.max(3d, previousSlack)
                    && MapUtils.haversineDistance(observedPoint, lookAhead) > 1d
                    && MapRouteUtils.angleDifference(
                            effectiveBearing,
                            MapRouteUtils.bearingBetween(observedPoint, lookAhead)
                    ) < 60d) {
                currentProgress = startProgress;
                maxProgress = Math.max(maxProgress, currentProgress);
                speed = 0d;
            }
        }
    }

    /**
     * Picks the segment whose clamped projection of point lies nearest by haversine distance.
     * Returns {progress at that projection, cumulative distance at that segment's end}. The
     * projection uses a planar approximation, with longitude scaled by the cosine of the segment
     * start's latitude. Geometry with fewer than two points returns {0, 0}.
     */
    public final double[] projectOnRoute(ZallenoLatLng point) {
        List<ZallenoLatLng> geometry = route.getGeometry();
        double bestDistance2 = Double.POSITIVE_INFINITY;
        double progress = 0d;
        double segmentEnd = 0d;
        for (int index = 1; index < geometry.size(); index++) {
            ZallenoLatLng start = geometry.get(index - 1);
            ZallenoLatLng end = geometry.get(index);
            double segmentLength = cumulativeDistances[index] - cumulativeDistances[index - 1];
            double meanLatitude = Math.cos(Math.toRadians(start.getLatitude()));
            double dx = RouteMath.longitudeScaled(start, end.getLongitude(), meanLatitude);
            double dy = end.getLatitude() - start.getLatitude();
            double px = (point.getLongitude() - start.getLongitude()) * meanLatitude * dx;
            double dot = RouteMath.latitudeScaledOffset(
                    start,
                    point.getLatitude(),
                    dy,
                    px
            );
            double lengthSquared = dy * dy + dx * dx;
            // Avoids division by zero on repeated points; the fraction is still clamped to [0, 1]
            // on the next line.
            if (lengthSquared == 0d) {
                lengthSquared = 1d;
            }
            // Clamping keeps the projected point on the segment, between its start and end.
            double value = Math.max(0d, Math.min(1d, dot / lengthSquared));
            ZallenoLatLng projected = new ZallenoLatLng(
                    RouteMath.latitudeScaledOffset(
                            start,
                            end.getLatitude(),
                            value,
                            start.getLatitude()
                    ),
                    RouteMath.longitudeScaledOffset(
                            start,
                            end.getLongitude(),
                            value,
                            start.getLongitude()
                    )
            );
            double distanceToSegment = MapUtils.haversineDistance(point, projected);
            // Uses strictly less, so on a tie the earlier segment wins.
            if (distanceToSegment < bestDistance2) {
                progress = cumulativeDistances[index - 1] + value * segmentLength;
                segmentEnd = cumulativeDistances[index];
                bestDistance2 = distanceToSegment;
            }
        }
        return new double[]{progress, segmentEnd};
    }

    /**
     * Binary search finds the first index from 1 whose cumulative distance is at least progress,
     * then interpolates between that vertex and the one before it. Progress at or beyond the
     * route's length returns the last point; zero or negative progress clamps to the first point.
     */
    public final ZallenoLatLng positionAtProgress(double progress) {
        List<ZallenoLatLng> geometry = route.getGeometry();
        if (geometry.size() < 2 || progress >= cumulativeDistances[cumulativeDistances.length - 1]) {
            return geometry.get(geometry.size() - 1);
        }
        int split = cumulativeDistances.length - 1;
        for (int low = 1; low < split;) {
            int middle = (low + split) >>> 1;
            if (cumulativeDistances[middle] < progress) {
                low = middle + 1;
            } else {
                split = middle;
            }
        }
        int index = split;
        // Skips zero-length segments, whose equal cumulative distances give no direction, but
        // stops at the last index.
        while (index < cumulativeDistances.length - 1
                && cumulativeDistances[index] <= cumulativeDistances[index - 1]) {
            index++;
        }
        ZallenoLatLng start = geometry.get(index - 1);
        ZallenoLatLng end = geometry.get(index);
        double start2 = cumulativeDistances[index - 1];
        double end2 = cumulativeDistances[index];
        // Example: start2 100, end2 140 and progress 120 give amount 0.5.
        double amount = end2 - start2 <= 0d
                ? 0d
                : Math.max(0d, Math.min(1d, (progress - start2) / (end2 - start2)));
        return new ZallenoLatLng(
                RouteMath.latitudeScaledOffset(
                        start,
                        end.getLatitude(),
                        amount,
                        start.getLatitude()
                ),
                RouteMath.longitudeScaledOffset(
                        start,
                        end.getLongitude(),
                        amount,
                        start.getLongitude()
                )
        );
    }

    /**
     * Returns null before the first update. amount is the fraction of smoothingMillis elapsed
     * since the last update, capped at 1; for example, 325 ms at 650 gives 0.5.
     */
    public final CameraTarget predict(double targetBearing, long now) {
        if (lastSample == null) {
            return null;
        }
        double amount = Math.min(
                1d,
                Math.max(0d, now - lastUpdateMillis) / smoothingMillis
        );
        // targetBearing widens the slack cap only when it is finite, within 3000 ms of the update,
        // and within 25 of the fix's bearing. update passes NaN, so its own call never qualifies.
        boolean bearingAvailable = !Double.isInfinite(targetBearing)
                && !Double.isNaN(targetBearing)
                && now - lastUpdateMillis <= 3000d
                && MapRouteUtils.angleDifference(targetBearing, lastSample.bearing) <= 25d;
        // Slack builds only after the blend ends: seconds past smoothingMillis, capped at 2 or
        // 0.6, times speed. Example: speed 10, 1150 ms elapsed, smoothing 650 and no bearing give
        // min(0.6, 0.5) × 10 = 5.
        double desiredSlack = route == null
                ? 0d
                : Math.min(
                bearingAvailable ? 2d : 0.6d,
                Math.max(0d, now - lastUpdateMillis - smoothingMillis) / 1000d
                ) * speed;
        progressSlack = Math.max(progressSlack, desiredSlack);
        ZallenoLatLng latLng;
        if (route != null) {
            double currentProgress = startProgress + (this.currentProgress - startProgress) * amount;
            // Never goes beyond maxProgress.
            latLng = positionAtProgress(Math.min(maxProgress, currentProgress + progressSlack));
            if (onTrack && amount < 1d) {
                latLng = new ZallenoLatLng(
                        RouteMath.latitudeScaledOffset(
                                (ZallenoLatLng) displayPoint.target,
                                latLng.getLatitude(),
                                amount,
                                ((ZallenoLatLng) displayPoint.target).getLatitude()
                        ),
                        RouteMath.longitudeScaledOffset(
                                (ZallenoLatLng) displayPoint.target,
                                latLng.getLongitude(),
                                amount,
                                ((ZallenoLatLng) displayPoint.target).getLongitude()
                        )
                );
            }
        } else {
            // Without a route, the point moves in a straight line from displayPoint to the fix.
            latLng = new ZallenoLatLng(
                    RouteMath.latitudeScaledOffset(
                            (ZallenoLatLng) displayPoint.target,
                            ((ZallenoLatLng) lastSample.target).getLatitude(),
                            amount,
                            ((ZallenoLatLng) displayPoint.target).getLatitude()
                    ),
                    RouteMath.longitudeScaledOffset(
                            (ZallenoLatLng) displayPoint.target,
                            ((ZallenoLatLng) lastSample.target).getLongitude(),
                            amount,
                            ((ZallenoLatLng) displayPoint.target).getLongitude()
                    )
            );
        }
        // Shortest signed turn from the displayed bearing to the latest one.
        float bearingDiff = (lastSample.bearing - displayPoint.bearing + 540f) % 360f - 180f;
        // The bearing turns by the same fraction. Example: display 350 and fix 10 give a diff of
        // 20, so at amount 0.5 the result is 360, which is not wrapped.
        return new CameraTarget(latLng, bearingDiff * amount + displayPoint.bearing);
    }
}
