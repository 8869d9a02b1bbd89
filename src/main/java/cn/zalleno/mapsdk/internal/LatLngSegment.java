/*
 * Immutable segment: two endpoints and a closed flag, fixed at construction.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

public final class LatLngSegment {
    public final ZallenoLatLng start, end;
    public final boolean closed;

    public LatLngSegment(ZallenoLatLng start, ZallenoLatLng end, boolean closed) {
        this.start = start;
        this.end = end;
        this.closed = closed;
    }
}
