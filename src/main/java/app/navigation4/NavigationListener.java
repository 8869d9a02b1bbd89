/*
 * Declares the callbacks a navigation session delivers: reset, device error, route match, location
 * summary, service failure and stop.
 */
package app.navigation4;

import app.guidance.RouteSummary;
import app.maps.core.ServiceException;
import app.route2.RouteResult;

/** Receives navigation state changes. */
public interface NavigationListener {
    void onReset();

    void onDeviceError(String trackId);

    void onMatched(RouteResult trackId);

    void onLocationUpdate(RouteSummary trackId);

    void onResponse(ServiceException trackId);

    void onStop();
}
