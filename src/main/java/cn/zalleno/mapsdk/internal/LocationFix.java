/*
 * Immutable result of location filtering with speed, heading, age, accuracy and status flags. The
 * with methods return copies that differ in one field. speedKmh gives a rounded km/h value only
 * for a fresh, usable, valid fix whose speed lies between 0 and 55 m/s, and -1 otherwise.
 */
package cn.zalleno.mapsdk.internal;

public final class LocationFix {
    public final double speedMps;
    public final double bearingDeg;
    public final double ageSeconds;
    public final double accuracyMeters;
    public final long timestampMillis;
    public final boolean fresh;
    public final boolean usable;
    public final double smoothing;
    public final boolean valid;
    public final String label;

    /**
     * Short form with no bearing (NaN), timestamp 0 and smoothing 0.35; it is valid only when
     * speed is finite and non-negative.
     */
    public LocationFix(double speedMps, double ageSeconds, double accuracyMeters, boolean fresh, boolean usable) {
        this(speedMps, Double.NaN, ageSeconds, accuracyMeters, 0L, fresh, usable, 0.35, Double.isFinite(speedMps) && speedMps >= 0.0, "");
    }

    public LocationFix(
        double speedMps,
        double bearingDeg,
        double ageSeconds,
        double accuracyMeters,
        long timestampMillis,
        boolean fresh,
        boolean usable,
        double smoothing,
        boolean valid,
        String locale
    ) {
        this.speedMps = speedMps;
        this.bearingDeg = bearingDeg;
        this.ageSeconds = ageSeconds;
        this.accuracyMeters = accuracyMeters;
        this.timestampMillis = timestampMillis;
        this.fresh = fresh;
        this.usable = usable;
        this.smoothing = smoothing;
        this.valid = valid;
        // The stored label is what MapUtils.getVoiceLocale returns for the argument, not the
        // argument itself.
        this.label = MapUtils.getVoiceLocale(locale);
    }

    public LocationFix withValid(boolean value) {
        return new LocationFix(
            speedMps,
            bearingDeg,
            ageSeconds,
            accuracyMeters,
            timestampMillis,
            fresh,
            usable,
            smoothing,
            value,
            label
        );
    }

    /**
     * The new value passes through getVoiceLocale in the constructor like any other label.
     */
    public LocationFix withLabel(String value) {
        return new LocationFix(
            speedMps,
            bearingDeg,
            ageSeconds,
            accuracyMeters,
            timestampMillis,
            fresh,
            usable,
            smoothing,
            valid,
            value
        );
    }

    /**
     * Example: 12.5 m/s * 3.6 = 45 km/h; the 55 m/s cap gives at most 198.
     */
    public int speedKmh() {
        return fresh && usable && valid && Double.isFinite(speedMps) && speedMps >= 0.0 && speedMps <= 55.0
            ? (int) Math.round(speedMps * 3.6)
            : -1;
    }
}
