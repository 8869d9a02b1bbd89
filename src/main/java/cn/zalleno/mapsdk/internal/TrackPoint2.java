/*
 * Immutable route point carrying its index and a weight alongside the coordinates.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

public final class TrackPoint2 {
    public final int index;
    public final ZallenoLatLng position;
    public final double weight;

    public TrackPoint2(int index, ZallenoLatLng point, double weight) {
        this.index = index;
        this.position = point;
        this.weight = weight;
    }
}
