/*
 * Runnable with two modes posted on behalf of BuildingInspectionLayer; once the layer is closed,
 * neither mode does anything. Mode 0 is the debounced refresh. Any other mode runs after an edit
 * is saved: it posts a message and schedules a new refresh.
 */
package cn.zalleno.mapsdk.internal;

import org.maplibre.android.geometry.LatLngBounds;

public final class InspectionTask implements Runnable {
    public final int mode;
    public final BuildingInspectionLayer owner;

    public InspectionTask(BuildingInspectionLayer owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                BuildingInspectionLayer inspectionLayer = this.owner;
                if (!inspectionLayer.closed) {
                    long generation = inspectionLayer.requestGeneration;
                    // Below zoom 15 no query runs. Instead, loaded features are cleared, the
                    // layers are emptied and the user is asked to zoom in.
                    if (inspectionLayer.map.getCameraPosition().zoom < 15) {
                        inspectionLayer.features.clear();
                        inspectionLayer.refreshLayers();
                        inspectionLayer.messageSink.accept(MapRouteUtils.localize(inspectionLayer.context, "请放大地图到建筑附近，再长按核实"));
                        break;
                    } else {
                        LatLngBounds region = inspectionLayer.map.getProjection().getVisibleRegion().latLngBounds;
                        // Bounds are written west,south,east,north, for example
                        // "116.3,39.9,116.4,40.0". The generation read above goes with them into
                        // the executor query.
                        String bbox = region.getLonWest() + "," + region.getLatSouth() + "," + region.getLonEast() + "," + region.getLatNorth();
                        inspectionLayer.pendingQuery = inspectionLayer.executor.submit(new app.delivery.ui.JourneySessionFactory(inspectionLayer, generation, bbox, 3));
                        break;
                    }
                }
                break;
            default:
                BuildingInspectionLayer inspectionLayer2 = this.owner;
                if (!inspectionLayer2.closed) {
                    inspectionLayer2.messageSink.accept(MapRouteUtils.localize(inspectionLayer2.context, "核实结果已保存，红色 ! 表示待后台处理"));
                    inspectionLayer2.scheduleRefresh();
                    break;
                }
                break;
        }
    }
}
