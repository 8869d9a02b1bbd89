/*
 * Detects sustained deviation from a route: a run of recent, accurate samples that are either far
 * from the route or moving against its direction. acceptSample projects each sample onto each
 * route segment to find the nearest distance and that segment's bearing. It counts qualifying
 * samples and returns true once the run is long and old enough. Any non-qualifying sample, a gap
 * over 4 s, or not navigating clears the run. TimeoutTask also reuses an instance's fields as
 * restart-backoff state.
 */
package app.location;

import app.navigation2.RouteMath;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.MapRouteUtils;
import cn.zalleno.mapsdk.internal.MapUtils;

public final class RouteMatcher {
    /**
     * Timestamp of the last sample taken; Long.MIN_VALUE means none yet.
     */
    public long lastSampleMillis;
    public int matchCount;
    /**
     * Caller-clock time at which the current run began; -1 means no run.
     */
    public long matchStartMillis;
    /**
     * False by default; reset() turns it on, and while false every sample is accepted.
     */
    public boolean enabled;

    public RouteMatcher() {
        this.lastSampleMillis = Long.MIN_VALUE;
        this.matchStartMillis = -1;
    }

    // Leaves every field at its default value
    public RouteMatcher(int ignored) {
    }

    /**
     * Returns true only for the third or later consecutive qualifying sample, and only when at
     * least 2 s have passed since the run began.
     */
    public final boolean acceptSample(ZallenoRoute route, ZallenoLocationSample sample, boolean isNavigating, long currentTimeMillis) {
        if (!this.enabled) {
            return true;
        }
        // Out-of-order or repeated timestamps are rejected without disturbing the run.
        if (sample.getRecordedAtMillis() <= this.lastSampleMillis) {
            return false;
        }
        long recordedAtMillis = this.lastSampleMillis;
        // A gap of more than 4 s between samples restarts the run.
        if (recordedAtMillis != Long.MIN_VALUE && sample.getRecordedAtMillis() - recordedAtMillis > 4000) {
            this.matchStartMillis = -1;
            this.matchCount = 0;
        }
        this.lastSampleMillis = sample.getRecordedAtMillis();
        float accuracyMeters = sample.getAccuracyMeters();
        // Accuracy must be finite and in (0, 30] metres; other samples clear the run.
        if (!Float.isInfinite(accuracyMeters) && !Float.isNaN(accuracyMeters) && !(sample.getAccuracyMeters() <= 0.0f) && !(sample.getAccuracyMeters() > 30.0f)) {
            // With a null route, or only zero-length segments, minDistance2 stays at MAX_VALUE, so
            // the sample counts as off route.
            double minDistance2 = Double.MAX_VALUE;
            double routeBearing = 0.0;
            if (route != null) {
                for (int i = 1; i < route.getGeometry().size(); i++) {
                    ZallenoLatLng start = (ZallenoLatLng) route.getGeometry().get(i - 1);
                    ZallenoLatLng end = (ZallenoLatLng) route.getGeometry().get(i);
                    ZallenoLatLng sampleLoc = sample.getLocation();
                    double cosLat = Math.cos(Math.toRadians(start.getLatitude()));
                    double segDx = RouteMath.longitudeScaled(start, end.getLongitude(), cosLat);
                    double segDy = end.getLatitude() - start.getLatitude();
                    double segmentLengthSq = (segDy * segDy) + (segDx * segDx);
                    // Zero-length segments are skipped so the projection never divides by zero.
                    if (segmentLengthSq != 0.0d) {
                        // Projection of the sample onto the segment, clamped to its ends
                        double t = ((sampleLoc.getLatitude() - start.getLatitude()) * segDy + (sampleLoc.getLongitude() - start.getLongitude()) * cosLat * segDx) / segmentLengthSq;
                        double closestLat = RouteMath.latitudeScaledOffset(start, end.getLatitude(), Math.max(0.0d, Math.min(1.0d, t)), start.getLatitude());
                        double closestLon = RouteMath.longitudeScaledOffset(start, end.getLongitude(), Math.max(0.0d, Math.min(1.0d, t)), start.getLongitude());
                        double distance = MapUtils.haversineDistance(sampleLoc, new ZallenoLatLng(closestLat, closestLon));
                        if (distance < minDistance2) {
                            // Keeps the bearing of the nearest segment for the direction test.
                            routeBearing = MapRouteUtils.bearingBetween(start, end);
                            minDistance2 = distance;
                        }
                    }
                }
            }
            // Evaluated after the distance search; outside navigation every sample is rejected and
            // the run cleared.
            if (!isNavigating) {
                matchStartMillis = -1;
                matchCount = 0;
                return false;
            }
            // Far means beyond max(25, 1.5 × accuracy), so 10 m accuracy gives 25 m and 20 m gives
            // 30 m. A nearby sample qualifies only at 2 m/s or more with a finite bearing over 75°
            // from the route; route 90 with sample 200 differs by 110 and counts, while 120
            // differs by 30 and clears the run.
            if (!((minDistance2 > Math.max(25.0d, ((double) sample.getAccuracyMeters()) * 1.5d)))) {
                if (!(sample.getSpeedMetersPerSecond() >= 2.0f)) {
                    matchStartMillis = -1;
                    matchCount = 0;
                    return false;
                }
                float bearingDegrees = sample.getBearingDegrees();
                if (Float.isInfinite(bearingDegrees) || Float.isNaN(bearingDegrees)) {
                    matchStartMillis = -1;
                    matchCount = 0;
                    return false;
                }
                if (!(MapRouteUtils.angleDifference(routeBearing, sample.getBearingDegrees()) > 75.0d)) {
                    matchStartMillis = -1;
                    matchCount = 0;
                    return false;
                }
            }
            if (matchStartMillis < 0) {
                // The run is timed with the caller's clock, not sample timestamps.
                matchStartMillis = currentTimeMillis;
            }
            int matchCount2 = matchCount + 1;
            matchCount = matchCount2;
            // For example, qualifying samples at 0, 1000 and 2000 ms give count 3 and 2000 ms
            // elapsed, so the third returns true; later qualifying samples keep returning true.
            if (matchCount2 < 3 || !(currentTimeMillis - matchStartMillis >= 2000)) {

                return false;
            }
            return true;
        } else {
            matchStartMillis = -1;
            matchCount = 0;
            return false;
        }
    }

    /**
     * Enables matching and clears all run state.
     */
    public final void reset() {
        this.enabled = true;
        this.lastSampleMillis = Long.MIN_VALUE;
        this.matchStartMillis = -1;
        this.matchCount = 0;
    }
}
