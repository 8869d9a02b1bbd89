/*
 * Connectivity callback with two possible owners chosen by kind: kind 0 targets the navigation
 * service and other kinds target a ViewportLoader. Each event is posted as a task to the owner's
 * handler instead of being handled inside the callback.
 */
package app.navigation4;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.map3.ViewportLoader;
import app.maps.core.DispatchTask;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    /**
     * target is cast according to kind, so the object passed in must match the kind.
     */
    public NetworkWatcher(int kind, Object target) { this.kind = kind; this.target = target; }
    @Override
    public final void onAvailable(Network network) {
        switch (this.kind) {
            // For the service, availability posts StateCheckTask kind 1 and loss posts kind 0; the
            // loader gets DispatchTask 3 for every event.
            case 0 -> ((NavigationForegroundService) this.target).mainHandler.post(new StateCheckTask(this, 1)); default -> ((ViewportLoader) this.target).handler.post(new DispatchTask(3, this));
        }
    }
    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        // Capability changes are forwarded only for kind 1; every other kind gets the default
        // callback behaviour.
        switch (this.kind) { case 1 -> ((ViewportLoader) this.target).handler.post(new DispatchTask(3, this)); default -> super.onCapabilitiesChanged(network, caps); }
    }
    @Override
    public final void onLost(Network network) {
        switch (this.kind) {
            case 0 -> ((NavigationForegroundService) this.target).mainHandler.post(new StateCheckTask(this, 0)); default -> ((ViewportLoader) this.target).handler.post(new DispatchTask(3, this));
        }
    }
    public final int kind;
    public final Object target;
}
