/*
 * Function with two modes. Kind 0 maps a ZallenoBuilding to a BuildingFootprint that carries its
 * bounding box and a zoom derived from its area, and stores the Function argument in the
 * footprint. Any other kind wraps the File argument in a FileCacheEntry and ignores the key it
 * receives.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoBuilding;
import cn.zalleno.mapsdk.api.ZallenoLatLng;

import app.compat2.CompatUtil;

import java.io.File;
import java.util.List;

import org.maplibre.android.geometry.LatLngBounds;

public final class BuildingFunction implements java.util.function.Function {
    public final int kind;
    public final Object argument;

    public BuildingFunction(int kind, Object argument) {
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public final Object apply(Object arg) {
        return switch (kind) {
            case 0 -> {
                ZallenoBuilding building = (ZallenoBuilding) arg;
                List<ZallenoLatLng> pts = building.getPoints();
                // Three points where the first equals the third have only two distinct vertices,
                // so no footprint is built and the result is null.
                if (pts.size() == 3 && pts.get(0).equals(pts.get(2))) {
                    yield null;
                }
                // The extremes start inverted so that the first point sets all four. For example,
                // a point at lat 30, lng 120 gives west = east = 120 and south = north = 30.
                double west = 180.0, east = -180.0;
                double south = 90.0, north = -90.0;
                for (ZallenoLatLng point : pts) {
                    west = Math.min(west, point.getLongitude());
                    east = Math.max(east, point.getLongitude());
                    south = Math.min(south, point.getLatitude());
                    north = Math.max(north, point.getLatitude());
                }
                // The zoom comes from the first point's latitude and the polygon's area.
                double zoom = CompatUtil.zoomForDistance(pts.get(0).getLatitude(), MapUtils.polygonArea(pts));
                yield new BuildingFootprint(null, building,
                        (java.util.function.Function) this.argument,
                        new LatLngBounds(north, east, south, west), zoom);
            }
            default -> {
                String key = (String) arg;
                yield new FileCacheEntry(
                        (File) this.argument);
            }
        };
    }
}
