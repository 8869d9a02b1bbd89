package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoPoi;

import app.navigation.NavigationHelper;

import java.io.File;
import java.util.function.ToDoubleFunction;

public final class ToDoubleMapper implements ToDoubleFunction<Object> {
    public final int kind;
    // kind 为 0 时是 ZallenoLatLng，否则是 double[]。
    public final Object origin;

    public ToDoubleMapper(int kind, Object o) {
        this.kind = kind;
        origin = o;
    }

    @Override
    public double applyAsDouble(Object value) {
        // Kind 0 expects ZallenoPoi values and measures haversine distance from origin. Any other
        // kind expects File values parsed by NavigationHelper. A mismatched type throws
        // ClassCastException.
        switch (kind) {
            case 0: {
                ZallenoLatLng inputOrigin = ((ZallenoPoi) value).getLocation();
                return MapUtils.haversineDistance((ZallenoLatLng) origin, inputOrigin);
            }
            default:
                return NavigationHelper.overlapArea(NavigationHelper.parseBounds((File) value), (double[]) origin);
        }
    }
}
