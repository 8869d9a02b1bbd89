/*
 * Finishes setup once a MapLibre map becomes ready, with kind choosing the host. For a managed map
 * view it installs an inline style and passes the rest to MapStyleLoader along with the saved
 * state. For a collection page it positions the camera at a given point or a saved position, and
 * it may then open the POI editor or reapply layers. Every branch does nothing if its host was
 * destroyed in the meantime.
 */
package app.map;

import android.os.Bundle;
import android.widget.FrameLayout;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.internal.CollectionPageView;
import cn.zalleno.mapsdk.internal.MapUtils;
import cn.zalleno.mapsdk.internal.PoiEditorController;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.OnMapReadyCallback;
import org.maplibre.android.maps.Style;

/**
 * Kind 0 targets a ManagedMapView; all other kinds target a CollectionPageView.
 */
public final class MapReadyCallback implements OnMapReadyCallback {
    public final int kind;
    public final FrameLayout layout;
    public final Object extra;

    public MapReadyCallback(FrameLayout layout, Object extra, int kind) {
        this.kind  = kind;
        this.layout = layout;
        this.extra = extra;
    }

    @Override
    public final void onMapReady(MapLibreMap map) {
        switch (kind) {
            case 0: {
                ManagedMapView view = (ManagedMapView) layout;
                // The map can become ready after the view has been torn down, so a destroyed view
                // returns before any style or camera work.
                if (view.destroyed) return;
                // The inline style declares one GeoJSON source with an empty feature collection.
                // Its layers split those features by a kind property and by icon and label
                // properties, so later data only needs to fill that source. The saved state is
                // passed on to MapStyleLoader.
                map.setStyle(new Style.Builder().fromJson("{\"version\":8,\"sources\":{\"zalleno-data\":{\"type\":\"geojson\",\"maxzoom\":22,\"tolerance\":0,\"data\":{\"type\":\"FeatureCollection\",\"features\":[]}}},\"layers\":[{\"id\":\"background\",\"type\":\"background\",\"paint\":{\"background-color\":\"#edf0f2\"}},{\"id\":\"water-fill\",\"type\":\"fill\",\"source\":\"zalleno-data\",\"filter\":[\"all\",[\"==\",\"kind\",\"water\"],[\"==\",\"$type\",\"Polygon\"]],\"paint\":{\"fill-color\":\"#b4dce9\",\"fill-outline-color\":\"#8fc6d9\"}},{\"id\":\"water-line\",\"type\":\"line\",\"source\":\"zalleno-data\",\"filter\":[\"all\",[\"==\",\"kind\",\"water\"],[\"==\",\"$type\",\"LineString\"]],\"paint\":{\"line-color\":\"#8dc9df\",\"line-width\":3}},{\"id\":\"buildings\",\"type\":\"fill\",\"source\":\"zalleno-data\",\"filter\":[\"==\",\"kind\",\"building\"],\"paint\":{\"fill-color\":\"#e2e7eb\",\"fill-outline-color\":\"#d8dfe4\"}},{\"id\":\"roads-casing\",\"type\":\"line\",\"source\":\"zalleno-data\",\"filter\":[\"==\",\"kind\",\"road\"],\"layout\":{\"line-cap\":\"round\",\"line-join\":\"round\"},\"paint\":{\"line-color\":\"#ccd4da\",\"line-width\":[\"interpolate\",[\"linear\"],[\"zoom\"],12,1.5,15,5.5,18,12]}},{\"id\":\"roads\",\"type\":\"line\",\"source\":\"zalleno-data\",\"filter\":[\"==\",\"kind\",\"road\"],\"layout\":{\"line-cap\":\"round\",\"line-join\":\"round\"},\"paint\":{\"line-color\":[\"match\",[\"get\",\"class\"],\"primary\",\"#ffffff\",\"secondary\",\"#ffffff\",\"#ffffff\"],\"line-width\":[\"interpolate\",[\"linear\"],[\"zoom\"],12,0.8,15,3.5,18,9]}},{\"id\":\"place-icons\",\"type\":\"symbol\",\"source\":\"zalleno-data\",\"filter\":[\"has\",\"zallenoIcon\"],\"layout\":{\"icon-image\":\"{zallenoIcon}\",\"icon-size\":0.8,\"icon-allow-overlap\":false,\"icon-padding\":4},\"paint\":{\"icon-opacity\":[\"coalesce\",[\"get\",\"displayOpacity\"],1]}},{\"id\":\"poi-labels\",\"type\":\"symbol\",\"source\":\"zalleno-data\",\"minzoom\":8,\"filter\":[\"has\",\"zallenoLabel\"],\"layout\":{\"icon-image\":\"{zallenoLabel}\",\"icon-anchor\":\"center\",\"icon-offset\":[0,0],\"icon-padding\":4,\"icon-allow-overlap\":false,\"symbol-sort-key\":[\"-\",100,[\"coalesce\",[\"get\",\"priority\"],40]]},\"paint\":{\"icon-opacity\":[\"coalesce\",[\"get\",\"displayOpacity\"],1]}}]}"),
                        new MapStyleLoader(view, map, (Bundle) extra));
                break;
            }
            case 1: {
                CollectionPageView view = (CollectionPageView) layout;
                if (view.destroyed) return;
                ZallenoLatLng center = (ZallenoLatLng) extra;
                // Centers on the given point at zoom 18 and marks the initial camera as set.
                map.setCameraPosition(new CameraPosition.Builder().target(new LatLng(center.getLatitude(), center.getLongitude())).zoom(18.0).build());
                view.initialCameraSet = true;
                PoiEditorController poiDialog = view.poiSheet;
                if (poiDialog != null) {
                    // A pending POI editor opens with the stored event time, which is then reset
                    // to 0 so it is used only once.
                    poiDialog.showEditDialog(view.lastEventTime);
                    view.lastEventTime = 0L;
                }
                break;
            }
            default: {
                CollectionPageView view = (CollectionPageView) layout;
                if (view.destroyed) return;
                CameraPosition position = (CameraPosition) extra;
                // A null saved position leaves the camera where it is and leaves initialCameraSet
                // unchanged.
                if (position != null) {
                    map.setCameraPosition(position);
                    view.initialCameraSet = true;
                }
                // Layers are reapplied to the current style only when the page already marks the
                // map as ready, using the page's satellite setting.
                if (view.mapReady) MapUtils.applyCollectionLayers(map.getStyle(), view.satelliteMode);
                break;
            }
        }
    }
}
