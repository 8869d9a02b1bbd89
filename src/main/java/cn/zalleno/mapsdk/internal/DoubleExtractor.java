/*
 * Reads a numeric key from one of several entry types, with fieldIndex, set once, choosing the
 * type and field. Each case casts the entry, so an entry of another type throws
 * ClassCastException.
 */
package cn.zalleno.mapsdk.internal;

import java.util.function.ToDoubleFunction;

import org.maplibre.geojson.Feature;

public final class DoubleExtractor implements ToDoubleFunction {

    public final int fieldIndex;

    public DoubleExtractor(int fieldIndex) {
        this.fieldIndex = fieldIndex;
    }

    @Override
    public double applyAsDouble(Object entry) {
        switch (fieldIndex) {
            case 0:
                return ((SearchNode) entry).cost;
            case 1:
                return ((GraphEdge) entry).cost;
            case 2:
                return ((GraphEdge) entry).cost;
            case 3:
                return ((TrackPoint2) entry).weight;
            case 4:
                {
                    Feature feature = (Feature) entry;
                    // Features without a roadMinZoom property are ranked as zoom 14.0.
                    return feature.hasProperty("roadMinZoom") ? feature.getNumberProperty("roadMinZoom").doubleValue()
                            : 14.0;
                }
            case 5:
                return ((RouteWithCost) entry).score;
            case 6:
                return ((RouteWithCost) entry).score;
            case 7:
                return ((LabelCandidate) entry).rank;
            case 8:
                return ((double[]) entry)[0];
            case 9:
                // A non-numeric string throws NumberFormatException, and null throws
                // NullPointerException.
                return Double.parseDouble((String) entry);
            case 10:
                return ((app.map3.Tile) entry).centerDistanceSq;
            case 11:
                return ((app.map3.Tile) entry).centerDistanceSq;
            case 12:
                return ((app.guidance.RouteProjection) entry).timeAlong;
            // Any index outside 0–12 reads the projection's distance along the route.
            default:
                return ((app.guidance.RouteProjection) entry).distanceAlong;
        }
    }
}
