/*
 * Holds an origin location together with an empty set and an empty list; the class itself never
 * adds to either.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

import java.util.ArrayList;
import java.util.HashSet;

public final class PointCollector {
    public final HashSet seen = new HashSet();
    public final ArrayList points = new ArrayList();
    public final ZallenoLatLng origin;

    public PointCollector(ZallenoLatLng point) {
        this.origin = point;
    }
}
