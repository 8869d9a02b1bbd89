/*
 * Watches raw touches on the map view and stores gesture state in NavigationFragment for the
 * MapLibre gesture listeners to read later. It records the touch-down point, whether a one-finger
 * drag may catch up with the finger, and the starting two-finger spread. It also pauses the
 * fragment's ThrottleController for the length of a touch. While navigating, each touch locks the
 * camera and sets a deadline five seconds ahead, and a touch-down also cancels running camera
 * transitions.
 */
package app.navigation2;

import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import cn.zalleno.mapsdk.api.CollectionMode;
import cn.zalleno.mapsdk.internal.ThrottleController;

/** Observes user touch on the map to engage manual-control mode. Always passes
 * the event through so MapLibre's gestures work normally. */
public final class MapTouchListener implements View.OnTouchListener {

    public final NavigationFragment owner;

    public MapTouchListener(NavigationFragment owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        NavigationFragment owner = this.owner;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            owner.bearingValue = 0.0;
            owner.lastZoomValue = Double.NaN;
            // Catch-up is armed only for finger touches made outside navigation, with no
            // collection mode and no collection page. The x and y go into zoomLevel and bearing,
            // which MapMoveListener uses as the drag origin.
            owner.followingUser2 = event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN) && !owner.isNavigating && owner.collectionMode == CollectionMode.NONE && owner.collectionPage == null;
            owner.zoomLevel = event.getX();
            owner.bearing = event.getY();
            owner.isNavigationActive = false;
            ThrottleController throttle = owner.lifecycleHelper;
            if (!throttle.paused) {
                throttle.paused = true;
            }
            if (!owner.cameraFollowEnabled) {
                owner.isServiceBound = true;
            }
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            owner.followingUser2 = false;
            owner.isNavigationActive = true;
            owner.updatePreviewState();
            owner.bearingValue = 0.0;
            if (event.getPointerCount() == 2 && event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN) && owner.collectionMode == CollectionMode.NONE && owner.collectionPage == null) {
                // A second finger stores the distance between the first two pointers. For example,
                // pointers at (100, 100) and (130, 140) give 50. For other pointer counts or input
                // sources the value stays 0.
                owner.bearingValue = Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
            }
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            owner.bearingValue = 0.0;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            owner.bearingValue = 0.0;
            owner.followingUser2 = false;
            ThrottleController throttle = owner.lifecycleHelper;
            // The throttle is resumed only if it is paused. If it is active, it ticks at once on
            // release.
            if (throttle.paused) {
                throttle.paused = false;
                if (throttle.active) {
                    throttle.tick();
                }
            }
        }
        if (owner.isNavigating) {
            int section = event.getActionMasked();
            // focused is true for every event of a touch except the final up or cancel.
            // lastUsedMillis is set 5 seconds ahead of now and is refreshed by each event.
            boolean focused = section != MotionEvent.ACTION_UP && section != MotionEvent.ACTION_CANCEL;
            long now = SystemClock.uptimeMillis();
            owner.arrivalState.visible = focused;
            owner.arrivalState.lastUsedMillis = now + 5000L;
            owner.cameraLocked = true;
            if (!owner.arrivalState.loaded) {
                owner.isCameraAnimating = true;
            }
            if (section == MotionEvent.ACTION_DOWN && owner.mapLibreMap != null) {
                owner.mapLibreMap.cancelTransitions();
            }
        }
        GestureDetector detector = owner.gestureDetector;
        if (detector != null) {
            detector.onTouchEvent(event);
        }
        return false;
    }
}
