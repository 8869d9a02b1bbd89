/*
 * Runs one of several click actions, chosen by the integer type given at construction, against a
 * target object and a data payload. onClick casts target and data to the types that case expects.
 * Those cases cover running actions with error reporting, navigation and offline dialog steps,
 * stepping the map zoom, the building inspection dialog, collection page controls, photo removal,
 * toggling a boolean and copying voice diagnostics to the clipboard. Passing target or data of a
 * type other than the one the case expects fails with a ClassCastException on click.
 */
package app.examples.menu;

import app.camera.ValueFormatter;
import app.map.CameraTarget;
import app.map.MapController;
import app.navigation2.BridgeCallback;
import app.navigation2.NavigationFragment;
import app.offline2.DispatchRunnable;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import cn.zalleno.examples.general.MainActivity;
import cn.zalleno.examples.general.NavigationExamplesActivity;
import cn.zalleno.examples.general.ServiceNavigationActivity;
import cn.zalleno.mapsdk.api.ZallenoPoi;
import cn.zalleno.mapsdk.internal.BuildingInspectionDialog;
import cn.zalleno.mapsdk.internal.CollectionPageView;
import cn.zalleno.mapsdk.internal.CollectionSession;
import app.examples.menu.DialogClickHandler;
import cn.zalleno.mapsdk.internal.CollectionPageView2;
import cn.zalleno.mapsdk.internal.DialogActionListener;
import cn.zalleno.mapsdk.internal.MapRouteUtils;
import cn.zalleno.mapsdk.internal.MapUtils;
import cn.zalleno.mapsdk.internal.PageOptions;
import cn.zalleno.mapsdk.internal.PhotoCollectionView;
import cn.zalleno.mapsdk.internal.ViewDialogBuilder;
import cn.zalleno.mapsdk.internal.VoiceGuidance;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class ClickActionHandler implements View.OnClickListener {
    /**
     * The payload for the chosen case, for example a Runnable, a POI, "+" for the zoom case, or a
     * BooleanSupplier in case 13.
     */
    public final Object data;
    /**
     * Selects the branch in onClick; values 0 to 13 have their own cases, and any other value
     * falls to the clipboard branch.
     */
    public final int type;
    /**
     * The object the action works on; in case 13 it is the Consumer that receives the new value.
     */
    public final Object target;

    /**
     * Builds a case 8 handler, which only reads the callback stored in data.
     */
    public ClickActionHandler(CollectionPageView collectionPageView, BridgeCallback bridgeCallback, PageOptions pageOptions) {
        this.type = 8;
        this.target = collectionPageView;
        this.data = bridgeCallback;
    }

    public ClickActionHandler(Object obj, int i, Object obj2) {
        this.type = i;
        this.target = obj;
        this.data = obj2;
    }

    /**
     * Every branch returns right after its action, so there is no fall-through between cases.
     */
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // num holds the parsed floor count in case 7 and stays null for an empty field; i is the
        // zoom step in case 5, +1 unless set to -1.
        Integer num = null;
        int i = 1;
        switch (this.type) {
            // The action runs directly; any exception is reported as a status line with its
            // message and is not rethrown.
            case 0:
                Runnable runnable = (Runnable) this.data;
                MainActivity mainActivity = (MainActivity) this.target;
                try {
                    runnable.run();
                    return;
                } catch (Exception e) {
                    mainActivity.showStatus("调用失败：" + e.getMessage());
                    return;
                }
            // Error handling for this case is left to the activity's runSafely.
            case 1:
                ((NavigationExamplesActivity) this.target).runSafely((Runnable) this.data);
                return;
            // Only RuntimeExceptions are caught and shown, and the message is shown without a
            // prefix.
            case 2:
                Runnable runnable2 = (Runnable) this.data;
                ServiceNavigationActivity serviceNavigationActivity = (ServiceNavigationActivity) this.target;
                try {
                    runnable2.run();
                    return;
                } catch (RuntimeException e2) {
                    serviceNavigationActivity.showStatus(e2.getMessage());
                    return;
                }
            // The dialog is dismissed first in both paths. A running download is paused with a
            // status hint, and otherwise the offline check dialog opens.
            case 3:
                NavigationFragment mapFragment = (NavigationFragment) this.target;
                ((AlertDialog) this.data).dismiss();
                if (mapFragment.downloading) {
                    mapFragment.cancelPending();
                    mapFragment.showCacheStatus(mapFragment.localize("沿线地图下载已暂停 · 点击检查与续传"));
                    return;
                }
                mapFragment.showOfflineCheckDialog();
                return;
            // The POI is remembered before navigation starts.
            case 4:
                NavigationFragment mapFragment2 = (NavigationFragment) this.target;
                ZallenoPoi poi = (ZallenoPoi) this.data;
                mapFragment2.rememberPlace(poi);
                mapFragment2.navigateTo(poi);
                return;
            // The payload "+" zooms in by one level; any other string zooms out by one.
            case 5:
                MapController mapController = (MapController) this.target;
                if (!((String) this.data).equals("+")) {
                    i = -1;
                }
                // A stored zoomOverride is used as the base when present, so consecutive taps
                // build on the last requested zoom and do not read the camera position again.
                Float f = mapController.zoomOverride;
                float f2 = f == null ? (float) mapController.map.getCameraPosition().zoom : f.floatValue();
                // Example: a base of 17.6 with maxZoom 18 gives 18.6, and the clamp below brings
                // it to 18.
                float f4 = f2 + i;
                // Clamp the new zoom to the controller's range.
                f4 = Math.min(mapController.maxZoom, f4);
                // The minimum is applied last, so if minZoom were above maxZoom, minZoom would
                // win.
                f4 = Math.max(mapController.minZoom, f4);
                mapController.animateCamera(new ValueFormatter(null, Float.valueOf(f4)), 300L, new CameraTarget(mapController, f4));
                // The clamped target is remembered as the base for the next tap.
                mapController.zoomOverride = f4;
                return;
            // Clicks are ignored while the dialog is busy. Otherwise the dialog closes before the
            // callback runs.
            case 6:
                BuildingInspectionDialog buildingInspectionDialog = (BuildingInspectionDialog) this.target;
                if (!buildingInspectionDialog.busy) {
                    buildingInspectionDialog.dialog.dismiss();
                    ((Runnable) this.data).run();
                    return;
                }
                return;
            case 7:
                BuildingInspectionDialog buildingInspectionDialog2 = (BuildingInspectionDialog) this.target;
                // Clicks are ignored while a load or save is in progress, and that includes the
                // busy state set further down when saving.
                if (buildingInspectionDialog2.busy) {
                    return;
                }
                // When a conflict is flagged, the user must confirm a reload, which replaces
                // unsaved input; the confirm button is handled by DialogClickHandler case 5.
                if (buildingInspectionDialog2.conflict) {
                    Context context = (Context) this.data;
                    new ViewDialogBuilder(context, context).setMessage(MapRouteUtils.localize(buildingInspectionDialog2.mapsSdk, "重新读取最新资料？当前未保存的输入会被替换。")).setPositiveButton(MapRouteUtils.localize(buildingInspectionDialog2.mapsSdk, "重新读取"), new DialogClickHandler(5, buildingInspectionDialog2)).setNegativeButton(MapRouteUtils.localize(buildingInspectionDialog2.mapsSdk, "取消"), null).show();
                    return;
                } else if (buildingInspectionDialog2.loginForm.getVisibility() == 0) {
                    // The account must be non-blank after trimming. The password must be non-empty
                    // and is stored untrimmed.
                    if (!buildingInspectionDialog2.accountInput.getText().toString().trim().isEmpty() && buildingInspectionDialog2.passwordInput.length() != 0) {
                        CollectionSession.setCredentials(buildingInspectionDialog2.uploadToken, buildingInspectionDialog2.accountInput.getText().toString().trim(), buildingInspectionDialog2.passwordInput.getText().toString());
                        buildingInspectionDialog2.loadBuilding();
                        return;
                    }
                    buildingInspectionDialog2.statusView.setText(MapRouteUtils.localize(buildingInspectionDialog2.mapsSdk, "请输入采集账号和密码"));
                    return;
                } else if (buildingInspectionDialog2.pendingType == null) {
                    buildingInspectionDialog2.loadBuilding();
                    return;
                } else {
                    JSONObject put;
                    try {
                        String trim = buildingInspectionDialog2.buildingNameInput.getText().toString().trim();
                        String trim2 = buildingInspectionDialog2.floorInput.getText().toString().trim();
                        // The name is trimmed first, so "  " counts as empty and is rejected; 255
                        // characters pass and 256 fail.
                        if (trim.isEmpty() || trim.length() > 255) {
                            throw new IllegalArgumentException(MapRouteUtils.localize(buildingInspectionDialog2.mapsSdk, "请输入 1 至 255 字的建筑名称"));
                        }
                        // An empty floor field leaves num null. Text like "abc" makes
                        // Integer.valueOf throw NumberFormatException, which the catch below
                        // passes to showError.
                        if (!trim2.isEmpty()) {
                            num = Integer.valueOf(trim2);
                        }
                        // Floors 1 to 200 are accepted; for example 0 or 201 are rejected, while
                        // an empty field is allowed.
                        if (num != null && (num.intValue() < 1 || num.intValue() > 200)) {
                            throw new IllegalArgumentException(MapRouteUtils.localize(buildingInspectionDialog2.mapsSdk, "楼层应为 1 至 200，或留空"));
                        }
                        // The building class comes from typeValues at the spinner's selected
                        // index, and a missing floor is written as JSON null.
                        put = new JSONObject().put("name", trim).put("buildingClass", buildingInspectionDialog2.typeValues.get(buildingInspectionDialog2.typeSpinner.getSelectedItemPosition())).put("levels", num == null ? JSONObject.NULL : num).put("updatedAt", buildingInspectionDialog2.pendingType).put("revision", buildingInspectionDialog2.activeRequestId);
                    } catch (Exception e4) {
                        buildingInspectionDialog2.showError(e4);
                        return;
                    }
                    try {
                        // A checked error box marks the record OPEN with the reason code at the
                        // spinner index. Otherwise it is VERIFIED with an empty issue.
                        JSONObject put2 = put.put("state", buildingInspectionDialog2.errorCheckBox.isChecked() ? "OPEN" : "VERIFIED").put("issue", buildingInspectionDialog2.errorCheckBox.isChecked() ? BuildingInspectionDialog.REASON_CODES[buildingInspectionDialog2.reasonSpinner.getSelectedItemPosition()] : "").put("note", buildingInspectionDialog2.noteInput.getText().toString().trim());
                        // Busy is set before the save is queued on the executor, so repeated taps
                        // return early at the busy check above.
                        buildingInspectionDialog2.setBusy(true);
                        buildingInspectionDialog2.statusView.setText(MapRouteUtils.localize(buildingInspectionDialog2.mapsSdk, "正在保存…"));
                        buildingInspectionDialog2.executor.execute(new DispatchRunnable(buildingInspectionDialog2, 15, put2));
                        return;
                    } catch (Exception e3) {
                        buildingInspectionDialog2.showError(e3);
                        return;
                    }
                }
            // Shows attribution through the callback's owner.
            case 8:
                BridgeCallback bridgeCallback = (BridgeCallback) this.data;
                bridgeCallback.owner.showAttribution();
                return;
            // The satellite toggle only works once the map is ready. The layers are reapplied to
            // the current style before the callback runs and the button is refreshed.
            case 9:
                CollectionPageView collectionPageView2 = (CollectionPageView) this.target;
                if (collectionPageView2.mapReady) {
                    collectionPageView2.satelliteMode = !collectionPageView2.satelliteMode;
                    MapUtils.applyCollectionLayers(collectionPageView2.mapLibreMap.getStyle(), collectionPageView2.satelliteMode);
                    ((Runnable) this.data).run();
                    collectionPageView2.updateLayersButton();
                    return;
                }
                return;
            // The outline drawing menu opens only when nothing is being saved and no submission is
            // pending; DialogActionListener case 2 handles the chosen item.
            case 10:
                CollectionPageView collectionPageView3 = (CollectionPageView) this.target;
                if (!collectionPageView3.saving && collectionPageView3.pendingSubmission == null) {
                    Context context2 = (Context) this.data;
                    new ViewDialogBuilder(context2, context2).setTitle(collectionPageView3.localize("绘制建筑轮廓")).setItems(new String[]{collectionPageView3.localize("多边形：依次点击拐角"), collectionPageView3.localize("矩形：点击两个对角"), collectionPageView3.localize("仅标记位置")}, new DialogActionListener(collectionPageView3, 2)).show();
                    return;
                }
                return;
            // Removes one photo by its path string.
            case 11:
                PhotoCollectionView photoCollectionView = (PhotoCollectionView) this.target;
                String photo = (String) this.data;
                // The path is removed from the list before the refresh, so the refreshed view no
                // longer lists it. The cached file is then deleted under basePath and the subpath
                // from pathSupplier.
                photoCollectionView.photoPaths.remove(photo);
                Context context3 = photoCollectionView.getContext();
                String str = (String) photoCollectionView.pathSupplier.get();
                MapUtils.deleteCachedFile(context3, photoCollectionView.basePath, str, photo);
                photoCollectionView.refreshPhotos();
                photoCollectionView.onSubmit.run();
                return;
            // Starts a fetch on the second collection page view, with the payload string as its
            // argument.
            case 12:
                ((CollectionPageView2) this.target).startFetch((String) this.data);
                return;
            // Flips a boolean: the supplier's current value is negated and passed to the consumer.
            case 13:
                boolean asBoolean = !((BooleanSupplier) this.data).getAsBoolean();
                ((Consumer) this.target).accept(Boolean.valueOf(asBoolean));
                return;
            // Covers type 14 and any other value: it copies the voice guidance diagnostics text to
            // the clipboard as plain text.
            default:
                Context context4 = (Context) this.target;
                VoiceGuidance voiceGuidance = (VoiceGuidance) this.data;
                ((ClipboardManager) context4.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("导航声音诊断", voiceGuidance.buildDiagnosticsText()));
                return;
        }
    }
}
