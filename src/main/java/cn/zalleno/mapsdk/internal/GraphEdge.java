package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Immutable graph edge with its geometry. */
public final class GraphEdge {

    public final long startNode;
    public final long endNode;
    public final long id;
    public final double distance;
    public final double duration;
    public final List<ZallenoLatLng> geometry;
    public final String roadName;

    public GraphEdge(long startNode, long endNode, long id, double distance, double duration,
                     ArrayList<ZallenoLatLng> geometry, String roadName) {
        // Needs at least two points and a finite, non-negative distance and duration. Zero is
        // allowed.
        if (geometry.size() < 2 || Double.isInfinite(distance) || Double.isNaN(distance)
                || distance < 0 || Double.isInfinite(duration) || Double.isNaN(duration) || duration < 0) {
            throw new IllegalArgumentException("Invalid graph edge");
        }
        for (ZallenoLatLng point : geometry) {
            // Rejects null points, non-finite values, latitudes beyond ±85 and longitudes beyond
            // ±180.
            if (point == null || Double.isInfinite(point.getLatitude()) || Double.isNaN(point.getLatitude())
                    || Double.isInfinite(point.getLongitude()) || Double.isNaN(point.getLongitude())
                    || Math.abs(point.getLatitude()) > 85.0 || Math.abs(point.getLongitude()) > 180.0) {
                throw new IllegalArgumentException("Invalid graph coordinate");
            }
        }
        this.startNode = startNode;
        this.endNode = endNode;
        this.id = id;
        this.distance = distance;
        this.duration = duration;
        // A copy is taken, so later edits to the caller's list never reach this edge.
        this.geometry = Collections.unmodifiableList(new ArrayList<>(geometry));
        this.roadName = roadName;
    }
}
