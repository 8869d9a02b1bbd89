/*
 * Holds a route span from startDistance to endDistance with its segments, exposed as a read-only
 * view of the passed list, so later changes to that list still show.
 */
package cn.zalleno.mapsdk.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RoutePath {
    public final double startDistance;
    public final double endDistance;
    public final List segments;

    public RoutePath(double startDistance, double endDistance, ArrayList segments) {
        this.startDistance = startDistance;
        this.endDistance = endDistance;
        this.segments = Collections.unmodifiableList(segments);
    }
}
