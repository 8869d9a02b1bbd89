/*
 * Requests a route on a worker thread and passes the result to the UI thread as a RouteTask of
 * kind 5, tagged with the request id and the fallback profile. A RuntimeException from the request
 * still leads to a post, with a null route. The only case that posts nothing is a thread
 * interrupted by the time the request returns.
 */
package app.navigation2;

import app.guidance.WeightMode;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.LocalRecordStore;

// 路线请求任务，处理路线请求相关的异步任务
public final class RouteRequestTask implements Runnable {
    public final NavigationFragment owner;
    public final LocalRecordStore routeClient;
    public final ZallenoLatLng origin;
    public final ZallenoLatLng destination;
    public final Float toleranceMeters;
    public final WeightMode profileType;
    public final ZallenoLatLng via;
    public final Long departureTime;
    /**
     * Carried unchanged into the posted RouteTask along with the fallback profile.
     */
    public final int requestId;
    public final WeightMode fallbackProfile;

    public RouteRequestTask(NavigationFragment owner, LocalRecordStore routeClient, ZallenoLatLng origin, ZallenoLatLng destination, Float toleranceMeters, WeightMode profileType, ZallenoLatLng via, Long departureTime, int requestId, WeightMode fallbackProfile) {
        this.owner = owner;
        this.routeClient = routeClient;
        this.origin = origin;
        this.destination = destination;
        this.toleranceMeters = toleranceMeters;
        this.profileType = profileType;
        this.via = via;
        this.departureTime = departureTime;
        this.requestId = requestId;
        this.fallbackProfile = fallbackProfile;
    }

    @Override
    public final void run() {
        NavigationFragment mapFragment = this.owner;
        ZallenoRoute route = null;
        try {
            // The profile is sent as its enum name, so renaming a WeightMode constant changes what
            // the route client receives.
            route = this.routeClient.requestRoute(
                    this.origin,
                    this.destination,
                    this.toleranceMeters,
                    this.profileType.name(),
                    this.via,
                    this.departureTime,
                    5000L);
        } catch (RuntimeException runtimeException) {
            // 请求失败时回传空路线
        }
        // When the thread is interrupted, the result, even a successful one, is dropped and
        // nothing reaches the UI handler.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        mapFragment.uiHandler.post(new RouteTask(mapFragment, this.requestId, this.fallbackProfile, route, 5));
    }
}
