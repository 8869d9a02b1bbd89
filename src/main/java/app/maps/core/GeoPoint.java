/*
 * Immutable latitude and longitude pair tagged with a coordinate system, validated when built.
 */
package app.maps.core;

public final class GeoPoint {
    public final double latitude;
    public final double longitude;
    public final CoordSystem system;

    public GeoPoint(double latitude, double longitude, CoordSystem system) {
        // Bounds are inclusive: latitude 90 passes, 90.5 throws; NaN and infinities are rejected
        // before the range check.
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude) ||
                Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
            throw new IllegalArgumentException("INVALID_COORDINATE: finite latitude/longitude required");
        }
        this.latitude = latitude;
        this.longitude = longitude;
        this.system = system;
    }
}
