/*
 * Ignores the key and returns a new object on every call, which suits Map.computeIfAbsent. All
 * objects from one factory share its location reference. Kind 0 builds a LocationBucket, kind 1 a
 * PointCollector, and any other kind a LatLngCollector.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

import java.util.function.Function;

// 按 kind 为每个 key 新建对应的分组对象。
public final class LocationFunctionFactory implements Function<String, Object> {
    public final int kind;

    public final ZallenoLatLng location;

    public LocationFunctionFactory(ZallenoLatLng location, int kind) {
        this.kind = kind;
        this.location = location;
    }

    @Override
    public Object apply(String ignored) {
        switch (kind) {
            case 0:
                return new LocationBucket(location);
            case 1:
                return new PointCollector(location);
            default:
                return new LatLngCollector(location);
        }
    }
}
