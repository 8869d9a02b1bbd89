/*
 * Pairs a list of point lists with a threshold and the bounding box of the first list only; an
 * empty outer list gives an inverted, empty box.
 */
package cn.zalleno.mapsdk.internal;

import java.util.Collections;
import java.util.List;

public final class RouteBounds {
    public final BoundingBox bounds;
    public final double threshold;
    public final List points;

    public RouteBounds(List points, double threshold) {
        this.points = points;
        this.bounds = new BoundingBox((List) (points.isEmpty() ? Collections.emptyList() : (List) points.get(0)));
        this.threshold = threshold;
    }
}
