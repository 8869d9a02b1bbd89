/*
 * Holds one location with a set and a list of items, and nothing here keeps the two in step, so
 * callers must.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

import java.util.ArrayList;
import java.util.HashSet;

// 同一经纬度下的分组。
public final class LocationBucket {
    public final ZallenoLatLng location;
    public final HashSet uniqueItems = new HashSet<>();
    public final ArrayList items = new ArrayList<>();

    public LocationBucket(ZallenoLatLng location) {
        this.location = location;
    }
}
