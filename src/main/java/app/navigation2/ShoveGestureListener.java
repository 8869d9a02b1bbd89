/*
 * Pauses recalculation during shove gestures and keeps pendingWaitCount raised from begin to end.
 */
package app.navigation2;

import org.maplibre.android.gestures.ShoveGestureDetector;
import org.maplibre.android.maps.MapLibreMap;

/**
 * Handles two-finger shove (tilt) gestures, pausing recalculation while they run.
 */
public final class ShoveGestureListener implements MapLibreMap.OnShoveListener {
    public final NavigationFragment controller;

    public ShoveGestureListener(NavigationFragment controller) {
        this.controller = controller;
    }

    @Override
    public final void onShoveBegin(ShoveGestureDetector detector) {
        // Clearing bearingValue means the next pinch begin finds no recorded span and does no
        // catch-up zoom.
        controller.bearingValue = 0.0;
        controller.pendingWaitCount++;
        controller.suppressRecalculation();
    }

    @Override
    public final void onShove(ShoveGestureDetector detector) {
    }

    @Override
    public final void onShoveEnd(ShoveGestureDetector detector) {
        // Balances the increment made in onShoveBegin.
        NavigationFragment.decrementPendingCount(controller);
    }
}
