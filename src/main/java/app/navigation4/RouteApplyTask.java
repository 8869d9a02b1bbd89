/*
 * Applies a route-analysis result on the main thread, but only while the same route is active and
 * routeState still matches the index, which serves as the sequence. It can reset retry state,
 * hands the steps to the navigator, stores and applies a supplied callback, and then notifies
 * observers.
 */
package app.navigation4;

import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.CueBuilder;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import java.util.ArrayList;
import java.util.List;

/** 在主线程把路线分析结果应用到当前路线。 */
public final class RouteApplyTask implements Runnable {
     public final ZallenoRoute route;
    public final NavigationForegroundService service;
     public final CueBuilder callback;
     public final List steps;
     public final int index;
     public final boolean resetProgress;

    public RouteApplyTask(NavigationForegroundService service, ZallenoRoute route, int index, boolean resetProgress,
                   ArrayList steps, CueBuilder callback) {
        this. service = service;
        this.route = route;
        this.index = index;
        this.resetProgress = resetProgress;
        this.steps = steps;
        this.callback = callback;
    }

    @Override
    public final void run() {
        NavigationForegroundService self = service; ZallenoRoute route = this.route; int seq = index;
        boolean recalibrate = resetProgress; List steps = this.steps; CueBuilder callback = this.callback;
        if (!self.navigating || self.destroyed || self.activeRoute != route
                || !self.routeState.matches(seq)) {
            return;
        }
        // This reset is the same one ProgressScheduleTask kind 0 applies to progressState, here
        // applied to routeState.
        if (recalibrate && self.routeState.matches(seq)) {
            self.routeState.paused = false;
            self.routeState.cancelled = true;
            self.routeState.retryCount = 0;
        }
        // An empty step list leaves the navigator's roads as they were.
        if (!steps.isEmpty()) {
            self.navigator.setRoads(steps);
        }
        // Only with a callback is the route stored as pending and applyPendingRouteResult called.
        if (callback != null) {
            self.pendingRoute = route;
            self.pendingRouteResult = callback;
            self.applyPendingRouteResult();
        }
        self.lastRouteCheckTime++;
        self.notifyObservers();
    }
}
