/*
 * Holds one location result, either a validated position or an error with a positive code and
 * message. The six-argument constructor rejects impossible coordinates, accuracy, speed, bearing
 * or time by throwing IllegalArgumentException. The eight-argument form also accepts bearing and
 * speed accuracy, turning invalid values into NaN instead of failing. Error fixes have NaN
 * coordinates, zero time and a nonzero errorCode, which callers test to tell success from failure.
 * withSource makes an annotated copy that carries a geocoding payload and a lookup state, leaving
 * the original unchanged.
 */
package app.location;

import cn.zalleno.mapsdk.internal.GuidanceCodec;

public final class LocationFix {
    public final double longitude;
    public final float bearing;
    public boolean mock;
    public float speedAccuracy;
    public String provider;
    public final float speed;
    /**
     * Lookup state; withSource callers set it to "pending", "complete", "no_data" or "error".
     */
    public String state;
    public final int errorCode;
    public final String errorMessage;
    /**
     * Geocoding payload attached by withSource; null until a lookup result is applied.
     */
    public GuidanceCodec source;
    public final long timeMs;
    public float bearingAccuracy;
    /**
     * Distinguishes a missing speed from a real 0; the same applies to hasBearing.
     */
    public final boolean hasSpeed;
    public final boolean hasBearing;
    public final float accuracy;
    public final double latitude;

    /**
     * Latitude must be within ±90, longitude within ±180, accuracy finite and non-negative, and
     * time positive. Speed, when given, must be finite and non-negative, and bearing in [0, 360),
     * so 359.9 passes and 360 throws.
     */
    public LocationFix(double latitude2, double longitude2, float accuracy2, Float speed2, Float bearing2, long timeMillis) {
        this.state = "disabled";
        this.provider = "external";
        this.mock = true;
        this.bearingAccuracy = Float.NaN;
        this.speedAccuracy = Float.NaN;
        if (Double.isNaN(latitude2) || Double.isInfinite(latitude2) || Double.isNaN(longitude2) || Double.isInfinite(longitude2) || Math.abs(latitude2) > 90.0d || Math.abs(longitude2) > 180.0d || Float.isNaN(accuracy2) || Float.isInfinite(accuracy2) || accuracy2 < 0.0f || timeMillis <= 0) {
            throw new IllegalArgumentException("Invalid location sample");
        } else if (speed2 != null && (Float.isNaN(speed2) || Float.isInfinite(speed2) || speed2.floatValue() < 0.0f)) {
            throw new IllegalArgumentException("Invalid speed");
        } else if (bearing2 != null && (Float.isNaN(bearing2) || Float.isInfinite(bearing2) || bearing2.floatValue() < 0.0f || bearing2.floatValue() >= 360.0f)) {
            throw new IllegalArgumentException("Invalid bearing");
        } else {
            this.latitude = latitude2;
            this.longitude = longitude2;
            this.accuracy = accuracy2;
            // A null speed or bearing is stored as 0, with hasSpeed or hasBearing recording that
            // it was absent.
            this.speed = speed2 == null ? 0.0f : speed2.floatValue();
            this.bearing = bearing2 == null ? 0.0f : bearing2.floatValue();
            this.hasSpeed = speed2 != null;
            this.hasBearing = bearing2 != null;
            this.timeMs = timeMillis;
            this.errorCode = 0;
            // errorCode 0 marks a successful fix; withSource and ResultRelay.deliverFix both test
            // for it.
            this.errorMessage = "";
        }
    }

    public LocationFix(double latitude2, double longitude2, float accuracy2, Float speed2, Float bearing2, long timeMillis, float ba, float sa) {
        this(latitude2, longitude2, accuracy2, speed2, bearing2, timeMillis);
        // Negative, NaN or infinite accuracies become NaN rather than making the fix invalid.
        if (Float.isInfinite(ba) || Float.isNaN(ba) || !(ba >= 0.0f)) {
            ba = Float.NaN;
        }
        this.bearingAccuracy = ba;
        this.speedAccuracy = Float.isInfinite(sa) || Float.isNaN(sa) || !(sa >= 0.0f) ? Float.NaN : sa;
    }

    /**
     * Performs no validation; use error() to enforce a positive code.
     */
    public LocationFix(int errorCode2, String errorMessage2) {
        this.state = "disabled";
        this.provider = "external";
        this.mock = true;
        this.bearingAccuracy = Float.NaN;
        this.speedAccuracy = Float.NaN;
        this.latitude = Double.NaN;
        this.longitude = Double.NaN;
        this.accuracy = 0.0f;
        this.speed = 0.0f;
        this.bearing = 0.0f;
        this.hasSpeed = false;
        this.hasBearing = false;
        this.timeMs = 0;
        this.errorCode = errorCode2;
        this.errorMessage = errorMessage2;
    }

    /**
     * Requires a code above zero, because 0 means success; for example error(3, "...") builds a
     * timeout fix and error(0, "...") throws.
     */
    public static LocationFix error(int code, String message) {
        if (code > 0) {
            return new LocationFix(code, message);
        }
        throw new IllegalArgumentException("Nonzero error code required");
    }

    /**
     * Error fixes are returned as they are.
     */
    public final LocationFix withSource(GuidanceCodec guidance, String state) {
        if (this.errorCode != 0) {
            return this;
        }
        // Passing null for an absent speed or bearing keeps hasSpeed and hasBearing the same on
        // the copy.
        LocationFix copy = new LocationFix(this.latitude, this.longitude, this.accuracy, this.hasSpeed ? Float.valueOf(this.speed) : null, this.hasBearing ? Float.valueOf(this.bearing) : null, this.timeMs, this.bearingAccuracy, this.speedAccuracy);
        String provider = this.provider;
        // A null provider on the original becomes "unknown" on the copy.
        copy.provider = provider == null ? "unknown" : provider;
        copy.mock = this.mock;
        copy.source = guidance;
        copy.state = state;
        return copy;
    }
}
