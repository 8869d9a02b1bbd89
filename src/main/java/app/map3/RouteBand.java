/*
 * Models a route as a band of about 100 m on each side and answers whether points, polygons and
 * rectangles come near it. Route points are projected to flat metres around the first point and
 * split into segments, indexed in a grid of 250 m cells; segments spanning more than 256 cells go
 * to a separate list checked on every query. Queries project their shapes the same way, gather
 * candidate segments and test distances or crossings. filterFeatures uses these tests to keep only
 * nearby POIs and buildings, caching the last result per layer.
 */
package app.map3;

import cn.zalleno.mapsdk.internal.KindFunction;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RouteBand {
    public final double originLat;
    public final double originLon;
    /**
     * Cosine of the origin latitude, floored at 0.01; at 60 degrees it is 0.5, so one degree of
     * longitude counts as about 55598 m.
     */
    public final double lonScale;
    public final double bufferMeters;
    /**
     * Square of the 100 m buffer, so distances are compared squared and no square roots are
     * needed.
     */
    public final double maxDistanceSq;
    public final ArrayList segments = new ArrayList<>();
    public final ArrayList wideSegments = new ArrayList<>();
    /**
     * Keys are packed cell coordinates; each value lists the segments whose buffered bounding box
     * touches that cell, and a segment appears in every such cell.
     */
    public final HashMap cellIndex = new HashMap<>();
    /**
     * Per layer slot (0 pois, 1 buildings), the last input array and its filtered result, compared
     * by identity to skip refiltering.
     */
    public final JSONArray[] sourceArrays = new JSONArray[2];
    public final JSONArray[] filteredArrays = new JSONArray[2];

    /**
     * An empty band at origin (0, 0): with no segments every proximity test returns false, so
     * filterFeatures keeps no POI or building.
     */
    public RouteBand() {
        originLat = 0.0;
        originLon = 0.0;
        lonScale = 1.0;
        bufferMeters = 100.0;
        maxDistanceSq = 10000.0;
    }

    /**
     * Floors so negative metres go to negative cells, e.g. -10 gives -1, 249 gives 0 and 250 gives
     * 1.
     */
    public static int toCell(double meters) {
        return (int) Math.floor(meters / 250.0);
    }

    /**
     * Twice the signed area of triangle a, b, p: positive when p is left of a to b, negative when
     * right, zero when collinear.
     */
    public static double cross(double ax, double ay, double bx, double by, double px, double py) {
        return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
    }

    public static double segmentDistanceSq(double px, double py, double x1, double y1, double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double length = dx * dx + dy * dy;
        double t = 0.0;

        // t is p's projection onto the segment as a fraction of its length, clamped to stay on it;
        // a zero-length segment keeps t at 0. Example: p (15, 0) against (0, 0)-(10, 0) gives t
        // 1.5, clamped to 1, so the result is 25.
        if (length != 0.0) {
            t = ((px - x1) * dx + (py - y1) * dy) / length;
            t = Math.max(0.0, Math.min(1.0, t));
        }

        return Math.pow(px - x1 - t * dx, 2.0) + Math.pow(py - y1 - t * dy, 2.0);
    }

    // Even-odd ray casting test
    public static boolean containsPoint(double x, double y, double[] xs, double[] ys) {
        boolean inside = false;
        int j = xs.length - 1;

        for (int i = 0; i < xs.length; j = i++) {
            // An edge counts when it straddles the horizontal line through y and meets it to the
            // right of x; each such edge flips the result.
            if (ys[i] > y != ys[j] > y) {
                double intersectX = (xs[j] - xs[i]) * (y - ys[i]) / (ys[j] - ys[i]) + xs[i];
                if (x < intersectX) {
                    inside = !inside;
                }
            }
        }

        return inside;
    }

    /**
     * route holds one segment as [x1, y1, x2, y2]; maxDistanceSq is the squared distance limit,
     * not the distance.
     */
    public static boolean segmentNearSegment(double ax, double ay, double bx, double by, double maxDistanceSq, double[] route) {
        double rx1 = route[0];
        double ry1 = route[1];
        double rx2 = route[2];
        double ry2 = route[3];

        if (Math.max(rx1, rx2) >= Math.min(ax, bx) && Math.max(ax, bx) >= Math.min(rx1, rx2) && Math.max(ry1, ry2) >= Math.min(ay, by) && Math.max(ay, by) >= Math.min(ry1, ry2)) {
            // Each segment's endpoints lie on opposite sides of, or on, the other's line; touching
            // endpoints count as crossing.
            boolean crosses = cross(rx1, ry1, rx2, ry2, ax, ay) * cross(rx1, ry1, rx2, ry2, bx, by) <= 0.0 && cross(ax, ay, bx, by, rx1, ry1) * cross(ax, ay, bx, by, rx2, ry2) <= 0.0;
            if (crosses) {
                return true;
            }
        }

        // Two segments that do not cross are closest at an endpoint of one of them, so the four
        // endpoint distances give their true minimum.
        return segmentDistanceSq(ax, ay, route[0], route[1], route[2], route[3]) <= maxDistanceSq || segmentDistanceSq(bx, by, route[0], route[1], route[2], route[3]) <= maxDistanceSq || segmentDistanceSq(route[0], route[1], ax, ay, bx, by) <= maxDistanceSq || segmentDistanceSq(route[2], route[3], ax, ay, bx, by) <= maxDistanceSq;
    }

    public final List candidatesInBox(double minX, double minY, double maxX, double maxY) {
        int minCellX = toCell(minX);
        int maxCellX = toCell(maxX);
        int minCellY = toCell(minY);
        int maxCellY = toCell(maxY);
        long cellCount = (long) (maxCellX - minCellX + 1) * (maxCellY - minCellY + 1);
        // A box of more than 256 cells returns the segments list itself, not a copy; e.g. a 5000 m
        // square always spans 21 by 21 cells, 441 in all.
        if (cellCount > 256L) {
            return this.segments;
        } else {
            // Wide segments are always candidates because they are in no cell, and the
            // LinkedHashSet drops a segment met in several cells while keeping first-seen order.
            Set unique = new LinkedHashSet(this.wideSegments);

            for (int x = minCellX; x <= maxCellX; ++x) {
                for (int y = minCellY; y <= maxCellY; ++y) {
                    // Cell key: column in the high 32 bits, row in the low 32 bits
                    Long key = (long) x << 32 ^ (long) y & 4294967295L;

                    List bucket = (List) this.cellIndex.get(key);
                    if (bucket != null) {
                        unique.addAll(bucket);
                    }
                }
            }

            return new ArrayList(unique);
        }
    }

    public final boolean nearRoute(double lat, double lon) {
        double x = this.lonToMeters(lon);
        double y = this.latToMeters(lat);
        // Only the point's own cell is read: a segment within 100 m of the point has a buffered
        // box covering that point, so it was indexed in this cell.
        int cell = toCell(x);

        Long cellKey = (long) cell << 32 ^ (long) toCell(y) & 4294967295L;

        List bucket = (List) this.cellIndex.get(cellKey);
        double distLimit = this.maxDistanceSq;

        if (bucket != null) {
            Iterator bucketIterator = bucket.iterator();

            while (bucketIterator.hasNext()) {
                double[] segment = (double[]) bucketIterator.next();
                if (segmentDistanceSq(x, y, segment[0], segment[1], segment[2], segment[3]) <= distLimit) {
                    return true;
                }
            }
        }

        Iterator wideIterator = this.wideSegments.iterator();

        while (wideIterator.hasNext()) {
            double[] segment = (double[]) wideIterator.next();
            if (segmentDistanceSq(x, y, segment[0], segment[1], segment[2], segment[3]) <= distLimit) {
                return true;
            }
        }

        return false;
    }

    /**
     * Synchronized so the per-layer caches are read and updated together for each call.
     */
    public final synchronized JSONObject filterFeatures(JSONObject featureResponse) throws JSONException {
        // Shallow copy of the top level; only the pois and buildings entries are replaced below.
        JSONObject result = new JSONObject();

        Iterator<String> keys = featureResponse.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            result.put(key, featureResponse.get(key));
        }

        String[] layerNames = new String[]{"pois", "buildings"};

        for (int i = 0; i < 2; ++i) {
            String layerName = layerNames[i];
            JSONArray array = featureResponse.optJSONArray(layerName);
            if (array != null) {
                // Filter again only when the layer array is new
                if (array != this.sourceArrays[i] && array != this.filteredArrays[i]) {
                    JSONArray filteredArray = new JSONArray();

                    for (int j = 0; j < array.length(); ++j) {
                        JSONObject featureObject = array.getJSONObject(j);
                        boolean nearby;
                        // A feature with a latitude is tested as a point, and getDouble throws if
                        // its longitude is missing; any other is tested as a polygon from its
                        // points, and one without points is dropped.
                        if (featureObject.has("latitude")) {
                            nearby = nearRoute(featureObject.getDouble("latitude"), featureObject.getDouble("longitude"));
                        } else {
                            JSONArray pointArray = featureObject.optJSONArray("points");
                            int pointCount = pointArray == null ? 0 : pointArray.length();
                            double[] polygonX = new double[pointCount];
                            double[] polygonY = new double[pointCount];

                            for (int pointIdx = 0; pointIdx < pointCount; ++pointIdx) {
                                polygonX[pointIdx] = this.lonToMeters(pointArray.getJSONObject(pointIdx).getDouble("longitude"));
                                polygonY[pointIdx] = this.latToMeters(pointArray.getJSONObject(pointIdx).getDouble("latitude"));
                            }

                            nearby = this.polygonNearRoute(polygonX, polygonY);
                        }

                        if (nearby) {
                            filteredArray.put(featureObject);
                        }
                    }

                    this.sourceArrays[i] = array;
                    JSONArray[] filteredStore = this.filteredArrays;
                    // When nothing was removed the input array itself is stored, so the same array
                    // passed again matches the identity check above.
                    if (filteredArray.length() != array.length()) {
                        array = filteredArray;
                    }

                    filteredStore[i] = array;
                }

                // Layers missing from the input stay missing; present ones get the stored filtered
                // array for their slot.
                result.put(layerName, this.filteredArrays[i]);
            }
        }

        return result;
    }

    public final boolean touchesRect(double minLon, double minLat, double maxLon, double maxLat, double distMeters) {
        // minLon above maxLon means the rectangle crosses the antimeridian, so it is tested as two
        // halves, e.g. 170 to -170 becomes 170..180 and -180..-170.
        if (minLon > maxLon) {
            return touchesRect(minLon, minLat, 180.0, maxLat, distMeters) || touchesRect(-180.0, minLat, maxLon, maxLat, distMeters);
        } else {
            double centerX = this.lonToMeters((minLon + maxLon) * 0.5);
            // Width comes from the degree span around the projected centre, so the two edges are
            // never wrapped separately by lonToMeters.
            double halfWidth = (maxLon - minLon) * 111195.0 * this.lonScale * 0.5;
            double left = centerX - halfWidth;
            double right = centerX + halfWidth;
            double bottom = this.latToMeters(minLat);
            double top = this.latToMeters(maxLat);
            double maxDistSq = distMeters * distMeters;
            // Candidates come from the rectangle grown by distMeters on every side; e.g. 50 m
            // gives a squared limit of 2500.
            Iterator candidates = this.candidatesInBox(left - distMeters, bottom - distMeters, right + distMeters, top + distMeters).iterator();

            double[] segment;
            while (candidates.hasNext()) {
                segment = (double[]) candidates.next();
                // A route endpoint inside the rectangle is enough; otherwise each of the four
                // edges is tested against the segment with the distMeters limit.
                if (segment[0] >= left && segment[0] <= right && segment[1] >= bottom && segment[1] <= top) {
                    return true;
                }

                if (segment[2] >= left && segment[2] <= right && segment[3] >= bottom && segment[3] <= top) {
                    return true;
                }

                if (segmentNearSegment(left, bottom, right, bottom, maxDistSq, segment)) {
                    return true;
                }

                if (segmentNearSegment(right, bottom, right, top, maxDistSq, segment)) {
                    return true;
                }

                if (segmentNearSegment(right, top, left, top, maxDistSq, segment)) {
                    return true;
                }

                if (segmentNearSegment(left, top, left, bottom, maxDistSq, segment)) {
                    return true;
                }
            }

            return false;
        }
    }

    public final boolean polygonNearRoute(double[] xs, double[] ys) {
        if (xs.length == 0) {
            return false;
        } else {
            double minX = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;

            for (int i = 0; i < xs.length; ++i) {
                minX = Math.min(minX, xs[i]);
                maxX = Math.max(maxX, xs[i]);
                minY = Math.min(minY, ys[i]);
                maxY = Math.max(maxY, ys[i]);
            }

            double buffer = this.bufferMeters;
            // Candidates come from the polygon's bounding box grown by the 100 m buffer, matching
            // the distance limit used for the edges.
            Iterator candidates = this.candidatesInBox(minX - buffer, minY - buffer, maxX + buffer, maxY + buffer).iterator();

            while (candidates.hasNext()) {
                double[] segment = (double[]) candidates.next();
                // With three or more vertices a route endpoint inside the polygon counts even when
                // far from every edge, so a route lying wholly inside a large shape is still
                // found.
                if (xs.length > 2 && (containsPoint(segment[0], segment[1], xs, ys) || containsPoint(segment[2], segment[3], xs, ys))) {
                    return true;
                }

                for (int i = 0; i < xs.length; ++i) {
                    // The modulo closes the ring with the edge from the last vertex back to the
                    // first; a single vertex gives a zero-length edge, tested as a point.
                    int end = (i + 1) % xs.length;
                    if (segmentNearSegment(xs[i], ys[i], xs[end], ys[end], this.maxDistanceSq, segment)) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    public final double lonToMeters(double lonDeg) {
        double deltaLon = lonDeg - this.originLon;
        // Wraps the difference into -180..180, e.g. origin 179 and longitude -179 give +2 degrees,
        // not -358.
        if (deltaLon > 180.0) {
            deltaLon -= 360.0;
        } else if (deltaLon < -180.0) {
            deltaLon += 360.0;
        }
        return deltaLon * 111195.0 * this.lonScale;
    }

    public final double latToMeters(double latDeg) {
        return (latDeg - this.originLat) * 111195.0;
    }

    public RouteBand(double[][] routePoints) {
        // Needs a non-null array of at least two points; points are [latitude, longitude].
        if (routePoints != null && routePoints.length >= 2 && !Double.isInfinite(100.0) && !Double.isNaN(100.0)) {
            int count = routePoints.length;

            for (int index = 0; index < count; ++index) {
                double[] point = routePoints[index];
                // Any null or wrong-length point, non-finite value, latitude beyond 85 degrees
                // either way or longitude beyond 180 rejects the whole route.
                if (point == null || point.length != 2 || Double.isInfinite(point[0]) || Double.isNaN(point[0]) || Double.isInfinite(point[1]) || Double.isNaN(point[1]) || Math.abs(point[0]) > 85.0 || Math.abs(point[1]) > 180.0) {
                    throw new IllegalArgumentException("Invalid WGS84 route point");
                }
            }

            // The first point is the origin, and its latitude sets lonScale for the whole route.
            this.originLat = routePoints[0][0];
            this.originLon = routePoints[0][1];
            this.lonScale = Math.max(0.01, Math.cos(Math.toRadians(this.originLat)));
            this.bufferMeters = 100.0;
            this.maxDistanceSq = 10000.0;

            for (int segmentIndex = 1; segmentIndex < routePoints.length; ++segmentIndex) {
                double[] start = routePoints[segmentIndex - 1];
                double[] end = routePoints[segmentIndex];
                double[][] endpoints = new double[][]{start, end};
                int endpointIndex = 0;

                for (int endpointCount = endpoints.length; endpointIndex < endpointCount; ++endpointIndex) {
                    double[] endpoint = endpoints[endpointIndex];
                    if (endpoint.length != 2 || Double.isInfinite(endpoint[0]) || Double.isNaN(endpoint[0]) || Double.isInfinite(endpoint[1]) || Double.isNaN(endpoint[1]) || Math.abs(endpoint[0]) > 85.0 || Math.abs(endpoint[1]) > 180.0) {
                        throw new IllegalArgumentException("Invalid WGS84 route point");
                    }
                }

                // Each segment is stored as [x1, y1, x2, y2] in metres east and north of the
                // origin.
                double[] segment = new double[]{this.lonToMeters(start[1]), this.latToMeters(start[0]), this.lonToMeters(end[1]), this.latToMeters(end[0])};
                this.segments.add(segment);

                // Example: x from 0 to 300 grown by 100 m spans -100 to 400, which is cells -1 to
                // 1.
                int minCellX = toCell(Math.min(segment[0], segment[2]) - this.bufferMeters);
                int maxCellX = toCell(Math.max(segment[0], segment[2]) + this.bufferMeters);
                int minCellY = toCell(Math.min(segment[1], segment[3]) - this.bufferMeters);
                int maxCellY = toCell(Math.max(segment[1], segment[3]) + this.bufferMeters);
                long cellSpan = (long) (maxCellX - minCellX + 1) * (maxCellY - minCellY + 1);

                // Segments spanning too many cells are checked on every query instead of indexed
                if (cellSpan > 256L) {
                    this.wideSegments.add(segment);
                } else {
                    for (int x = minCellX; x <= maxCellX; ++x) {
                        for (int y = minCellY; y <= maxCellY; ++y) {
                            // The operands are written in another order than in the lookups, but
                            // XOR is symmetric, so the keys match.
                            Long cellKey = (long) y & 4294967295L ^ (long) x << 32;

                            ((List) this.cellIndex.computeIfAbsent(cellKey, new KindFunction(9))).add(segment);
                        }
                    }
                }
            }
        } else {
            throw new IllegalArgumentException("Invalid route band");
        }
    }
}
