/*
 * Routes long presses on the map to the collection page's POI editor or building editor, depending
 * on the mode the handler was built with. In POI mode it finds markers near the point and opens
 * the editor directly for one match, a chooser for several, or a hint for none. In building mode
 * it passes the point to the building inspector.
 */
package cn.zalleno.mapsdk.internal;

import android.app.Dialog;
import android.os.SystemClock;

import java.util.ArrayList;

import app.examples.menu.ChoiceDialogListener;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.geojson.Feature;

public final class MapLongClickHandler implements MapLibreMap.OnMapLongClickListener {
    public final CollectionPageView mapController;
    public final MapLayerType mode;

    public MapLongClickHandler(CollectionPageView mapController, MapLayerType mode) {
        this.mapController = mapController;
        this.mode = mode;
    }

    // Long presses are consumed only in building and POI modes; a missing editor leaves them unhandled.
    @Override
    public boolean onMapLongClick(LatLng point) {
        CollectionPageView controller = this.mapController;
        controller.getClass();
        if (mode != MapLayerType.BUILDING && mode != MapLayerType.POI) {
            return false;
        }
        // While saving, while a submission is pending or while a building is being drawn, the
        // press is still consumed but does nothing.
        if (!controller.saving && controller.pendingSubmission == null
                && !controller.drawingBuilding) {
            if (mode == MapLayerType.POI) {
                PoiEditorController poiEditor = controller.poiSheet;
                if (poiEditor == null) {
                    return false;
                }
                // Records uptime plus 700 ms on the editor before the dialog check, so it is set
                // even when an open dialog absorbs the press.
                poiEditor.pendingSince = SystemClock.uptimeMillis() + 700L;
                Dialog dialog = poiEditor.dialog;
                // A dialog that is already open absorbs the press instead of opening another.
                if (dialog != null && dialog.isShowing()) {
                    return true;
                }
                ArrayList nearby = poiEditor.findPoisNear(point);
                if (nearby.isEmpty()) {
                    String message = MapRouteUtils.localize(poiEditor.context, "请长按已显示的地点标记或名称");
                    poiEditor.onSelect.accept(message);
                } else if (nearby.size() == 1) {
                    poiEditor.showEditDialog((Long) nearby.get(0));
                } else {
                    String[] items = new String[nearby.size()];
                    for (int index = 0; index < nearby.size(); ++index) {
                        // Each chooser label is the POI's name followed by its Long id, for
                        // example "Cafe #42".
                        items[index] = ((Feature) poiEditor.pois.get(nearby.get(index)))
                                .getStringProperty("name") + " #" + nearby.get(index);
                    }
                    // The dialog is stored on the editor so the open-dialog check above sees it on
                    // the next press; ChoiceDialogListener receives the id list in the same order
                    // as the rows.
                    poiEditor.dialog = new ViewDialogBuilder(poiEditor.context, poiEditor.context)
                            .setTitle(MapRouteUtils.localize(poiEditor.context, MapRouteUtils.localize(poiEditor.context, "选择地点")))
                            .setItems(items, new ChoiceDialogListener(poiEditor, 8, nearby))
                            .setNegativeButton(MapRouteUtils.localize(poiEditor.context, MapRouteUtils.localize(poiEditor.context, "取消")), null).show();
                }
            } else {
                BuildingInspectionLayer buildingLayer = controller.buildingInspector;
                if (buildingLayer == null) {
                    return false;
                }
                buildingLayer.showEditDialog(point);
            }
        }
        return true;
    }
}
