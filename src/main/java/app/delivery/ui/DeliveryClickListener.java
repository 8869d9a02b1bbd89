/*
 * Handles clicks on the delivery navigation screen's controls, picking the response by the action
 * code fixed at construction and acting directly on the activity's fields and methods. Codes 0 to
 * 5 finish the screen, switch or refresh the destination, recenter, zoom in, zoom out and go back;
 * any other code fits the camera with padding and leaves follow mode.
 */
package app.delivery.ui;

import app.camera.ValueFormatter;

import android.app.AlertDialog;
import android.view.View;

import app.examples.menu.DialogClickHandler;

import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;

public final class DeliveryClickListener implements View.OnClickListener {
    /**
     * Fixed for the listener's lifetime; values outside 0 to 5, negatives included, all take the
     * default branch.
     */
    public final int action;
    public final DeliveryNavigationActivity activity;

    public DeliveryClickListener(DeliveryNavigationActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            default:
                // Needs both the map and the helper the camera update is built from; without
                // either, the click does nothing.
                if (activity.map != null && activity.auxHelper != null) {
                    // Records the current zoom only when TouchAwareMapView has asked for a
                    // baseline, which it does on each touch while the camera lock is not loaded.
                    if (activity.zoomBaselineNeeded) {
                        activity.zoomLevel = activity.map.getCameraPosition().zoom;
                    }
                    activity.zoomBaselineNeeded = false;
                    activity.cameraLock.loaded = true;
                    activity.followCamera = false;
                    activity.infoPanel.updateFollowMode(false);
                    // Animates over 600 ms, using a camera update built from the helper and a
                    // padding of dp(100).
                    activity.map.animateCamera(new ValueFormatter(activity.auxHelper, activity.dp(100)), 600L, null);
                }
                return;
            case 1:
                // Asks for confirmation only when an active navigation is running a different
                // task; the positive button hands off to DialogClickHandler with code 4, and
                // cancelling leaves the running navigation untouched.
                if (activity.navigationService != null && activity.navigationService.isActive()
                        && !activity.naviParams.sameTask(activity.navigationService.currentParams)) {
                    new AlertDialog.Builder(activity).setMessage(activity.localize("结束当前导航，切换配送目的地？"))
                            .setPositiveButton(activity.localize("切换"), new DialogClickHandler(4, activity))
                            .setNegativeButton(activity.localize("取消"), null).show();
                } else {
                    activity.permissionRequested = false;
                    activity.refreshNavigation();
                }
                return;
            case 2:
                // Passes the current recenter flag, the same value ReadyCondition mode 0 reports.
                activity.recenter(activity.recenterRequested);
                return;
            case 3:
                activity.zoomBy(1);
                return;
            case 4:
                activity.zoomBy(-1);
                return;
            case 5:
                activity.onBackPressed();
                return;
            case 0:
                activity.finish();
                return;
        }
    }
}
