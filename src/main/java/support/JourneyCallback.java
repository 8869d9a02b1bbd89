package support;

import app.navigation3.RouteProvider;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;

/**
 * The route provider a journey holds between startJourney and prepareRoute, which installs the
 * real one. A request in between fails, and the navigator reports it as a route error.
 */
public final class JourneyCallback implements RouteProvider {
    public final int kind;

    public JourneyCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public ZallenoRoute planRoute(ZallenoLatLng start, ZallenoLatLng destination, Float bearing) {
        throw new IllegalStateException("Prepare the route before planning");
    }
}
