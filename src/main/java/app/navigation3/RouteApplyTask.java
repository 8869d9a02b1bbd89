/*
 * Applies a fetched route on the main handler, but only while the navigator is alive and the
 * request id is still current. It cancels the pending timeout first. A reroute that no longer fits
 * the vehicle's position is requested again instead of being applied. Otherwise the route and
 * destination are stored, a reroute during navigation bumps the version and resets the engine, and
 * the listener is told.
 */
package app.navigation3;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.MapRouteUtils;
import cn.zalleno.mapsdk.internal.MapUtils;

public final class RouteApplyTask implements Runnable {
    public final Navigator navigator;
    public final long generation;
    public final boolean reroute;
    public final ZallenoLatLng origin;
    public final ZallenoRoute route;
    public final ZallenoLatLng destination;

    @Override
    public final void run() {
        Navigator n = navigator;
        long g = generation;
        boolean r = reroute;
        ZallenoLatLng o = origin;
        ZallenoRoute rt = route;
        ZallenoLatLng d = destination;
        // A stale request id is ignored, so a late response never replaces a newer route.
        if (!n.destroyed && g == n.requestId) {
            n.mainHandler.removeCallbacks(n.timeoutTask);
            // The vehicle moved away from the requested origin and off the new route: request again
            if (r && n.navigating && n.lastSample != null
                    && MapUtils.haversineDistance(o, n.lastSample.getLocation()) > 80.0
                    && MapRouteUtils.distanceToRoute(rt, n.lastSample.getLocation())
                    > Math.max(25.0, n.lastSample.getAccuracyMeters() * 1.5)) {
                n.calculating = false;
                if (System.currentTimeMillis() - n.lastSample.getRecordedAtMillis() < 3_000L) {
                    n.requestRoute(n.lastSample.getLocation(), d,
                            n.lastSample.hasBearing() && n.lastSample.hasSpeed()
                                    && n.lastSample.getSpeedMetersPerSecond() >= 1.2f
                                    ? n.lastSample.getBearingDegrees() : null,
                            true);
                }
                return;
            }
            n.calculating = false;
            n.roadClosed = false;
            n.route = rt;
            n.destination = d;
            // Only a reroute while navigating bumps navVersion, which makes queued location and
            // error tasks stale and forces the engine rebuild.
            if (r && n.navigating) {
                n.lastRequest = null;
                n.initialPlan = null;
                n.matchedPlan = null;
                n.navVersion++;
                n.routeChanged = true;
                n.navEngine.resetForNewRoute();
                n.dispatchStateUpdate();
            }
            // Checked again after dispatchStateUpdate, so the listener is not told of a route once
            // the navigator is destroyed or a newer request has begun.
            if (!n.destroyed && g == n.requestId) {
                n.listener.onRouteChanged(rt);
            }
        }
    }

    public RouteApplyTask(Navigator navigator, long generation, boolean reroute, ZallenoLatLng origin,
                          ZallenoRoute route, ZallenoLatLng destination) {
        this.navigator = navigator;
        this.generation = generation;
        this.reroute = reroute;
        this.origin = origin;
        this.route = route;
        this.destination = destination;
    }
}
