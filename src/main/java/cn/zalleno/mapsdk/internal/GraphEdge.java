/*
 * Checks the geometry, cost and duration before any field is assigned, so a rejected edge is never
 * half built, and the checks throw IllegalArgumentException. A null geometry list throws
 * NullPointerException at the size check. roadClass and the node ids are stored without checks.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Immutable graph edge with its geometry. */
public final class GraphEdge {

    public final long id;
    public final long fromNode;
    public final long toNode;
    /**
     * Kept apart from durationSeconds, and both are checked to be finite and not negative.
     */
    public final double cost;
    public final double durationSeconds;
    public final List<ZallenoLatLng> points;
    public final String roadClass;

    public GraphEdge(long id, long fromNode, long toNode, double cost, double durationSeconds,
                     ArrayList<ZallenoLatLng> geometry, String roadClass) {
        // Needs at least two points and a finite, non-negative cost and duration. Zero is
        // allowed.
        if (geometry.size() < 2 || Double.isInfinite(cost) || Double.isNaN(cost)
                || cost < 0 || Double.isInfinite(durationSeconds) || Double.isNaN(durationSeconds) || durationSeconds < 0) {
            throw new IllegalArgumentException("Invalid graph edge");
        }
        // Each point must be non-null and finite, with latitude within ±85 and longitude within
        // ±180; latitude 85.5 is rejected, while -85.0 is accepted.
        for (ZallenoLatLng point : geometry) {
            if (point == null || Double.isInfinite(point.getLatitude()) || Double.isNaN(point.getLatitude())
                    || Double.isInfinite(point.getLongitude()) || Double.isNaN(point.getLongitude())
                    || Math.abs(point.getLatitude()) > 85.0 || Math.abs(point.getLongitude()) > 180.0) {
                throw new IllegalArgumentException("Invalid graph coordinate");
            }
        }
        this.id = id;
        this.fromNode = fromNode;
        this.toNode = toNode;
        this.cost = cost;
        this.durationSeconds = durationSeconds;
        // The copy means later changes to the caller's list do not reach the edge, and the
        // unmodifiable wrapper stops changes through points.
        this.points = Collections.unmodifiableList(new ArrayList<>(geometry));
        this.roadClass = roadClass;
    }
}
