/*
 * Pauses recalculation during rotate gestures and keeps pendingWaitCount raised from begin to end.
 */
package app.navigation2;

import org.maplibre.android.gestures.RotateGestureDetector;
import org.maplibre.android.maps.MapLibreMap;

/**
 * Handles two-finger rotation gestures, pausing recalculation while they run.
 */
public final class RotateGestureListener implements MapLibreMap.OnRotateListener {
    public final NavigationFragment controller;

    public RotateGestureListener(NavigationFragment controller) {
        this.controller = controller;
    }

    @Override
    public final void onRotateBegin(RotateGestureDetector detector) {
        // Clearing bearingValue means the next pinch begin finds no recorded span and does no
        // catch-up zoom.
        controller.bearingValue = 0.0;
        controller.pendingWaitCount++;
        controller.suppressRecalculation();
    }

    @Override
    public final void onRotate(RotateGestureDetector detector) {
    }

    @Override
    public final void onRotateEnd(RotateGestureDetector detector) {
        // Balances the increment made in onRotateBegin.
        NavigationFragment.decrementPendingCount(controller);
    }
}
