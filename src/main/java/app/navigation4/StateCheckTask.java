/*
 * Main-thread follow-up to NetworkWatcher events for the navigation service: kind 0 handles
 * network loss and other kinds handle availability.
 */
package app.navigation4;

import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

public final class StateCheckTask implements Runnable {
    public StateCheckTask(NetworkWatcher watcher, int kind) { this.watcher = watcher; this.kind = kind; }
    @Override
    public final void run() {
        switch (this.kind) {
            case 0 -> { // onLost: 无网络时切换为离线状态
                // Connectivity is rechecked because losing one network may leave another
                // connected; nothing happens after destroy or outside navigation.
                NavigationForegroundService service = (NavigationForegroundService) this.watcher.target; if (service.navigating && !service.destroyed && !service.hasInternet()) { service.markOffline(); service.notifyObservers(); }
            }
            default -> { // onAvailable: 重置定时器
                // Removing before posting leaves one scheduleRunnable pending 1 s after the latest
                // availability event.
                NavigationForegroundService service = (NavigationForegroundService) this.watcher.target; if (service.navigating && !service.destroyed) { service.mainHandler.removeCallbacks(service.scheduleRunnable); service.mainHandler.postDelayed(service.scheduleRunnable, 1_000L); }
            }
        }
    }
    public final NetworkWatcher watcher;
    public final int kind;
}
