package app.compat2;

import app.geo2.LatLng2;
import app.maps.core.CoordSystem;
import app.maps.core.GeoPoint;
import app.maps.core.ServiceException;

import android.content.Context;
import android.content.res.Configuration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers of the app packages: distances, the WGS-84 / GCJ-02 / BD-09 coordinate
 * conversions, retry delays and the theme check.
 */
public final class MapUtils {
    /** Krasovsky 1940 ellipsoid: semi-major axis and first eccentricity squared, as GCJ-02 uses. */
    private static final double GCJ_A = 6378245.0;
    private static final double GCJ_EE = 0.00669342162296594323;
    private static final double BD_X_PI = Math.PI * 3000.0 / 180.0;

    private MapUtils() {}

    /** Great-circle distance in metres on a sphere of the mean Earth radius. */
    public static double haversineDistance(LatLng2 a, LatLng2 b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.latitude))
                * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000.0 * Math.asin(Math.sqrt(Math.min(1, h)));
    }

    public static GeoPoint newWgs84Point(double latitude, double longitude) {
        return new GeoPoint(latitude, longitude, CoordSystem.WGS84);
    }

    /** Converts a WGS-84 point to GCJ-02. Points outside China are not shifted. */
    public static GeoPoint toGcj02(double latitude, double longitude) {
        double[] shift = gcjShift(latitude, longitude);
        return new GeoPoint(latitude + shift[0], longitude + shift[1], CoordSystem.GCJ02);
    }

    /**
     * Converts a GCJ-02 point back to WGS-84. The forward shift has no closed inverse, so the
     * guess is refined until it maps onto the input within about 1 cm.
     */
    public static GeoPoint gcjToWgs84(double latitude, double longitude) {
        double lat = latitude, lng = longitude;
        for (int i = 0; i < 10; i++) {
            double[] shift = gcjShift(lat, lng);
            double dLat = lat + shift[0] - latitude, dLng = lng + shift[1] - longitude;
            lat -= dLat;
            lng -= dLng;
            if (Math.abs(dLat) < 1e-7 && Math.abs(dLng) < 1e-7) break;
        }
        return newWgs84Point(lat, lng);
    }

    /** Converts a point tagged WGS84, GCJ02 or BD09 to WGS-84. */
    public static GeoPoint toWgs84(GeoPoint point) {
        switch (point.system) {
            case GCJ02:
                return gcjToWgs84(point.latitude, point.longitude);
            case BD09: {
                // BD-09 is GCJ-02 with a further offset: undo that first.
                double x = point.longitude - 0.0065, y = point.latitude - 0.006;
                double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * BD_X_PI);
                double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * BD_X_PI);
                return gcjToWgs84(z * Math.sin(theta), z * Math.cos(theta));
            }
            default:
                return newWgs84Point(point.latitude, point.longitude);
        }
    }

    /** {latitude, longitude} offsets in degrees that GCJ-02 adds to a WGS-84 point. */
    private static double[] gcjShift(double latitude, double longitude) {
        if (longitude < 72.004 || longitude > 137.8347 || latitude < 0.8293 || latitude > 55.8271) {
            return new double[]{0, 0};
        }
        double x = longitude - 105.0, y = latitude - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        dLat += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        dLat += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        dLat += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        dLng += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        dLng += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        dLng += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = Math.toRadians(latitude);
        double magic = 1 - GCJ_EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((GCJ_A * (1 - GCJ_EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (GCJ_A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{dLat, dLng};
    }

    /** A GeoJSON geometry object of the given type around its coordinates. */
    public static JSONObject toGeoJson(Object coordinates, String type) throws JSONException {
        return new JSONObject().put("type", type).put("coordinates", coordinates);
    }

    public static <T> T checkNotNull(T value, String message) {
        if (value == null) throw new NullPointerException(message);
        return value;
    }

    /** The last value of the progression start..end by step (step may be negative, not zero). */
    public static int progressionLastElement(int start, int end, int step) {
        if (step > 0) {
            return start >= end ? end : end - Math.floorMod(Math.floorMod(end, step) - Math.floorMod(start, step), step);
        }
        if (step < 0) {
            return start <= end ? end : end + Math.floorMod(Math.floorMod(start, -step) - Math.floorMod(end, -step), -step);
        }
        throw new IllegalArgumentException("Step is zero.");
    }

    /**
     * Milliseconds to wait before the failed request may be sent again; below 0 means never. A
     * rate limit waits for the server's Retry-After (60 s without one, at least 1 s); a rejected
     * token may retry at once with a new token; bad requests and denials never retry; network and
     * server failures wait for Retry-After or 5 s.
     */
    public static long getRetryDelay(ServiceException error) {
        if (error.httpStatus == 429) {
            return Math.max(1000L, error.retryAfterMillis < 0 ? 60000L : error.retryAfterMillis);
        }
        if (error.statusCode == 2002) {
            return error.isTokenRejected() && !"CAPABILITY_DENIED".equals(error.errorCode) ? 0L : -1L;
        }
        if (error.statusCode == 2003 || error.statusCode == 2004) return -1L;
        return error.retryAfterMillis >= 0 ? error.retryAfterMillis : 5000L;
    }

    /** True when the context's configuration is in night mode, which the map draws dark. */
    public static boolean isLightTheme(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }
}
