/*
 * Turns the start of a pinch into an immediate zoom that makes up for span gained before the scale
 * detector fired, using the span recorded in the fragment's bearingValue. pendingWaitCount stays
 * raised from begin to end of the gesture.
 */
package app.navigation2;

import android.graphics.PointF;
import android.view.MotionEvent;

import org.maplibre.android.gestures.StandardScaleGestureDetector;
import org.maplibre.android.maps.MapLibreMap;

/**
 * Handles pinch-zoom gestures. When scaling begins, zooms the map by the span change
 * since the last recorded span, clamped to the map's zoom limits.
 */
public final class PinchZoomListener implements MapLibreMap.OnScaleListener {
    public final NavigationFragment mapController;
    public final MapLibreMap map;

    public PinchZoomListener(NavigationFragment mapController, MapLibreMap map) {
        this.mapController = mapController;
        this.map = map;
    }

    @Override
    public final void onScaleBegin(StandardScaleGestureDetector detector) {
        mapController.pendingWaitCount++;
        mapController.suppressRecalculation();
        if (mapController.isNavigating) {
            mapController.isCameraAnimating = true;
        }
        // The recorded span is read and then cleared, so it is applied at most once. A zero span
        // or a gesture without exactly two pointers skips the zoom.
        double prevSpan = mapController.bearingValue;
        mapController.bearingValue = 0.0;
        if (prevSpan <= 0.0 || detector.getPointersCount() != 2) return;
        MotionEvent currentEvent = detector.getCurrentEvent();
        double currentSpan = Math.hypot(currentEvent.getX(1) - currentEvent.getX(0), currentEvent.getY(1) - currentEvent.getY(0));
        if (currentSpan <= 0.0 || detector.getCurrentSpan() <= 0.0f) return;
        // Rescales the detector's start threshold from its own span units to raw pointer distance.
        double adjustedThreshold = detector.getSpanSinceStartThreshold() * currentSpan / detector.getCurrentSpan();
        double spanDiff = currentSpan - prevSpan;
        if (Math.abs(spanDiff) <= adjustedThreshold) return;
        // The zoom change is log2 of the current span over the recorded span shifted by the
        // threshold toward it. Example: recorded 200, current 440 and threshold 40 give
        // log2(440/240) ≈ 0.87, times zoomRate.
        double zoomFactor = Math.log(currentSpan / (prevSpan + Math.copySign(adjustedThreshold, spanDiff))) / Math.log(2.0);
        double newZoom = map.getZoom() + zoomFactor * map.getUiSettings().getZoomRate();
        PointF focalPoint = map.getUiSettings().getFocalPoint();
        // The zoom is clamped to the map limits. A focal point set in the UI settings wins over
        // the gesture's, and duration 0 applies the zoom at once.
        double clampedZoom = Math.max(map.getMinZoomLevel(), Math.min(map.getMaxZoomLevel(), newZoom));
        if (focalPoint == null) focalPoint = detector.getFocalPoint();
        map.setZoom(clampedZoom, focalPoint, 0L);
    }

    @Override
    public final void onScale(StandardScaleGestureDetector detector) {
    }

    @Override
    public final void onScaleEnd(StandardScaleGestureDetector detector) {
        // Balances the increment made in onScaleBegin.
        NavigationFragment.decrementPendingCount(mapController);
    }
}
