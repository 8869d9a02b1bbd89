/*
 * Measures how junction-heavy each stretch of a route is. Candidate distances along the route, in
 * metres, come from route junction indices and significant guidance steps, and optionally from
 * road geometry where several loaded roads meet near the route. The constructor filters and sorts
 * them into junctionDistances; countJunctions counts them in a range by binary search, and
 * classify uses those counts to pick DENSE, SIMPLE or BALANCED for a position. Instances are
 * immutable once built.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoad;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import app.navigation2.RouteMath;

public final class RouteComplexity {
    public final double length;
    public final double[] junctionDistances;
    /**
     * Only when true may classify return SIMPLE.
     */
    public final boolean allowSimplify;
    public final boolean urban;
    /**
     * Accepted junctions must be at least this far apart; closer ones are dropped.
     */
    private static final double MAJOR_MIN_SPACING = 35.0;
    /**
     * Junctions within this distance of either route end are ignored.
     */
    private static final double MAJOR_MARGIN = 30.0;

    public RouteComplexity(
            double length,
            ArrayList<Double> candidates,
            boolean localRoadSource,
            boolean urban
    ) {
        this.length = length;
        allowSimplify = localRoadSource;
        this.urban = urban;
        // A sorted copy leaves the caller's list untouched and lets spacing be checked in
        // ascending order.
        ArrayList<Double> sorted = new ArrayList<>(candidates);
        Collections.sort(sorted);
        ArrayList<Double> accepted = new ArrayList<>();
        for (double value : sorted) {
            // Non-finite values and values inside the end margins are dropped, e.g. with length
            // 500 the values 20 and 480 are dropped and 100 passes.
            if (Double.isInfinite(value)
                    || Double.isNaN(value)
                    || value <= MAJOR_MARGIN
                    || value >= length - MAJOR_MARGIN) {
                continue;
            }
            // The first surviving value is always accepted; later ones must lie at least 35 m past
            // the value RouteMath.fromEnd picks from the accepted list.
            if (accepted.isEmpty()
                    || value - (Double) RouteMath.fromEnd(accepted, 1)
                    >= MAJOR_MIN_SPACING) {
                accepted.add(value);
            }
        }
        // The values are already ascending, which the binary search in countJunctions relies on.
        junctionDistances = new double[accepted.size()];
        for (int index = 0; index < junctionDistances.length; index++) {
            junctionDistances[index] = accepted.get(index);
        }
    }

    /**
     * Extends the route's own candidates with junctions found in loaded roads: road vertices
     * shared by at least two roads and leaving in at least three distinct directions are projected
     * onto the nearest route segment, and if that lies within 2.1 m the route distance at the
     * projection becomes a candidate.
     */
    public static RouteComplexity fromRoadsAndRoute(
            ZallenoRoute route,
            java.util.ArrayList<ZallenoRoad> loadedRoads,
            boolean localRoadSource,
            boolean urban
    ) {
        double[] cumulative = cumulativeDistances(route);
        ArrayList<Double> candidates = collectJunctionDistances(route, cumulative);
        List<ZallenoLatLng> geometry = route.getGeometry();
        HashMap<String, LocationBucket> nodes = new HashMap<>();
        for (ZallenoRoad road : loadedRoads) {
            // Isolated roads are always skipped, and outside urban mode so are roads that do not
            // allow cars.
            if (road.isIsolated() || !urban && !road.allowsCars()) continue;
            java.util.List<ZallenoLatLng> points = road.getPoints();
            for (int index = 0; index < points.size(); index++) {
                ZallenoLatLng point = points.get(index);
                // Vertices are keyed by coordinates rounded to 1e-7 degrees, so points of
                // different roads at the same spot share one bucket.
                String key =
                        Math.round(point.getLatitude() * 1e7d)
                                + ":"
                                + Math.round(point.getLongitude() * 1e7d);
                LocationBucket node =
                        nodes.computeIfAbsent(key, ignored -> new LocationBucket(point));
                // uniqueItems collects the ids of roads meeting at this point, while items
                // collects the distinct outgoing bearings.
                node.uniqueItems.add(road.getId());
                // Both directions along the road are tried, so a mid-road vertex can give two
                // bearings and an end vertex at most one.
                for (int direction : new int[] {-1, 1}) {
                    // Skip neighbours closer than 6 m so the bearing is stable.
                    int cursor = index + direction;
                    while (cursor >= 0
                            && cursor < points.size()
                            && MapUtils.haversineDistance(
                                    point,
                                    points.get(cursor)) < 6d) {
                        cursor += direction;
                    }
                    // No neighbour at least 6 m away in this direction, so no bearing is recorded.
                    if (cursor < 0 || cursor >= points.size()) continue;
                    double bearing = MapRouteUtils.bearingBetween(point, points.get(cursor));
                    boolean repeated = false;
                    // A bearing closer than 18 to an existing one by angleDifference counts as the
                    // same arm and is not added again.
                    for (double existing : (ArrayList<Double>) node.items) {
                        if (MapRouteUtils.angleDifference(
                                existing,
                                bearing) < 18d) {
                            repeated = true;
                            break;
                        }
                    }
                    if (!repeated) {
                        node.items.add(bearing);
                    }
                }
            }
        }
        // Grid index over route segments: cells 0.002 degrees wide in each axis map to the indices
        // of segments passing near them.
        HashMap<String, java.util.Set<Integer>> spatialIndex = new HashMap<>();
        for (int index = 1; index < geometry.size(); index++) {
            double start = cumulative[index - 1];
            double end = cumulative[index];
            // Each segment is sampled about every 100 m, at least at both ends; a 250 m segment
            // gets ceil(2.5) = 3 steps, so 4 sample points.
            int samples =
                    Math.max(
                            1,
                            (int) Math.ceil((end - start) / 100d));
            for (int step = 0; step <= samples; step++) {
                double ratio = step / (double) samples;
                ZallenoLatLng from = geometry.get(index - 1);
                ZallenoLatLng to = geometry.get(index);
                double longitude =
                        from.getLongitude()
                                + (to.getLongitude() - from.getLongitude()) * ratio;
                double latitude =
                        from.getLatitude()
                                + (to.getLatitude() - from.getLatitude()) * ratio;
                int baseX = (int) Math.floor(longitude / 0.002d);
                int baseY = (int) Math.floor(latitude / 0.002d);
                // Each sample also registers its eight neighbouring cells, so looking up only the
                // node's own cell still finds segments just across a cell border.
                for (int xOffset = -1; xOffset <= 1; xOffset++) {
                    for (int yOffset = -1; yOffset <= 1; yOffset++) {
                        spatialIndex.computeIfAbsent(
                                        baseX
                                                + xOffset
                                                + ":"
                                                + (baseY + yOffset),
                                        ignored ->
                                                new java.util.HashSet<>())
                                .add(index);
                    }
                }
            }
        }
        for (LocationBucket node : nodes.values()) {
            // A node counts only if at least two roads meet there and it has at least three
            // distinct arms.
            if (node.uniqueItems.size() < 2 || node.items.size() < 3) continue;
            ZallenoLatLng anchor = node.location;
            // Local flat projection: about 111195 m per degree of latitude, scaled by the cosine
            // of the latitude for longitude.
            double longitudeScale =
                    111_195d
                            * Math.cos(
                                    Math.toRadians(
                                            anchor.getLatitude()));
            // Only segments closer than 2.1 m can win; bestDistance stays -1 when none do, and the
            // node then adds nothing.
            double best = 2.1d;
            double bestDistance = -1d;
            int baseX = (int) Math.floor(anchor.getLongitude() / 0.002d);
            int baseY = (int) Math.floor(anchor.getLatitude() / 0.002d);
            for (int segment : spatialIndex.getOrDefault(
                    baseX + ":" + baseY,
                    Collections.emptySet())) {
                ZallenoLatLng from = geometry.get(segment - 1);
                ZallenoLatLng to = geometry.get(segment);
                double relativeX =
                        RouteMath.longitudeScaled(
                                anchor,
                                from.getLongitude(),
                                longitudeScale);
                double relativeY = (from.getLatitude() - anchor.getLatitude()) * 111_195d;
                double segmentX =
                        RouteMath.longitudeScaled(
                                from,
                                to.getLongitude(),
                                longitudeScale);
                double segmentY = (to.getLatitude() - from.getLatitude()) * 111_195d;
                // The 0.001 floor avoids dividing by zero on a segment whose two points coincide.
                double lengthSquared =
                        Math.max(
                                0.001d,
                                segmentX * segmentX + segmentY * segmentY);
                // Clamped projection parameter of the node onto the segment, 0 at from and 1 at
                // to; the dot product is negated because relativeY is from minus the node.
                double ratio =
                        Math.max(
                                0d,
                                Math.min(
                                        1d,
                                        -(relativeX * segmentX
                                                + relativeY * segmentY)
                                                / lengthSquared));
                double distance =
                        Math.hypot(
                                relativeX + segmentX * ratio,
                                relativeY + segmentY * ratio);
                if (distance < best) {
                    best = distance;
                    // Route distance at the closest point, interpolated over the segment's span,
                    // e.g. ratio 0.5 between 100 and 160 gives 130.
                    bestDistance =
                            cumulative[segment - 1]
                                    + (cumulative[segment]
                                    - cumulative[segment - 1]) * ratio;
                }
            }
            if (bestDistance >= 0d) {
                candidates.add(bestDistance);
            }
        }
        // SIMPLE is allowed only with the local road source and at least one loaded road.
        return new RouteComplexity(
                cumulative.length == 0 ? 0d : cumulative[cumulative.length - 1],
                candidates,
                localRoadSource && !loadedRoads.isEmpty(),
                urban
        );
    }

    /**
     * Route-only variant that never allows SIMPLE, since allowSimplify is always false here.
     */
    public static RouteComplexity fromRoute(ZallenoRoute route, boolean urban) {
        double[] cumulative = cumulativeDistances(route);
        return new RouteComplexity(
                cumulative.length == 0 ? 0d : cumulative[cumulative.length - 1],
                collectJunctionDistances(route, cumulative),
                false,
                urban);
    }

    /**
     * Running haversine length at each geometry point: index 0 is 0 and the last entry is the
     * route length; an empty geometry gives an empty array.
     */
    public static double[] cumulativeDistances(ZallenoRoute route) {
        List<ZallenoLatLng> points = route.getGeometry();
        double[] result = new double[points.size()];
        for (int index = 1; index < result.length; index++) {
            result[index] =
                    result[index - 1]
                            + MapUtils.haversineDistance(
                            points.get(index - 1),
                            points.get(index));
        }
        return result;
    }

    public static ArrayList<Double> collectJunctionDistances(
            ZallenoRoute route,
            double[] cumulative
    ) {
        ArrayList<Double> candidates = new ArrayList<>();
        for (int index : route.getJunctionIndices()) {
            // Indices at either route end are excluded.
            if (index > 0 && index < cumulative.length - 1) {
                candidates.add(cumulative[index]);
            }
        }
        for (ZallenoRouteStep step : route.getSteps()) {
            int geometryIndex = step.getGeometryIndex();
            if (geometryIndex <= 0 || geometryIndex >= cumulative.length - 1) {
                continue;
            }
            String instruction = step.getInstruction();
            String action = GuidanceCodec.firstClause(instruction);
            // Since && binds tighter than ||, a step counts if it is an announced straight, or its
            // first clause starts with 直行通过, or it has a guidance code while being neither a
            // straight action, a 沿当前道路向 continuation nor an arrival containing 到达.
            boolean consequentialStep =
                    step.hasStraightClassification() && step.shouldAnnounceStraight()
                            || action.startsWith("直行通过")
                            || !GuidanceCodec.isStraightAction(action)
                            && !action.startsWith("沿当前道路向")
                            && GuidanceCodec.guidanceCode(action)
                            != null
                            && !action.contains("到达");
            if (!consequentialStep) continue;
            candidates.add(cumulative[geometryIndex]);
        }
        return candidates;
    }

    /**
     * Counts junctions d with startMeters <= d <= endMeters; an exact hit on the end is included
     * by the +1. With [100, 200, 300], range 100..200 gives 2 - 0 = 2 and range 150..250 gives 2 -
     * 1 = 1; a reversed range gives 0.
     */
    public final int countJunctions(double startMeters, double endMeters) {
        int first = Arrays.binarySearch(junctionDistances, startMeters);
        int lastExclusive = Arrays.binarySearch(junctionDistances, endMeters);
        if (first < 0) first = -first - 1;
        if (lastExclusive < 0) {
            lastExclusive = -lastExclusive - 1;
        } else {
            lastExclusive += 1;
        }
        return Math.max(0, lastExclusive - first);
    }

    public final DensityMode classify(double routeDistanceMeters) {
        // Non-finite positions and routes of zero length fall back to BALANCED.
        if (!Double.isFinite(routeDistanceMeters) || length <= 0d) {
            return DensityMode.BALANCED;
        }
        double position = Math.max(0d, Math.min(length, routeDistanceMeters));
        // Dense window: 100 m back and 400 m ahead in urban mode, 200 m and 650 m otherwise,
        // clipped to the route.
        double denseStart = Math.max(0d, position - (urban ? 100 : 200));
        double denseEnd = Math.min(length, position + (urban ? 400 : 650));
        int denseJunctionCount = countJunctions(denseStart, denseEnd);
        // Example: 3 junctions in a full 500 m urban window give 6 per km and DENSE, while 3 in a
        // 750 m window give 4.0 and fall through.
        double denseMeters = Math.max(1d, denseEnd - denseStart);
        // Junctions per kilometre in the window around the position.
        if (denseJunctionCount >= 3
                && denseJunctionCount * 1000 / denseMeters >= 4.5d) {
            return DensityMode.DENSE;
        }
        // Simple window: 300 m back and 1200 m ahead, needing at least 900 m after clipping and no
        // junction; 300 m behind with 500 m left gives 800 m, so SIMPLE is not returned.
        double simpleStart = Math.max(0d, position - 300d);
        double simpleEnd = Math.min(length, position + 1_200d);
        if (allowSimplify
                && simpleEnd - simpleStart >= 900d
                && countJunctions(simpleStart, simpleEnd) == 0) {
            return DensityMode.SIMPLE;
        }
        return DensityMode.BALANCED;
    }
}
