package app.navigation2;

import android.view.View;

import cn.zalleno.mapsdk.internal.PoiStyleRegistry;

import org.maplibre.android.maps.MapLibreMap;

/**
 * Camera-idle callback of the navigation map.
 * The `kind` field selects the action: 0 updates the map theme, 1 invalidates the compass view,
 * anything else applies the zoom filters and restarts the refresh.
 */
public final class CameraIdleAction implements MapLibreMap.OnCameraIdleListener {
    public final int kind;
    public final NavigationFragment controller;

    public CameraIdleAction(NavigationFragment controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final void onCameraIdle() {
        // Any kind other than 0 or 1 takes the default branch.
        switch (kind) {
            case 0:
                controller.updateMapTheme(false);
                break;
            case 1:
                // The compass view may not exist; in that case nothing is redrawn.
                View compassView = controller.compassView;
                if (compassView != null) {
                    compassView.invalidate();
                }
                break;
            default:
                // POI filters follow the camera zoom and the navigation state. The refresh
                // restarts only after both filter passes.
                PoiStyleRegistry.applyZoomFilters(
                        controller.mapLibreMap.getStyle(),
                        controller.mapLibreMap.getCameraPosition().zoom,
                        controller.isNavigating);
                controller.defaultPoiType.applyZoomFilters(controller.mapLibreMap.getStyle(), controller.mapLibreMap.getZoom());
                controller.restartRefresh();
                break;
        }
    }
}
