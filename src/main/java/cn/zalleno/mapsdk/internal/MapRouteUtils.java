/*
 * Static helpers for a navigation map SDK, in four groups. Text helpers turn distances, walking
 * instructions and error messages into localized strings, using the language found by
 * getLanguageTag. View helpers build colours, drawables and labels. Geometry helpers work on
 * latitude/longitude polylines: projection, bearings, interpolation, deviation tests, collinear
 * simplification and corner smoothing. applyJunctionNotices ties the geometry helpers together: it
 * finds major junctions on local roads, snaps them onto the route through a grid index, then
 * rebuilds the geometry, timings and steps with new "直行通过" notices; mapPoiCategory folds free-form
 * category names into a fixed set of keys.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoad;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;

import app.navigation2.RouteMath;
import app.storage.NavInstructions;
import app.compat2.CategoryArt;
import app.map.NavigationSdkInitializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no fields and every member is static, so calls share no state except what
 * NavigationSdkInitializer holds.
 */
public abstract class MapRouteUtils {
    /**
     * The kilometre pattern itself goes through localize, so a translation must keep the %.1f
     * placeholder; for example 1530 gives 1.5 in the kilometre form, and -3 is clamped to 0 before
     * the metre form.
     */
    public static String formatDistance(ScopedContext context, double meters) {
        // 距离格式在公里和米之间切换
        if (meters >= 1000) {
            // Locale.CHINA keeps the decimal separator a dot whatever the device locale is.
            return String.format(
                    Locale.CHINA, localize(context, "%.1f 公里"), meters / 1000.0);
        }
        return Math.round(Math.max(0.0, meters)) + localize(context, " 米");
    }

    /**
     * Weighted sum of the linearized red, green and blue channels; alpha is ignored and the result
     * runs from 0.0 for black to 1.0 for white.
     */
    public static double relativeLuminance(int color) {
        return linearizeChannel(Color.red(color)) * 0.2126
                + linearizeChannel(Color.green(color)) * 0.7152
                + linearizeChannel(Color.blue(color)) * 0.0722;
    }

    /**
     * Expects a channel value of 0..255. Values up to 10 (10/255 ≈ 0.039) take the linear branch;
     * 128 gives 0.502, then ((0.502 + 0.055) / 1.055)^2.4 ≈ 0.216.
     */
    public static double linearizeChannel(int value) {
        double channel = value / 255.0;
        return channel <= 0.04045 ? channel / 12.92
                : Math.pow((channel + 0.055) / 1.055, 2.4);
    }

    public static Drawable getTintedDrawable(Context context, int drawableId) {
        context.getResources().getResourceEntryName(drawableId);
        NavigationSdkInitializer.ensureInitialized(context);
        // 避免对缓存的 vector drawable 引用着色，从而污染其他场景的样式
        return context.getDrawable(drawableId).mutate();
    }

    /**
     * The view gets its own mutated drawable, so a later tintImage on this view recolours only
     * this view.
     */
    public static void setTintedDrawable(ImageView view, int drawableId) {
        view.setImageDrawable(getTintedDrawable(view.getContext(), drawableId));
    }

    public static void tintImage(ImageView view, int color) {
        // 视图上的着色列表会覆盖 drawable 自身的着色，先清除
        view.setImageTintList(null);
        // The tint applies to the drawable set at this moment; a drawable set later starts
        // untinted, and a view with no drawable is left alone.
        if (view.getDrawable() != null) view.getDrawable().setTint(color);
    }

    /**
     * Keys the lookup by the application context when one exists, so every wrapper of the same app
     * maps to one cache entry; the value parameter is not read.
     */
    public static void lookupCachedState(Context context, int value) {
        WeakHashMap cache = NavigationSdkInitializer.contextCache;
        Context applicationContext = context.getApplicationContext();
        if (applicationContext != null) {
            context = applicationContext;
        }
        // The WeakHashMap is read only while holding the NavigationSdkInitializer class monitor,
        // because WeakHashMap is not thread-safe on its own.
        synchronized (NavigationSdkInitializer.class) {
            RouteMath.requireNull(NavigationSdkInitializer.contextCache.get(context));
        }
    }

    /**
     * Features are emitted in ascending key order, not in the map's insertion order. For example,
     * keys "walk" then "drive" come out as drive first, so the output stays stable for the same
     * set of plans. Each feature carries its key as the profile property.
     */
    public static String toGeoJson(LinkedHashMap<String, ZallenoRoute> plans) {
        StringJoiner features = new StringJoiner(",", "{\"type\":\"FeatureCollection\",\"features\":[", "]}");
        plans.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    StringJoiner coords = new StringJoiner(",","[", "]");
                    // Coordinates are written as [longitude, latitude], the order GeoJSON
                    // requires, using Double's default text form.
                    for (ZallenoLatLng point : entry.getValue().getGeometry()) {
                        coords.add("[" + point.getLongitude() + "," + point.getLatitude() + "]");
                    }
                    features.add("{\"type\":\"Feature\",\"geometry\":"
                            + "{\"type\":\"LineString\",\"coordinates\":" + coords + "},"
                            + "\"properties\":{\"profile\":\"" + entry.getKey() + "\"}}");
                });
        return features.toString();
    }

    /** Label features (a Feature, or a BitmapEntry holding the feature's JSON) as one FeatureCollection, in map order. */
    public static String toGeoJson(Map<String, ?> labels) {
        StringJoiner features = new StringJoiner(",", "{\"type\":\"FeatureCollection\",\"features\":[", "]}");
        for (Object label : labels.values()) {
            // A BitmapEntry contributes its name field verbatim as feature JSON. Every other value
            // is cast to a Feature, so any other type in the map throws ClassCastException.
            features.add(label instanceof BitmapEntry ? ((BitmapEntry) label).name : ((org.maplibre.geojson.Feature) label).toJson());
        }
        return features.toString();
    }

    /**
     * The same name always gives the same value. String.hashCode is mixed so that names differing
     * in one character still land far apart in the low 24 bits that callers use as a colour.
     */
    public static int colorHash(String name) {
        // The int multiplication wraps modulo 2^32. The xor then folds the top 16 bits into the
        // bottom 16, so the high bits of the product also affect the low 24. A null name throws
        // NullPointerException.
        int hash = name.hashCode() * 0x9E3779B1;
        return hash ^ (hash >>> 16);
    }

    /**
     * Each channel c becomes 236 + c * 19 / 255 in integer arithmetic: 0 gives 236, 128 gives 245
     * and 255 gives 255. Color.rgb makes the result fully opaque, so any alpha in the input is
     * dropped.
     */
    public static int lightenColor(int color) {
        // 将各通道压缩到 236..255，得到接近白色的浅色
        return Color.rgb(236 + Color.red(color) * 19 / 255,
                236 + Color.green(color) * 19 / 255,
                236 + Color.blue(color) * 19 / 255);
    }

    public static GradientDrawable createRoundedBackground(ScopedContext context, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // The radius is given in dp and converted with dp() so corners look the same across screen
        // densities.
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    public static int parseColorHex(String color) {
        // replace removes every occurrence of "poi-", not just a leading one, and null becomes an
        // empty category. For example "poi-cafe" is looked up as "cafe". Color.parseColor throws
        // IllegalArgumentException if the looked-up string is not a colour.
        String category = color == null ? "" : color.replace("poi-", "");
        return Color.parseColor(CategoryArt.getCategoryColor(category));
    }

    public static TextView createLabelView(ScopedContext context, String text, int sizeSp, int color) {
        TextView label = new TextView(context);
        label.setText(text);
        // setTextSize with a plain number is interpreted in sp, and the line-spacing call adds 3
        // dp of extra space with the multiplier kept at 1.
        label.setTextSize(sizeSp);
        label.setTextColor(color);
        label.setLineSpacing(dp(context, 3), 1f);
        return label;
    }

    public static int dp(ScopedContext context, int value) {
        // Rounds to the nearest pixel; for example 3 dp at density 2.75 is 8.25 and becomes 8.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static ZallenoLatLng interpolate(ZallenoLatLng first, ZallenoLatLng second, double ratio) {
        // The ratio is not clamped here, so values below 0 or above 1 are handed straight to the
        // RouteMath offsets.
        return new ZallenoLatLng(
                RouteMath.latitudeScaledOffset(first, second.getLatitude(), ratio, first.getLatitude()),
                RouteMath.longitudeScaledOffset(first, second.getLongitude(), ratio, first.getLongitude()));
    }

    /**
     * Requires cumulativeMeters to be ascending, the same length as geometry and at least two
     * entries long. A target before the start or past the end is extrapolated along the first or
     * last segment rather than clamped.
     */
    public static ZallenoLatLng pointAtDistance(
            List<ZallenoLatLng> geometry, double[] cumulativeMeters, double targetMeters) {
        int exact = Arrays.binarySearch(cumulativeMeters, targetMeters);
        if (exact >= 0) return geometry.get(exact);
        // On a miss, binarySearch returns -(insertion point) - 1. For cumulative [0, 100, 250] and
        // target 175 it returns -3, so next = 2, previous = 1, span = 150 and ratio = 0.5. For
        // target 300 the insertion point 3 is clamped to 2, giving ratio 1.33.
        int next = Math.max(1, Math.min(cumulativeMeters.length - 1, -exact - 1));
        int previous = next - 1;
        // The 0.001 floor keeps duplicate consecutive points, whose span is 0, from dividing by
        // zero.
        double span = Math.max(
                0.001, cumulativeMeters[next] - cumulativeMeters[previous]);
        double ratio = (targetMeters - cumulativeMeters[previous]) / span;
        return interpolate(
                geometry.get(previous), geometry.get(next), ratio);
    }

    public static long pointKey(ZallenoLatLng point) {
        // Latitude fills the high 32 bits and longitude the low 32. The mask stops a negative
        // longitude from sign-extending over the latitude bits. Points that round to the same 1e-7
        // degree share a key, and smoothCorners matches protected corners this way.
        return ((long) toE7(point.getLatitude()) << 32) | (toE7(point.getLongitude()) & 0xFFFFFFFFL);
    }

    public static int toE7(double degrees) {
        // The magnitude is rounded first and the sign reapplied afterwards, so -12.34567891 gives
        // -123456789. A longitude of 180 degrees scales to 1.8e9, which still fits in an int.
        int micro = (int) Math.round(Math.abs(degrees) * 1e7);
        // 使用原始位来区分负零
        return Double.doubleToRawLongBits(degrees) < 0
                ? (micro == 0 ? Integer.MIN_VALUE : -micro)
                : micro;
    }

    /**
     * Initial great-circle bearing in degrees clockwise from north, normalized to [0, 360). For
     * example, a target due east on the equator gives atan2(sin Δλ, 0) = 90. Identical points give
     * atan2(0, 0) = 0.
     */
    public static double bearingFrom(ZallenoLatLng origin, ZallenoLatLng target) {
        double lat1 = Math.toRadians(origin.getLatitude());
        double lat2 = Math.toRadians(target.getLatitude());
        double deltaLon = Math.toRadians(target.getLongitude() - origin.getLongitude());
        double y = Math.sin(deltaLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2)
                - Math.sin(lat1) * Math.cos(lat2) * Math.cos(deltaLon);
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }

    /**
     * Only reports an overshoot within 80 m of the last point. Fewer than two points, or a
     * location farther away, returns false.
     */
    public static boolean isOffRoute(List<ZallenoLatLng> geometry, ZallenoLatLng location) {
        if (geometry.size() < 2) return false;
        ZallenoLatLng destination = geometry.get(geometry.size() - 1);
        double destinationDistance =
                MapUtils.haversineDistance(location, destination);
        if (destinationDistance > 80.0) return false;
        for (int index = 1; index < geometry.size(); index++) {
            ZallenoLatLng start = geometry.get(index - 1);
            ZallenoLatLng end = geometry.get(index);
            double ratio = projectionRatioScaled(location, start, end);
            double clamped = Math.max(0.0, Math.min(1.0, ratio));
            // A NaN ratio survives the clamp above, because Math.min and Math.max pass NaN
            // through, so it is filtered here before building a point.
            if (Double.isInfinite(clamped) || Double.isNaN(clamped)) continue;
            ZallenoLatLng projected = new ZallenoLatLng(
                    RouteMath.latitudeScaledOffset(start, end.getLatitude(),
                            clamped, start.getLatitude()),
                    RouteMath.longitudeScaledOffset(start, end.getLongitude(),
                            clamped, start.getLongitude()));
            // If any segment passes more than 2 m closer than the destination does, the location
            // is taken to lie alongside the route, not beyond its end.
            if (MapUtils.haversineDistance(location, projected)
                    < destinationDistance - 2.0) return false;
        }
        // 用终点前最后一段有效长度的线段判断位置是否越过终点
        for (int index = geometry.size() - 2; index >= 0; index--) {
            double remaining = MapUtils.haversineDistance(
                    geometry.get(index), destination);
            if (remaining > 1.0) {
                return (projectionRatioScaled(
                        location, geometry.get(index), destination) - 1.0) * remaining > 5.0;
            }
        }
        return false;
    }

    /**
     * Null inputs, or accuracy that is not finite, not positive or above 60 m, give false. The
     * method then tests, in order, distance from the route, overshoot of the destination, and
     * heading against the matched segment.
     */
    public static boolean isDeviated(ZallenoLocationSample sample, ZallenoRoute route) {
        if (route == null || sample == null) return false;
        if (!Float.isFinite(sample.getAccuracyMeters()) || sample.getAccuracyMeters() <= 0
                || sample.getAccuracyMeters() > 60) return false;
        List<ZallenoLatLng> geometry = route.getGeometry();
        int nearest = -1;
        double nearestMeters = Double.POSITIVE_INFINITY;
        double nearestRatio = 0.0;
        // Finds the segment whose clamped projection lies nearest. Because the test is strict <,
        // ties keep the earlier segment.
        for (int index = 1; index < geometry.size(); index++) {
            double ratio = projectionRatio(
                    sample.getLocation(),
                    geometry.get(index - 1),
                    geometry.get(index));
            double projectedRatio =
                    Math.max(0.0, Math.min(1.0, ratio));
            ZallenoLatLng projected = new ZallenoLatLng(
                    RouteMath.latitudeScaledOffset(geometry.get(index - 1),
                            geometry.get(index).getLatitude(), projectedRatio,
                            geometry.get(index - 1).getLatitude()),
                    RouteMath.longitudeScaledOffset(geometry.get(index - 1),
                            geometry.get(index).getLongitude(), projectedRatio,
                            geometry.get(index - 1).getLongitude()));
            double distance = MapUtils.haversineDistance(
                    sample.getLocation(), projected);
            if (distance < nearestMeters) {
                nearest = index;
                nearestMeters = distance;
                // The unclamped ratio is kept so the later checks can tell whether the fix lies
                // before, inside or past the matched segment.
                nearestRatio = ratio;
            }
        }
        // A single-point route leaves nearest at -1 and falls back to distance from that point; an
        // empty route is never deviated.
        if (nearest < 0) {
            return !geometry.isEmpty() && MapUtils.haversineDistance(
                    sample.getLocation(), geometry.get(0))
                    > Math.max(30.0, sample.getAccuracyMeters() * 1.5);
        }
        // The threshold grows with accuracy: at 20 m accuracy it is max(25, 30) = 30 m.
        if (nearestMeters > Math.max(25.0, sample.getAccuracyMeters() * 1.5)) return true;
        // An overshoot only counts while the user is moving faster than 1.5 m/s and is farther
        // than max(10, accuracy) from the end.
        if (isOffRoute(geometry, sample.getLocation())
                && sample.getSpeedMetersPerSecond() > 1.5
                && MapUtils.haversineDistance(
                sample.getLocation(), geometry.get(geometry.size() - 1))
                > Math.max(10.0f, sample.getAccuracyMeters())) return true;
        // The heading checks need speed of at least 2 m/s, a finite bearing and accuracy of 20 m
        // or better; otherwise the earlier distance tests decide alone.
        if (sample.getSpeedMetersPerSecond() < 2.0f
                || !Float.isFinite(sample.getBearingDegrees())
                || sample.getAccuracyMeters() > 20.0f) return false;
        double segmentBearing = bearingFrom(
                geometry.get(nearest - 1), geometry.get(nearest));
        double selectedBearing = segmentBearing;
        // Past the end of a segment that has a successor, and more than max(8, accuracy) away, the
        // next segment's bearing is used, because the user may already be turning onto it.
        if (nearestRatio >= 1.0 && nearest < geometry.size() - 1
                && nearestMeters > Math.max(8.0f, sample.getAccuracyMeters())) {
            selectedBearing = bearingFrom(
                    geometry.get(nearest), geometry.get(nearest + 1));
        }
        double direction = angleDifference(
                selectedBearing, sample.getBearingDegrees());
        // Deviated when the heading is more than 65° off and the fix is also off the line, or when
        // the heading is more than 140° off (nearly reversed) while projecting strictly inside the
        // segment.
        return direction > 65.0
                && nearestMeters > Math.max(8.0f, sample.getAccuracyMeters())
                || direction > 140.0 && nearestRatio > 0.0 && nearestRatio < 1.0;
    }

    /**
     * Smallest distance in metres from the location to any segment's clamped projection. A route
     * with fewer than two points returns positive infinity.
     */
    public static double distanceToRoute(ZallenoRoute route, ZallenoLatLng location) {
        List<ZallenoLatLng> geometry = route.getGeometry();
        double nearestMeters = Double.POSITIVE_INFINITY;
        for (int index = 1; index < geometry.size(); index++) {
            ZallenoLatLng start = geometry.get(index - 1);
            ZallenoLatLng end = geometry.get(index);
            double ratio = Math.max(0.0, Math.min(1.0, projectionRatio(location, start, end)));
            ZallenoLatLng projected = new ZallenoLatLng(
                    RouteMath.latitudeScaledOffset(start, end.getLatitude(), ratio, start.getLatitude()),
                    RouteMath.longitudeScaledOffset(start, end.getLongitude(), ratio, start.getLongitude()));
            nearestMeters = Math.min(nearestMeters, MapUtils.haversineDistance(location, projected));
        }
        return nearestMeters;
    }

    // 点在线段上的投影比例，经度差按起点纬度余弦缩放
    public static double projectionRatio(
            ZallenoLatLng location, ZallenoLatLng start, ZallenoLatLng end) {
        double cosine = Math.cos(Math.toRadians(start.getLatitude()));
        double horizontal = RouteMath.longitudeScaled(
                start, end.getLongitude(), cosine);
        double vertical = end.getLatitude() - start.getLatitude();
        double lengthSquared = horizontal * horizontal + vertical * vertical;
        // A zero-length segment returns 0, so the projection collapses to its start point instead
        // of dividing by zero.
        if (lengthSquared == 0.0) return 0;
        double px = (location.getLongitude() - start.getLongitude())
                * cosine;
        double py = location.getLatitude() - start.getLatitude();
        return (px * horizontal + py * vertical) / lengthSquared;
    }

    /**
     * Used by isOffRoute. Unlike projectionRatio it has no zero-length guard, so a degenerate
     * segment yields a non-finite value.
     */
    public static double projectionRatioScaled(
            ZallenoLatLng location, ZallenoLatLng start, ZallenoLatLng end) {
        double cosine = Math.cos(Math.toRadians(start.getLatitude()));
        double horizontal = RouteMath.longitudeScaled(
                start, end.getLongitude(), cosine);
        double vertical = end.getLatitude() - start.getLatitude();
        double px = (location.getLongitude() - start.getLongitude())
                * cosine * horizontal;
        double py = RouteMath.latitudeScaledOffset(
                start, location.getLatitude(), vertical, px);
        return py
                / (horizontal * horizontal + vertical * vertical);
    }

    public static double angleDifference(double left, double right) {
        // Smallest unsigned angle between two bearings, from 0 to 180. Adding 540 keeps the
        // dividend positive for normalized inputs, because Java's % takes the sign of the
        // dividend. For example 350 and 10 give (880 % 360) - 180 = -20, so 20.
        return Math.abs((left - right + 540.0) % 360.0 - 180.0);
    }

    /**
     * Uses the same great-circle formula as bearingFrom and returns the same value for the same
     * arguments.
     */
    public static double bearingBetween(ZallenoLatLng origin, ZallenoLatLng target) {
        double originLatitude = Math.toRadians(origin.getLatitude());
        double targetLatitude = Math.toRadians(target.getLatitude());
        double longitudeDelta = Math.toRadians(
                target.getLongitude() - origin.getLongitude());
        double horizontal = Math.sin(longitudeDelta)
                * Math.cos(targetLatitude);
        double vertical = Math.cos(originLatitude)
                * Math.sin(targetLatitude)
                - Math.sin(originLatitude) * Math.cos(targetLatitude)
                * Math.cos(longitudeDelta);
        return (Math.toDegrees(Math.atan2(horizontal, vertical)) + 360.0) % 360.0;
    }

    /**
     * The output list acts as a stack. Each new point pops middle vertices for as long as the last
     * two kept points and the new point stay in a straight line. Collinearity is tested in raw
     * degree space, with no latitude scaling.
     */
    public static ArrayList<ZallenoLatLng> simplifyCollinear(ZallenoRoute route) {
        // 去掉与前后点共线且位于中间的顶点
        ArrayList<ZallenoLatLng> simplified = new ArrayList<>();
        for (ZallenoLatLng point : route.getGeometry()) {
            while (simplified.size() > 1) {
                ZallenoLatLng first = (ZallenoLatLng) RouteMath.fromEnd(simplified, 2);
                ZallenoLatLng middle = (ZallenoLatLng) RouteMath.fromEnd(simplified, 1);
                double originalX = middle.getLongitude() - first.getLongitude();
                double originalY = middle.getLatitude() - first.getLatitude();
                double candidateX = point.getLongitude() - first.getLongitude();
                double candidateY = point.getLatitude() - first.getLatitude();
                double cross = originalX * candidateY - originalY * candidateX;
                // A middle point is kept when the cross product exceeds a tolerance relative to
                // the candidate's length, or when the new point lies behind it (negative dot
                // product), or when the new point is nearer than it. A U-turn vertex therefore
                // survives, while (0,0), (0,1), (0,2) drops (0,1).
                if (Math.abs(cross)
                        > Math.max(1e-9, Math.hypot(candidateX, candidateY)) * 1e-10
                        || originalX * candidateX + originalY * candidateY < 0
                        || originalX * originalX + originalY * originalY
                        > candidateX * candidateX + candidateY * candidateY) break;
                simplified.remove(simplified.size() - 1);
            }
            simplified.add(point);
        }
        return simplified;
    }

    /**
     * The first and last points, corners whose pointKey is in protectedKeys, and corners that fail
     * the tests below stay as they are. Every other corner is replaced by seven points: an inset
     * point before it plus six points on a quadratic Bézier curve that uses the corner as its
     * control point.
     */
    public static ArrayList<ZallenoLatLng> smoothCorners(
            List<ZallenoLatLng> geometry, Set<Long> protectedKeys) {
        if (geometry.size() < 3) return new ArrayList<>(geometry);
        ArrayList<ZallenoLatLng> points = new ArrayList<>();
        points.add(geometry.get(0));
        for (int index = 1; index < geometry.size() - 1; index++) {
            ZallenoLatLng previous = geometry.get(index - 1);
            ZallenoLatLng corner = geometry.get(index);
            ZallenoLatLng next = geometry.get(index + 1);
            if (protectedKeys.contains(pointKey(corner))) {
                points.add(corner);
                continue;
            }
            double previousMeters =
                    MapUtils.haversineDistance(previous, corner);
            double nextMeters = MapUtils.haversineDistance(corner, next);
            double turn = angleDifference(
                    bearingFrom(previous, corner), bearingFrom(corner, next));
            // 过短的线段、几乎笔直或转角过大时保留原点
            if (previousMeters < 0.5 || nextMeters < 0.5
                    || turn < 3.0 || turn >= 60.0) {
                points.add(corner);
                continue;
            }
            // The inset is capped at 3 m and at a quarter of the shorter leg. The 1.2 /
            // sin(turn/2) bound only bites above about 47°. For example, legs of 20 m and 8 m with
            // a 30° turn give min(3, 2) = 2, against a bound of 4.64, so the inset is 2 m.
            double inset = Math.min(3.0,
                    Math.min(previousMeters, nextMeters) * 0.25);
            inset = Math.min(inset,
                    1.2 / Math.sin(Math.toRadians(turn / 2.0)));
            ZallenoLatLng before = lerpPoint(
                    corner, previous, inset / previousMeters);
            ZallenoLatLng after = lerpPoint(
                    corner, next, inset / nextMeters);
            int steps = 6;
            points.add(before);
            // At step 6 the ratio is 1, so the last point equals after; the original corner itself
            // never appears in the output.
            for (int step = 1; step <= steps; step++) {
                double ratio = step / (double) steps;
                ZallenoLatLng first = lerpPoint(before, corner, ratio);
                ZallenoLatLng second = lerpPoint(corner, after, ratio);
                points.add(lerpPoint(first, second, ratio));
            }
        }
        points.add(geometry.get(geometry.size() - 1));
        return points;
    }

    /**
     * Same RouteMath arithmetic as interpolate, with start and end in the same roles.
     */
    public static ZallenoLatLng lerpPoint(
            ZallenoLatLng start, ZallenoLatLng end, double ratio) {
        return new ZallenoLatLng(
                RouteMath.latitudeScaledOffset(start, end.getLatitude(), ratio, start.getLatitude()),
                RouteMath.longitudeScaledOffset(start, end.getLongitude(), ratio, start.getLongitude()));
    }

    public static boolean isWalkStep(String instruction) {
        // 跳过步行接驳说明，只检查第一个句号之后的正文
        String body = instruction;
        // A walking-connection notice with no '。' leaves an empty body, which matches none of the
        // prefixes.
        if (instruction.startsWith("本路线包含步行接驳")) {
            int separator = instruction.indexOf('。');
            body = separator < 0 ? "" : instruction.substring(separator + 1);
        }
        // These are prefix tests, so a walking phrase further inside the body does not count.
        return body.startsWith("步行结束") || body.startsWith("步行")
                || body.startsWith("驾车结束") || body.startsWith("先步行")
                || body.startsWith("后续路程请步行");
    }

    /**
     * Returns the first step starting with the walking-connection prefix, cut before its first
     * full-width '；'. It returns an empty string for a null route or when no step has the prefix.
     */
    public static String extractWalkNotice(ZallenoRoute route) {
        if (route == null) return "";
        for (ZallenoRouteStep step : route.getSteps()) {
            String instruction = step.getInstruction();
            if (instruction.startsWith("本路线包含步行接驳")) {
                int separator = instruction.indexOf('；');
                return separator >= 0 ? instruction.substring(0, separator) : instruction;
            }
        }
        return "";
    }

    /**
     * Junction candidates come from local road vertices. Each is snapped onto the route through a
     * grid index and filtered; survivors become new vertices in rebuilt geometry, with timings and
     * step indices remapped to match. If nothing survives, the input route is returned unchanged.
     */
    public static ZallenoRoute applyJunctionNotices(
            ZallenoRoute route, ArrayList<ZallenoRoad> localRoads, boolean includeNonCarRoads) {
        // 在路线经过的主要岔路口处插入“直行通过”提示
        HashMap<String, LatLngCollector> candidates = new HashMap<>();
        for (ZallenoRoad road : localRoads) {
            // Isolated roads are always skipped; roads closed to cars are skipped unless
            // includeNonCarRoads is set.
            if (road.isIsolated()
                    || !includeNonCarRoads && !road.allowsCars()) continue;
            List<ZallenoLatLng> points = road.getPoints();
            for (int index = 0; index < points.size(); index++) {
                ZallenoLatLng point = points.get(index);
                // Rounding to 1e-7 degree lets vertices shared by different roads merge into one
                // candidate; seen collects the ids of the roads that meet there.
                String key = Math.round(point.getLatitude() * 1e7)
                        + ":" + Math.round(point.getLongitude() * 1e7);
                LatLngCollector candidate = candidates.computeIfAbsent(key,
                        ignored -> new LatLngCollector(point));
                candidate.seen.add(road.getId());
                for (int direction : new int[]{-1, 1}) {
                    int neighbor = index + direction;
                    // Walks outward to the first vertex at least 6 m away so that a very short
                    // piece of geometry does not skew the arm's bearing. A road ending at this
                    // vertex contributes only the arm in the other direction.
                    while (neighbor >= 0 && neighbor < points.size()
                            && MapUtils.haversineDistance(
                            point, points.get(neighbor)) < 6.0) {
                        neighbor += direction;
                    }
                    if (neighbor < 0 || neighbor >= points.size()) continue;
                    double bearing = bearingFrom(
                            point, points.get(neighbor));
                    if (MapUtils.isMajorRoad(
                            road.getRoadClass(), road.isRoundabout())) {
                        // The points list gets bearings only from major roads; the perpendicular
                        // test later relies on it.
                        candidate.points.add(bearing);
                    }
                    boolean separate = true;
                    // Arms within 18° of an existing arm are treated as the same branch, so
                    // segments ends up holding distinct directions.
                    for (double existing : (List<Double>) candidate.segments) {
                        if (angleDifference(existing, bearing) < 18.0) {
                            separate = false;
                            break;
                        }
                    }
                    if (separate) candidate.segments.add(bearing);
                }
            }
        }
        List<ZallenoLatLng> geometry = route.getGeometry();
        // cumulative[i] is the route distance in metres from the first point to point i;
        // cumulative[0] stays 0.
        double[] cumulative = new double[geometry.size()];
        for (int i = 1; i < cumulative.length; i++) {
            cumulative[i] = cumulative[i - 1]
                    + MapUtils.haversineDistance(
                    geometry.get(i - 1), geometry.get(i));
        }
        HashMap<String, Set<Integer>> segmentBuckets = new HashMap<>();
        for (int index = 1; index < geometry.size(); index++) {
            // Each segment is sampled at steps of at most 100 m; a 250 m segment gives samples =
            // 3, so points at 0, 1/3, 2/3 and 1.
            int samples = Math.max(1, (int) Math.ceil(
                    (cumulative[index] - cumulative[index - 1]) / 100.0));
            for (int step = 0; step <= samples; step++) {
                ZallenoLatLng point = interpolate(
                        geometry.get(index - 1), geometry.get(index),
                        step / (double) samples);
                int bucketX = (int) Math.floor(point.getLongitude() / 0.002);
                int bucketY = (int) Math.floor(point.getLatitude() / 0.002);
                // Every sample registers its segment in the 3×3 block of 0.002° cells around it,
                // so a candidate only needs to look up its own cell.
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        segmentBuckets.computeIfAbsent(
                                (bucketX + dx) + ":" + (bucketY + dy),
                                ignored -> new HashSet<>()).add(index);
                    }
                }
            }
        }
        // Acts both as the minimum distance from either end of the route and as the minimum gap
        // between accepted notices.
        double minRoutePosition = 60.0;
        ArrayList<RouteSnapPoint> snaps = new ArrayList<>();
        for (LatLngCollector candidate : candidates.values()) {
            // A candidate needs at least two roads, at least three distinct arms and at least one
            // major-road bearing.
            if (candidate.seen.size() < 2
                    || candidate.segments.size() < 3
                    || candidate.points.isEmpty()) continue;
            int bucketX = (int) Math.floor(
                    candidate.origin.getLongitude() / 0.002);
            int bucketY = (int) Math.floor(
                    candidate.origin.getLatitude() / 0.002);
            String bucket = bucketX + ":" + bucketY;
            // Starting at 2.1 m means only segments passing within 2.1 m of the junction can be
            // selected.
            double bestDistance = 2.1;
            RouteSnapPoint selected = null;
            for (int segment : segmentBuckets.getOrDefault(
                    bucket, Collections.emptySet())) {
                ZallenoLatLng start = geometry.get(segment - 1);
                ZallenoLatLng end = geometry.get(segment);
                // Converts to a local flat frame in metres centred on the junction, at 111195 m
                // per degree of latitude and that figure times the cosine of latitude for
                // longitude.
                double latitudeScale = Math.cos(
                        Math.toRadians(candidate.origin.getLatitude())) * 111_195.0;
                double startX = RouteMath.longitudeScaled(candidate.origin, start.getLongitude(), latitudeScale);
                double startY = (start.getLatitude() - candidate.origin.getLatitude()) * 111_195.0;
                double endX = RouteMath.longitudeScaled(candidate.origin, end.getLongitude(), latitudeScale);
                double endY = (end.getLatitude() - candidate.origin.getLatitude()) * 111_195.0;
                // A cheap bounding-box check that drops segments lying wholly more than 3 m to one
                // side of the junction.
                if (Math.min(startX, endX) > 3.0 || Math.max(startX, endX) < -3.0
                        || Math.min(startY, endY) > 3.0 || Math.max(startY, endY) < -3.0) continue;
                double differenceX = endX - startX;
                double differenceY = endY - startY;
                double denominator = Math.max(
                        0.001, differenceX * differenceX + differenceY * differenceY);
                // Clamped parameter of the closest point on the segment; the 0.001 floor guards
                // zero-length segments.
                double ratio = Math.max(0.0, Math.min(1.0,
                        -(startX * differenceX + startY * differenceY)
                                / denominator));
                double closest = Math.hypot(
                        startX + differenceX * ratio,
                        startY + differenceY * ratio);
                if (closest < bestDistance) {
                    bestDistance = closest;
                    double routePosition = cumulative[segment - 1]
                            + (cumulative[segment] - cumulative[segment - 1]) * ratio;
                    selected = new RouteSnapPoint(
                            segment - 1, ratio, routePosition);
                }
            }
            if (selected == null
                    || selected.routeDistance < minRoutePosition
                    || selected.routeDistance
                    > cumulative[cumulative.length - 1]
                    - minRoutePosition) continue;
            // Bearings from the junction toward route points 25 m back and 25 m ahead. For a route
            // running north–south, a major road at 90° is more than 25° from both, so it crosses
            // the route instead of being the route.
            double before = bearingFrom(
                    candidate.origin, pointAtDistance(geometry, cumulative,
                            Math.max(0, selected.routeDistance - 25.0)));
            double after = bearingFrom(
                    candidate.origin, pointAtDistance(geometry, cumulative,
                            Math.min(cumulative[cumulative.length - 1],
                                    selected.routeDistance + 25.0)));
            boolean perpendicular = false;
            for (double bearing : (List<Double>) candidate.points) {
                if (angleDifference(bearing, before) > 25.0
                        && angleDifference(bearing, after) > 25.0) {
                    perpendicular = true;
                    break;
                }
            }
            if (!perpendicular) continue;
            boolean existingManeuver = false;
            // A nearby step at an interior vertex suppresses the notice: within 55 m for a
            // significant clause, or within 2.1 m for a plain straight action.
            for (ZallenoRouteStep step : route.getSteps()) {
                int index = step.getGeometryIndex();
                String clause = GuidanceCodec.firstClause(step.getInstruction());
                boolean significant = clause.startsWith("直行通过")
                        || !GuidanceCodec.isStraightAction(clause)
                        && GuidanceCodec.guidanceCode(clause) != null;
                if (index > 0 && index < cumulative.length - 1
                        && (significant
                        && Math.abs(cumulative[index]
                        - selected.routeDistance) < 55.0
                        || GuidanceCodec.isStraightAction(clause)
                        && Math.abs(cumulative[index]
                        - selected.routeDistance) < 2.1)) {
                    existingManeuver = true;
                    break;
                }
            }
            if (existingManeuver) continue;
            // The route itself must bend by no more than 30° across the 50 m window. The checks
            // above keep this window inside the route.
            ZallenoLatLng upstream = pointAtDistance(geometry,
                    cumulative, selected.routeDistance - 25.0);
            ZallenoLatLng downstream = pointAtDistance(geometry,
                    cumulative, selected.routeDistance + 25.0);
            ZallenoLatLng midpoint = pointAtDistance(geometry,
                    cumulative, selected.routeDistance);
            double routeBearing = angleDifference(
                    bearingFrom(upstream, midpoint),
                    bearingFrom(midpoint, downstream));
            if (routeBearing > 30.0) continue;
            snaps.add(selected);
        }
        // After sorting by route distance, each notice is kept greedily only if it lies at least
        // 60 m beyond the previous kept one.
        snaps.sort(Comparator.comparingDouble(snap -> snap.routeDistance));
        ArrayList<RouteSnapPoint> accepted = new ArrayList<>();
        for (RouteSnapPoint snap : snaps) {
            if (accepted.isEmpty()
                    || snap.routeDistance
                    - ((RouteSnapPoint) RouteMath.fromEnd(accepted, 1)).routeDistance
                    >= minRoutePosition) accepted.add(snap);
        }
        if (accepted.isEmpty()) return route;
        ArrayList<ZallenoLatLng> resampledGeometry = new ArrayList<>();
        ArrayList<Double> resampledMovingSeconds = new ArrayList<>();
        ArrayList<Double> resampledEntryDelays = new ArrayList<>();
        int[] originalToResampled = new int[geometry.size()];
        // Per-segment moving seconds and entry delays are split only when both lists have one
        // entry per segment; otherwise the new route gets empty lists.
        boolean hasDriveShape =
                route.getMovingSeconds().size() == geometry.size() - 1
                        && route.getEntryDelays().size() == geometry.size() - 1;
        resampledGeometry.add(geometry.get(0));
        int snapIndex = 0;
        for (int segment = 0; segment < geometry.size() - 1; segment++) {
            double previousFraction = 0.0;
            boolean firstOnSegment = true;
            while (snapIndex < accepted.size()
                    && accepted.get(snapIndex).segmentIndex == segment) {
                RouteSnapPoint snap = accepted.get(snapIndex++);
                // A snap at the very start reuses the current vertex, and one at the very end
                // points at the index the segment's end vertex is about to take; neither adds a
                // point.
                if (snap.fraction < 1e-6) {
                    snap.pointIndex = resampledGeometry.size() - 1;
                    continue;
                }
                if (snap.fraction > 0.999999) {
                    snap.pointIndex = resampledGeometry.size();
                    continue;
                }
                resampledGeometry.add(interpolate(
                        geometry.get(segment), geometry.get(segment + 1), snap.fraction));
                snap.pointIndex = resampledGeometry.size() - 1;
                if (hasDriveShape) {
                    // Moving time is split in proportion to the fraction, and the entry delay goes
                    // to the first piece only. For example, 40 s with a snap at 0.25 gives 10 s
                    // and 30 s, and a delay of 5 becomes 5 then 0.
                    resampledMovingSeconds.add((snap.fraction - previousFraction)
                            * route.getMovingSeconds().get(segment));
                    resampledEntryDelays.add(firstOnSegment
                            ? route.getEntryDelays().get(segment) : 0.0);
                }
                previousFraction = snap.fraction;
                firstOnSegment = false;
            }
            resampledGeometry.add(geometry.get(segment + 1));
            // originalToResampled[0] keeps its default 0, which matches the first point copied
            // above.
            originalToResampled[segment + 1] = resampledGeometry.size() - 1;
            if (hasDriveShape) {
                resampledMovingSeconds.add((1.0 - previousFraction)
                        * route.getMovingSeconds().get(segment));
                resampledEntryDelays.add(firstOnSegment
                        ? route.getEntryDelays().get(segment) : 0.0);
            }
        }
        ArrayList<ZallenoRouteStep> steps = new ArrayList<>();
        TreeSet<Integer> junctions = new TreeSet<>();
        for (ZallenoRouteStep step : route.getSteps()) {
            ZallenoRouteStep remapped = new ZallenoRouteStep(
                    step.getInstruction(), step.getDistanceMeters(),
                    step.getGeometryIndex() < 0 ? -1
                            : originalToResampled[step.getGeometryIndex()]);
            // The straight classification is copied only when the original step carries one.
            if (step.hasStraightClassification()) {
                remapped = remapped.withStraightNotice(step.shouldAnnounceStraight());
            }
            steps.add(remapped);
        }
        for (int junction : route.getJunctionIndices()) {
            // Out-of-range junction indices are dropped, and the TreeSet removes duplicates and
            // keeps the indices ascending.
            if (junction >= 0 && junction < originalToResampled.length) {
                junctions.add(originalToResampled[junction]);
            }
        }
        for (RouteSnapPoint snap : accepted) {
            steps.add(new ZallenoRouteStep("直行通过主要岔路口", 0.0, snap.pointIndex)
                    .withStraightNotice(true));
            junctions.add(snap.pointIndex);
        }
        // List.sort is stable, so at an equal index an original step stays ahead of the notice
        // appended after it.
        steps.sort(Comparator.comparingInt(ZallenoRouteStep::getGeometryIndex));
        // Total distance, duration and routing revision carry over unchanged; only the geometry,
        // timings, steps and junctions are rebuilt.
        return new ZallenoRoute(resampledGeometry, steps,
                route.getDistanceMeters(), route.getDurationSeconds(),
                resampledMovingSeconds, resampledEntryDelays,
                new ArrayList<>(junctions))
                .withRoutingRevision(route.getRoutingRevision());
    }

    public static String simplifyInstruction(String instruction) {
        // 将导航指令简化为步行播报用语
        if (instruction.startsWith("驶入环岛")) return instruction;
        if (instruction.contains("左转")
                || instruction.contains("右转")
                || instruction.contains("掉头")
                || GuidanceCodec.isStraightAction(instruction)
                || GuidanceCodec.guidanceCode(instruction) == null
                || instruction.contains("到达")) {
            // The order of the tests decides mixed text: arrival wins over U-turn, which wins over
            // left turn, then right turn. For example, text with both 左转 and 掉头 becomes the
            // turn-around phrase.
            if (instruction.contains("到达")) return "已到达目的地附近，导航结束";
            if (instruction.contains("掉头")) return "请向后转，沿路线步行。";
            if (instruction.contains("左转")) return "前方左转。";
            if (instruction.contains("右转")) return "前方右转。";
            if (instruction.contains("直行")) return "沿当前道路继续步行。";
            return "请沿规划路线步行。";
        }
        // Reached only for text that has a guidance code, is not a straight action and names no
        // turn, U-turn or arrival.
        return GuidanceCodec.firstClause(instruction);
    }

    /**
     * Walks the ContextWrapper chain and returns the scope of the first ScopedContext found. The
     * walk stops when the chain leaves ContextWrapper or a wrapper returns itself as its base;
     * after that, the language comes from the configuration locale.
     */
    public static String getLanguageTag(Context context) {
        Context base;
        for (Context scan = context; scan instanceof ContextWrapper; scan = base) {
            if (scan instanceof ScopedContext) return ((ScopedContext) scan).scope;
            base = ((ContextWrapper) scan).getBaseContext();
            if (base == scan) break;
        }
        return NavInstructions.resolveLanguage(
                context.getResources().getConfiguration().locale.toLanguageTag());
    }

    public static String localize(Context context, String text) {
        return NavInstructions.lookupTranslation(getLanguageTag(context), text);
    }

    public static String mapPoiCategory(String category) {
        if (category == null) return "place";
        // The input is trimmed and lower-cased with Locale.ROOT, so " Cafe " and "KTV" match. New
        // labels must be lower-case, and Java rejects a label repeated in two cases. Null and
        // unknown names give "place".
        return switch (category.trim().toLowerCase(Locale.ROOT)) {
            case "其他宗教场所", "place_of_worship", "church", "mosque", "教堂", "清真寺", "宗教场所", "worship" -> "worship";
            case "fire_station", "消防", "fire", "消防站" -> "fire";
            case "stadium", "体育", "球场", "体育馆", "sports_centre", "sport", "体育场馆" -> "sport";
            case "station", "bus_stop", "transit", "公交", "客运", "站台", "车站", "公交站", "客运站", "汽车站", "bus_station" -> "transit";
            case "hairdresser", "barber", "发廊", "理发", "美发", "hair" -> "hair";
            case "biergarten", "restaurant", "food_court", "fast_food", "小吃", "快餐", "酒楼", "餐厅", "饭店", "餐饮", "餐馆", "food", "啤酒花园", "小吃快餐" -> "restaurant";
            case "pharmacy", "药店", "药房" -> "pharmacy";
            case "shopping_mall", "supermarket", "shopping", "商圈", "商场", "商城", "市场", "超市", "购物", "mall", "商业街", "菜市场", "marketplace", "commercial_district", "农贸市场", "购物中心" -> "shopping";
            case "buddhist", "temple", "寺", "庙", "寺庙" -> "temple";
            case "viewpoint", "museum", "monument", "塔", "景区", "景点", "界碑", "遗址", "纪念地", "观景点", "attraction" -> "attraction";
            case "bakery", "蛋糕", "面包", "烘焙店" -> "bakery";
            case "beauty", "美容", "美甲", "美容美甲" -> "beauty";
            case "cinema", "电影院" -> "cinema";
            case "clinic", "诊所卫生院", "hospital", "医疗", "医院", "诊所", "卫生院", "急救站", "doctors" -> "hospital";
            case "coffee", "咖啡", "茶室", "茶馆", "cafe", "咖啡店", "咖啡馆" -> "cafe";
            case "theatre", "会所", "娱乐", "club", "entertainment", "其他娱乐" -> "entertainment";
            case "garden", "公园", "绿地", "park" -> "park";
            case "hamlet", "村寨", "村庄", "村落", "village" -> "village";
            case "hostel", "客栈", "宾馆", "旅馆", "民宿", "酒店", "hotel", "motel", "民宿客栈", "guest_house" -> "hotel";
            case "factory", "产业园区" -> "factory";
            case "office", "企业", "公司", "城市", "city", "公司企业", "company" -> "company";
            case "parcel", "快递", "邮局", "快递邮政" -> "parcel";
            case "airport", "机场" -> "airport";
            case "province", "townhall", "省", "邦", "政务", "政府", "省邦", "办公点", "委员会", "state", "government", "政务服务", "政府机关" -> "government";
            case "police", "公安", "警察", "派出所", "公安警务" -> "police";
            case "karaoke", "ktv", "卡拉ok" -> "ktv";
            case "repair", "修车", "汽修", "摩托维修", "维修服务", "车辆维修" -> "repair";
            case "school", "大学", "学校", "学院", "幼儿园", "university", "大学院校", "培训机构", "college", "kindergarten" -> "school";
            case "suburb", "住宅", "公寓", "城区", "家园", "小区", "花园", "district", "apartments", "城区片区", "residential" -> "residential";
            case "toilet", "厕所", "卫生间", "洗手间", "公共厕所" -> "toilet";
            case "fitness", "gym", "健身", "健身房", "fitness_centre" -> "gym";
            case "parking", "停车", "停车场" -> "parking";
            case "wellness", "spa", "养生", "按摩", "理疗", "足疗", "养生按摩", "massage" -> "wellness";
            case "laundry", "洗衣" -> "laundry";
            case "atm", "取款", "银行", "bank", "取款机" -> "bank";
            case "bar", "pub", "酒吧" -> "bar";
            case "加油", "fuel", "加油站", "gas_station" -> "fuel";
            case "商店", "店铺", "shop", "便利店", "小卖部", "store", "普通商店" -> "shop";
            case "夜场", "夜店", "迪厅", "夜总会", "nightclub" -> "nightclub";
            case "夜市", "night_market" -> "night_market";
            case "奶茶", "甜品", "饮品", "茶饮甜品", "dessert" -> "dessert";
            case "洗车", "carwash" -> "carwash";
            case "充电桩", "充电站", "charging" -> "charging";
            case "图书馆", "library", "文化场馆" -> "library";
            case "火车站", "train" -> "train";
            default -> "place";
        };
    }

    public static String errorMessage(Context context, Throwable error) {
        // A null message falls back to the generic retry text before translation.
        String message = error.getMessage() == null
                ? "请稍后重试" : error.getMessage();
        String localized = localize(context, message);
        // A direct translation is used as it is. Only an untranslated message is tried against the
        // two HTTP templates.
        if (message != null && localized.equals(message)) {
            // DOTALL lets the detail after the colon span several lines. For example "请求未通过（HTTP
            // 503）：服务繁忙" keeps 503 and translates the detail on its own.
            Matcher http = Pattern.compile(
                    "^请求未通过（HTTP (\\d+)）：(.*)$",
                    Pattern.DOTALL).matcher(message);
            if (http.matches()) {
                localized = NavInstructions.formatTranslated(
                        getLanguageTag(context), "请求未通过（HTTP %s）：%s",
                        http.group(1), localize(context, http.group(2)));
            } else {
                Matcher pending = Pattern.compile(
                        "^暂时无法确认后台保存结果（HTTP (\\d+)）$")
                        .matcher(message);
                if (pending.matches()) {
                    localized = NavInstructions.formatTranslated(
                            getLanguageTag(context),
                            "暂时无法确认后台保存结果（HTTP %s）",
                            pending.group(1));
                }
            }
        }
        return localized;
    }
}
