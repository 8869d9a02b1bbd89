/*
 * Runs one of two UI-thread jobs selected by kind, with the untyped fields cast differently in
 * each. Kind 0 applies freshly queried building, road and POI data to the current map style, then
 * swaps in a new camera-driven viewport loader with throttled move and idle listeners. Any other
 * kind re-enables a collection edit dialog after a failed save and shows an error message. Each
 * branch first checks that its target is still live and otherwise returns without doing anything.
 */
package app.navigation2;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.examples.menu.TaskRunnable;
import app.map3.LoadMode;
import app.map3.ViewportLoader;
import app.maps.core.MapServiceClient;
import app.offline.OfflineMapCache;

import cn.zalleno.mapsdk.internal.CollectionCategorySpinner;
import cn.zalleno.mapsdk.internal.CollectionPageView;
import cn.zalleno.mapsdk.internal.CollectionPageView2;
import cn.zalleno.mapsdk.internal.HttpStatusException;
import cn.zalleno.mapsdk.internal.LanguageNameInputView;
import cn.zalleno.mapsdk.internal.MapDataDatabase;
import cn.zalleno.mapsdk.internal.MapLayerType;
import cn.zalleno.mapsdk.internal.MapRouteUtils;
import cn.zalleno.mapsdk.internal.PoiStyleRegistry;
import cn.zalleno.mapsdk.internal.RoadLabels;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.sources.GeoJsonSource;

// 将图层数据应用到地图样式，或在保存失败后恢复编辑对话框
public final class StyleApplyTask implements Runnable {
    /**
     * In kind 0 the fields hold, in order, the bridge callback, map, database, style, POI label
     * list, buildings, roads and POI GeoJSON, a completion Runnable and the layer type; in other
     * kinds they hold the dialog owner, its inputs, the dialog, the buttons, the status text and
     * the error.
     */
    public final int kind;
    public final Object owner;
    public final Object progressView;
    public final Object formView;
    public final Object style;
    public final Object layers;
    public final Object buildingsJson;
    public final Object roadsJson;
    public final Object poisJson;
    public final Object callback;
    public final Serializable payload;

    public StyleApplyTask(Object owner, Object progressView, Object formView, Object style, Object layers, Object buildingsJson, Object roadsJson, Object poisJson, Object callback, Serializable payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.progressView = progressView;
        this.formView = formView;
        this.style = style;
        this.layers = layers;
        this.buildingsJson = buildingsJson;
        this.roadsJson = roadsJson;
        this.poisJson = poisJson;
        this.callback = callback;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                NavigationFragment mapFragment = ((BridgeCallback) owner).owner;
                // The page may have been torn down after the task was queued, in which case
                // nothing is applied.
                if (mapFragment.collectionPage == null) {
                    break;
                }
                MapLibreMap map = (MapLibreMap) progressView;
                MapDataDatabase engine = (MapDataDatabase) formView;
                // The map, database and style must all be the ones captured when the task was
                // built; otherwise the data belongs to a replaced style and is skipped.
                if (!mapFragment.collectionPage.isCurrentMap(map) || mapFragment.mapDatabase != engine || map.getStyle() != (Style) style) {
                    break;
                }
                Style mapStyle = (Style) style;
                mapFragment.updatePoiLabels(mapStyle, (List) layers);
                mapFragment.updateBuildingLayers(mapStyle, engine.queryBuildings());
                PoiStyleRegistry.applyZoomFilters(mapStyle, map.getCameraPosition().zoom, false);
                ((GeoJsonSource) mapStyle.getSource("buildings")).setGeoJson((String) buildingsJson);
                float density = mapFragment.getResources().getDisplayMetrics().density;
                String roads = (String) roadsJson;
                // Road name images come from the same roads JSON that is then set on the roads
                // source, keeping the images and features in step.
                RoadLabels.updateRoadNameImages(mapStyle, roads, density);
                ((GeoJsonSource) mapStyle.getSource("roads")).setGeoJson(roads);
                ((GeoJsonSource) mapStyle.getSource("pois")).setGeoJson((String) poisJson);
                mapFragment.refreshRecentCollections(mapStyle);
                CollectionPageView page = mapFragment.collectionPage;
                ArrayList poiList = engine.queryPois();
                ArrayList buildings = engine.queryBuildings();
                // Capture features are rebuilt from fresh database queries rather than from the
                // layer list passed in.
                page.setPoiCollection(mapFragment.collectionStore.buildCaptureFeatures(poiList, buildings));
                ((Runnable) callback).run();
                // The page and map are checked again after the callback, and a new loader is built
                // only when a map controller exists.
                if (mapFragment.collectionPage == null || !mapFragment.collectionPage.isCurrentMap(map) || mapFragment.mapController == null) {
                    break;
                }
                // closeRouteSession runs before the new loader is created and stored in
                // cameraListener.
                mapFragment.closeRouteSession();
                CollectionPageView collectionPage = mapFragment.collectionPage;
                MapServiceClient mapController = mapFragment.mapController;
                ViewportLoader cameraListener = new ViewportLoader(mapFragment.requireContext(), mapController, LoadMode.REGION, new OfflineMapCache(mapFragment, (MapLayerType) payload, collectionPage, map, mapStyle));
                mapFragment.cameraListener = cameraListener;
                TaskRunnable refreshTask = new TaskRunnable(mapFragment, collectionPage, cameraListener, map, 1);
                // A one-element array gives the move listener a mutable last-move time, starting
                // at 0, that lasts across callbacks.
                long[] lastMoveTime = new long[] { 0L };
                map.addOnCameraMoveListener(new CameraMoveThrottle(lastMoveTime, refreshTask));
                map.addOnCameraIdleListener(new CameraIdleDispatcher(1, refreshTask));
                // After the loader starts, refreshTask runs once so the viewport loads without
                // waiting for the first camera move.
                cameraListener.start();
                refreshTask.run();
                break;
            default:
                CollectionPageView2 collectionPageView = (CollectionPageView2) owner;
                // A closed dialog owner is left unchanged.
                if (collectionPageView.closed) {
                    break;
                }
                ((LanguageNameInputView) progressView).setInputsEnabled(true);
                ((CollectionCategorySpinner) formView).setEnabled(true);
                ((EditText) style).setEnabled(true);
                ((AlertDialog) layers).setCancelable(true);
                Button saveButton = (Button) buildingsJson;
                saveButton.setEnabled(true);
                ((Button) roadsJson).setEnabled(true);
                ((ImageButton) poisJson).setEnabled(true);
                // Every control and cancelling are enabled again first, then the save label is
                // restored to its localized text.
                saveButton.setText(collectionPageView.localize("保存"));
                Exception error = (Exception) payload;
                // HTTP status errors get a message derived from the error itself; any other
                // exception gets a generic localized line saying the save did not finish and the
                // draft was kept.
                String remoteMessage = error instanceof HttpStatusException ? MapRouteUtils.errorMessage(collectionPageView.getContext(), error) : collectionPageView.localize("保存未完成，草稿已保留。");
                TextView statusText = (TextView) callback;
                statusText.setText(remoteMessage);
                statusText.setTextColor(-4959432);
                statusText.setVisibility(View.VISIBLE);
                break;
        }
    }
}
