package app.navigation2;

import app.map.MapController;
import app.map.AnnotationListener;
import app.map.ManagedMapView;
import app.map.TileLoader;
import cn.zalleno.mapsdk.internal.BuildingInspectionLayer;
import cn.zalleno.mapsdk.internal.CartographicLabelView;
import cn.zalleno.mapsdk.internal.PoiEditorController;
import cn.zalleno.mapsdk.internal.PoiStyleRegistry;
import cn.zalleno.mapsdk.internal.ThrottleController;

import java.util.ArrayList;

import org.maplibre.android.maps.MapLibreMap;

/**
 * Camera-idle listener; `lifecycleTasks` selects which target is refreshed once the camera stops.
 */
public final class CameraIdleDispatcher implements MapLibreMap.OnCameraIdleListener {
    public final int lifecycleTasks;
    public final Object ctx;

    public CameraIdleDispatcher(int lifecycleTasks, Object ctx) {
        this.lifecycleTasks = lifecycleTasks;
        this.ctx = ctx;
    }

    @Override
    public final void onCameraIdle() {
        switch (this.lifecycleTasks) {
            case 0: {
                ThrottleController throttle = (ThrottleController) this.ctx;
                // requested is set before scheduling, so repeated idle events queue the task
                // only once.
                if (!throttle.paused && throttle.active && !throttle.requested) {
                    throttle.requested = true;
                    // Run the idle task no sooner than 220 ms after the last recorded move
                    Long delay = Math.max(0L, 220L - (throttle.clock.getAsLong() - throttle.lastTime));
                    // Example: 150 ms since lastTime gives a 70 ms delay. 300 ms gives 0,
                    // never a negative delay.
                    throttle.scheduler.accept(throttle.tickTask, delay);
                }
                break;
            }
            case 1:
                ((Runnable) this.ctx).run();
                break;
            case 2:
                MapLibreMap map = (MapLibreMap) this.ctx;
                PoiStyleRegistry.applyZoomFilters(map.getStyle(), map.getCameraPosition().zoom, false);
                break;
            case 3:
                ManagedMapView mapView = (ManagedMapView) this.ctx;
                // Destroyed views are skipped, and destroyed controllers are skipped the same way
                // in case 4.
                if (!mapView.destroyed) {
                    mapView.setGestureMoving(false);
                    mapView.updateViewport();
                }
                break;
            case 4:
                MapController controller = (MapController) this.ctx;
                if (!controller.destroyed) {
                    controller.updateTheme(false);
                    controller.updateFilters();
                    // The listener list is copied, so refresh can change it without a
                    // ConcurrentModificationException.
                    for (AnnotationListener marker : new ArrayList<AnnotationListener>(controller.markerDragListeners)) {
                        marker.refresh();
                    }
                    // cameraMoveListener may be null. In that case only the theme, the filters and the
                    // markers are updated.
                    if (controller.cameraMoveListener != null) {
                        controller.cameraMoveListener.onShapeAdded(controller.getCameraPosition());
                    }
                }
                break;
            case 5:
                ((TileLoader) this.ctx).updateTiles();
                break;
            case 6:
                ((BuildingInspectionLayer) this.ctx).scheduleRefresh();
                break;
            case 7:
                ((PoiEditorController) this.ctx).scheduleRefresh();
                break;
            default:
                ((CartographicLabelView) this.ctx).scheduleRedraw();
                break;
        }
    }
}
