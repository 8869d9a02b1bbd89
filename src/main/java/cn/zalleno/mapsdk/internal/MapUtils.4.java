/*
 * Provides stateless geometry, routing and map-package helpers that other SDK code calls directly.
 * The geometry helpers work on latitude/longitude lists: finding a label point inside a building
 * outline, placing a point at a distance along a line, and classifying a point against a ring. The
 * package parser turns a package JSON object into road, POI, building and water lists, and can
 * reuse earlier lists or cached objects so an unchanged package costs little to reload. The route
 * helpers choose between two routes of the same routing revision and mark straight-on steps at
 * junctions. The upload helper writes requests to a file queue under a class-wide lock.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

import cn.zalleno.mapsdk.api.ZallenoBuilding;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoMapPackageResult;
import cn.zalleno.mapsdk.api.ZallenoPoi;
import cn.zalleno.mapsdk.api.ZallenoRoad;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;
import cn.zalleno.mapsdk.api.ZallenoWater;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.geojson.Point;

/**
 * Declared abstract and holds only static members, so it is used as a namespace rather than
 * instantiated.
 */
public abstract class MapUtils {
    /**
     * Building class values that are recognised; "yes" is also the fallback class the package
     * parser gives a building without a buildingClass.
     */
    public static final String[] BUILDING_CLASSES = {"yes", "house", "apartments", "commercial", "retail", "office",
            "hotel", "school", "hospital", "civic", "cultural", "sports", "religious", "temple", "transport",
            "parking", "industrial", "warehouse", "agricultural", "village", "ktv", "bar", "internet_cafe", "cinema",
            "billiards", "chess_room"};

    /**
     * Returns the outline's centroid, or, when that lies outside the outline, the point inside it on a
     * horizontal scan line that is closest to the centroid.
     */
    public static ZallenoLatLng polygonLabelPoint(List<ZallenoLatLng> outline) {
        // A one-point outline is a building mapped as a single node, so that node is its own label
        // point.
        if (outline.size() == 1) {
            return outline.get(0);
        }
        // Two points, or an empty list, cannot enclose an area, so they are rejected here rather
        // than producing a meaningless centroid.
        if (outline.size() < 3) {
            throw new IllegalArgumentException("\u5efa\u7b51\u7269\u8f6e\u5ed3\u4e0d\u8db3");
        }
        // Coordinates are shifted so the first vertex is the origin, which keeps the cross
        // products small and limits rounding loss when degree values are large.
        ZallenoLatLng origin = outline.get(0);
        double area = 0.0;
        double longitudeSum = 0.0;
        double latitudeSum = 0.0;
        for (int index = 0; index < outline.size(); index++) {
            ZallenoLatLng current = outline.get(index);
            ZallenoLatLng next = outline.get((index + 1) % outline.size());
            double currentX = current.getLongitude() - origin.getLongitude();
            double currentY = current.getLatitude() - origin.getLatitude();
            double nextX = next.getLongitude() - origin.getLongitude();
            double nextY = next.getLatitude() - origin.getLatitude();
            // Shoelace term for the edge from current to next; summed, it gives twice the signed
            // area, and the weighted sums give the centroid numerators.
            double cross = currentX * nextY - nextX * currentY;
            area += cross;
            longitudeSum += (currentX + nextX) * cross;
            latitudeSum += (currentY + nextY) * cross;
        }
        ZallenoLatLng centroid;
        // With area equal to twice the signed area, the centroid is the sum divided by 6 times
        // half the area, which is 3 times area. A near-zero area (a collinear outline) would
        // divide by almost zero, so the first vertex is used instead.
        if (Math.abs(area) > 1e-18) {
            double factor = area * 3.0;
            centroid = new ZallenoLatLng(latitudeSum / factor + origin.getLatitude(),
                    longitudeSum / factor + origin.getLongitude());
        } else {
            centroid = origin;
        }
        // Concave shapes such as an L or U can have their centroid outside the outline; only then
        // is the scan-line search below needed.
        if (containsPoint(outline, centroid)) {
            return centroid;
        }
        ArrayList<Double> latitudes = new ArrayList<>();
        for (ZallenoLatLng point : outline) {
            latitudes.add(point.getLatitude());
        }
        Collections.sort(latitudes);
        // Scan lines run at the centroid latitude and halfway between each pair of sorted vertex
        // latitudes, so no line passes exactly through a vertex. For example, vertex latitudes 0,
        // 0, 1 and 2 give midpoints 0, 0.5 and 1.5.
        ArrayList<Double> scanLatitudes = new ArrayList<>();
        scanLatitudes.add(centroid.getLatitude());
        for (int index = 1; index < latitudes.size(); index++) {
            scanLatitudes.add((latitudes.get(index) + latitudes.get(index - 1)) / 2.0);
        }
        ZallenoLatLng best = origin;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (double scanLatitude : scanLatitudes) {
            ArrayList<Double> crossings = new ArrayList<>();
            for (int index = 0; index < outline.size(); index++) {
                ZallenoLatLng current = outline.get(index);
                ZallenoLatLng next = outline.get((index + 1) % outline.size());
                // The half-open comparison counts an edge only when its ends lie on opposite sides
                // of the scan line, so a vertex shared by two edges is not counted twice.
                if ((current.getLatitude() > scanLatitude) != (next.getLatitude() > scanLatitude)) {
                    crossings.add(MapScreen.GeoMath.scaledLongitudeDelta(current, next.getLongitude(),
                            scanLatitude - current.getLatitude())
                            / (next.getLatitude() - current.getLatitude()) + current.getLongitude());
                }
            }
            Collections.sort(crossings);
            // After sorting, crossings pair up as enter/leave longitudes, so the middle of each
            // pair (0,1), (2,3) and so on lies inside the outline.
            for (int index = 1; index < crossings.size(); index += 2) {
                double middleLongitude = (crossings.get(index) + crossings.get(index - 1)) / 2.0;
                ZallenoLatLng candidate = new ZallenoLatLng(scanLatitude, middleLongitude);
                // The candidate closest to the centroid by great-circle distance wins. If no scan
                // line produces a pair, the first vertex is returned unchanged.
                double distance = haversineDistance(candidate, centroid);
                if (distance < bestDistance) {
                    best = candidate;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    /**
     * Expects cumulative to be sorted ascending, as Arrays.binarySearch requires, with one entry
     * per geometry point and at least two entries; each entry is the distance from the start to
     * that point.
     */
    public static ZallenoLatLng interpolateAtDistance(List<ZallenoLatLng> geometry, double[] cumulative, double distance) {
        // An exact match returns the vertex itself. Otherwise binarySearch returns minus the
        // insertion point minus one.
        int index = Arrays.binarySearch(cumulative, distance);
        if (index >= 0) {
            return geometry.get(index);
        }
        // The insertion point is clamped to 1 through length-1, so distances before the start or
        // past the end extrapolate along the first or last segment, with a fraction below 0 or
        // above 1. Example: cumulative {0, 10, 30} and distance 20 give a search result of -3,
        // nextIndex 2, previousIndex 1, a segment length of 20 and a fraction of 0.5.
        int nextIndex = Math.max(1, Math.min(cumulative.length - 1, -index - 1));
        int previousIndex = nextIndex - 1;
        // A floor of 0.001 keeps repeated points, whose segment length is zero, from dividing by
        // zero.
        double segmentLength = Math.max(0.001, cumulative[nextIndex] - cumulative[previousIndex]);
        double fraction = (distance - cumulative[previousIndex]) / segmentLength;
        ZallenoLatLng previous = geometry.get(previousIndex);
        ZallenoLatLng next = geometry.get(nextIndex);
        return new ZallenoLatLng(
                MapScreen.GeoMath.latitudeScaledOffset(previous, next.getLatitude(), fraction, previous.getLatitude()),
                MapScreen.GeoMath.longitudeScaledOffset(previous, next.getLongitude(), fraction, previous.getLongitude()));
    }

    /**
     * Returns left whenever the two routes were built from different routing revisions, when
     * either duration is infinite, NaN or negative, or when both routes give the same
     * isRouteHeadingAlong answer. A preference is applied only when exactly one route is aligned
     * with the heading.
     */
    public static ZallenoRoute pickBetterRoute(ZallenoRoute left, ZallenoRoute right, float heading, int preferencePressure) {
        if (!left.getRoutingRevision().equals(right.getRoutingRevision())) {
            return left;
        }
        double leftDuration = left.getDurationSeconds();
        boolean leftAligned = isRouteHeadingAlong(left, heading);
        double rightDuration = right.getDurationSeconds();
        boolean rightAligned = isRouteHeadingAlong(right, heading);
        if (Double.isInfinite(leftDuration) || Double.isNaN(leftDuration)
                || Double.isInfinite(rightDuration) || Double.isNaN(rightDuration)
                || leftDuration < 0.0 || rightDuration < 0.0
                || leftAligned == rightAligned) {
            return left;
        }
        double fastestDuration = Math.min(leftDuration, rightDuration);
        // The allowance grows with preferencePressure and with the faster duration, and is then
        // capped by an absolute limit. Example: at pressure 1 with a fastest duration of 600 s,
        // max(45, 90) is 90 and min(120, 90) is 90 s. At pressure 2 with 2000 s, max(90, 500) is
        // 500, capped to 300 s.
        double minimumAllowance = preferencePressure >= 2
                ? Math.max(90.0, fastestDuration * 0.25)
                : preferencePressure == 1 ? Math.max(45.0, fastestDuration * 0.15)
                : Math.max(10.0, fastestDuration * 0.05);
        double absoluteAllowance = preferencePressure >= 2 ? 300.0
                : preferencePressure == 1 ? 120.0 : 30.0;
        double allowance = Math.min(absoluteAllowance, minimumAllowance);
        // In both branches the route that is not aligned with the heading is chosen unless it is
        // slower than the other by more than the allowance; a tie also goes to it.
        boolean takeRight = leftAligned
                ? rightDuration <= leftDuration + allowance
                : leftDuration > rightDuration + allowance;
        return takeRight ? right : left;
    }

    /**
     * Returns 0 when the point lies on the ring, 1 when it lies inside and -1 when it lies outside.
     */
    public static int locatePointInRing(List<Point> ring, Point point) {
        // Ray casting toward increasing longitude: each edge crossed to the east flips inside.
        // Edges are consecutive pairs only, so the closing edge is tested only when the last point
        // repeats the first, as closed GeoJSON rings do.
        boolean inside = false;
        for (int index = 1; index < ring.size(); index++) {
            Point start = ring.get(index - 1);
            Point end = ring.get(index);
            // The boundary test runs before the crossing test so a point lying on an edge returns
            // 0 at once. The 1e-10 tolerance on the bounding box absorbs rounding in coordinates
            // that sit exactly on the edge.
            if (orientation(start, end, point) == 0) {
                double startLongitude = start.longitude();
                double endLongitude = end.longitude();
                double pointLongitude = point.longitude();
                if (pointLongitude >= Math.min(startLongitude, endLongitude) - 1e-10
                        && pointLongitude <= Math.max(startLongitude, endLongitude) + 1e-10) {
                    double startLatitude = start.latitude();
                    double endLatitude = end.latitude();
                    double pointLatitude = point.latitude();
                    if (pointLatitude >= Math.min(startLatitude, endLatitude) - 1e-10
                            && pointLatitude <= Math.max(startLatitude, endLatitude) + 1e-10) {
                        return 0;
                    }
                }
            }
            // The half-open latitude comparison counts a vertex on the ray for only one of its two
            // edges, and it also skips horizontal edges, whose latitude difference would be zero
            // in the division.
            if ((start.latitude() > point.latitude()) != (end.latitude() > point.latitude())) {
                double crossingLongitude = (point.latitude() - start.latitude())
                        * (end.longitude() - start.longitude())
                        / (end.latitude() - start.latitude()) + start.longitude();
                if (crossingLongitude > point.longitude()) {
                    inside = !inside;
                }
            }
        }
        return inside ? 1 : -1;
    }

    /**
     * Synchronized on the class, so concurrent callers cannot read and rewrite the same queue file
     * at the same time.
     */
    public static synchronized JSONObject queueRoadUpload(Context context, String server, JSONObject body)
            throws IOException, JSONException {
        String requestId = body.getString("requestId");
        // The request id must be exactly 36 hexadecimal digits or hyphens, as in a UUID string. It
        // also becomes the file name, so nothing else is accepted.
        if (!requestId.matches("[a-fA-F0-9-]{36}")) {
            throw new IOException("\u7ebf\u8def\u7f16\u53f7\u65e0\u6548");
        }
        File queueDirectory = new File(context.getFilesDir(), "road-upload-queue");
        if (!queueDirectory.isDirectory() && !queueDirectory.mkdirs()) {
            throw new IOException("\u65e0\u6cd5\u4fdd\u5b58\u4e0a\u4f20\u961f\u5217");
        }
        File entryFile = new File(queueDirectory, requestId.concat(".json"));
        // Entries written by this method carry no editable key, so a repeated call with the same
        // id returns the body stored first and ignores the new one, unless the stored entry has
        // editable set to true. The queue is still processed so a stalled entry gets another
        // attempt.
        if (entryFile.exists()) {
            JSONObject existing = readJson(entryFile);
            if (!existing.optBoolean("editable")) {
                processUploadQueue(context);
                return existing.getJSONObject("body");
            }
        }
        JSONObject entry = new JSONObject();
        SharedPreferences preferences = SdkPreferences.preferences;
        // A new or editable entry is overwritten in full with state pending before processing
        // starts, so the request is already saved on disk even if processing fails.
        writeJson(entryFile, entry.put("server", server).put("commonSession", false).put("body", body)
                .put("state", "pending"));
        processUploadQueue(context);
        return body;
    }

    /**
     * reuse holds four flags: roads, POIs, buildings and waters. A true flag takes that list from
     * previous as the same list object and skips parsing that array. The road and building caches
     * are keyed by JSON objects; the old maps are read, and the identity maps passed in receive
     * the entries for this package.
     */
    public static MapPackageLoader.ParsedPackage parseMapPackage(JSONObject source,
            MapPackageLoader.ParsedPackage previous, boolean[] reuse, Map previousBuildings,
            IdentityHashMap buildingCache, Map previousRoads, IdentityHashMap roadCache)
            throws IOException, JSONException {
        JSONArray roadArray = source.getJSONArray("roads");
        JSONArray poiArray = source.getJSONArray("pois");
        JSONArray buildingArray = source.optJSONArray("buildings");
        List<ZallenoRoad> roads = reuse[0] ? (List<ZallenoRoad>) previous.roads : new ArrayList<>();
        List<ZallenoPoi> pois = reuse[1] ? (List<ZallenoPoi>) previous.pois : new ArrayList<>();
        List<ZallenoBuilding> buildings = reuse[2] ? (List<ZallenoBuilding>) previous.buildings : new ArrayList<>();
        // The reuse check sits in the loop condition, so a reused road list is never appended to.
        for (int i = 0; !reuse[0] && i < roadArray.length(); i++) {
            JSONObject roadJson = roadArray.getJSONObject(i);
            JSONArray displayParts = roadJson.optJSONArray("displayParts");
            // Only roads without displayParts are cached. A cached road is reused when its rules
            // string still matches the one recorded in the cache entry; otherwise it is parsed
            // again and a new entry is stored.
            if (displayParts == null && roadCache != null) {
                CachedRoad cached = (CachedRoad) previousRoads.get(roadJson);
                if (cached != null) {
                    ZallenoRoad cachedRoad = cached.road;
                    if (cached.navigationRulesJson.equals(cachedRoad.getNavigationRulesJson())) {
                        roadCache.put(roadJson, cached);
                        roads.add(cachedRoad);
                        continue;
                    }
                }
            }
            // Each display part becomes its own ZallenoRoad with the same id, name and attributes.
            // Without parts, the road's points array is the single part.
            int partCount = displayParts == null ? 1 : displayParts.length();
            for (int part = 0; part < partCount; part++) {
                JSONArray pointArray = displayParts == null
                        ? roadJson.getJSONArray("points") : displayParts.getJSONArray(part);
                ArrayList<ZallenoLatLng> points = new ArrayList<>();
                for (int pointIndex = 0; pointIndex < pointArray.length(); pointIndex++) {
                    JSONObject pointJson = pointArray.getJSONObject(pointIndex);
                    double latitude = pointJson.getDouble("latitude");
                    double longitude = pointJson.getDouble("longitude");
                    points.add(new ZallenoLatLng(latitude, longitude));
                }
                // Any part with fewer than two points aborts the whole package with an IOException
                // that includes the road name, unlike buildings, which are skipped.
                if (points.size() < 2) {
                    String message = "\u9053\u8def\u201c" + roadJson.optString("name")
                            + "\u201d\u8282\u70b9\u4e0d\u8db3";
                    throw new IOException(message);
                }
                long id = roadJson.optLong("id", 0L);
                String name = roadJson.getString("name");
                String junction = roadJson.optString("junction");
                // A road is classed as roundabout when either its junction is "roundabout" or its
                // roundabout flag is set; otherwise it takes roadClass, which defaults to
                // residential.
                String roadClass = "roundabout";
                if (!"roundabout".equals(junction) && !roadJson.optBoolean("roundabout", false)) {
                    roadClass = roadJson.optString("roadClass", "residential");
                }
                boolean oneWay = roadJson.optBoolean("oneWay", false);
                double speedKph = roadJson.optDouble("speedKph", 30.0);
                boolean isolated = roadJson.optBoolean("isolated", false);
                boolean nameHidden = roadJson.optBoolean("nameHidden", false);
                ZallenoRoad road = new ZallenoRoad(id, name, roadClass, oneWay, speedKph, points, isolated, nameHidden)
                        .withNavigationRules(roadJson.optString("navigationRules", "{}"));
                roads.add(road);
                if (displayParts == null && roadCache != null) {
                    roadCache.put(roadJson, new CachedRoad(road));
                }
            }
        }
        for (int i = 0; !reuse[1] && i < poiArray.length(); i++) {
            JSONObject poiJson = poiArray.getJSONObject(i);
            long id = poiJson.optLong("id", 0L);
            String name = poiJson.getString("name");
            String category = poiJson.optString("category", "\u5176\u4ed6");
            double latitude = poiJson.getDouble("latitude");
            double longitude = poiJson.getDouble("longitude");
            ZallenoLatLng location = new ZallenoLatLng(latitude, longitude);
            ZallenoPoi poi = new ZallenoPoi(id, name, category, location)
                    .withDisplay(jsonToMap(poiJson.optJSONObject("display")));
            ZallenoLatLng entrance;
            // isNull is true for both missing and JSON null values, so an entrance is set only
            // when both coordinates are present; one coordinate alone yields no entrance.
            if (!poiJson.isNull("entranceLatitude") && !poiJson.isNull("entranceLongitude")) {
                double entranceLatitude = poiJson.getDouble("entranceLatitude");
                double entranceLongitude = poiJson.getDouble("entranceLongitude");
                entrance = new ZallenoLatLng(entranceLatitude, entranceLongitude);
            } else {
                entrance = null;
            }
            pois.add(poi.withVehicleEntrance(entrance,
                    poiJson.isNull("entranceRoadId") ? null : Long.valueOf(poiJson.getLong("entranceRoadId"))));
        }
        if (!reuse[2] && buildingArray != null) {
            for (int i = 0; i < buildingArray.length(); i++) {
                JSONObject buildingJson = buildingArray.getJSONObject(i);
                JSONArray pointArray = buildingJson.getJSONArray("points");
                // The lookup key is the points JSONArray. A cached building is reused unchanged
                // only when its source is the same JSON object and its manual-verification flag
                // and display map, compared by reference, still match the values recorded in the
                // cache entry.
                CachedBuilding cached = (CachedBuilding) previousBuildings.get(pointArray);
                ZallenoBuilding cachedBuilding;
                if (cached != null && cached.source == buildingJson
                        && (cachedBuilding = cached.building).isManuallyVerified() == cached.manuallyVerified
                        && cachedBuilding.getDisplay() == cached.display) {
                    buildings.add(cachedBuilding);
                    buildingCache.put(pointArray, cached);
                } else {
                    // On a partial cache hit, the cached outline is reused so the point parsing
                    // below is skipped; the building's other fields are still read from the new
                    // JSON.
                    List<ZallenoLatLng> outline = cached == null ? null : cached.building.getPoints();
                    if (outline == null) {
                        ArrayList<ZallenoLatLng> parsed = new ArrayList<>(pointArray.length());
                        outline = parsed;
                        for (int pointIndex = 0; pointIndex < pointArray.length(); pointIndex++) {
                            JSONObject pointJson = pointArray.getJSONObject(pointIndex);
                            double latitude = pointJson.getDouble("latitude");
                            double longitude = pointJson.getDouble("longitude");
                            parsed.add(new ZallenoLatLng(latitude, longitude));
                        }
                    }
                    // Same outline rule as polygonLabelPoint: a single point or at least three
                    // points. Outlines of zero or two points are dropped without any error.
                    if (outline.size() == 1 || outline.size() >= 3) {
                        long id = buildingJson.optLong("id", 0L);
                        String name = buildingJson.optString("name", "\u672a\u547d\u540d\u5efa\u7b51");
                        String buildingClass = buildingJson.optString("buildingClass", "yes");
                        Integer levels = buildingJson.has("levels") && !buildingJson.isNull("levels")
                                ? Integer.valueOf(buildingJson.getInt("levels")) : null;
                        boolean fieldVerified = buildingJson.optBoolean("fieldVerified", false);
                        ZallenoBuilding building = new ZallenoBuilding(id, name, buildingClass, levels, outline,
                                fieldVerified)
                                .withManuallyVerified(buildingJson.optBoolean("manuallyVerified", false))
                                .withDisplay(jsonToMap(buildingJson.optJSONObject("display")));
                        buildings.add(building);
                        if (buildingCache != null) {
                            buildingCache.put(pointArray, new CachedBuilding(buildingJson, building));
                        }
                    }
                }
            }
        }
        ArrayList<String> attributions = new ArrayList<>();
        JSONArray attributionArray = source.optJSONArray("attributions");
        if (attributionArray != null) {
            for (int i = 0; i < attributionArray.length(); i++) {
                attributions.add(attributionArray.optString(i));
            }
        }
        // Water lookups use getLong, getString and getDouble, so a water missing its id, type,
        // geometry or label coordinates fails the whole parse with a JSONException.
        List<ZallenoWater> waters = reuse[3] ? (List<ZallenoWater>) previous.waters : new ArrayList<>();
        JSONArray waterArray = source.optJSONArray("waters");
        if (!reuse[3] && waterArray != null) {
            for (int i = 0; i < waterArray.length(); i++) {
                JSONObject waterJson = waterArray.getJSONObject(i);
                long id = waterJson.getLong("id");
                String name = waterJson.optString("name");
                String type = waterJson.getString("type");
                // The geometry object is kept as JSON text rather than parsed into points.
                String geometry = waterJson.getJSONObject("geometry").toString();
                double labelLatitude = waterJson.getDouble("labelLatitude");
                double labelLongitude = waterJson.getDouble("labelLongitude");
                ZallenoLatLng entrance;
                if (!waterJson.isNull("entranceLatitude") && !waterJson.isNull("entranceLongitude")) {
                    double entranceLatitude = waterJson.getDouble("entranceLatitude");
                    double entranceLongitude = waterJson.getDouble("entranceLongitude");
                    entrance = new ZallenoLatLng(entranceLatitude, entranceLongitude);
                } else {
                    entrance = null;
                }
                Map display = jsonToMap(waterJson.optJSONObject("display"));
                waters.add(new ZallenoWater(id, name, type, geometry, labelLatitude, labelLongitude, entrance,
                        display));
            }
        }
        // Counts cover reused lists as well as newly parsed ones.
        int roadCount = roads.size();
        int poiCount = pois.size();
        int buildingCount = buildings.size();
        String generatedAt = source.optString("generatedAt", "");
        ZallenoMapPackageResult result = new ZallenoMapPackageResult(roadCount, poiCount, buildingCount, generatedAt,
                attributions);
        return new MapPackageLoader.ParsedPackage(roads, pois, buildings, waters, result, reuse);
    }

    public static ZallenoRoute markStraightSteps(ZallenoRoute route, ArrayList<ZallenoRoad> roads) {
        // Nodes are keyed by coordinates rounded to 1e-7 degrees, so a vertex shared by several
        // roads lands in one entry. Example: a latitude of 31.2345678912 becomes 312345679.
        Map<String, RoadNodeHeadings> nodes = new HashMap<>();
        for (ZallenoRoad road : roads) {
            // Isolated roads contribute neither seen entries nor headings, so they never form a
            // junction.
            if (road.isIsolated()) {
                continue;
            }
            List<ZallenoLatLng> points = road.getPoints();
            for (int pointIndex = 0; pointIndex < points.size(); pointIndex++) {
                ZallenoLatLng point = points.get(pointIndex);
                RoadNodeHeadings node = nodes.computeIfAbsent(
                        Math.round(point.getLatitude() * 10_000_000.0) + ":"
                                + Math.round(point.getLongitude() * 10_000_000.0),
                        ignored -> new RoadNodeHeadings(point));
                node.seen.add(road.getId());
                // Every non-isolated road marks the node as seen, but only roads that isMajorRoad
                // accepts add side headings.
                if (!isMajorRoad(road.getRoadClass(), road.isRoundabout())) {
                    continue;
                }
                // In each direction, neighbours closer than 6 m are skipped so very short segments
                // do not give unstable bearings. An end vertex, or a run of close points reaching
                // the end, adds no heading in that direction.
                for (int direction : new int[] { -1, 1 }) {
                    int neighbour = pointIndex + direction;
                    while (neighbour >= 0 && neighbour < points.size()
                            && haversineDistance(point, points.get(neighbour)) < 6.0) {
                        neighbour += direction;
                    }
                    if (neighbour >= 0 && neighbour < points.size()) {
                        node.points.add(Bearings.bearingBetween(point, points.get(neighbour)));
                    }
                }
            }
        }
        Map<String, List<RoadNodeHeadings>> indexedNodes = new HashMap<>();
        for (RoadNodeHeadings node : nodes.values()) {
            // A node seen fewer than twice is not a junction and is left out of the spatial index.
            if (node.seen.size() < 2) {
                continue;
            }
            ZallenoLatLng origin = node.origin;
            // The grid uses 1e-4-degree cells, floored; for example, a latitude of 31.23456789
            // falls in cell 312345. A cell is roughly 11 m north-south, so the 3x3 search below
            // covers the 2.1 m radius.
            indexedNodes.computeIfAbsent(
                    (long) Math.floor(origin.getLatitude() * 10000.0) + ":"
                            + (long) Math.floor(origin.getLongitude() * 10000.0),
                    ignored -> new ArrayList<>()).add(node);
        }
        List<ZallenoLatLng> geometry = route.getGeometry();
        ArrayList<ZallenoRouteStep> decoratedSteps = new ArrayList<>();
        boolean changed = false;
        for (ZallenoRouteStep step : route.getSteps()) {
            int geometryIndex = step.getGeometryIndex();
            // Only straight-action steps at interior geometry points are examined, because both a
            // point behind and a point ahead are needed for bearings.
            if (!RouteInstructions.isStraightAction(step.getInstruction())
                    || geometryIndex <= 0 || geometryIndex >= geometry.size() - 1) {
                decoratedSteps.add(step);
                continue;
            }
            ZallenoLatLng location = geometry.get(geometryIndex);
            long latitudeCell = (long) Math.floor(location.getLatitude() * 10000.0);
            long longitudeCell = (long) Math.floor(location.getLongitude() * 10000.0);
            RoadNodeHeadings nearest = null;
            // Starting at 2.1 means a junction is matched only when it is closer than 2.1 m to the
            // step location.
            double nearestDistance = 2.1;
            for (int latitudeOffset = -1; latitudeOffset <= 1; latitudeOffset++) {
                for (int longitudeOffset = -1; longitudeOffset <= 1; longitudeOffset++) {
                    List<RoadNodeHeadings> cellNodes = indexedNodes.getOrDefault(
                            (latitudeCell + latitudeOffset) + ":" + (longitudeCell + longitudeOffset),
                            Collections.emptyList());
                    for (RoadNodeHeadings candidate : cellNodes) {
                        double distance = haversineDistance(location, candidate.origin);
                        if (distance < nearestDistance) {
                            nearest = candidate;
                            nearestDistance = distance;
                        }
                    }
                }
            }
            if (nearest == null) {
                decoratedSteps.add(step);
                continue;
            }
            // Adding 180 turns the bearing of the incoming segment around, so it points back the
            // way the route came, like the side headings stored at the node.
            double entryBearing = Bearings.bearingBetween(
                    findPointAtDistance(geometry, geometryIndex, -1),
                    geometry.get(geometryIndex)) + 180.0;
            double straightBearing = Bearings.bearingBetween(
                    geometry.get(geometryIndex),
                    findPointAtDistance(geometry, geometryIndex, 1));
            // A side road leaving away from both the entry and the straight-on direction makes the straight worth announcing.
            boolean announce = false;
            for (double side : (List<Double>) nearest.points) {
                if (Bearings.angleDifference(side, entryBearing) > 25.0
                        && Bearings.angleDifference(side, straightBearing) > 25.0) {
                    announce = true;
                }
            }
            // A step is replaced only when it has no straight classification yet or its stored
            // flag differs, so a route that is already up to date is returned as the same object.
            if (!step.hasStraightClassification() || step.shouldAnnounceStraight() != announce) {
                decoratedSteps.add(step.withStraightNotice(announce));
                changed = true;
            } else {
                decoratedSteps.add(step);
            }
        }
        // The rebuilt route copies every field of the original and keeps its routing revision, so
        // pickBetterRoute can still compare it with routes of that revision.
        return changed ? new ZallenoRoute(
                geometry,
                decoratedSteps,
                route.getDistanceMeters(),
                route.getDurationSeconds(),
                route.getMovingSeconds(),
                route.getEntryDelays(),
                route.getJunctionIndices()).withRoutingRevision(route.getRoutingRevision()) : route;
    }

    /**
     * NaN and infinite values are left out, so the key is simply missing and any earlier value
     * under that name stays as it was.
     */
    public static void putFiniteDouble(LinkedHashMap<String, Object> target, String name, double value) {
        if (!Double.isInfinite(value) && !Double.isNaN(value)) {
            target.put(name, value);
        }
    }

}
