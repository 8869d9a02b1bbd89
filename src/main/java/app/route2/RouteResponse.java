/*
 * Wraps one route summary as a single-element, unmodifiable route list.
 */
package app.route2;

import java.util.Collections;
import java.util.List;

public final class RouteResponse {
    public final List<RouteSummary> routes;

    public RouteResponse(RouteSummary routeSummary) {
        this.routes = Collections.singletonList(routeSummary);
    }
}
