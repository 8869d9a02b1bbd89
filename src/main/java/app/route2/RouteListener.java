/*
 * Callbacks that receive route data with a status, 1000 on success.
 */
package app.route2;

public interface RouteListener {
    void onRouteResponse(RouteResponse response, int status);

    void onRouteResult(RouteResult result, int status);
}
