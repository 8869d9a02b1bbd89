/*
 * Pairs a road with two points and the great-circle distance between them, computed once in the
 * constructor by MapUtils.haversineDistance.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoad;

public final class RoadDistanceInfo {
    public final double distance;
    public final ZallenoLatLng start;
    public final ZallenoLatLng end;
    public final ZallenoRoad road;

    public RoadDistanceInfo(ZallenoRoad zallenoRoad, ZallenoLatLng zallenoLatLng, ZallenoLatLng zallenoLatLng2) {
        this.road = zallenoRoad;
        this.start = zallenoLatLng;
        this.end = zallenoLatLng2;
        this.distance = MapUtils.haversineDistance(zallenoLatLng, zallenoLatLng2);
    }
}
