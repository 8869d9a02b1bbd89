/*
 * Runs on the main handler once RouteFetchTask has an online route, and decides whether to offer
 * that route to the navigator. It ignores results from another journey or from a stopped or
 * destroyed service, and it ignores superseded check revisions and results that follow a change of
 * active route. When a result is not ignored and the navigator adopts it, the task marks the
 * connection online, advances the check revision and notifies observers.
 */
package app.navigation4;

import android.os.SystemClock;

import app.navigation3.Navigator;

import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

/** 核对在线路线。 */
public final class OnlineCheckTask implements Runnable {
    public final long sequence;
     public final NavigationForegroundService service;
    public final ZallenoRoute onlineRoute;
    public final ZallenoLocationSample sample;
    public final long requestId;
    public final boolean keepProgress;
     public final ZallenoRoute selectedRoute;

     public OnlineCheckTask(NavigationForegroundService service, long requestId, long sequence, ZallenoRoute selectedRoute,
                     ZallenoLocationSample sample, ZallenoRoute onlineRoute, boolean keepProgress) {
        this. service = service;
        this.requestId = requestId;
        this.sequence = sequence;
        this.selectedRoute = selectedRoute;
        this.sample = sample;
        this.onlineRoute = onlineRoute;
        this.keepProgress = keepProgress;
    }

    @Override
    public final void run() {
        NavigationForegroundService self = service; long id = requestId; long seq = sequence; ZallenoRoute selected = selectedRoute; ZallenoLocationSample sample = this.sample;
        ZallenoRoute route = onlineRoute; boolean compatible = keepProgress;
        if (self.destroyed || !self.navigating || self.journeyEpoch != id) {
            return;
        }
        CheckState check = self.checkState;
        // A result matches only while a check is pending and its sequence equals the current
        // revision. The pending flag and preparingTask are cleared even when it does not match, so
        // a stale result still ends the outstanding check.
        boolean matched = check.pending && seq == check.revision;
        check.pending = false;
        self.preparingTask = null;
        if (!matched || self.activeRoute != selected) {
            return;
        }
        Navigator navigation = self.navigator;
        navigation.ensureActive();
        boolean adopted;
        // When the user chose the route, the selected route is offered in place of the online one
        // with compatible set to true, so it is kept.
        if (navigation.userRouteSet) {
            adopted = self.navigator.offerAlternativeRoute(selected, selected, sample, true);
        } else {
            adopted = self.navigator.offerAlternativeRoute(selected, route, sample, compatible);
        }
        // A declined offer changes nothing further; pending is already cleared, so a later check
        // can retry.
        if (!adopted) {
            self.notifier.logLifecycle(
                    "online-check", "接近路口、语音忙或定位变化，稍后重新核对");
            return;
        }
        CheckState cs = self.checkState;
        long now = SystemClock.elapsedRealtime();
        cs.forced = false; cs.lastCheckedAt = now;
        // Incrementing the revision makes any other result carrying the old sequence fail the
        // match.
        cs.state = ConnectionState.ONLINE; cs.revision++;
        self.offline = false;
        self.notifier.logLifecycle("online-check", compatible
                ? "联网核对一致，保留当前播报进度" : "联网路线有变化，保留当前选定路线和播报进度");
        self.notifyObservers();
    }
}
