/*
 * Turns each summary in a route response into RouteDetails, in order, and keeps the query that
 * produced them.
 */
package app.route2;

import offline.RouteQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RouteResult {
    public final List<RouteDetails> routes;
    public final RouteQuery request;

    public RouteResult(RouteResponse routeResponse, RouteQuery query) {
        this.request = query;
        ArrayList arrayList = new ArrayList();
        for (RouteSummary routeSummary : routeResponse.routes) {
            arrayList.add(new RouteDetails(routeSummary));
        }
        this.routes = Collections.unmodifiableList(arrayList);
    }
}
