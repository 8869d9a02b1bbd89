/*
 * Damps position jitter while the device stands still: smooth pins the result to an anchor once
 * consecutive samples show a low, reliable speed and a fix within 25 m, and returns the raw sample
 * location otherwise. anchor, stableCount and lastSampleTime carry state between calls, so samples
 * must arrive in time order; a sample that is not newer changes nothing.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;

public final class LocationSmoother {
    private static final int STABLE_SPEED_SAMPLES = 2;
    private static final double STOPPED_SPEED_METERS_PER_SECOND = 0.4;
    private static final double RENDER_SPEED_HYSTERESIS = 0.8;
    private static final float MAX_STILLNESS_ACCURACY_METERS = 25f;
    private static final float STILLNESS_RADIUS_MIN_METERS = 4f;
    private static final float STILLNESS_RADIUS_MAX_METERS = 12f;
    private static final long MAX_UPDATE_GAP_MILLIS = 5_000L;
    public ZallenoLatLng anchor;
    public int stableCount;
    public long lastSampleTime;

    public final ZallenoLatLng smooth(ZallenoLocationSample sample) {
        // A sample no newer than the last one leaves all state untouched and returns the anchor
        // only if two samples have already confirmed it.
        if (lastSampleTime > 0L
                && sample.getRecordedAtMillis() <= lastSampleTime) {
            return stableCount >= STABLE_SPEED_SAMPLES && anchor != null
                    ? anchor
                    : sample.getLocation();
        }
        // An unknown speed accuracy counts as reliable.
        boolean stationary =
                sample.hasSpeed()
                        && (!Float.isFinite(sample.getSpeedAccuracyMetersPerSecond())
                        || sample.getSpeedAccuracyMetersPerSecond() <= 1.2d);
        // Any sign of motion or doubt drops the anchor: missing or unreliable speed, speed of 0.8
        // m/s or more, no usable accuracy, accuracy worse than 25 m, or more than 5 s since the
        // previous sample. On the first call lastSampleTime is 0, so the gap test resets.
        if (!stationary
                || sample.getSpeedMetersPerSecond() >= RENDER_SPEED_HYSTERESIS
                || sample.getAccuracyMeters() <= 0f
                || sample.getAccuracyMeters() > MAX_STILLNESS_ACCURACY_METERS
                || sample.getRecordedAtMillis() - lastSampleTime
                > MAX_UPDATE_GAP_MILLIS) {
            anchor = null;
            stableCount = 0;
        }
        lastSampleTime = sample.getRecordedAtMillis();
        if (stationary
                && sample.getSpeedMetersPerSecond() < STOPPED_SPEED_METERS_PER_SECOND
                && sample.getAccuracyMeters() > 0f
                && sample.getAccuracyMeters() <= MAX_STILLNESS_ACCURACY_METERS) {
            if (anchor == null) anchor = sample.getLocation();
            // The snap radius is the fix accuracy clamped to 4..12 m, e.g. 20 m accuracy gives 12
            // m and 2 m gives 4 m.
            double radius =
                    Math.max(
                            STILLNESS_RADIUS_MIN_METERS,
                            Math.min(
                                    STILLNESS_RADIUS_MAX_METERS,
                                    sample.getAccuracyMeters()
                            )
                    );
            // A jump beyond the radius re-anchors at the new point and restarts the count, so two
            // more samples are needed before it pins again.
            if (MapUtils.haversineDistance(
                    anchor,
                    sample.getLocation()
            ) > radius) {
                anchor = sample.getLocation();
                stableCount = 0;
            }
            stableCount++;
            // Example: the first still sample sets the count to 1 and returns the raw location; a
            // second one inside the radius makes it 2 and returns the anchor.
            if (stableCount >= STABLE_SPEED_SAMPLES) return anchor;
        } else {
            anchor = null;
            stableCount = 0;
        }
        return sample.getLocation();
    }
}
