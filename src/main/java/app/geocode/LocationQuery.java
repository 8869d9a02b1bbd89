package app.geocode;

import app.geo2.LatLng2;

/**
 * A reverse geocoding request: the point, the search radius in metres and the "extensions" value;
 * accuracyMeters, placeKey and entranceKey are optional.
 */
public final class LocationQuery {
    public final LatLng2 center;
    public final float radius;
    public final String extensions;
    public Float accuracyMeters;
    public String placeKey = "";
    public String entranceKey = "";

    public LocationQuery(LatLng2 center, float radius, String extensions) {
        this.center = center;
        this.radius = radius;
        this.extensions = extensions;
    }

    /**
     * Checks the point and radius and returns this query.
     */
    public LocationQuery normalize() {
        if (center == null || Double.isNaN(center.latitude) || Math.abs(center.latitude) > 90
                || Double.isNaN(center.longitude) || Math.abs(center.longitude) > 180) {
            throw new IllegalArgumentException("Invalid WGS84 coordinate");
        }
        if (!(radius > 0) || extensions == null) throw new IllegalArgumentException("Invalid geocode query");
        return this;
    }
}
