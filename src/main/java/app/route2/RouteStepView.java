/*
 * Read-only holder for one RouteStep, used by RouteDetails.
 */
package app.route2;

public final class RouteStepView {
    public final RouteStep step;

    public RouteStepView(RouteStep routeStep) {
        this.step = routeStep;
    }
}
