/*
 * Carries the steps of saving collected data, each run as a Runnable and chained through the
 * page's handler. Mode 1 stores a route locally and queues its upload, then posts mode 3 to finish
 * or a CaptureErrorTask on failure. Mode 2 checks the server receipt for a submission, then posts
 * mode 4 or a DraftRestoreTask. Mode 0 fills the category spinner from a server response. The
 * steps that touch the page check destroyed first, but modes 1 and 2 do not.
 */
package cn.zalleno.mapsdk.internal;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

// 采集页面任务，按 mode 分派：0 加载分类，1 本机保存，2 校验回执，3 线路保存完成，其余为提交保存完成。
public final class CaptureSaveTask implements Runnable {
    public final CollectionPageView host;
    public final JSONObject data;
    public final int mode;

    public CaptureSaveTask(CollectionPageView host, JSONObject data, int mode) {
        this.mode = mode;
        this.host = host;
        this.data = data;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                CollectionPageView view = this.host;
                SelectSpinner spinner = view.categorySpinner;
                // labels and values are kept parallel to the adapter rows: row 0 is the search
                // placeholder with an empty value, so values.get(i) is the category of row i.
                ArrayList labels = view.categoryFilters;
                ArrayList<String> values = view.categoryValues;
                if (!view.destroyed) {
                    view.categoriesLoading = false;
                    CollectionSession.hasAuth(view.uploadServer);
                    try {
                        ArrayList choices = new ArrayList<>();
                        values.clear();
                        choices.add(view.localize("搜索或选择分类  ›"));
                        values.add("");
                        JSONObject catalog = data.optJSONObject("categoryCatalog");
                        // A new style registry built from categoryCatalog is handed to the POI
                        // editor, whose rendered labels are cleared before updateSource, and to
                        // the building inspector. catalog may be null here.
                        view.styleRegistry = new PoiStyleRegistry(catalog);

                        PoiEditorController poiEditor = view.poiSheet;
                        if (poiEditor != null) {
                            poiEditor.selection = view.styleRegistry;
                            poiEditor.renderedLabels.clear();
                            poiEditor.updateSource();
                        }
                        BuildingInspectionLayer featureLayer = view.buildingInspector;
                        if (featureLayer != null)
                            featureLayer.applyTheme(view.styleRegistry);
                        MapLayerType layerType = view.layerType;
                        // categoryNames is the catalog array for the layer (poi, road, or building
                        // otherwise) and stays null when there is no catalog. It supplies the
                        // localized titles below.
                        view.categoryNames = catalog != null ? catalog.optJSONArray(
                                layerType == MapLayerType.POI ? "poi" : (layerType == MapLayerType.ROAD ? "road" : "building")) : null;
                        // POI categories arrive as plain strings used as both value and label,
                        // while building and road types are objects with value and label.
                        // getJSONArray throws if the key is missing, which lands in the catch
                        // below.
                        JSONArray jsonArray = data.getJSONArray(layerType == MapLayerType.POI ? "poiCategories" : (layerType == MapLayerType.BUILDING ? "buildingTypes" : "roadTypes"));
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            String cat = layerType == MapLayerType.POI ? jsonArray.getString(i) : jsonArray.getJSONObject(i).getString("value");
                            values.add(cat);
                            String description = layerType == MapLayerType.POI ? cat : jsonArray.getJSONObject(i).getString("label");
                            choices.add(MapUtils.localizedTitle(view.getContext(), description, MapUtils.findOptionByValue(cat, view.categoryNames)));
                        }
                        // Only the placeholder left means no category was loaded. Throwing sends
                        // this to the same retry state as a parse error.
                        if (choices.size() == 1)
                            throw new IllegalStateException(view.localize("没有可用分类"));
                        labels.clear();
                        labels.addAll(choices);
                        DropdownAdapter adapter = view.createCategoryAdapter(choices);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(adapter);
                        // Restores the previous choice by index, which matches the adapter row
                        // because values is parallel to choices.
                        if (view.lastCategory != null && values.contains(view.lastCategory))
                            spinner.setSelection(values.indexOf(view.lastCategory));
                        view.updateControls();
                    } catch (Exception error) {
                        view.categoriesLoading = false;
                        values.clear();
                        DropdownAdapter adapter = view.createCategoryAdapter(Collections.singletonList(view.localize("加载失败，点击重试")));
                        view.categorySpinner.setAdapter(adapter);
                    }
                }
                break;
            }
            case 1: {
                JSONObject record = this.data;
                CollectionPageView view = this.host;
                Handler handler = view.handler;
                try {
                    LocalRecordStore store = new LocalRecordStore(view.getContext(), 0);
                    // Locking on the LocalRecordStore class serializes the store write across all
                    // instances.
                    synchronized (LocalRecordStore.class) {
                        store.saveRoute(record);
                    }
                    // A failure to queue the upload is only logged, so the route still counts as
                    // saved and mode 3 runs.
                    try {
                        MapUtils.queueRoadUpload(view.getContext(), view.uploadServer, record);
                    } catch (Exception uploadError) {
                        Log.w("RoadUpload", "Local recording retained; upload needs review", uploadError);
                    }
                    handler.post(new CaptureSaveTask(view, record, 3));
                    break;
                } catch (Exception error) {
                    // Mode 2 of CaptureErrorTask is its local-save failure case.
                    handler.post(new CaptureErrorTask(view, error, 2));
                    break;
                }
            }
            case 2: {
                JSONObject record = this.data;
                CollectionPageView view = this.host;
                Handler handler = view.handler;
                try {
                    // The requestId is URL-encoded as a path segment. A reply carrying a different
                    // requestId becomes an IOException, so it takes the same failure path as a
                    // network error.
                    JSONObject response = CollectionSession.request(view.uploadServer, "/mine/" + Uri.encode(record.getString("requestId")), null, false);
                    if (!record.getString("requestId").equals(response.optString("requestId")))
                        throw new IOException(view.localize("采集回执不匹配，请重试核对"));
                    handler.post(new CaptureSaveTask(view, record, 4));
                    break;
                } catch (Exception error) {
                    // expired is true only for an HTTP 404. Every other failure passes false to
                    // DraftRestoreTask.
                    boolean expired = error instanceof HttpStatusException && ((HttpStatusException) error).statusCode == 404;
                    handler.post(new DraftRestoreTask(view, record, expired, error));
                    break;
                }
            }
            case 3: {
                CollectionPageView view = this.host;
                if (!view.destroyed) {
                    view.saving = false;
                    view.draftPaused = true;
                    // Pausing the draft, removing any queued redraw and resetting redrawScheduled
                    // stop further draft redraws before the stored draft is written with null.
                    view.handler.removeCallbacks(view.redrawTask);
                    view.redrawScheduled = false;
                    view.draftStore.dirty = true;
                    view.draftStore.writeBytes(null);
                    Toast.makeText(view.getContext(), view.localize("线路已保存在手机") + " · " + MapUtils.getUploadStatusText(view.getContext(), data.optString("requestId")),
                            Toast.LENGTH_LONG).show();
                    app.navigation2.BridgeCallback screenHost = (app.navigation2.BridgeCallback) view.collectionController;
                    // getClass() throws NullPointerException if collectionController is null,
                    // before owner is read.
                    screenHost.getClass();
                    app.navigation.NavigationHelper[] pageActions = app.navigation2.NavigationFragment.POI_CATEGORIES;
                    screenHost.owner.release();
                }
                break;
            }
            default: {
                CollectionPageView view = this.host;
                // pendingSubmission is compared by identity. A receipt check for an earlier
                // submission object, or one that finishes after exit was requested, changes
                // nothing.
                if (!view.destroyed && !view.exitRequested && view.pendingSubmission == this.data) {
                    view.verifying = false;
                    view.saving = false;
                    view.draftPaused = true;
                    view.handler.removeCallbacks(view.redrawTask);
                    view.redrawScheduled = false;
                    view.draftStore.dirty = true;
                    view.draftStore.writeBytes(null);
                    PhotoCollectionView input = view.photoView;
                    if (input != null) {
                        // The photo paths are copied before the list is cleared, so the import
                        // task works on its own snapshot.
                        ArrayList paths = new ArrayList(input.photoPaths);
                        String subdir = (String) input.pathSupplier.get();
                        input.photoPaths.clear();
                        input.executor.execute(new ImageImportTask(input, paths, subdir, 1));
                    }
                    Toast.makeText(view.getContext(), view.localize("上次提交已保存，可在我的采集记录中修改。"), Toast.LENGTH_LONG).show();
                    app.navigation2.BridgeCallback screenHost = (app.navigation2.BridgeCallback) view.collectionController;
                    screenHost.getClass();
                    app.navigation.NavigationHelper[] pageActions = app.navigation2.NavigationFragment.POI_CATEGORIES;
                    app.navigation2.NavigationFragment controller = screenHost.owner;
                    controller.release();
                    controller.showStatusMessage(controller.localize("采集已保存到后台，正在刷新地图"), false);
                    controller.clearCaches();
                }
                break;
            }
        }
    }
}
