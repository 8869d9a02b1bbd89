/*
 * Turns a raw heading into a display bearing for a position near a route polyline. smoothBearing
 * snaps the position to the best-ranked route segment, looks ahead along the route from there, and
 * uses the bearing toward that lookahead point as the target. When there is no route, no position
 * or the position is too far off the route, the raw heading is the target. smoothed then holds the
 * shown bearing steady against small changes and switches only after a larger change has lasted a
 * dwell time. A new route list, compared by reference, resets the timing and pending state.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

import app.navigation2.RouteMath;

import java.util.List;

public final class BearingSmoother {
    /**
     * Last bearing returned; NaN until the first finite target arrives.
     */
    public double smoothed = Double.NaN;
    public double target;
    /**
     * Candidate bearing whose change is being timed; NaN when no change is pending.
     */
    public double pending = Double.NaN;
    public long lastSwitch;
    /**
     * Long.MIN_VALUE marks that no target has been computed yet for the current route list.
     */
    public long lastUpdate = Long.MIN_VALUE;
    public List points;

    public final double smoothBearing(List snapshot, ZallenoLatLng position, double raw, long now) {
        if (snapshot != points) {
            points = snapshot;
            lastUpdate = Long.MIN_VALUE;
            pending = Double.NaN;
        }
        // Targets are recomputed at most every 400 ms. A clock that went backwards (now before
        // lastUpdate) forces a recompute.
        if (lastUpdate != Long.MIN_VALUE && now >= lastUpdate && now - lastUpdate < 400L) {
            return smoothed(now);
        }

        if (snapshot != null && snapshot.size() >= 2 && position != null) {
            int bestIndex = -1;
            ZallenoLatLng bestPosition = null;
            double bestDistance = Double.POSITIVE_INFINITY;
            double bestRank = Double.POSITIVE_INFINITY;
            for (int i = 0; i < snapshot.size() - 1; i++) {
                ZallenoLatLng start = (ZallenoLatLng) snapshot.get(i);
                ZallenoLatLng end = (ZallenoLatLng) snapshot.get(i + 1);
                double scale = Math.cos(Math.toRadians(start.getLatitude()));
                double dx = RouteMath.longitudeScaled(start, end.getLongitude(), scale);
                double dy = end.getLatitude() - start.getLatitude();
                double lengthSquared = dx * dx + dy * dy;
                // Zero-length segments are skipped, which also keeps the division below away from
                // zero.
                if (lengthSquared < 1.0E-18) {
                    continue;
                }
                double t = (position.getLongitude() - start.getLongitude()) * scale * dx
                        + (position.getLatitude() - start.getLatitude()) * dy;
                // t is the projection fraction clamped to 0..1, so positions beyond either end
                // snap to that endpoint.
                t = Math.max(0, Math.min(1, t / lengthSquared));
                ZallenoLatLng projected = new ZallenoLatLng(
                        RouteMath.latitudeScaledOffset(start, end.getLatitude(), t, start.getLatitude()),
                        RouteMath.longitudeScaledOffset(start, end.getLongitude(), t, start.getLongitude())
                );
                double distance = MapUtils.haversineDistance(position, projected);
                bestDistance = Math.min(bestDistance, distance);
                double headingPenalty = Double.isInfinite(raw) || Double.isNaN(raw)
                        ? 0
                        : MapRouteUtils.angleDifference(raw, MapRouteUtils.bearingBetween(start, end)) / 90.0;
                // Rank adds the heading mismatch, scaled so that 90 degrees off adds 1, to the
                // distance; a non-finite raw heading ranks by distance alone. Example: with raw 0,
                // a segment 4 away bearing 90 ranks 5, and one 4.5 away bearing 0 ranks 4.5 and
                // wins.
                double rank = distance + headingPenalty;
                if (rank < bestRank) {
                    bestRank = rank;
                    bestIndex = i;
                    bestPosition = projected;
                }
            }

            // bestDistance is the nearest distance over all segments, not necessarily the chosen
            // one's. Snapping happens only when it is at most 25, and a NaN distance also passes.
            if (bestIndex >= 0 && !(bestDistance > 25.0)) {
                double expected = MapRouteUtils.bearingBetween(
                        (ZallenoLatLng) snapshot.get(bestIndex), (ZallenoLatLng) snapshot.get(bestIndex + 1));
                double remaining = 60.0;
                ZallenoLatLng cursor = bestPosition;
                ZallenoLatLng lookaheadPosition = cursor;
                // Walks forward from the snapped point until 60 is used up, the route ends, or a
                // segment bends more than 35 degrees from the snapped segment's bearing.
                for (int i = bestIndex; i < snapshot.size() - 1 && remaining > 0; i++) {
                    ZallenoLatLng start = (ZallenoLatLng) snapshot.get(i);
                    ZallenoLatLng end = (ZallenoLatLng) snapshot.get(i + 1);
                    double segmentLength = MapUtils.haversineDistance(cursor, end);
                    // Near-zero remainders move the cursor to the segment end without spending
                    // distance.
                    if (segmentLength < 0.2) {
                        cursor = end;
                        continue;
                    }
                    if (MapRouteUtils.angleDifference(
                            expected, MapRouteUtils.bearingBetween(start, end)) > 35.0) {
                        break;
                    }
                    double weight = Math.min(1.0, remaining / segmentLength);
                    lookaheadPosition = new ZallenoLatLng(
                            RouteMath.latitudeScaledOffset(cursor, end.getLatitude(), weight, cursor.getLatitude()),
                            RouteMath.longitudeScaledOffset(cursor, end.getLongitude(), weight, cursor.getLongitude()));
                    remaining -= segmentLength;
                    cursor = end;
                }
                // A lookahead closer than 3 gives an unstable bearing, so the snapped segment's
                // own bearing is used instead.
                raw = MapUtils.haversineDistance(bestPosition, lookaheadPosition) >= 3.0
                        ? MapRouteUtils.bearingBetween(bestPosition, lookaheadPosition)
                        : expected;
            }
        }
        target = raw;
        lastUpdate = now;
        return smoothed(now);
    }

    /**
     * Applies hysteresis without interpolating: the result either stays at smoothed or jumps
     * straight to target.
     */
    private double smoothed(long now) {
        if (Double.isInfinite(target) || Double.isNaN(target)) {
            return Double.isInfinite(smoothed) || Double.isNaN(smoothed) ? 0 : smoothed;
        }
        if (Double.isInfinite(smoothed) || Double.isNaN(smoothed)) {
            smoothed = target;
            return smoothed;
        }
        double error = MapRouteUtils.angleDifference(smoothed, target);
        // Changes of 18 degrees or less are ignored and cancel any pending switch.
        if (error <= 18.0) {
            pending = Double.NaN;
            return smoothed;
        }
        if (Double.isInfinite(pending) || Double.isNaN(pending)) {
            pending = target;
            lastSwitch = now;
        } else {
            // Signed offsets from smoothed, wrapped to -180..180. Example: smoothed 350, pending
            // 10 gives (10-350+540)%360-180 = 20. A target on the other side of smoothed flips the
            // sign and restarts the dwell timer.
            double first = (pending - smoothed + 540.0) % 360.0 - 180.0;
            double second = (target - smoothed + 540.0) % 360.0 - 180.0;
            if (second * first < 0) {
                pending = target;
                lastSwitch = now;
            }
        }
        // Changes of 45 degrees or more switch after 300 ms and smaller ones after 700 ms, both
        // counted from lastSwitch.
        long dwell = error >= 45.0 ? 300L : 700L;
        if (now - lastSwitch >= dwell) {
            smoothed = target;
            pending = Double.NaN;
        }
        return smoothed;
    }
}
