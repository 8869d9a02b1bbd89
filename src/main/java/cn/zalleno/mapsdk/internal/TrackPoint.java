package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

/**
 * A point snapped onto an offline graph edge: the edge, the index of the segment start, the
 * snapped point, its distance from the query, its offset along the edge and the edge length.
 * Plain mutable holder with no constructor. Fields start at zero or null.
 */
public final class TrackPoint {
    public double distanceMeters;
    public double offsetMeters;
    public double edgeLength;
    public int pointIndex;

    public GraphEdge edge;
    public ZallenoLatLng point;
}
