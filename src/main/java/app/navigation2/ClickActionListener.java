/*
 * Runs one of four click actions, chosen by kind, and casts its three untyped arguments to the
 * types that kind expects. Kind 0 applies a chosen route option to a NavigationFragment. Kind 1
 * passes a layer choice to CollectionPageView. Kind 2 expands or collapses a collection page's
 * extra attribute panel. Any other kind retries an upload from an AlertDialog. If the arguments
 * have the wrong types for the kind, the click fails with ClassCastException.
 */
package app.navigation2;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.guidance.WeightMode;

import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.CollectionPageView;
import cn.zalleno.mapsdk.internal.MapLayerType;
import cn.zalleno.mapsdk.internal.MapRouteUtils;
import cn.zalleno.mapsdk.internal.NavigationTrackRecorder;
import cn.zalleno.mapsdk.internal.RouteTracker2;
import cn.zalleno.mapsdk.internal.ScopedContext;
import cn.zalleno.mapsdk.internal.UploadStatusTask;

public final class ClickActionListener implements View.OnClickListener {

    /**
     * The argument types depend on kind: a fragment, a route and a WeightMode for kind 0; a page
     * and two layer types for kind 1; a page, a panel and a button for kind 2; otherwise a dialog,
     * a context and an upload task.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;
    public ClickActionListener(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }
    @Override public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                NavigationFragment fragment = (NavigationFragment) first;
                // Route switching is ignored during active navigation and while arrivalNotified3
                // is set, which RouteCallbacks.onReset sets while a reroute is in progress.
                if (fragment.isNavigating || fragment.arrivalNotified3) return;
                ZallenoRoute pendingRoute = (ZallenoRoute) second;
                if (fragment.travelMode == TravelMode.WALKING) {
                    // Re-draw the pre-computed route without re-requesting.
                    fragment.drawRoutePreview(pendingRoute);
                    break;
                }
                fragment.sortMode = (WeightMode) third;
                fragment.cameraState.reset();
                fragment.deviceLocationManager.reset();
                // Incrementing the request counter makes any callback that compares
                // activeRequestId with it, as RouteCallbacks.isActive does, treat earlier requests
                // as stale. cancelAll then stops the old route's work before the new route and
                // tracker are installed.
                fragment.pendingRequestCount++;
                fragment.cancelAll();
                fragment.currentRoute = pendingRoute;
                fragment.navigator = new RouteTracker2(pendingRoute, false);
                fragment.arrivalNotified = false;
                // Run the route task for the selected route in the background.
                final String profile = fragment.mapController.publication;
                Context appContext = fragment.requireContext().getApplicationContext();
                final String serverUrl = fragment.mapConfig.getServerBaseUrl();
                final String datasetId = fragment.getDatasetId();
                final String destinationName = fragment.currentRoadName;
                fragment.backgroundExecutor.execute(new RouteTaskRunnable(fragment, appContext, serverUrl, datasetId, profile, destinationName, pendingRoute, 0));
                if (fragment.guidanceController != null) {
                    fragment.guidanceController.resetForNewRoute();
                }
                fragment.refreshMapOverlays2();
                fragment.updateRouteOptions();
                fragment.drawRoutePreview(pendingRoute);
                fragment.updateDestinationLabel();
                fragment.requestRoutePlan(false);
                if (fragment.navigationListener != null) {
                    fragment.navigationListener.onRouteReady(pendingRoute);
                }
                break;
            case 1:
                CollectionPageView.onModeSelected((CollectionPageView) first, (MapLayerType) second, (MapLayerType) third);
                break;
            case 2:
                CollectionPageView page = (CollectionPageView) first;
                LinearLayout more = (LinearLayout) second;
                Button toggle = (Button) third;
                // nowVisible is the state after the click. A VISIBLE panel becomes GONE, and a
                // GONE or INVISIBLE one becomes VISIBLE. The button label and its accessibility
                // description follow that state.
                boolean nowVisible = more.getVisibility() != View.VISIBLE;
                more.setVisibility(nowVisible ? View.VISIBLE : View.GONE);
                toggle.setText(page.localize(nowVisible ? "收起属性 ˄" : "更多属性 ˅"));
                toggle.setContentDescription(page.localize(nowVisible ? "收起更多采集属性" : "展开更多采集属性"));
                break;
            default:
                AlertDialog dialogRef = (AlertDialog) first;
                Context context = (Context) second;
                // The neutral button is disabled first so that further taps cannot queue more
                // upload tasks while this one runs. The context must be a ScopedContext for the
                // cast below to succeed.
                dialogRef.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
                dialogRef.setMessage(MapRouteUtils.localize(context, "正在重试上传…"));
                NavigationTrackRecorder.uploadExecutor.execute(new TaskRunnable((ScopedContext) context, dialogRef, (UploadStatusTask) third, 16));
                break;
        }
    }
}
