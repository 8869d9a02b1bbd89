/*
 * Re-runs overlay layout whenever an observed view's layout changes. With kind 0 the target is one
 * marker overlay. Any other kind treats the target as a map controller and refreshes every
 * marker's overlay.
 */
package app.map;

import app.offline.MarkerOverlay;

import android.view.View;

import java.util.Collection;

public final class LayoutChangeHandler implements View.OnLayoutChangeListener {
    public final int kind;
    public final Object target;

    public LayoutChangeHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom,
                                     int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (kind) {
            case 0:
                MarkerOverlay overlay = (MarkerOverlay) target;
                overlay.updateLayout();
                break;
            default:
                MapController controller = (MapController) target;
                // A destroyed controller is skipped, so no overlay is laid out again after
                // teardown.
                if (!controller.destroyed) {
                    for (MapMarker marker : (Collection<MapMarker>) controller.markersById.values()) {
                        MarkerOverlay markerOverlayLocal = marker.overlay;
                        // Markers without content keep a null overlay.
                        if (markerOverlayLocal != null) {
                            markerOverlayLocal.updateLayout();
                        }
                    }
                }
        }
    }
}
