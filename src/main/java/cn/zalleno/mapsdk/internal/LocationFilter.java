/*
 * Filters a stream of location samples and keeps the state that snapshot turns into a LocationFix.
 * offer expects samples in time order and drops older or equal timestamps, and ones more than 5 s
 * ahead of wall clock, before touching any state. Each kept sample is judged by accuracy, age and
 * a distance bound from a reference fix. It then updates a smoothed speed and a bearing that
 * becomes stable after two consistent readings. snapshot ages the last sample with the same
 * monotonic nowMillis clock passed to offer.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLocationSample;

public final class LocationFilter {
    public ZallenoLocationSample lastSample;
    public ZallenoLocationSample lastAccepted;
    public long lastUpdateMillis;
    /**
     * Age of lastSample against wall clock at offer time, in seconds; snapshot adds the monotonic
     * time elapsed since.
     */
    public double ageBaseSeconds;
    public boolean accepted;
    public boolean hasSpeed;
    /**
     * NaN means no stable heading; it is set once bearingStreak reaches 2.
     */
    public double stableBearing = Double.NaN;
    public long stableSinceMillis;
    public double lastBearing = Double.NaN;
    public long lastBearingMillis;
    /**
     * Number of consecutive qualifying bearings, each within 35 degrees of the one before.
     */
    public int bearingStreak;
    public double smoothedSpeed;

    public void offer(ZallenoLocationSample sample, long nowMillis, long wallClockMillis) {
        if (sample == null) return;
        if (lastSample != null && sample.getRecordedAtMillis() <= lastSample.getRecordedAtMillis()) return;
        if (sample.getRecordedAtMillis() > wallClockMillis + 5_000L) return;
        double accuracy = sample.getAccuracyMeters();
        // The reference defaults to the previous sample; the block below may switch it to the last
        // accepted fix when that fix is at most 5 s older.
        ZallenoLocationSample reference = lastSample;
        if (
            lastAccepted != null
                && sample.getRecordedAtMillis() - lastAccepted.getRecordedAtMillis() <= 5_000L
        ) {
            // A missing previous sample, or one coarser than 40 m, falls back to the last accepted
            // fix, so one poor reading cannot block recovery.
            boolean recoverBaseline = reference == null || reference.getAccuracyMeters() > 40f;
            if (recoverBaseline) reference = lastAccepted;
            else {
                // Allowance grows with speed and gap: 10 m/s over 2000 ms gives 10 * 2000 / 500 =
                // 40 m, added to max(30, 3 * accuracy).
                double speedThreshold = Math.max(
                        0f,
                        sample.hasSpeed() ? sample.getSpeedMetersPerSecond() : 0f
                    )
                    * (sample.getRecordedAtMillis() - lastAccepted.getRecordedAtMillis())
                    / 500d;
                double threshold = Math.max(30.0, accuracy * 3.0) + speedThreshold;
                // A plausible jump from the last accepted fix makes it the reference.
                if (MapUtils.haversineDistance(lastAccepted.getLocation(), sample.getLocation()) <= threshold) reference
                    = lastAccepted;
            }
        }
        // A gap over 5 s discards bearing history, so headings from before the gap cannot seed a
        // new streak.
        if (
            lastSample != null && sample.getRecordedAtMillis() - lastSample.getRecordedAtMillis() > 5_000L
        ) {
            stableBearing = Double.NaN;
            lastBearing = Double.NaN;
            bearingStreak = 0;
        }
        // Accepted when accuracy is finite and positive and either at most 25 m, or at most 40 m
        // with a reference that is itself within 40 m and no more than 5 s older; the sample must
        // also lie within 5 s of wall clock.
        boolean accept =
            Double.isFinite(accuracy)
                && accuracy > 0.0
                && (
                    accuracy <= 25.0
                        || (
                            accuracy <= 40.0
                                && reference != null
                                && reference.getAccuracyMeters() > 0f
                                && reference.getAccuracyMeters() <= 40f
                                && sample.getRecordedAtMillis() - reference.getRecordedAtMillis() <= 5_000L
                        )
                )
                && Math.abs(wallClockMillis - sample.getRecordedAtMillis()) <= 5_000L;
        double speed = sample.hasSpeed() ? sample.getSpeedMetersPerSecond() : Double.NaN;
        if (accept && reference != null) {
            // Example: accuracy 12 m, speed 10 m/s, gap 1.5 s gives max(30, 36) + 10 * 1.5 * 2 =
            // 66 m; a sample farther from the reference is rejected.
            double deltaSeconds = (sample.getRecordedAtMillis() - reference.getRecordedAtMillis()) / 1_000d;
            if (deltaSeconds > 0.0 && deltaSeconds <= 5.0) {
                double maxDistance = Math.max(30.0, accuracy * 3.0)
                    + Math.max(0.0, Double.isFinite(speed) ? speed : 0.0) * deltaSeconds * 2.0;
                if (MapUtils.haversineDistance(reference.getLocation(), sample.getLocation()) > maxDistance) accept = false;
            }
        }
        // Speed survives only on accepted samples, at most 55 m/s, whose reported speed accuracy
        // is unknown or not above 5 m/s.
        if (!accept || !Double.isFinite(speed) || speed > 55.0) speed = Double.NaN;
        else if (
            Float.isFinite(sample.getSpeedAccuracyMetersPerSecond())
                && sample.getSpeedAccuracyMetersPerSecond() > 5f
        ) speed = Double.NaN;
        accepted = accept;
        hasSpeed = Double.isFinite(speed);
        if (accept) lastAccepted = sample;
        if (Double.isFinite(speed)) {
            // The first sample, rises and near-stops below 0.5 m/s take the raw speed; drops blend
            // 40% old with 60% new, e.g. 10 then 8 gives 8.8.
            smoothedSpeed = lastSample == null || speed > smoothedSpeed || speed < 0.5
                ? speed
                : (smoothedSpeed * 0.4 + speed * 0.6);
        } else smoothedSpeed = 0.0;
        // A bearing counts only on accepted samples moving at 1.2 m/s or more whose bearing
        // accuracy is unknown or within 35 degrees.
        if (
            accept
                && speed >= 1.2
                && sample.hasBearing()
                && (
                    !Float.isFinite(sample.getBearingAccuracyDegrees())
                        || sample.getBearingAccuracyDegrees() <= 35f
                )
        ) {
            double bearing = sample.getBearingDegrees();
            bearingStreak = Double.isFinite(lastBearing)
                && MapRouteUtils.angleDifference(lastBearing, bearing) < 35.0
                ? bearingStreak + 1
                : 1;
            lastBearing = bearing;
            lastBearingMillis = nowMillis;
            // Two consistent readings make the bearing stable; a single reading more than 65
            // degrees off the stable one clears it.
            if (bearingStreak >= 2) {
                stableBearing = bearing;
                stableSinceMillis = nowMillis;
            } else if (
                Double.isFinite(stableBearing)
                    && MapRouteUtils.angleDifference(stableBearing, bearing) > 65.0
            )
            {
                stableBearing = Double.NaN;
            }
        } else if (
            !accept
                || (Double.isFinite(speed) && speed < 0.5)
                || nowMillis - lastBearingMillis > 5_000L
        ) {
            // Reached on rejection, a near-stop below 0.5 m/s, or no qualifying bearing for over 5
            // s; stableBearing is left to expire in snapshot.
            bearingStreak = 0;
            lastBearing = Double.NaN;
        }

        lastSample = sample;
        lastUpdateMillis = nowMillis;
        // Clamped at zero, so a sample stamped slightly ahead of wall clock starts at age 0.
        ageBaseSeconds = Math.max(0L, wallClockMillis - sample.getRecordedAtMillis()) / 1_000d;
    }

    public LocationFix snapshot(long nowMillis) {
        // Before any sample, the result has speed 0, age 1000 s and accuracy 999 m, and is neither
        // fresh nor usable.
        if (lastSample == null) return new LocationFix(0.0, 1_000.0, 999.0, false, false);
        // Age keeps growing between offers, e.g. base 0.8 s plus 3000 ms since the last offer
        // gives 3.8 s.
        double age = ageBaseSeconds + Math.max(0L, nowMillis - lastUpdateMillis) / 1_000d;
        double accuracy = lastSample.getAccuracyMeters();
        // Fresh needs age of at most 5 s and accuracy within 60 m; usable also needs the latest
        // sample to have been accepted.
        boolean freshFlag = age <= 5.0 && Double.isFinite(accuracy) && accuracy > 0.0 && accuracy <= 60.0;
        boolean usable = freshFlag && accepted;
        // The stable bearing is reported only within 30 s of when it was last confirmed.
        double bearing = usable && nowMillis - stableSinceMillis <= 30_000L ? stableBearing : Double.NaN;
        double speed = usable ? smoothedSpeed : 0.0;
        return new LocationFix(
            speed,
            bearing,
            age,
            accuracy,
            lastSample.getRecordedAtMillis(),
            freshFlag,
            usable,
            0.35,
            hasSpeed,
            MapUtils.getVoiceLocale("")
        );
    }

    /**
     * An unusable snapshot yields speed 0 here rather than null.
     */
    public Float currentSpeed(long nowMillis) {
        LocationFix snapshot = snapshot(nowMillis);
        double speed = snapshot.speedMps;
        return Double.isFinite(speed) ? (float) speed : null;
    }
}
