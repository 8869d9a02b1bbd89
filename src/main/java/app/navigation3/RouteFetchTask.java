/*
 * Fetches a route through a RouteProvider on the calling thread and hands the outcome to the
 * navigator's main handler. The generation and reroute flag travel unchanged into the posted task,
 * so the main-thread side can discard results from superseded requests. The origin is passed along
 * as well, so RouteApplyTask can check how far the vehicle has moved since the request.
 */
package app.navigation3;

import android.os.Handler;

import app.delivery.ui.JourneySessionFactory;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.MapUtils;

import java.util.Objects;

/**
 * Background route request. The first route must pass validation, and with alternatives a second
 * request without bearing competes through pickBetterRoute. Success posts RouteApplyTask; any
 * failure posts a JourneySessionFactory kind 12.
 */
public final class RouteFetchTask implements Runnable {
    public final Navigator navigator;
    public final RouteProvider provider;
    public final ZallenoLatLng origin;
    public final ZallenoLatLng destination;
    public final Float bearing;
    public final boolean alternatives;
    public final int bias;
    public final long generation;
    public final boolean reroute;

    @Override
    public final void run() {
        ZallenoRoute chosen;
        RouteProvider rp = provider;
        ZallenoLatLng o = origin;
        ZallenoLatLng d = destination;
        Float b = bearing;
        boolean groundTruth = alternatives;
        int tone = bias;
        long g = generation;
        boolean flag = reroute;
        Navigator n = navigator;
        Handler h = n.mainHandler;
        try {
            // The bearing, which may be null, goes only to the first request; the alternative is
            // always requested without one.
            ZallenoRoute first = rp.planRoute(o, d, b);
            // A null or malformed first route throws here, and the outer catch reports it as a
            // failure.
            Objects.requireNonNull(first);
            NavigationEngine.validateRoute(first, d);
            chosen = first;
            if (groundTruth) {
                // A failed alternative keeps the first route unless the thread was interrupted
                try {
                    ZallenoRoute second = rp.planRoute(o, d, null);
                    Objects.requireNonNull(second);
                    NavigationEngine.validateRoute(second, d);
                    // The bearing and bias value are passed along, so pickBetterRoute compares the
                    // two routes using the same heading the first request used.
                    chosen = MapUtils.pickBetterRoute(first, second, b, tone);
                } catch (Exception e) {
                    // An interruption is rethrown, so the outer catch reports failure instead of
                    // posting the first route; any other failure of the second request is
                    // swallowed.
                    if (Thread.currentThread().isInterrupted() || e instanceof InterruptedException) {
                        throw e;
                    }
                }
            }
            h.post(new RouteApplyTask(n, g, flag, o, chosen, d));
        } catch (Exception e) {
            // This catch covers provider errors, validation errors and rethrown interruptions
            // alike, all carrying the same generation.
            h.post(new JourneySessionFactory(n, g, e, 12));
        }
    }

    public RouteFetchTask(Navigator navigator, RouteProvider provider, ZallenoLatLng origin, ZallenoLatLng destination,
                          Float bearing, boolean alternatives, int bias, long generation, boolean reroute) {
        this.navigator = navigator;
        this.provider = provider;
        this.origin = origin;
        this.destination = destination;
        this.bearing = bearing;
        this.alternatives = alternatives;
        this.bias = bias;
        this.generation = generation;
        this.reroute = reroute;
    }
}
