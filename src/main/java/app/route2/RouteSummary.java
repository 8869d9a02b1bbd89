/*
 * One parsed route: total distance, time, path points and steps, copied into unmodifiable lists so
 * later changes to the caller's lists do not show.
 */
package app.route2;

import app.geo2.LatLng2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RouteSummary {
    public final double distance;
    public final long time;
    public final List<LatLng2> path;
    public final List<RouteStep> steps;

    public RouteSummary(double distance, long time, ArrayList<LatLng2> arrayList, ArrayList<RouteStep> arrayList2) {
        this.distance = distance;
        this.time = time;
        this.path = Collections.unmodifiableList(new ArrayList(arrayList));
        this.steps = Collections.unmodifiableList(new ArrayList(arrayList2));
    }
}
