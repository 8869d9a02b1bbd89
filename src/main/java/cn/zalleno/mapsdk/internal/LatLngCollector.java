/*
 * Mutable accumulator around an origin point: a seen set plus point and segment lists that callers
 * fill, all raw-typed.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

import java.util.ArrayList;
import java.util.HashSet;

public final class LatLngCollector {
    public final ZallenoLatLng origin;
    public final HashSet seen = new HashSet<>();
    public final ArrayList points = new ArrayList<>();
    public final ArrayList segments = new ArrayList<>();

    public LatLngCollector(ZallenoLatLng origin) {
        this.origin = origin;
    }
}
