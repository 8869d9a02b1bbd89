/*
 * Filters map features in one of three modes set at construction. Mode 0 keeps buildings whose
 * outline is not near the route band, and mode 1 keeps POIs whose location is not near it. Other
 * modes keep cache key strings that contain the key's style enclosed in colons.
 */
package app.navigation2;

import cn.zalleno.mapsdk.api.ZallenoBuilding;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoPoi;

import app.map3.CacheKey;
import app.map3.RouteBand;

import java.util.List;
import java.util.function.Predicate;

// 过滤谓词：排除靠近路线的建筑与兴趣点，或按样式匹配缓存键
public final class FilterPredicate implements Predicate {
    public final int mode;
    public final Object criteria;

    public FilterPredicate(int mode, Object criteria) {
        this.mode = mode;
        this.criteria = criteria;
    }

    @Override
    public final boolean test(Object obj) {
        Object criteria = this.criteria;
        switch (this.mode) {
            case 0:
                ZallenoBuilding building = (ZallenoBuilding) obj;
                List<ZallenoLatLng> points = building.getPoints();
                RouteBand routeBand = (RouteBand) criteria;
                boolean found = false;
                // A building with no points is never counted as near the route, so it is kept.
                if (!points.isEmpty()) {
                    double[] xs = new double[points.size()];
                    double[] ys = new double[points.size()];
                    // Each vertex is projected into the band's metre coordinates before the
                    // polygon test, longitude to x and latitude to y.
                    for (int i = 0; i < points.size(); i++) {
                        xs[i] = routeBand.lonToMeters(points.get(i).getLongitude());
                        ys[i] = routeBand.latToMeters(points.get(i).getLatitude());
                    }
                    found = routeBand.polygonNearRoute(xs, ys);
                }
                return !found;
            case 1:
                ZallenoPoi poi = (ZallenoPoi) obj;
                return !((RouteBand) criteria).nearRoute(poi.getLocation().getLatitude(),
                        poi.getLocation().getLongitude());
            default:
                // Both colons are required, so style "dark" matches "tile:dark:12" but not
                // "tile:darker:12".
                return ((String) obj).contains(":" + ((CacheKey) criteria).style + ":");
        }
    }
}
