/*
 * Holds an immutable latitude and longitude compared by exact value. equals applies Double.compare
 * to both fields, so NaN equals NaN and 0.0 differs from -0.0, and hashCode is built from the same
 * two fields so that it stays consistent with equals.
 */
package cn.zalleno.mapsdk.api;

/** A WGS-84 point: latitude and longitude in degrees. */
public final class ZallenoLatLng {
    private final double latitude;
    private final double longitude;

    public ZallenoLatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ZallenoLatLng)) return false;
        ZallenoLatLng point = (ZallenoLatLng) other;
        return Double.compare(latitude, point.latitude) == 0 && Double.compare(longitude, point.longitude) == 0;
    }

    @Override
    public int hashCode() { return 31 * Double.hashCode(latitude) + Double.hashCode(longitude); }

    /**
     * Gives "lat,lng" with no space, for example 21.6775,100.024.
     */
    @Override
    public String toString() { return latitude + "," + longitude; }
}
