/*
 * Pairs a route summary with its steps, each wrapped in order in a RouteStepView, in an
 * unmodifiable list.
 */
package app.route2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RouteDetails {
    public final RouteSummary summary;
    public final List<RouteStepView> steps;

    public RouteDetails(RouteSummary routeSummary) {
        this.summary = routeSummary;
        ArrayList arrayList = new ArrayList();
        for (RouteStep routeStep : routeSummary.steps) {
            arrayList.add(new RouteStepView(routeStep));
        }
        this.steps = Collections.unmodifiableList(arrayList);
    }
}
