/*
 * Carries one immutable location fix. The two shorter constructors delegate to the full one,
 * filling the missing accuracies with NaN and mock with null. hasSpeed and hasBearing report
 * whether the stored value is finite, so callers check them before trusting the raw getters.
 */
package cn.zalleno.mapsdk.api;

/**
 * One location fix. Speed, bearing and their accuracies are NaN when the fix carries none; mock
 * is null when unknown.
 */
public final class ZallenoLocationSample {
    private final ZallenoLatLng location;
    private final float accuracyMeters;
    private final float speedMetersPerSecond;
    private final float bearingDegrees;
    private final long recordedAtMillis;
    private final float speedAccuracyMetersPerSecond;
    private final float bearingAccuracyDegrees;
    /**
     * A three-state flag: true, false, or null when it is not known whether the fix is mocked.
     */
    private final Boolean mock;

    public ZallenoLocationSample(ZallenoLatLng location, float accuracyMeters, float speedMetersPerSecond,
                                 float bearingDegrees, long recordedAtMillis) {
        // A fix built this way has no speed or bearing accuracy and an unknown mock state.
        this(location, accuracyMeters, speedMetersPerSecond, bearingDegrees, recordedAtMillis, Float.NaN, Float.NaN, null);
    }

    public ZallenoLocationSample(ZallenoLatLng location, float accuracyMeters, float speedMetersPerSecond,
                                 float bearingDegrees, long recordedAtMillis,
                                 float speedAccuracyMetersPerSecond, float bearingAccuracyDegrees) {
        // Passes null, so getMock on such a sample returns null.
        this(location, accuracyMeters, speedMetersPerSecond, bearingDegrees, recordedAtMillis,
                speedAccuracyMetersPerSecond, bearingAccuracyDegrees, null);
    }

    public ZallenoLocationSample(ZallenoLatLng location, float accuracyMeters, float speedMetersPerSecond,
                                 float bearingDegrees, long recordedAtMillis,
                                 float speedAccuracyMetersPerSecond, float bearingAccuracyDegrees, Boolean mock) {
        this.location = location;
        this.accuracyMeters = accuracyMeters;
        this.speedMetersPerSecond = speedMetersPerSecond;
        this.bearingDegrees = bearingDegrees;
        this.recordedAtMillis = recordedAtMillis;
        this.speedAccuracyMetersPerSecond = speedAccuracyMetersPerSecond;
        this.bearingAccuracyDegrees = bearingAccuracyDegrees;
        this.mock = mock;
    }

    public ZallenoLatLng getLocation() { return location; }
    public float getAccuracyMeters() { return accuracyMeters; }
    public float getSpeedMetersPerSecond() { return speedMetersPerSecond; }
    public float getBearingDegrees() { return bearingDegrees; }
    public long getRecordedAtMillis() { return recordedAtMillis; }
    public float getSpeedAccuracyMetersPerSecond() { return speedAccuracyMetersPerSecond; }
    public float getBearingAccuracyDegrees() { return bearingAccuracyDegrees; }
    /**
     * May return null; unboxing the result directly throws NullPointerException.
     */
    public Boolean getMock() { return mock; }
    /**
     * False for NaN and for either infinity; a sample built with Float.NaN speed reports no speed
     * even though the getter returns a value.
     */
    public boolean hasSpeed() { return !Float.isNaN(speedMetersPerSecond) && !Float.isInfinite(speedMetersPerSecond); }
    public boolean hasBearing() { return !Float.isNaN(bearingDegrees) && !Float.isInfinite(bearingDegrees); }
}
