/*
 * Static geometry, bitmap and settings helpers for a map SDK that share no state, so their calls
 * can come in any order. Polygon tests and haversine distance feed the building lookup:
 * findNearestPoi keeps POIs inside a footprint and measures them from an interior point. Other
 * helpers draw marker and label bitmaps, filter and compare JSON display settings, and read or
 * delete files through AtomicFile. scheduleRoadUpload hands road uploading to the JobScheduler.
 */
package cn.zalleno.mapsdk.internal;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AtomicFile;
import android.util.Log;
import android.widget.TextView;

import cn.zalleno.mapsdk.api.ZallenoBuilding;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoPoi;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import j$.util.Objects;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Point;

public abstract class GeoMath {

    public static Bitmap composeMarkerIcon(Bitmap pinBitmap, float density, Bitmap taskBitmap, LabelStyle labelStyle) {
        // The task icon is 24 dp for the default style and 20 dp otherwise. At density 2 with a
        // 40x60 pin this gives 48 px, a 6 px gap and a 94x60 result, with the task image centred
        // vertically at y 6 to 54.
        int taskSize = Math.round(density * (labelStyle == LabelStyle.DEFAULT ? 24 : 20));
        int taskGap = Math.round(3f * density);
        int iconWidth = taskSize + taskGap + pinBitmap.getWidth();
        Bitmap composed = Bitmap.createBitmap(iconWidth, Math.max(taskSize, pinBitmap.getHeight()), Bitmap.Config.ARGB_8888);
        // 160 is the baseline Android density, so the bitmap reports the screen density it was
        // drawn for.
        composed.setDensity((int) (160f * density));
        Canvas canvas = new Canvas(composed);
        canvas.drawBitmap(taskBitmap, null,
                new Rect(0, (composed.getHeight() - taskSize) / 2,
                        taskSize, (composed.getHeight() + taskSize) / 2), new Paint(3));
        canvas.drawBitmap(pinBitmap, taskSize + taskGap, (composed.getHeight() - pinBitmap.getHeight()) / 2f, null);
        // The pin bitmap is recycled here, so callers must not use it after this returns.
        pinBitmap.recycle();
        return composed;
    }

    public static Map<String, Object> parseCachedDisplaySettings(String cachedDisplaySettingsJson) {
        try {
            // A null string yields the normalized empty map rather than an error. Parse failures
            // and argument errors surface as one IllegalStateException.
            return filterDisplaySettings(cachedDisplaySettingsJson == null ? null : new JSONObject(cachedDisplaySettingsJson));
        } catch (JSONException | IllegalArgumentException invalidCache) {
            throw new IllegalStateException("Invalid cached map display settings", invalidCache);
        }
    }

    public static void styleLabelViews(TextView name, TextView secondary) {
        name.setIncludeFontPadding(true);
        name.setSingleLine(false);
        name.setMaxLines(2);
        name.setTextSize(22f);
        name.setEllipsize(TextUtils.TruncateAt.END);
        secondary.setIncludeFontPadding(true);
        secondary.setTextSize(15f);
        secondary.setMaxLines(2);
        secondary.setEllipsize(TextUtils.TruncateAt.END);
        for (TextView label : new TextView[]{name, secondary}) {
            label.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
            label.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
            // These setters are gated by API level because the platform only offers them from API
            // 28 and 26.
            if (Build.VERSION.SDK_INT >= 28) TextViewCompatHelpers.Api28Impl.apply(label);
            if (Build.VERSION.SDK_INT >= 26) AndroidCompatHelpers.Api26Impl.setAutoSizeTextTypeDefault(label);
        }
    }

    /** Keeps only the known display-setting keys and copies the non-null entries of "resolvedStyle". */
    public static Map<String, Object> filterDisplaySettings(JSONObject settings) throws JSONException {
        Map<String, Object> filtered = new LinkedHashMap<>();
        if (settings != null) {
            Iterator<String> keys = settings.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Null-valued entries are dropped even for allowed keys.
                if (LabelLayout2.LabelZoomRules.allowedKeys.contains(key) && !settings.isNull(key)) {
                    filtered.put(key, settings.get(key));
                }
                // When resolvedStyle is an object, it is copied into a plain map without its null
                // members. This runs whether or not the key is allowed, and it replaces any raw
                // value stored for the same key just above.
                if ("resolvedStyle".equals(key) && settings.optJSONObject(key) != null) {
                    JSONObject style = settings.getJSONObject(key);
                    Map<String, Object> filteredStyle = new LinkedHashMap<>();
                    Iterator<String> styleKeys = style.keys();
                    while (styleKeys.hasNext()) {
                        String styleKey = styleKeys.next();
                        if (!style.isNull(styleKey)) filteredStyle.put(styleKey, style.get(styleKey));
                    }
                    filtered.put(key, filteredStyle);
                }
            }
        }
        return LabelLayout2.LabelZoomRules.normalize(filtered);
    }

    public static boolean rectContainsPoint(FloatRect viewport, RouteSegment point) {
        // All four edges are inclusive, so a point on the border counts as contained.
        return point.x >= viewport.left && point.x <= viewport.right
                && point.y >= viewport.top && point.y <= viewport.bottom;
    }

    public static JSONObject readJsonFile(File file) throws IOException, JSONException {
        // AtomicFile reads the committed content and restores a leftover backup first. A missing
        // file throws an IOException and bad content throws a JSONException.
        AtomicFile observedFile = new AtomicFile(file);
        return new JSONObject(new String(observedFile.readFully(), StandardCharsets.UTF_8));
    }

    /** Ray-casting point-in-polygon test; a point lying on an edge counts as inside. */
    public static boolean isPointInPolygon(List<ZallenoLatLng> list, ZallenoLatLng lng) {
        // An empty list never enters the loop and returns false.
        boolean inside = false;
        int i = 0;
        while (i < list.size()) {
            ZallenoLatLng first = list.get(i);
            i++;
            // The modulo pairs the last vertex with the first, so the ring need not repeat its
            // start point.
            ZallenoLatLng second = list.get(i % list.size());
            double edgeLng = second.getLongitude() - first.getLongitude();
            double edgeLat = second.getLatitude() - first.getLatitude();
            double pointLng = lng.getLongitude() - first.getLongitude();
            double pointLat = lng.getLatitude() - first.getLatitude();
            double lengthSquared = edgeLng * edgeLng + edgeLat * edgeLat;
            // The projection is clamped to 0..1 to give the nearest point on the segment rather
            // than on the infinite line. A zero-length edge measures from its start vertex.
            double projection = lengthSquared == 0.0 ? 0.0 : Math.max(0.0, Math.min(1.0, (pointLng * edgeLng + pointLat * edgeLat) / lengthSquared));
            // The tolerance is in raw degree units, not metres.
            if (Math.hypot(pointLng - projection * edgeLng, pointLat - projection * edgeLat) < 1.0E-9) return true;
            boolean startAbove = first.getLatitude() > lng.getLatitude();
            boolean endAbove = second.getLatitude() > lng.getLatitude();
            // edgeLat cannot be zero here, because the endpoints lie on opposite sides of the
            // point's latitude. Each edge crossed to the point's east flips the parity.
            if (startAbove != endAbove && lng.getLongitude() < (lng.getLatitude() - first.getLatitude()) * edgeLng / edgeLat + first.getLongitude()) {
                inside = !inside;
            }
        }
        return inside;
    }

    public static void deleteCachedFile(Context context, String type, String key, String hash) {
        try {
            File file = getPhotoDraftFile(context, type, key, hash);
            // Deleting through AtomicFile also removes any backup file. Every exception, including
            // one from resolving the path, is swallowed so cleanup never fails the caller.
            new AtomicFile(file).delete();
            new AtomicFile(new File(file.getPath() + ".remote")).delete();
        } catch (Exception ignored) {
        }
    }

    /** The first ring is the outer boundary, the rest are holes. */
    public static boolean isPointInPolygonRings(List<List<Point>> rings, Point pt) {
        // An empty rings list throws here. A ring result of exactly zero passes both the outer and
        // the hole checks.
        if (locatePointInRing(rings.get(0), pt) < 0) return false;
        for (List<Point> hole : rings.subList(1, rings.size())) {
            if (locatePointInRing(hole, pt) > 0) return false;
        }
        return true;
    }

    public static ZallenoPoi findNearestPoi(ZallenoBuilding building, ArrayList<ZallenoPoi> results) {
        // Distances are measured from an interior point of the footprint rather than from its
        // first vertex.
        ZallenoLatLng center = findInteriorPoint(building.getPoints());
        ZallenoPoi bestPoi = null;
        double minScore = Double.POSITIVE_INFINITY;

        for (ZallenoPoi poi : results) {
            // POIs outside the footprint are skipped, and on equal scores the earlier POI is kept.
            if (!isPointInPolygon(building.getPoints(), poi.getLocation())) continue;
            double distance = haversineDistance(center, poi.getLocation());
            // A POI carrying the building's own name always wins.
            if (poi.getName().equalsIgnoreCase(building.getName())) distance -= 1_000_000.0;
            if (distance < minScore) {
                minScore = distance;
                bestPoi = poi;
            }
        }
        // The id is made non-positive so it cannot collide with positive POI ids. With no
        // qualifying POI, the interior point becomes the location.
        return new ZallenoPoi(
                -Math.abs(building.getId()),
                getBuildingName(building.getId(), building.getName()),
                "建筑物",
                bestPoi != null ? bestPoi.getLocation() : center,
                building
        );
    }

    public static Bitmap createLabelIcon(String text, int color, float density) {
        // At density 2 the icon is 56 px with a 23.52 px radius. A single code point gets text
        // size 31.92 and longer text gets 24.08.
        int size = Math.max(1, Math.round(28f * density));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.setDensity(Math.round(160f * density));
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float center = size / 2f;
        float radius = size * 0.42f;
        paint.setColor(color);
        canvas.drawCircle(center, center, radius, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * density);
        paint.setColor(Color.WHITE);
        // The white ring is stroked over the filled disc using the same radius.
        canvas.drawCircle(center, center, radius, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        // Code points are counted, so a surrogate-pair character still gets the larger
        // single-glyph size.
        int length = text.codePointCount(0, text.length());
        paint.setTextSize(size * (length > 1 ? 0.43f : 0.57f));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // The ascent is negative, so subtracting half of ascent plus descent centres the glyphs
        // vertically on the circle.
        canvas.drawText(text, center, center - (metrics.ascent + metrics.descent) / 2f, paint);
        return bitmap;
    }

    /** True when at least 20 m of the first 200 m of the route run more than 110 degrees away from the bearing. */
    public static boolean isRouteHeadingAlong(ZallenoRoute route, float bearing) {
        double searchedDistance = 0.0;
        double opposedDistance = 0.0;
        for (int i = 1; i < route.getGeometry().size() && searchedDistance < 200.0; i++) {
            ZallenoLatLng from = route.getGeometry().get(i - 1);
            ZallenoLatLng to = route.getGeometry().get(i);
            double distance = haversineDistance(from, to);
            // The step is capped so the counted distance never exceeds 200 m; the last segment
            // contributes only the remainder.
            double step = Math.min(distance, 200.0 - searchedDistance);
            // Segments under 0.1 m are skipped without adding to the searched distance, so
            // duplicate points do not shorten the window.
            if (distance < 0.1) continue;
            double lngDelta = to.getLongitude() - from.getLongitude();
            double latitude = from.getLatitude();
            // Longitude is scaled by the cosine of the latitude, a flat approximation that is
            // adequate over short segments.
            double eastDelta = Math.cos(Math.toRadians(latitude)) * lngDelta;
            double northDelta = to.getLatitude() - latitude;
            double segmentBearing = (Math.toDegrees(Math.atan2(eastDelta, northDelta)) + 360.0) % 360.0;
            // The difference is wrapped into -180..180. For a segment at 10 degrees against a
            // bearing of 350, it becomes ((-340 + 540) % 360) - 180 = 20.
            double difference = ((segmentBearing - bearing) % 360.0 + 540.0) % 360.0 - 180.0;
            if (Math.abs(difference) > 110.0) opposedDistance += step;
            searchedDistance += step;
        }
        return opposedDistance >= 20.0;
    }

    public static double orientation(double p1X, double p1Y, double p2X, double p2Y, double p3X, double p3Y) {
        // The result is the cross product of p1→p2 and p1→p3. It is positive for a
        // counter-clockwise turn in y-up axes, negative for clockwise, and zero when the points
        // are collinear.
        return (p2X - p1X) * (p3Y - p1Y) - (p2Y - p1Y) * (p3X - p1X);
    }

    public static int roundSearchRadius(double rawRadiusMetres) {
        // For 37 m the bucket is 10, giving round(3.7) × 10 = 40. For 1234 m it is 50, giving
        // 1250, which is clamped to 1000. For 12 m the result is 10.
        int bucket = rawRadiusMetres <= 25.0 ? 5 : rawRadiusMetres <= 500.0 ? 10 : 50;
        int rounded = (int) Math.round(rawRadiusMetres / bucket) * bucket;
        return Math.max(10, Math.min(1000, rounded));
    }

    public static void applyBuildingProperties(Feature feature, String sectionType, String displayName, List<ZallenoLatLng> ring, boolean isLbs) {
        // An empty ring uses latitude 0 for the zoom lookups.
        double latitude = ring.isEmpty() ? 0.0 : ring.get(0).getLatitude();
        double area = polygonArea(ring);
        double baseRank = "hotel".equals(sectionType) ? 0 : "apartments".equals(sectionType) ? 10 : BuildingLabels.NameValidator.isNameUsable(displayName) ? 40 : 80;
        feature.addNumberProperty("buildingIconMinZoom", !isLbs ? 99.0 : BuildingLabels.NameValidator.zoomForLatitude(latitude));
        feature.addNumberProperty("footprintMinZoom", BuildingLabels.NameValidator.zoomForDistance(latitude, area));
        // 99 is written when not isLbs, and for the name also when the name is unusable.
        feature.addNumberProperty("buildingNameMinZoom", !isLbs || !BuildingLabels.NameValidator.isNameUsable(displayName) ? 99.0 : BuildingLabels.NameValidator.zoomForLatitude(latitude));
        // A lower key sorts first: hotels rank 0, apartments 10, usable names 40, others 80.
        // Larger areas subtract up to 5, so a 1000 m² hotel gets about -1.73.
        feature.addNumberProperty("sortKey", baseRank - Math.min(5.0, Math.log1p(area) / 4.0));
    }

    public static boolean jsonEquals(Object first, Object second) throws JSONException {
        if (first instanceof JSONObject && second instanceof JSONObject) {
            JSONObject firstObject = (JSONObject) first;
            JSONObject secondObject = (JSONObject) second;
            // Key order is ignored for objects, while array order matters below.
            if (firstObject.length() != secondObject.length()) return false;
            Iterator<String> keys = firstObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!secondObject.has(key) || !jsonEquals(firstObject.get(key), secondObject.get(key))) return false;
            }
            return true;
        }
        if (first instanceof JSONArray && second instanceof JSONArray) {
            JSONArray firstArray = (JSONArray) first;
            JSONArray secondArray = (JSONArray) second;
            if (firstArray.length() != secondArray.length()) return false;
            for (int i = 0; i < firstArray.length(); i++) {
                if (!jsonEquals(firstArray.get(i), secondArray.get(i))) return false;
            }
            return true;
        }
        if (first instanceof Number && second instanceof Number) {
            // Numbers compare by double value, so 1 equals 1.0. Double.compare also treats NaN as
            // equal to NaN and 0.0 as unequal to -0.0.
            return Double.compare(((Number) first).doubleValue(), ((Number) second).doubleValue()) == 0;
        }
        // Anything else falls back to equals, including JSONObject.NULL and mismatched container
        // types.
        return Objects.equals(first, second);
    }

    public static double haversineDistance(ZallenoLatLng a, ZallenoLatLng b) {
        // R is the mean Earth radius, so the result is in metres.
        final double R = 6371000;
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double a1 = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // atan2 of the square roots keeps the angle stable for both very close and nearly
        // antipodal points.
        double c = 2 * Math.atan2(Math.sqrt(a1), Math.sqrt(1 - a1));
        return R * c;
    }

    public static void scheduleRoadUpload(Context context) {
        if (!isRoadUploadEnabled(context)) return;
        try {
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            // Scheduling with the same job id replaces any pending job. Persisting it across
            // reboots requires the boot-completed permission in the manifest.
            scheduler.schedule(new JobInfo.Builder(5920850, new ComponentName(context, RoadUploadJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build());
        } catch (RuntimeException e) {
            // Scheduling failures are only logged, so callers proceed even when no job was
            // registered.
            Log.w("RoadUpload", "Background scheduling unavailable; persisted queue remains available for manual retry", e);
        }
    }

    public static int dpToPx(Context context, int dp) {
        // For 16 dp at density 2.625 this returns 42.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
