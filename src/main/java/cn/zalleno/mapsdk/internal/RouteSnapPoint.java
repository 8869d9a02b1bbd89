package cn.zalleno.mapsdk.internal;

/**
 * A junction snapped onto a route: the segment it falls on, the fraction along that segment and
 * its distance from the route start. pointIndex is set once the point is placed in the resampled
 * geometry.
 */
public final class RouteSnapPoint {
    public final int segmentIndex;
    public final double fraction;
    public final double routeDistance;
    public int pointIndex;

    public RouteSnapPoint(int segmentIndex, double fraction, double routeDistance) {
        this.segmentIndex = segmentIndex;
        this.fraction = fraction;
        this.routeDistance = routeDistance;
    }
}
