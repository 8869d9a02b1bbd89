package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

/**
 * Plain mutable holder with no constructor. Fields start at zero or null.
 */
public final class TrackPoint {
    public double latitude;
    public double longitude;
    public double accuracy;
    public int type;

    public GraphEdge segment;
    public ZallenoLatLng position;
}
