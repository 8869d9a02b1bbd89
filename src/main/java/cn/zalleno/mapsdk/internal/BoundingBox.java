/*
 * Computes the longitude and latitude extent of a list of geojson Points by folding each point
 * into running minimum and maximum values.
 */
package cn.zalleno.mapsdk.internal;

import java.util.List;

import org.maplibre.geojson.Point;

public final class BoundingBox {
    /**
     * The bounds start inverted so the first point sets all four; an empty list leaves each
     * minimum above its maximum.
     */
    public double minLongitude = 180.0;
    public double minLatitude = 90.0;
    public double maxLongitude = -180.0;
    public double maxLatitude = -90.0;

    public BoundingBox(List origins) {
        for (Point pt : (List<Point>) origins) {
            this.minLongitude = Math.min(this.minLongitude, pt.longitude());
            this.maxLongitude = Math.max(this.maxLongitude, pt.longitude());
            this.minLatitude = Math.min(this.minLatitude, pt.latitude());
            this.maxLatitude = Math.max(this.maxLatitude, pt.latitude());
        }
    }
}
