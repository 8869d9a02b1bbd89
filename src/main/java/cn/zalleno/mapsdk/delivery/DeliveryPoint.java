/*
 * Holds an immutable, serializable WGS84 coordinate. Every factory goes through the private
 * constructor, so each instance has a finite latitude within ±90 and a longitude within ±180.
 * GCJ02 points and other GeoPoint input are converted with MapUtils.toWgs84 before that check.
 */
package cn.zalleno.mapsdk.delivery;

import app.compat2.MapUtils;

import app.maps.core.CoordSystem;

import app.maps.core.GeoPoint;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

import java.io.Serializable;

public final class DeliveryPoint implements Serializable {
    private static final long serialVersionUID = 1L;
    public final double latitude;
    public final double longitude;

    private DeliveryPoint(double latitude, double longitude) {
        // Bounds are inclusive: (90, -180) passes, while 90.0001 or NaN throws.
        if (Double.isInfinite(latitude) || Double.isNaN(latitude) || Double.isInfinite(longitude)
                || Double.isNaN(longitude) || Math.abs(latitude) > 90D || Math.abs(longitude) > 180D) {
            throw new IllegalArgumentException("Invalid WGS84 coordinate");
        }
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static DeliveryPoint wgs84(double latitude, double longitude) {
        return new DeliveryPoint(latitude, longitude);
    }

    public static DeliveryPoint fromGcj02(double latitude, double longitude) {
        return fromCoordinate(new GeoPoint(latitude, longitude, CoordSystem.GCJ02));
    }

    public static DeliveryPoint fromCoordinate(GeoPoint point) {
        GeoPoint wgs = MapUtils.toWgs84(point);
        return wgs84(wgs.latitude, wgs.longitude);
    }

    public ZallenoLatLng toLatLng() { return new ZallenoLatLng(latitude, longitude); }

    /**
     * Constant, since input in other coordinate systems is converted on the way in.
     */
    public String getCoordinateSystem() { return "WGS84"; }
}
