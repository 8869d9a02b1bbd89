/*
 * Runnable posted to the service's handlers, with kind choosing the action. Kinds 0 and 1
 * reschedule the route and progress refreshes, 2 loads traffic, 3 finishes at the destination and
 * 4 switches to offline or fails. Any other kind acts as the start timeout.
 */
package app.navigation4;

import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

public final class NavigationTask implements Runnable {
    public NavigationTask(NavigationForegroundService nav, int kind) {
        this.service = nav; this.kind = kind;
    }
    @Override
    public final void run() {
        NavigationForegroundService nav = this.service;
        switch (this.kind) {
            case 0 -> nav.scheduleRouteRefresh();
            case 1 -> nav.scheduleProgressRefresh();
            case 2 -> nav.loadTraffic(false);
            case 3 -> nav.finishNavigation("已到达目的地");
            case 4 -> {
                // When an offline route is usable, the service goes offline and scheduleRunnable
                // runs again 1 s later; otherwise it fails with NAVIGATION_AUTHORIZATION.
                if (nav.canUseOfflineRoute()) {
                    nav.markOffline(); nav.notifyObservers();
                    nav.mainHandler.postDelayed(nav.scheduleRunnable, 1_000L);
                } else nav.fail("NAVIGATION_AUTHORIZATION", "导航授权已到期，请联网重新验证");
            }
            // Fails only while a start is still pending, so this is a no-op once the start has
            // completed.
            default -> { if (nav.pendingStart) nav.fail("NAVIGATION_START_TIMEOUT", "导航启动超时，请检查网络后重试"); }
        }
    }
    public final NavigationForegroundService service;
    public final int kind;
}
