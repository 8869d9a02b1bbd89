/*
 * Runs one of several deferred actions on a NavigationFragment, chosen by the taskId fixed at
 * construction. The same class serves as the dialog callback (id 2) and as a queued UI step. Ids 0
 * to 10 each have their own branch, and any other value, negatives included, switches the travel
 * mode to walking.
 */
package app.navigation2;

import android.view.View;

import app.maps.core.MapServiceClient;

import cn.zalleno.mapsdk.api.ZallenoRoute;

public final class DeferredUiTask implements Runnable {
    public final int taskId;

    public final NavigationFragment owner;


    public DeferredUiTask(NavigationFragment owner, int taskId) {
        this.taskId = taskId;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0 -> owner.reloadState();
            case 1 -> owner.updateCompassPosition();
            case 2 -> {
                // The message branches run only while the fragment is attached, so a task that
                // runs after the fragment has detached does nothing.
                if (owner.isAdded()) {
                    owner.showStatusMessage(owner.localize("建筑修改已保存到后台"), false);
                    owner.clearCaches();
                }
            }
            case 3 -> {
                if (owner.isAdded()) {
                    owner.showStatusMessage(owner.localize("离线重算路网已清理"), false);
                }
            }
            case 4 -> {
                if (owner.isAdded()) {
                    owner.showStatusMessage(owner.localize("离线路网清理失败，请重试"), false);
                }
            }
            case 5 -> {
                if (owner.containerLayout != null) owner.fitCameraToRoute();
            }
            case 6 -> {
                if (owner.containerLayout != null) {
                    ZallenoRoute active = owner.currentRoute;
                    // following is set to true by RouteDownloadTask only when a download
                    // completes, so a finished download, a paused download or a bound navigation
                    // service each stop this reload.
                    if (active != null && !owner.downloadPaused && !owner.following && !owner.serviceBound2) {
                        owner.loadRoute(active, true);
                    }
                }
            }
            case 7 -> {
                if (owner.distanceLabel != null) owner.distanceLabel.setVisibility(View.GONE);
            }
            case 8 -> {
                MapServiceClient client = owner.mapController;
                if (client != null && owner.containerLayout != null) {
                    // Two separate AuthCallback instances, both bound to the same owner and
                    // client, fill the two callback arguments of submitAsync.
                    client.submitAsync(new AuthCallback(owner, client), new AuthCallback(owner, client));
                }
            }
            case 9 -> owner.updatePreviewState();
            case 10 -> owner.setTravelMode(TravelMode.DRIVING);
            default -> owner.setTravelMode(TravelMode.WALKING);
        }
    }
}
