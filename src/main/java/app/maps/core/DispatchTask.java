/*
 * Runs one deferred job chosen by type, casting target to the class that job needs, so a
 * mismatched target throws ClassCastException. The jobs cancel a CancelToken, delete filtered
 * files from a directory, start a viewport load, react to a network callback, merge pending
 * responses into loaded tile data, make a MapView call, and recreate an Activity. Every case
 * returns after its own job.
 */
package app.maps.core;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import cn.zalleno.mapsdk.internal.FileSuffixFilter;

import app.input.CallbackDispatcher;
import app.map3.RegionResponseHandler2;
import app.map3.ResponseApplier;
import app.map3.RoadTileManager;
import app.map3.ViewportLoader;
import app.geo.MapHelper;
import app.navigation.NavigationHelper;
import app.navigation4.NetworkWatcher;

import java.io.File;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.maps.MapView;

/** Runs one of several small deferred jobs, picked by {@link #type}. */
public final class DispatchTask implements Runnable {
    /**
     * Selects the case in run; values outside 0 to 6 do nothing.
     */
    public final int type;
    public final Object target;

    public DispatchTask(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void run() {
        Object obj = this.target;
        switch (type) {
            case 0:
                ((CancelToken) obj).cancel();
                return;
            case 1:
                // listFiles gives null when the path is not a readable directory, and then nothing
                // is deleted; delete results are ignored.
                File[] filesList = ((File) ((NavigationHelper) obj).target).listFiles(new FileSuffixFilter(10));
                if (filesList != null) {
                    for (File file : filesList) {
                        file.delete();
                    }
                    return;
                }
                return;
            case 2:
                ViewportLoader loader = (ViewportLoader) obj;
                // Reset on every run, before the started, closed and bounds checks, so it changes
                // even when no load follows.
                loader.scheduledTime = Long.MAX_VALUE;
                if (loader.started && !loader.closed && loader.currentBounds != null) {
                    // Still inside the backoff window: pass back to scheduleLoad with a zero delay
                    // instead of loading now.
                    if (SystemClock.uptimeMillis() < loader.backoffUntil) {
                        loader.scheduleLoad(0);
                        return;
                    }
                    // A fresh id is taken before pending work is cancelled; it goes to the handler
                    // and is rechecked with isCurrent below.
                    long nextRequestId = loader.requestCounter + 1;
                    loader.requestCounter = nextRequestId;
                    loader.cancelPending();
                    // Cloned so later changes to currentBounds don't alter the bounds this request
                    // and its handler use.
                    double[] requestBounds = (double[]) loader.currentBounds.clone();
                    int loadedZoom = loader.loadedZoom;
                    int requestedZoom = loader.cameraZoom;
                    loader.pendingBounds = requestBounds;
                    loader.activeZoom = loadedZoom;
                    loader.listener.onStart();
                    // onStart runs listener code, so the id is checked again before
                    // submitting.
                    if (loader.isCurrent(nextRequestId)) {
                        try {
                            loader.pendingTask = loader.options.submitAsync(new CallbackDispatcher(18, loader), new RegionResponseHandler2(loader, nextRequestId, requestBounds, loadedZoom, requestedZoom));
                            return;
                        } catch (IllegalStateException busyError) {
                            loader.onLoadError(new ServiceException(2005, "CLIENT_BUSY", busyError.getMessage(), ""));
                            return;
                        }
                    }
                    return;
                }
                return;
            case 3:
                NetworkWatcher watcher = (NetworkWatcher) obj;
                ViewportLoader owner = (ViewportLoader) watcher.target;
                // Acts only while this watcher is still the loader's registered network callback
                // and no work is pending, so a replaced watcher does nothing.
                if (owner.started && !owner.closed && owner.networkCallback == watcher && !owner.hasPendingWork()) {
                    RoadTileManager tileManager = owner.regionLoader;
                    if (tileManager != null) {
                        tileManager.pendingTiles.clear();
                        tileManager.refreshTiles();
                    } else if (owner.hasError) {
                        owner.failureCount = 0;
                        owner.scheduleLoad(300L);
                    }
                }
                return;
            case 4:
                ResponseApplier applier = (ResponseApplier) obj;
                // Cleared before any check, so it is false after every run.
                applier.retryScheduled = false;
                long requestId = applier.requestId;
                ViewportLoader viewportLoader = applier.loader;
                // Merges only for the current request, when canApply is false, newData is present
                // and at least one extra response exists.
                if (viewportLoader.isCurrent(requestId) && !applier.canApply && applier.newData != null && !applier.extras.isEmpty()) {
                    try {
                        JSONObject merge = MapHelper.mergeResponses(applier.extras.values());
                        // The merged extras take their roads array from newData, replacing any
                        // merged roads, before being combined with the loader's data inside the
                        // applier's bounds.
                        merge.put("roads", applier.newData.getJSONArray("roads"));
                        viewportLoader.data = MapHelper.mergeTileData(viewportLoader.data, merge, applier.bounds);
                        viewportLoader.listener.onUpdate(viewportLoader.data);
                        return;
                    } catch (JSONException error) {
                        // Bad or missing JSON, such as no roads array in newData, becomes error
                        // 2005, INVALID_RESPONSE.
                        viewportLoader.onLoadError(new ServiceException(2005, "INVALID_RESPONSE", error.getMessage(), ""));
                        return;
                    }
                }
                return;
            case 5:
                MapView.a((MapView) obj);
                return;
            case 6:
                Activity activity = (Activity) obj;
                if (activity.isFinishing()) {
                    return;
                }
                // API 28 and up recreates directly; below that, a missing reflective piece, a null
                // value or any thrown error also ends in recreate.
                int sdkInt = Build.VERSION.SDK_INT;
                if (sdkInt >= 28) {
                    Class threadClass = r.g_2.a;
                    activity.recreate();
                    return;
                }
                Class threadClass = r.g_2.a;
                // On API 26 and 27 the relaunch path needs relaunchMethod; without it the activity
                // is simply recreated.
                int needsRelaunchMethod = (sdkInt == 26 || sdkInt == 27) ? 1 : 0;
                Method relaunchMethod = r.g_2.f;
                if (needsRelaunchMethod != 0 && relaunchMethod == null) {
                    activity.recreate();
                    return;
                }
                if (r.g_2.e == null && r.g_2.d == null) {
                    activity.recreate();
                    return;
                }
                try {
                    Object token = r.g_2.c.get(activity);
                    if (token != null) {
                        Object activityThread = r.g_2.b.get(activity);
                        if (activityThread != null) {
                            Application application = activity.getApplication();
                            r.f callbacks = new r.f(activity);
                            // The callbacks are registered before the relaunch or recreate, and a
                            // second task with the application and callbacks is posted in finally,
                            // whether the call returns or throws.
                            application.registerActivityLifecycleCallbacks(callbacks);
                            Handler handler = r.g_2.g;
                            handler.post(new r.e_2(callbacks, 0, token));
                            boolean useRelaunch = sdkInt == 26 || sdkInt == 27;
                            try {
                                if (useRelaunch) {
                                    // A throw from this reflected call skips to the catch and ends
                                    // in the recreate at the bottom.
                                    relaunchMethod.invoke(activityThread, new Object[]{token, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE});
                                    return;
                                } else {
                                    activity.recreate();
                                    return;
                                }
                            } finally {
                                handler.post(new r.e_2(application, callbacks, false, 1));
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
                activity.recreate();
                return;
            default:
                // Nothing to do for other task types.
                return;
        }
    }
}
