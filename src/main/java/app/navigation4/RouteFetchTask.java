/*
 * Requests an online route from the sample's location and posts the outcome to the service's main
 * handler. Success posts an OnlineCheckTask and any exception posts a NavigationTrackTask. The
 * journey id and sequence pass through unchanged so those tasks can discard stale results.
 */
package app.navigation4;

import android.os.Handler;

import app.navigation3.NavigationEngine;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.LocalRecordStore;
import cn.zalleno.mapsdk.internal.NavigationTrackTask;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

/** 从当前定位请求联网路线，并把结果交回主线程核对。 */
public final class RouteFetchTask implements Runnable {
    public final NavigationForegroundService service;
    public final ZallenoRoute previousRoute;
    public final LocalRecordStore router;
    public final long requestId;
    public final ZallenoLocationSample sample;
    public final long sequence;
    public final ZallenoLatLng destination;
    public final String policy;
    public final Long entranceRoadId;
    public final Float heading;

     public RouteFetchTask(NavigationForegroundService service, LocalRecordStore router, ZallenoLocationSample sample,
                            ZallenoLatLng destination, Float heading, String policy, Long entranceRoadId, ZallenoRoute previousRoute,
                            long requestId, long sequence) {
        this.service = service;
        this.router = router;
        this.sample = sample;
        this.destination = destination;
        this.heading = heading;
        this.policy = policy;
        this.entranceRoadId = entranceRoadId;
        this.previousRoute = previousRoute;
        this.requestId = requestId;
        this.sequence = sequence;
    }

    @Override
    public final void run() {
        LocalRecordStore router = this.router;
        ZallenoLocationSample sample = this.sample;
        ZallenoLatLng destination = this.destination;
        Float heading = this.heading;
        String policy = this.policy;
        Long entrance = this.entranceRoadId;
        ZallenoRoute previous = this.previousRoute;
        long id = this.requestId;
        long seq = this.sequence;
        NavigationForegroundService self = this.service;
        Handler handler = self.mainHandler;
        Exception error;
        try {
            ZallenoLatLng location = sample.getLocation();
            // No via point is sent.
            ZallenoRoute route = router.requestRoute(location, destination, heading, policy,
                    null, entrance, 5000L);
            // Failed validation ends in the same catch as a network error.
            NavigationEngine.validateRoute(route, destination);
            // The comparison with the previous route becomes OnlineCheckTask's keepProgress flag.
            boolean unchanged = RouteCache.isSameRoute(previous, route);
            handler.post(new OnlineCheckTask(self, id, seq, previous, sample, route, unchanged));
        } catch (Exception failure) {
            error = failure;
            handler.post(new NavigationTrackTask(self, id, seq, previous, error));
        }
    }
}
