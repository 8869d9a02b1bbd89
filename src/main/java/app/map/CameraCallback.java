/*
 * Camera animation callback that, on finish and on cancel alike, clears the controller's
 * zoomOverride while it still equals the value held in the CameraTarget. It does nothing once the
 * map is destroyed or when no target was given.
 */
package app.map;

import org.maplibre.android.maps.MapLibreMap;

public final class CameraCallback implements MapLibreMap.CancelableCallback {
    public final MapController map;
    public final CameraTarget target;

    public CameraCallback(MapController mapController, CameraTarget cameraTarget) {
        this.map = mapController;
        this.target = cameraTarget;
    }

    @Override 
    public final void onCancel() {
        if (!this.map.destroyed) {
            CameraTarget cameraTarget = this.target;
            if (cameraTarget != null) {
                MapController mapController = (MapController) cameraTarget.target;
                Float f = mapController.zoomOverride;
                // The equality check leaves an override that a later change set to a different
                // value in place; only the value this callback's target carries is cleared.
                if (f != null && f.floatValue() == cameraTarget.bearing) {
                    mapController.zoomOverride = null;
                }
            }
        }
    }

    @Override 
    public final void onFinish() {
        if (!this.map.destroyed) {
            CameraTarget cameraTarget = this.target;
            if (cameraTarget != null) {
                MapController mapController = (MapController) cameraTarget.target;
                Float f = mapController.zoomOverride;
                if (f != null && f.floatValue() == cameraTarget.bearing) {
                    mapController.zoomOverride = null;
                }
            }
        }
    }
}
