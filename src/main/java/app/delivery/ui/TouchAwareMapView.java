/*
 * Intercepts every touch on the map before normal dispatch and takes the camera out of automatic
 * control. It drops any pending camera, stops follow mode, updates the camera lock's gesture state
 * and, on the first finger down, cancels running camera transitions. DeliveryClickListener's
 * fit-bounds action later reads the zoom baseline flag set here.
 */
package app.delivery.ui;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.map.MapController;
import app.map.ManagedMapView;

import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;
import cn.zalleno.mapsdk.internal.LabelState;

public final class TouchAwareMapView extends ManagedMapView {
    public final DeliveryNavigationActivity activity;

    public TouchAwareMapView(DeliveryNavigationActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        activity.pendingCamera = null;
        LabelState cameraLock = activity.cameraLock;
        // Asks for a fresh zoom baseline only while the lock is not loaded.
        activity.zoomBaselineNeeded = !cameraLock.loaded;
        // The lock stays visible for the whole gesture and turns hidden on ACTION_UP or
        // ACTION_CANCEL.
        cameraLock.visible = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        // Stamps a time 5,000 ms ahead on the uptime clock rather than the current time.
        cameraLock.lastUsedMillis = SystemClock.uptimeMillis() + 5000L;
        activity.followCamera = false;
        if (activity.infoPanel != null) {
            activity.infoPanel.updateFollowMode(false);
        }
        if (action == MotionEvent.ACTION_DOWN) {
            MapController map = activity.map;
            if (map != null) {
                // Map access must happen on the main thread; clearing the override and cancelling
                // transitions makes a new gesture start from a still camera.
                map.checkMainThread();
                map.zoomOverride = null;
                map.map.cancelTransitions();
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
