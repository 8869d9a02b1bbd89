/*
 * Reacts to MapLibre camera moves for one of several views, chosen by kind. A map host schedules a
 * refresh, a controller relays out marker overlays and reports the camera position, and the other
 * targets redraw.
 */
package app.map;

import app.map2.ScaleBarView;
import app.offline.MarkerOverlay;

import cn.zalleno.mapsdk.internal.CartographicLabelView;
import cn.zalleno.mapsdk.internal.LabelOverlayView;

import java.util.Collection;

import org.maplibre.android.maps.MapLibreMap;

public final class CameraMoveListener implements MapLibreMap.OnCameraMoveListener {
    public final int kind;
    public final Object target;

    public CameraMoveListener(int kind, Object target) {
        this.kind  = kind;
        this.target = target;
    }

    @Override
    public final void onCameraMove() {
        switch (kind) {
            case 0: {
                ((ManagedMapView) target).scheduleRefresh();
                break;
            }
            case 1: {
                MapController controller = (MapController) target;
                if (!controller.destroyed) {
                    // This runs only while the controller is not destroyed. Each marker with an
                    // attached overlay recomputes its layout for the new camera.
                    for (MapMarker cluster : (Collection<MapMarker>) controller.markersById.values()) {
                        MarkerOverlay marker = cluster.overlay;
                        if (marker != null) marker.updateLayout();
                    }
                    PolygonListener routeLayer = controller.cameraMoveListener;
                    if (routeLayer != null) routeLayer.onShapeRemoved(controller.getCameraPosition());
                }
                break;
            }
            case 2: {
                ((ScaleBarView) target).invalidate();
                break;
            }
            case 3: {
                LabelOverlayView overlay = (LabelOverlayView) target;
                // An empty feature list skips the invalidate, so no redraw is requested when there
                // is nothing to draw.
                if (!overlay.features.isEmpty()) {
                    overlay.invalidate();
                }
                break;
            }
            default: {
                ((CartographicLabelView) target).scheduleRedraw();
                break;
            }
        }
    }
}
