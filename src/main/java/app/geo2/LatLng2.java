/*
 * Holds a WGS84 coordinate checked on construction: both parts finite, latitude within ±90 and
 * longitude within ±180. Equality compares the doubles with ==, which treats 0.0 and -0.0 as
 * equal, so hashCode maps both zeros to one value to stay consistent with it.
 */
package app.geo2;

import java.util.Objects;

public final class LatLng2 {
    public final double latitude, longitude;

    public LatLng2(double lat, double lng) {
        if (Double.isNaN(lat) || Double.isInfinite(lat) || Double.isNaN(lng) || Double.isInfinite(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            throw new IllegalArgumentException("Invalid WGS84 coordinate");
        }
        this.latitude = lat;
        this.longitude = lng;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof LatLng2)) return false;
        final LatLng2 that = (LatLng2) obj;
        return this.latitude == that.latitude && this.longitude == that.longitude;
    }

    @Override
    public final int hashCode() {
        // Normalise -0.0 so it hashes like 0.0
        final double lat = this.latitude == 0 ? .0 : this.latitude;
        final double lng = this.longitude == 0 ? .0 : this.longitude;
        return Objects.hash(lat, lng);
    }
}
