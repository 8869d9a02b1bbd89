/*
 * Notifies observers of spoken-progress changes on the main thread, at most once every 2000 ms
 * except at the final index. A task whose route is no longer active, or whose sequence no longer
 * matches routeState, does nothing.
 */
package app.navigation4;

import android.os.SystemClock;

import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

/** 更新播报进度。 */
public final class ProgressUpdateTask implements Runnable {
    public final int index;
    public final int sequence;
     public final NavigationForegroundService service;
     public final int total;
     public final ZallenoRoute route;

     public ProgressUpdateTask(NavigationForegroundService service, ZallenoRoute route, int sequence, int index,
                              int total) {
        this. service = service;
        this.route = route;
        this.sequence = sequence;
        this.index = index;
        this.total = total;
    }

    @Override
    public final void run() {
        NavigationForegroundService self = service; ZallenoRoute route = this.route; int seq = sequence;
        int index = this.index; int total = this.total;
        if (!self.navigating || self.destroyed || self.activeRoute != route
                || !self.routeState.matches(seq)) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // For example, if the last update was at 10,000 ms and now is 11,500, index 3 of 7 is
        // skipped while index 7 of 7 still notifies. lastRouteCheckTime is incremented as a change
        // counter.
        if (index == total || now - self.lastRecalcTime >= 2000) {
            self.lastRecalcTime = now;
            self.lastRouteCheckTime++;
            self.notifyObservers();
        }
    }
}
