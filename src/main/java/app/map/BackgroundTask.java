/*
 * Bundles one deferred action for several unrelated components into a single Runnable. The kind
 * code picks a branch, target is cast to that branch's owner, and arg and flag carry its input.
 * The branches reload map data, report a failed save on a collection page, send a POI request,
 * clear a recording service's detail text, or save a route cache entry.
 */
package app.map;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import app.navigation4.RouteCache;
import app.navigation4.RouteCacheEntry;
import app.offline2.DispatchRunnable;

import cn.zalleno.mapsdk.internal.CollectionPageView;
import cn.zalleno.mapsdk.internal.CollectionSession;
import cn.zalleno.mapsdk.internal.ErrorNotifier;
import cn.zalleno.mapsdk.internal.HttpStatusException;
import cn.zalleno.mapsdk.internal.MapRouteUtils;
import cn.zalleno.mapsdk.internal.OpusIOException;
import cn.zalleno.mapsdk.internal.PoiEditDialog;
import cn.zalleno.mapsdk.internal.RoadRecordingService;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import org.json.JSONObject;

/** Runnable shared by several callers; {@code kind} selects the action. */
public final class BackgroundTask implements Runnable {
    /**
     * Values 0 to 3 have their own cases and any other value falls to the route-cache branch.
     * Target and arg must match the types the chosen branch casts them to, or run() throws
     * ClassCastException.
     */
    public final int kind;
    public final Object target;
    public final Object arg;
    public final boolean flag;

    public BackgroundTask(Object target, Object arg, boolean flag, int kind) {
        this.kind  = kind;
        this.target = target;
        this.arg = arg;
        this.flag = flag;
    }

    public BackgroundTask(Object target, boolean flag, Object arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ManagedMapView host = (ManagedMapView) target;
                // This is a reference comparison. The load runs only while arg is still the exact
                // object the host holds as pending, so a task queued for older data does nothing
                // once newer data has replaced it.
                if (host.pendingData == (JSONObject) arg) {
                    host.loadData((JSONObject) arg, flag);
                }
                break;
            }
            case 1: {
                CollectionPageView page = (CollectionPageView) target;
                if (page.destroyed || page.exitRequested) return;
                page.saving = false;
                Exception error = (Exception) arg;
                // A set flag or an HTTP client error drops the pending submission, which also
                // hides the retry hint below. Other errors keep the submission for another
                // attempt.
                if (flag || error instanceof HttpStatusException && ((HttpStatusException) error).isClientError()) {
                    page.pendingSubmission = null;
                }
                if (page.isPointMode()) {
                    page.sheetExpanded = true;
                    page.sheetVisible = true;
                }
                // The message joins a fixed prefix with either a login prompt for OpusIOException
                // or a readable error text for anything else. A retry hint follows only when a
                // submission remains and the page is in point mode.
                page.statusText.setText(
                    page.localize("保存未完成，草稿已保留。")
                        + (error instanceof OpusIOException
                            ? page.localize("请重新登录Velora 账号")
                            : MapRouteUtils.errorMessage(page.getContext(), error))
                        + (page.pendingSubmission == null || !page.isPointMode()
                            ? ""
                            : "\n" + page.localize("可重试保存，或点继续编辑核对后修改。"))
                );
                page.saveDraftSnapshot();
                page.updateControls();
                if (error instanceof OpusIOException) page.showLoginDialog();
                break;
            }
            case 2: {
                JSONObject body = (JSONObject) arg;
                PoiEditDialog dialog = (PoiEditDialog) target;
                Handler mainHandler = dialog.mainHandler;
                try {
                    // The request runs on whichever thread executes this task, and both outcomes
                    // are posted back through the dialog's handler. With poiId 42 and flag set the
                    // path is /pois/42/delete; without flag it is /pois/42.
                    JSONObject result = CollectionSession.request(
                        dialog.apiKey,
                        "/pois/" + dialog.poiId + (flag ? "/delete" : ""),
                        body,
                        false
                    );
                    mainHandler.post(new DispatchRunnable(dialog, 26, result));
                } catch (Exception error) {
                    mainHandler.post(new ErrorNotifier(dialog, error, 1));
                }
                break;
            }
            case 3: {
                RoadRecordingService service = (RoadRecordingService) target;
                if (service.destroyed) return;
                // Listeners are notified if detail text was present, or if flag is set, recording
                // has stopped and arg equals the stored recording JSON. In that second case arg
                // must be a String.
                boolean changed = !service.detailText.isEmpty() || flag && !service.recording && ((String) arg).equals(service.recordingJson);
                service.detailText = "";
                if (changed) service.notifyListeners();
                break;
            }
            default: {
                RouteCacheEntry cacheEntry = (RouteCacheEntry) arg;
                boolean killed = flag;
                NavigationForegroundService running = NavigationForegroundService.currentInstance;
                Context context = (NavigationForegroundService) target;
                try {
                    RouteCache.save(
                        context.getApplicationContext(),
                        cacheEntry.path,
                        cacheEntry.profile,
                        cacheEntry.language,
                        cacheEntry.region,
                        cacheEntry.route,
                        killed
                    );
                } catch (Exception error) {
                    // A failed save is logged as a warning and not rethrown, so the task ends
                    // normally.
                    Log.w("NavigationService", "Route cache save failed", error);
                }
                break;
            }
        }
    }
}
