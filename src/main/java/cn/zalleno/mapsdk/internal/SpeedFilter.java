/*
 * Runs once per fix and returns either the fix itself or a copy carrying derived speed and
 * bearing. Two sets of state are kept. The first tracks fixes reporting near-zero speed
 * (stationarySample, anchor, count, distanceSum, previousHeading, holdUntilMillis) and decides
 * whether the fix's speed accuracy is believed. The second, lastSample and lastHeading, compares
 * consecutive fixes; when speed is low or missing, or the bearing is missing, it derives speed
 * from distance over time. The derived values are used only when two successive derived headings
 * agree within 35.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLocationSample;

/**
 * 用相邻定位为低速样本补算速度与航向；静止时若检测到持续的同向位移，则在一段时间内不采信速度精度。
 */
public final class SpeedFilter {
    public ZallenoLocationSample lastSample;
    public Double lastHeading;
    public ZallenoLocationSample stationarySample;
    public ZallenoLocationSample anchor;
    public int count;
    public double distanceSum;
    public double previousHeading = Double.NaN;
    public long holdUntilMillis;

    public final ZallenoLocationSample filter(ZallenoLocationSample sample) {
        // Out-of-order or same-time fixes are returned untouched and leave all state unchanged.
        if (lastSample != null
                && sample.getRecordedAtMillis() <= lastSample.getRecordedAtMillis()) {
            return sample;
        }

        boolean stationaryStable = false;
        // Stationary tracking applies only to fixes with speed under 0.1 and accuracy in (0, 25];
        // any other fix clears it in the else branch.
        if (sample.hasSpeed()
                && sample.getSpeedMetersPerSecond() < 0.1f
                && sample.getAccuracyMeters() > 0f
                && sample.getAccuracyMeters() <= 25f) {
            if (stationarySample == null) {
                stationarySample = sample;
                anchor = sample;
                previousHeading = Double.NaN;
            } else {
                long elapsed = sample.getRecordedAtMillis()
                        - stationarySample.getRecordedAtMillis();
                double segmentDistance = MapUtils.haversineDistance(
                        stationarySample.getLocation(),
                        sample.getLocation()
                );
                double heading = MapRouteUtils.bearingBetween(
                        stationarySample.getLocation(),
                        sample.getLocation()
                );
                // A step counts only if 0 < elapsed ≤ 3000 ms, its length is at least max(1, 10%
                // of accuracy), and its rate is at most 45 per second; otherwise tracking restarts
                // from this fix.
                if (!(elapsed > 0 && elapsed <= 3000
                        && segmentDistance >= Math.max(1d, sample.getAccuracyMeters() * 0.1d)
                        && segmentDistance / (elapsed / 1000d) <= 45d)) {
                    stationarySample = sample;
                    anchor = sample;
                    count = 0;
                    distanceSum = 0d;
                    previousHeading = Double.NaN;
                    holdUntilMillis = 0L;
                } else {
                    // A turn of more than 25 moves the anchor to the previous fix and resets the
                    // totals, so only a straight run accumulates.
                    if (!Double.isInfinite(previousHeading)
                            && !Double.isNaN(previousHeading)
                            && MapRouteUtils.angleDifference(heading, previousHeading) > 25d) {
                        anchor = stationarySample;
                        count = 0;
                        distanceSum = 0d;
                    }
                    count++;
                    distanceSum += segmentDistance;
                    previousHeading = heading;
                    stationarySample = sample;
                    double displacement = MapUtils.haversineDistance(
                            anchor.getLocation(),
                            sample.getLocation()
                    );
                    // Declares real motion after at least 5 steps spanning 4 s, when the anchor
                    // moved at least max(60, 4 × summed accuracies) and the net displacement is at
                    // least 90% of the path. Example: accuracies 5 and 5 need 60; a path of 66
                    // with displacement 62 qualifies.
                    if (count >= 5
                            && sample.getRecordedAtMillis() - anchor.getRecordedAtMillis() >= 4000L
                            && displacement >= Math.max(
                            60f,
                            4f * (anchor.getAccuracyMeters() + sample.getAccuracyMeters())
                    )
                            && displacement >= distanceSum * 0.9d) {
                        // The hold lasts 10 s past this fix, and later qualifying fixes extend it.
                        holdUntilMillis = sample.getRecordedAtMillis() + 10000L;
                    }
                    stationaryStable = sample.getRecordedAtMillis() < holdUntilMillis;
                }
            }
        } else {
            stationarySample = null;
            anchor = null;
            count = 0;
            distanceSum = 0d;
            holdUntilMillis = 0L;
        }

        // During a hold the fix's speed accuracy is disregarded; otherwise it must be finite and
        // at most 1.2.
        boolean acceptableSpeed = !stationaryStable
                && sample.hasSpeed()
                && !Float.isInfinite(sample.getSpeedAccuracyMetersPerSecond())
                && !Float.isNaN(sample.getSpeedAccuracyMetersPerSecond())
                && sample.getSpeedAccuracyMetersPerSecond() <= 1.2d;
        ZallenoLocationSample result = sample;
        Double nextHeading = null;
        // Derivation needs a previous fix, and both accuracies must lie in (0, 30].
        if (lastSample != null
                && (!sample.hasSpeed()
                || sample.getSpeedMetersPerSecond() < 1f
                || !sample.hasBearing())
                && sample.getAccuracyMeters() > 0f
                && sample.getAccuracyMeters() <= 30f
                && lastSample.getAccuracyMeters() > 0f
                && lastSample.getAccuracyMeters() <= 30f) {
            double seconds = (sample.getRecordedAtMillis() - lastSample.getRecordedAtMillis()) / 1000d;
            double distance = MapUtils.haversineDistance(
                    lastSample.getLocation(),
                    sample.getLocation()
            );
            // Jitter threshold: max(6, accuracy of this fix).
            double minimumDistance = Math.max(6f, sample.getAccuracyMeters());
            // A small move within 10 s returns before lastSample is replaced, so the next fix is
            // measured from the older one and slow drift can add up.
            if (seconds > 0 && seconds < 10 && distance < minimumDistance) {
                return sample;
            } else if (seconds >= 0.5d && seconds <= 10d && distance >= minimumDistance) {
                double speed = distance / seconds;
                if (speed <= 45d) {
                    nextHeading = MapRouteUtils.bearingBetween(
                            lastSample.getLocation(),
                            sample.getLocation()
                    );
                    // Requires the previous derived heading to agree within 35, so a single step
                    // never changes the output.
                    if (lastHeading != null
                            && MapRouteUtils.angleDifference(nextHeading, lastHeading) <= 35d) {
                        // When moving, the reported speed and its accuracy are kept; otherwise the
                        // derived speed is used with NaN speed accuracy. Example: 12 covered in 2
                        // s gives 6.
                        boolean moving = acceptableSpeed
                                || (sample.hasSpeed()
                                && sample.getSpeedMetersPerSecond() >= 1f);
                        result = new ZallenoLocationSample(
                                sample.getLocation(),
                                sample.getAccuracyMeters(),
                                moving ? sample.getSpeedMetersPerSecond() : (float) speed,
                                (float) (double) nextHeading,
                                sample.getRecordedAtMillis(),
                                moving ? sample.getSpeedAccuracyMetersPerSecond() : Float.NaN,
                                Float.NaN
                        );
                    }
                }
            }
        }

        lastSample = sample;
        // Resets to null whenever this fix produced no derived heading, so agreement has to be
        // rebuilt from scratch.
        lastHeading = nextHeading;
        return result;
    }
}
