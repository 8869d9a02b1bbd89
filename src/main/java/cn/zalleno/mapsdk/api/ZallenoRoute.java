package cn.zalleno.mapsdk.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A planned route: its geometry, steps, length and duration. The optional drive shape holds one
 * moving time and one entry delay per geometry segment; junction indices mark geometry points.
 */
public final class ZallenoRoute {
    private final List<ZallenoLatLng> geometry;
    private final List<ZallenoRouteStep> steps;
    private final double distanceMeters;
    private final long durationSeconds;
    private final List<Double> movingSeconds;
    private final List<Double> entryDelays;
    private final List<Integer> junctionIndices;
    private final String routingRevision;

    public ZallenoRoute(List<ZallenoLatLng> geometry, List<ZallenoRouteStep> steps, double distanceMeters, long durationSeconds) {
        this(geometry, steps, distanceMeters, durationSeconds, null, null, null);
    }

    public ZallenoRoute(List<ZallenoLatLng> geometry, List<ZallenoRouteStep> steps, double distanceMeters, long durationSeconds,
                        List<Double> movingSeconds, List<Double> entryDelays, List<Integer> junctionIndices) {
        this(geometry, steps, distanceMeters, durationSeconds, movingSeconds, entryDelays, junctionIndices, "");
    }

    private ZallenoRoute(List<ZallenoLatLng> geometry, List<ZallenoRouteStep> steps, double distanceMeters, long durationSeconds,
                         List<Double> movingSeconds, List<Double> entryDelays, List<Integer> junctionIndices, String routingRevision) {
        this.geometry = copy(geometry);
        this.steps = copy(steps);
        this.distanceMeters = distanceMeters;
        this.durationSeconds = durationSeconds;
        this.movingSeconds = copy(movingSeconds);
        this.entryDelays = copy(entryDelays);
        this.junctionIndices = copy(junctionIndices);
        this.routingRevision = routingRevision == null ? "" : routingRevision;
    }

    private static <T> List<T> copy(List<T> list) {
        return list == null || list.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(list));
    }

    public List<ZallenoLatLng> getGeometry() { return geometry; }
    public List<ZallenoRouteStep> getSteps() { return steps; }
    public double getDistanceMeters() { return distanceMeters; }
    public long getDurationSeconds() { return durationSeconds; }
    public List<Double> getMovingSeconds() { return movingSeconds; }
    public List<Double> getEntryDelays() { return entryDelays; }
    public List<Integer> getJunctionIndices() { return junctionIndices; }
    /** The routing data revision the route was planned on, or empty. */
    public String getRoutingRevision() { return routingRevision; }

    public ZallenoRoute withRoutingRevision(String revision) {
        return new ZallenoRoute(geometry, steps, distanceMeters, durationSeconds, movingSeconds, entryDelays, junctionIndices, revision);
    }

    /**
     * Seconds left from a point on segment segmentIndex, with fraction of that segment still
     * ahead. With a drive shape it sums the rest of the segment's moving time and every later
     * segment's entry delay and moving time; without one it scales the duration by distance.
     */
    public long remainingSeconds(int segmentIndex, double fraction, double remainingMeters) {
        int segments = geometry.size() - 1;
        if (segments > 0 && movingSeconds.size() == segments && entryDelays.size() == segments
                && segmentIndex >= 0 && segmentIndex < segments) {
            double seconds = Math.max(0.0, Math.min(1.0, fraction)) * movingSeconds.get(segmentIndex);
            for (int i = segmentIndex + 1; i < segments; i++) seconds += entryDelays.get(i) + movingSeconds.get(i);
            return Math.round(seconds);
        }
        if (distanceMeters <= 0) return 0;
        return Math.round(durationSeconds * Math.max(0.0, remainingMeters) / distanceMeters);
    }
}
