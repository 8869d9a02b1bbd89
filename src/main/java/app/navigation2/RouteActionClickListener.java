/*
 * Handles clicks from the navigation screen's buttons by forwarding each one to the
 * NavigationFragment it was built with. Each instance is bound to one action id, and onClick
 * switches on that id. Most branches call a single fragment method. Others read fragment state
 * directly, such as the current route, the last location or the voice guidance objects. Three
 * branches build dialogs inline: offline road-network preparation, track upload status, and a
 * bottom-sheet route preview. The listener keeps no state besides the fragment and the id, so all
 * fragment fields are read when the click happens, not when the listener is created.
 */
package app.navigation2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.map.CameraTarget;
import app.compat2.MapUtils;
import app.examples.menu.ChoiceDialogListener;
import app.maps.core.GeoCoordSystem;
import app.maps.core.GeoPoint;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoMapConfig;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;
import cn.zalleno.mapsdk.internal.DismissClickListener;
import cn.zalleno.mapsdk.internal.LocalRecordStore;
import cn.zalleno.mapsdk.internal.MapRouteUtils;
import cn.zalleno.mapsdk.internal.NavigationTrackRecorder;
import cn.zalleno.mapsdk.internal.RouteStepAdapter;
import cn.zalleno.mapsdk.internal.ScopedContext;
import cn.zalleno.mapsdk.internal.UploadStatusTask;
import cn.zalleno.mapsdk.internal.VoiceGuidance;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public final class RouteActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick. Values 0 to 21 have their own cases; any other value falls
     * through to the default route-preview sheet.
     */
    public final int actionId;
    public final NavigationFragment panel;

    public RouteActionClickListener(NavigationFragment source, int actionId) {
        this.actionId = actionId;
        panel = source;
    }

    @Override
    public final void onClick(View clickedView) {
        NavigationFragment outer = panel;
        switch (actionId) {
            case 0:
                // Case 0 passes the inverse of flatCamera. Case 4 passes flatCamera unchanged, and
                // case 1 always passes false.
                outer.startFollowing(!outer.flatCamera);
                return;
            case 1:
                outer.startFollowing(false);
                return;
            case 2:
                outer.zoomBy(1.0);
                return;
            case 3:
                outer.zoomBy(-1.0);
                return;
            case 4:
                outer.startFollowing(outer.flatCamera);
                return;
            case 5:
                // Navigation is stopped before guidance is switched off. If a route is still held,
                // it is then redrawn as a preview so the same route can be started again.
                outer.stopNavigation2();
                outer.setGuidanceActive(false);
                if (outer.currentRoute != null) {
                    outer.drawRoutePreview(outer.currentRoute);
                }
                outer.showStatusMessage(outer.localize("\u5df2\u9000\u51fa\u5b9e\u65f6\u5bfc\u822a\uff0c\u53ef\u91cd\u65b0\u5f00\u59cb"), false);
                return;
            case 6:
                if (outer.currentRoute != null) {
                    outer.drawRoutePreview(outer.currentRoute);
                }
                return;
            case 7:
                // Mode 0 is Context.MODE_PRIVATE. apply() updates the in-memory preferences at
                // once and writes to disk later, so showSearchHistory already sees the "recent"
                // entry removed.
                SharedPreferences historyPrefs = outer.requireContext()
                        .getSharedPreferences("zalleno-search-history", 0);
                historyPrefs.edit()
                        .remove("recent")
                        .apply();
                outer.showSearchHistory();
                return;
            case 8:
                outer.clearCaches();
                return;
            case 9:
                outer.requestRoute(null);
                return;
            case 10:
                outer.showAttribution();
                return;
            case 11:
                outer.searchInput.setText("");
                outer.searchInput.requestFocus();
                return;
            case 12:
                // Captured before resetNavigation, because the reset clears these fields.
                // Afterwards, the flag chooses between a cancel message and an empty status
                // string.
                boolean hadNavigationArtifacts = outer.awaitingLocation
                        || outer.cancelRequested
                        || outer.destinationPoint != null
                        || outer.currentRoute != null;
                outer.resetNavigation();
                outer.showStatusMessage(hadNavigationArtifacts
                        ? outer.localize("\u5df2\u53d6\u6d88\u8def\u7ebf") : "", false);
                return;
            case 13:
                outer.startNavigation(false);
                return;
            case 14:
                // With no route yet, startNavigation(true) is called. When a route already exists,
                // onNavigateClicked takes over instead.
                if (outer.currentRoute == null) {
                    outer.startNavigation(true);
                } else {
                    outer.onNavigateClicked();
                }
                return;
            case 15:
                outer.showOfflineCheckDialog();
                return;
            case 16:
                // Case 16 does nothing while silent preparation is running or when there is no
                // route.
                if (outer.isSilentPreparation()) {
                    return;
                }
                // The route is read once. The dialog listener and the background task both receive
                // this same object even if currentRoute changes while the dialog is open.
                ZallenoRoute routeSnapshot = outer.currentRoute;
                if (routeSnapshot == null) {
                    return;
                }
                Context appContext = outer.requireContext().getApplicationContext();
                String dataServerUrl = outer.mapConfig.getServerBaseUrl();
                String datasetId = outer.getDatasetId();
                // The positive button gets a null listener here, because AlertDialog's own button
                // handling dismisses the dialog. The real listener is attached to the button after
                // show() so the dialog can stay open.
                AlertDialog.Builder builder = new AlertDialog.Builder(outer.requireContext())
                        .setTitle(outer.localize("\u79bb\u7ebf\u91cd\u7b97\u51c6\u5907"))
                        .setMessage(outer.localize("\u4e0b\u8f7d\u7ebf\u8def\u4e24\u4fa7\u7ea65\u516c\u91cc\u7684\u53ef\u901a\u884c\u8def\u7f51\u3002\u4e0b\u8f7d\u5b8c\u6574\u540e\uff0c\u65ad\u7f51\u504f\u822a\u53ef\u5728\u8986\u76d6\u8303\u56f4\u5185\u91cd\u65b0\u89c4\u5212\u3002\u5b9e\u65f6\u5c01\u8def\u4fe1\u606f\u4ecd\u9700\u8054\u7f51\u3002"))
                        .setPositiveButton(outer.localize("\u4e0b\u8f7d\uff0f\u7eed\u4f20"), (DialogInterface.OnClickListener) null);
                // A download counts as running while a task exists and is not done. The neutral
                // label is chosen once, from this value, and does not change if the task finishes
                // while the dialog is open.
                boolean downloadRunning = outer.mapDownloadTask != null
                        && !outer.mapDownloadTask.isDone();
                builder.setNeutralButton(outer.localize(downloadRunning
                        ? "\u6682\u505c\u4e0b\u8f7d" : "\u6e05\u7406\u8def\u7f51"),
                        new ChoiceDialogListener(outer, 6, appContext))
                        .setNegativeButton(outer.localize("\u8fd4\u56de"), (DialogInterface.OnClickListener) null);
                final AlertDialog cacheDialog = builder.create();
                cacheDialog.show();
                // AlertDialog.getButton returns null until the dialog has been shown, so this must
                // come after show().
                cacheDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setOnClickListener(
                                new DialogActionListener(outer, cacheDialog, appContext, dataServerUrl, datasetId, routeSnapshot));
                // The background task starts as soon as the dialog opens, using the same context,
                // server URL, dataset id, route and dialog as the positive button's listener.
                outer.backgroundExecutor.execute(
                        new OfflineRouteTask(outer, appContext, dataServerUrl, datasetId, routeSnapshot, cacheDialog, 2));
                return;
            case 17:
                outer.zoomBy(1.0);
                return;
            case 18:
                outer.zoomBy(-1.0);
                return;
            case 19:
                // Case 19 recenters the camera. It first clears the arrival state so that state is
                // treated as not shown, not loaded and never used.
                outer.suppressRecalculation();
                outer.arrivalState.visible = false;
                outer.arrivalState.loaded = false;
                outer.arrivalState.lastUsedMillis = 0L;
                // While navigating with a known fix, the camera goes to cameraFocusHelper's
                // prediction for the current uptime. If the prediction is null, it falls back to
                // the last location and last bearing.
                if (outer.isNavigating && outer.lastLocation != null) {
                    long animationTime = SystemClock.uptimeMillis();
                    CameraTarget cameraTarget = outer.cameraFocusHelper.predict(
                            Double.NaN, animationTime);
                    outer.animateToLocation(
                            cameraTarget == null
                                    ? outer.lastLocation
                                    : (ZallenoLatLng) cameraTarget.target,
                            cameraTarget == null ? outer.lastBearing : cameraTarget.bearing,
                            true);
                    return;
                }
                // Outside navigation, the camera centers on the last location. If there is none,
                // it uses the configured initial center, converted to WGS84 unless the store's
                // target system is already WGS84.
                ZallenoLatLng center = outer.lastLocation;
                if (center == null) {
                    ZallenoMapConfig mapConfig = outer.mapConfig;
                    // With no map config, the coordinate system defaults to WGS84.
                    GeoCoordSystem outputCoordinateSystem =
                            mapConfig == null
                                    ? GeoCoordSystem.WGS84
                                    : mapConfig.getCoordinateSystem();
                    LocalRecordStore localStore = new LocalRecordStore(
                            outputCoordinateSystem);
                    ZallenoLatLng initialCenter = outer.mapConfig.getInitialCenter();
                    if (initialCenter == null) {
                        center = null;
                    } else {
                        double latitude = initialCenter.getLatitude();
                        double longitude = initialCenter.getLongitude();
                        GeoPoint mapPoint = (GeoCoordSystem) localStore.target == GeoCoordSystem.WGS84
                                ? MapUtils.newWgs84Point(latitude, longitude)
                                : MapUtils.gcjToWgs84(latitude, longitude);
                        center = new ZallenoLatLng(mapPoint.latitude, mapPoint.longitude);
                    }
                }
                // center stays null when there is neither a last location nor an initial center,
                // and it is passed to moveCamera as is, at zoom 17.
                outer.moveCamera(center, 17.0);
                return;
            case 20:
                VoiceGuidance voiceGuidance = outer.guidanceController;
                // The new state is the inverse of the controller's current enabled flag, or true
                // when there is no controller. For example, enabled=true gives false and switches
                // voice off.
                boolean enableSoundTracking =
                        voiceGuidance == null || !voiceGuidance.enabled;
                // The same state is pushed to each of the three guidance holders that exist, and
                // then to the controller itself.
                if (outer.activeSession != null) {
                    outer.activeSession.setGuidanceEnabled(enableSoundTracking);
                }
                if (outer.guidanceSession != null) {
                    outer.guidanceSession.setGuidanceEnabled(enableSoundTracking);
                }
                if (outer.foregroundService != null) {
                    outer.foregroundService.setGuidanceEnabled(enableSoundTracking);
                }
                if (outer.guidanceController != null) {
                    // The second argument is true only when serviceBound2 is false and the travel
                    // mode is DRIVING.
                    outer.guidanceController.setEnabled(enableSoundTracking,
                            !outer.serviceBound2
                                    && outer.travelMode == TravelMode.DRIVING);
                }
                outer.updateVoiceButton();
                outer.showStatusMessage(outer.localize(enableSoundTracking
                        ? "\u5bfc\u822a\u8bed\u97f3\u5df2\u5f00\u542f"
                        : "\u5bfc\u822a\u8bed\u97f3\u5df2\u5173\u95ed"), false);
                return;
            case 21:
                Context trackContext = outer.requireContext();
                String tagSpanValue = outer.languageTag();
                // The dialog is built on a ScopedContext made from the fragment's language tag,
                // and every dialog string is localized through that context.
                ScopedContext localizedContext = new ScopedContext(trackContext, tagSpanValue);
                ExecutorService executor = NavigationTrackRecorder.ioExecutor;
                AlertDialog trackDialog = new AlertDialog.Builder(localizedContext)
                        .setTitle(MapRouteUtils.localize(localizedContext, "\u5bfc\u822a\u8f68\u8ff9\u4e0a\u4f20"))
                        .setMessage(MapRouteUtils.localize(localizedContext, "\u6b63\u5728\u8bfb\u53d6\u2026"))
                        .setPositiveButton(MapRouteUtils.localize(localizedContext, "\u5173\u95ed"), null)
                        .setNeutralButton(MapRouteUtils.localize(localizedContext, "\u7acb\u5373\u91cd\u8bd5"), null)
                        .create();
                // The dialog is shown before UploadStatusTask runs, because the task is given the
                // dialog. Showing it first also lets getButton return the neutral button below.
                trackDialog.show();
                UploadStatusTask uploadStatusTask =
                        new UploadStatusTask(localizedContext, trackDialog, 0);
                // The first status read runs synchronously on the UI thread, inside this click.
                uploadStatusTask.run();
                // The neutral button's listener is replaced after show(), so retrying reuses the
                // same UploadStatusTask in the same open dialog.
                trackDialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                        .setOnClickListener(new ClickActionListener(
                                trackDialog, localizedContext, uploadStatusTask, 3));
                return;
            default:
                // The default branch builds the route-preview bottom sheet. Nothing is shown when
                // there is no current route.
                if (outer.currentRoute == null) {
                    return;
                }
                Context routeContext = outer.requireContext();
                String tagSpan = outer.languageTag();
                ScopedContext dialogContext = new ScopedContext(routeContext, tagSpan);
                // The route, the pending approach route and the road name are read once. The sheet
                // then shows these values even if the fragment's fields change later.
                ZallenoRoute selectedRoute = outer.currentRoute;
                ZallenoRoute approachSnapshot = outer.pendingRoute;
                String destinationSnapshot = outer.currentRoadName;
                boolean darkTheme = outer.isDarkTheme();
                int primaryText = darkTheme ? -1577224 : -14403509;
                int mutedText = darkTheme ? -5917240 : -10193781;
                Dialog routeDialog = new Dialog(dialogContext);
                routeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                LinearLayout root = new LinearLayout(dialogContext);
                root.setOrientation(LinearLayout.VERTICAL);
                root.setPadding(
                        MapRouteUtils.dp(dialogContext, 20),
                        MapRouteUtils.dp(dialogContext, 12),
                        MapRouteUtils.dp(dialogContext, 20),
                        MapRouteUtils.dp(dialogContext, 20));
                root.setBackground(MapRouteUtils.createRoundedBackground(
                        dialogContext, darkTheme ? -15260362 : Color.WHITE, 26));
                // A 36x4 dp rounded bar centered at the top of the sheet, with 16 dp below it.
                View handle = new View(dialogContext);
                handle.setBackground(MapRouteUtils.createRoundedBackground(
                        dialogContext, darkTheme ? -12365209 : -3418655, 2));
                LinearLayout.LayoutParams handleParams =
                        new LinearLayout.LayoutParams(
                                MapRouteUtils.dp(dialogContext, 36),
                                MapRouteUtils.dp(dialogContext, 4));
                handleParams.gravity = Gravity.CENTER;
                handleParams.bottomMargin = MapRouteUtils.dp(dialogContext, 16);
                root.addView(handle, handleParams);
                LinearLayout titleRow = new LinearLayout(dialogContext);
                titleRow.setGravity(Gravity.CENTER_VERTICAL);
                TextView title = MapRouteUtils.createLabelView(dialogContext,
                        MapRouteUtils.localize(dialogContext, "\u9884\u89c8\u89c4\u5212"),
                        21, primaryText);
                title.setTypeface((Typeface) null, Typeface.BOLD);
                // Width 0 with weight 1 makes the title take all the row space left beside the
                // 44x44 dp close button.
                titleRow.addView(title, new LinearLayout.LayoutParams(0, -2, 1.0f));
                TextView close = MapRouteUtils.createLabelView(dialogContext,
                        "\u00d7", 26, mutedText);
                close.setGravity(Gravity.CENTER);
                close.setContentDescription(
                        MapRouteUtils.localize(dialogContext, "\u5173\u95ed\u8def\u7ebf\u9884\u89c8"));
                close.setBackground(MapRouteUtils.createRoundedBackground(
                        dialogContext, darkTheme ? -14272435 : -920071, 22));
                close.setOnClickListener(new DismissClickListener(routeDialog, 1));
                titleRow.addView(close, new LinearLayout.LayoutParams(
                        MapRouteUtils.dp(dialogContext, 44),
                        MapRouteUtils.dp(dialogContext, 44)));
                root.addView(titleRow);
                // The totals add the pending route to the selected one when it exists. For
                // example, 4200 m + 800 m gives 5000 m, and 1500 s + 240 s gives 1740 s, which
                // rounds to 29 minutes. A 20 s total rounds to 0 and is then raised to 1.
                double combinedDistance = selectedRoute.getDistanceMeters()
                        + (approachSnapshot == null ? 0 : approachSnapshot.getDistanceMeters());
                long combinedDuration = selectedRoute.getDurationSeconds()
                        + (approachSnapshot == null ? 0 : approachSnapshot.getDurationSeconds());
                TextView summary = MapRouteUtils.createLabelView(dialogContext,
                        MapRouteUtils.localize(dialogContext, "\u524d\u5f80 ")
                                + (destinationSnapshot == null
                                ? MapRouteUtils.localize(dialogContext, "\u76ee\u7684\u5730")
                                : destinationSnapshot)
                                + "\n"
                                + MapRouteUtils.formatDistance(dialogContext,
                                combinedDistance)
                                + MapRouteUtils.localize(dialogContext, " \u00b7 \u7ea6 ")
                                + Math.max(1L, Math.round(combinedDuration / 60.0))
                                + MapRouteUtils.localize(dialogContext, " \u5206\u949f"),
                        14, mutedText);
                summary.setPadding(0, MapRouteUtils.dp(dialogContext, 8), 0,
                        MapRouteUtils.dp(dialogContext, 16));
                root.addView(summary);
                // Non-empty extracted text is replaced by a fixed localized string. The extracted
                // text therefore only decides whether the notice appears, and its own content is
                // never shown.
                String walkingNoticeText = MapRouteUtils.extractWalkNotice(selectedRoute);
                if (!walkingNoticeText.isEmpty()) {
                    walkingNoticeText = MapRouteUtils.localize(dialogContext,
                            "\u672c\u8def\u7ebf\u5305\u542b\u6b65\u884c\u63a5\u9a73");
                }
                if (!walkingNoticeText.isEmpty()) {
                    TextView walkingNotice = MapRouteUtils.createLabelView(dialogContext,
                            walkingNoticeText + MapRouteUtils.localize(dialogContext,
                                    "\n\u6a59\u8272\u6761\u76ee\u4e3a\u6b65\u884c\u8def\u6bb5\uff0c\u8bf7\u6309\u73b0\u573a\u53ef\u901a\u884c\u5165\u53e3\u901a\u884c"),
                            13, darkTheme ? -13693 : -6728692);
                    walkingNotice.setPadding(MapRouteUtils.dp(dialogContext, 12),
                            MapRouteUtils.dp(dialogContext, 10),
                            MapRouteUtils.dp(dialogContext, 12),
                            MapRouteUtils.dp(dialogContext, 10));
                    walkingNotice.setBackground(MapRouteUtils.createRoundedBackground(
                            dialogContext, darkTheme ? -12110814 : -2843, 12));
                    root.addView(walkingNotice);
                }
                ListView routeList = new ListView(dialogContext);
                routeList.setDivider(null);
                routeList.setPadding(0, MapRouteUtils.dp(dialogContext, 10), 0, 0);
                routeList.setClipToPadding(false);
                ArrayList<ZallenoRouteStep> listedSteps = new ArrayList<>();
                // The pending route is shown as one extra step at the top of the list, carrying
                // its total distance, ahead of the selected route's own steps.
                if (approachSnapshot != null) {
                    listedSteps.add(new ZallenoRouteStep("\u524d\u5f80\u8d77\u70b9",
                            approachSnapshot.getDistanceMeters(), 0));
                }
                listedSteps.addAll(selectedRoute.getSteps());
                routeList.setAdapter(new RouteStepAdapter(listedSteps, dialogContext,
                        mutedText, approachSnapshot, darkTheme, primaryText));
                // Height 0 with weight 1 lets the step list fill the space left under the header,
                // summary and notice.
                root.addView(routeList,
                        new LinearLayout.LayoutParams(-1, 0, 1.0f));
                routeDialog.setContentView(root);
                Window window = routeDialog.getWindow();
                // The transparent window background lets the rounded root background show. The
                // window is pinned to the bottom and dims what lies behind it by 0.32.
                if (window != null) {
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    WindowManager.LayoutParams attributes = window.getAttributes();
                    attributes.gravity = Gravity.BOTTOM;
                    attributes.dimAmount = 0.32f;
                    window.setAttributes(attributes);
                }
                routeDialog.show();
                // The size is set after show(), with width MATCH_PARENT (-1) and height 82% of the
                // screen. For example, a 2000 px screen gives round(1640.0) = 1640 px.
                if (window != null) {
                    window.setLayout(-1, Math.round(dialogContext.getResources()
                            .getDisplayMetrics().heightPixels * 0.82f));
                }
        }
    }
}
