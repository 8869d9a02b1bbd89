/*
 * Bundles many small callbacks into one Runnable: taskId picks a case that casts target and
 * argument to the types it expects, so the builder must pair them correctly or the cast fails with
 * ClassCastException. Many cases first check that a field of target still refers to argument, or
 * that target is not destroyed, so stale posts do nothing. Two cases do work for job services and
 * end with jobFinished and a reschedule flag. Ids without a case run argument as a Runnable and
 * then release target.
 */
package app.offline2;

import app.examples.menu.ChoiceDialogListener;

import app.map.ManagedMapView;
import app.map.SerialRunner;
import app.map.ViewCallback;

import app.navigation.NavigationHelper;

import app.navigation2.BridgeCallback;
import app.navigation2.NavigationFragment;

import app.location.LocationHolder;
import app.location.PlatformLocationListener;

import app.actionbar.Releasable;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobParameters;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.zalleno.mapsdk.api.ZallenoBuilding;
import cn.zalleno.mapsdk.api.ZallenoPoi;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.OpusIOException;
import cn.zalleno.mapsdk.internal.HttpStatusException;
import cn.zalleno.mapsdk.internal.CollectionSession;
import cn.zalleno.mapsdk.internal.DualValue;
import cn.zalleno.mapsdk.internal.ViewDialogBuilder;
import cn.zalleno.mapsdk.internal.CartographicLabelView;
import cn.zalleno.mapsdk.internal.ScopedContext;
import cn.zalleno.mapsdk.internal.PoiEditDialog;
import cn.zalleno.mapsdk.internal.NavigationTrackUploadJob;
import cn.zalleno.mapsdk.internal.RoadUploadJob;
import cn.zalleno.mapsdk.internal.FileSuffixFilter;
import cn.zalleno.mapsdk.internal.FileModifiedTimeFunction;
import cn.zalleno.mapsdk.internal.NavigationTrackRecorder;
import cn.zalleno.mapsdk.internal.ErrorCallbackTask;
import cn.zalleno.mapsdk.internal.BuildingLoadTask;
import cn.zalleno.mapsdk.internal.BuildingInspectionDialog;
import cn.zalleno.mapsdk.internal.BuildingInspectionLayer;
import cn.zalleno.mapsdk.internal.CollectionPageView;
import cn.zalleno.mapsdk.internal.MapUtils;
import cn.zalleno.mapsdk.internal.CollectionPageView2;
import cn.zalleno.mapsdk.internal.VoiceGuidance;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.maplibre.geojson.Feature;

/**
 * Runnable that performs one of several small tasks, selected by {@code taskId}, on a target and an argument.
 */
public final class DispatchRunnable implements Runnable {
    /**
     * Values 0 to 28 each have a case that returns; any other value falls through to the
     * run-then-release code after the switch.
     */
    public final int taskId;
    /**
     * The object the chosen case acts on; its runtime type must match that case's cast.
     */
    public final Object target;
    /**
     * The value given to the case; several cases compare it with a target field to detect that
     * newer state replaced it.
     */
    public final Object argument;

    public DispatchRunnable(Object target, int taskId, Object argument) {
        this.taskId = taskId;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Builds task 17 with the BridgeCallback as argument; case 17 takes the owning
     * NavigationFragment from it, not from target.
     */
    public DispatchRunnable(CollectionPageView fragment, BridgeCallback arg1, ScopedContext arg2) {
        this.taskId = 17;
        this.target = fragment;
        this.argument = arg1;
    }

    @Override
    public final void run() {
        CollectionPageView fragment;
        NavigationFragment co;
        switch (this.taskId) {
            case 0: {
                // From API 28 the main-thread handler is asynchronous (Handler.createAsync); older
                // versions use a plain Handler on the main looper.
                Handler handler = Build.VERSION.SDK_INT >= 28 ? Handler.createAsync(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                // nextInt(1000) returns 0 to 999, so the post fires after 5000 to 5999 ms; for
                // example 250 gives 5250 ms.
                int delay = new Random().nextInt(Math.max(1000, 1));
                // start the background task after a randomised delay
                handler.postDelayed(new ContextTaskRunnable((Context) this.argument, 0), delay + 5000);
                return;
            }
            case 1: {
                NavigationHelper[] poiCategories = NavigationFragment.POI_CATEGORIES;
                co = (NavigationFragment) this.target;
                // Searches with the first element of the DualValue pair.
                co.requestSearch(((DualValue) this.argument).first);
                return;
            }
            case 2: {
                co = ((NavigationFragment)this.target);
                co.building = (ZallenoBuilding) this.argument;
                // Keeps the building on the fragment, then shows the POI that MapUtils picks from
                // all POIs in the map database.
                co.showPoi(MapUtils.findNearestPoi(co.building, co.mapDatabase.queryPois()));
                return;
            }
            case 3: {
                NavigationHelper[] poiCategories = NavigationFragment.POI_CATEGORIES;
                ((NavigationFragment) this.target).showPoi((ZallenoPoi) this.argument);
                return;
            }
            case 4: {
                co = ((NavigationFragment)this.target);
                // Clears nightStyle only if it still refers to the object posted with this task,
                // so a newer value set meanwhile survives.
                if (co.nightStyle != this.argument) return;
                co.nightStyle = null;
                return;
            }
            case 5: {
                co = ((NavigationFragment)this.target);
                if (co.containerLayout != this.argument) return;
                co.updateMapStyle();
                return;
            }
            case 6: {
                NavigationHelper[] poiCategories = NavigationFragment.POI_CATEGORIES;
                co = ((NavigationFragment)this.target);
                AlertDialog dialog = (AlertDialog) this.argument;
                // Only a dialog still on screen gets the localized message.
                if (dialog.isShowing()) dialog.setMessage(co.localize("\u79bb\u7ebf\u8def\u7f51\u4e0b\u8f7d\u5e76\u6821\u9a8c\u5b8c\u6210\u3002\u8986\u76d6\u8303\u56f4\u5185\u53ef\u79bb\u7ebf\u91cd\u7b97\uff1b\u8d85\u51fa\u8303\u56f4\u4fdd\u7559\u539f\u8def\u7ebf\u3002\u6709\u6548\u671f7\u5929\u3002"));
                return;
            }
            case 7: {
                co = (NavigationFragment)this.target;
                LinearLayout banner = (LinearLayout)this.argument;
                // Hides the banner (8 is View.GONE) only if it is still the current banner and
                // catalogReady is set, then restyles the system bars.
                if (co.connectionBanner != banner || !co.catalogReady) return;
                banner.setVisibility(8);
                co.applySystemBarStyle();
                return;
            }
            case 8: {
                co = (NavigationFragment)this.target;
                if (co.locationPermissionHelper != this.argument) return;
                co.cacheLabel = "";
                return;
            }
            case 9: {
                NavigationHelper[] poiCategories = NavigationFragment.POI_CATEGORIES;
                co = (NavigationFragment)this.target;
                // Reloads only while the fragment is attached, has a layout, still holds this same
                // route and serviceBound2 is false.
                if (!co.isAdded() || co.containerLayout == null || co.currentRoute != this.argument || co.serviceBound2) return;
                co.loadRoute((ZallenoRoute) this.argument, true);
                return;
            }
            case 10: {
                PlatformLocationListener listener = (PlatformLocationListener) this.argument;
                LocationHolder holder = (LocationHolder) this.target;
                try {
                    // A RuntimeException from removeUpdates is swallowed; the finally block calls
                    // quitSafely on the listener's thread whether or not removal succeeded.
                    LocationManager locationManager = holder.locationManager;
                    if (locationManager != null) {
                        locationManager.removeUpdates(listener);
                    }
                    return;
                }
                catch (RuntimeException runtimeException) {
                    return;
                }
                finally {
                    listener.thread.quitSafely();
                }
            }
            // Passes argument unchanged; case 13 differs only by casting it to Exception first.
            case 11: {
                ((Consumer)this.target).accept(this.argument);
                return;
            }
            case 12: {
                ((SerialRunner)this.target).onError.accept(this.argument);
                return;
            }
            case 13: {
                ((Consumer)this.target).accept((Exception)this.argument);
                return;
            }
            case 14: {
                ManagedMapView view2 = (ManagedMapView)this.target;
                // The pending flag is cleared before the listener is disposed, and nothing happens
                // if the pending data changed or the flag was already cleared.
                if (view2.pendingData != this.argument || !view2.pendingFlag) return;
                view2.pendingFlag = false;
                ViewCallback m2 = view2.mapLoadListener;
                if (m2 == null) return;
                m2.dispose();
                return;
            }
            case 15: {
                JSONObject body = (JSONObject)this.argument;
                BuildingInspectionDialog dialog = (BuildingInspectionDialog)this.target;
                Handler mainHandler = dialog.mainHandler;
                try {
                    // Success posts BuildingLoadTask and any exception posts ErrorCallbackTask,
                    // both through the dialog's main handler.
                    CollectionSession.request(dialog.uploadToken, "/buildings/" + dialog.buildingId + "/inspection", body, false);
                    mainHandler.post(new BuildingLoadTask(dialog, 1));
                    return;
                }
                catch (Exception exception) {
                    mainHandler.post(new ErrorCallbackTask(dialog, exception, 0));
                    return;
                }
            }
            case 16: {
                Feature feature = (Feature)this.argument;
                BuildingInspectionLayer layer = (BuildingInspectionLayer)this.target;
                // The numeric id property is turned into a long before it reaches the selection
                // callback.
                long featureId = feature.getNumberProperty("id").longValue();
                layer.selectionCallback.accept(featureId);
                return;
            }
            case 17: {
                NavigationFragment owner = ((BridgeCallback)this.argument).owner;
                owner.photoCollection = owner.collectionPage;
                String[] types = new String[]{"image/*"};
                owner.locationPermissionLauncher.launch(types);
                return;
            }
            case 18: {
                fragment = (CollectionPageView)this.target;
                if (fragment.destroyed) return;
                List routes = (List)this.argument;
                // An empty list shows a long toast (1 is LENGTH_LONG) instead of a dialog.
                if (routes.isEmpty()) {
                    Toast.makeText(fragment.getContext(), fragment.localize("\u8fd8\u6ca1\u6709\u4fdd\u5b58\u5728\u624b\u673a\u4e2d\u7684\u7ebf\u8def"), 1).show();
                } else {
                    String[] items = new String[routes.size()];
                    int i = 0;
                    while (i < items.length) {
                        // Each item joins the route name, or a localized default, with the upload
                        // status for its requestId, plus a gap note only when recordingGapSeconds
                        // is positive; a gap of 12 appends the localized prefix, 12 and the
                        // localized suffix.
                        items[i] = ((JSONObject)routes.get(i)).optString("name", fragment.localize("\u672a\u547d\u540d\u7ebf\u8def")) + " \u00b7 " + MapUtils.getUploadStatusText(fragment.getContext(), ((JSONObject)routes.get(i)).optString("requestId")) + (((JSONObject)routes.get(i)).optLong("recordingGapSeconds", 0L) > 0L ? fragment.localize("\uff08\u6b64\u524d\u7f3a\u5931 ") + ((JSONObject)routes.get(i)).optLong("recordingGapSeconds") + fragment.localize(" \u79d2\uff09") : "");
                        ++i;
                    }
                    Context context = fragment.getContext();
                    // The chosen item goes to ChoiceDialogListener with id 7 and this list, which
                    // must be an ArrayList for the cast.
                    new ViewDialogBuilder(context, context).setTitle(fragment.localize("\u5df2\u5f55\u7ebf\u8def \u00b7 \u4fdd\u5b58\u5728\u6b64\u624b\u673a")).setItems(items, new ChoiceDialogListener(fragment, 7, (ArrayList)routes)).setNegativeButton(fragment.localize("\u5173\u95ed"), null).show();
                }
                return;
            }
            case 19: {
                fragment = (CollectionPageView)this.target;
                // Dismisses and reloads categories only if the fragment is alive and the login
                // dialog has not been replaced.
                if (fragment.destroyed || fragment.loginDialog != this.argument) return;
                ((Dialog)this.argument).dismiss();
                fragment.loadCategories();
                return;
            }
            case 20: {
                ((CollectionPageView2)this.target).startFetch((String)this.argument);
                return;
            }
            case 21: {
                ((Runnable)this.target).run();
                ((boolean[])this.argument)[0] = false;
                return;
            }
            case 22: {
                AlertDialog dialog = (AlertDialog)this.target;
                if (!dialog.isShowing()) return;
                dialog.setMessage((String)this.argument);
                return;
            }
            case 23: {
                AlertDialog dialog = (AlertDialog)this.target;
                if (!dialog.isShowing()) return;
                // -3 is BUTTON_NEUTRAL; it is re-enabled before the argument runs, and a closed
                // dialog skips both.
                dialog.getButton(-3).setEnabled(true);
                ((Runnable)this.argument).run();
                return;
            }
            case 24: {
                int jobId = NavigationTrackUploadJob.jobId;
                NavigationTrackUploadJob job = (NavigationTrackUploadJob)this.target;
                // Asks for a reschedule exactly when uploadPendingTracks returns false.
                boolean reschedule = !NavigationTrackRecorder.uploadPendingTracks(job);
                job.jobFinished((JobParameters)this.argument, reschedule);
                return;
            }
            case 25: {
                VoiceGuidance guidance = (VoiceGuidance)this.target;
                String utteranceId = (String)this.argument;
                // Acts only for the tracked utterance while guidance is enabled and not stopped;
                // the id is cleared and TTS reset before any saved text is passed to speak.
                if (guidance.stopped || !guidance.enabled || !utteranceId.equals(guidance.currentUtteranceId)) return;
                String text = guidance.currentText;
                guidance.currentUtteranceId = null;
                guidance.resetTts();
                if (text == null) return;
                guidance.speak(text);
                return;
            }
            case 26: {
                PoiEditDialog dialog = (PoiEditDialog)this.target;
                if (dialog.destroyed) return;
                dialog.editDialog.dismiss();
                // The edit dialog is closed before the result consumer receives the JSON.
                dialog.onResult.accept((JSONObject)this.argument);
                return;
            }
            case 27: {
                RoadUploadJob job = (RoadUploadJob)this.target;
                JobParameters params = (JobParameters)this.argument;
                int jobId = RoadUploadJob.JOB_ID;
                boolean allUploaded = true;
                // Holding the MapUtils class lock keeps this pass over the queue from overlapping
                // other code that locks MapUtils.class.
                synchronized (MapUtils.class) {
                    if (MapUtils.isRoadUploadEnabled(job)) {
                        // A null listing, like upload being disabled, leaves allUploaded true, so
                        // the job finishes without a reschedule.
                        File[] files = new File(job.getFilesDir(), "road-upload-queue").listFiles(new FileSuffixFilter(6));
                        if (files != null) {
                            // Files are processed in ascending order of the long key
                            // FileModifiedTimeFunction gives each one.
                            Arrays.sort(files, Comparator.comparingLong(new FileModifiedTimeFunction()));
                            // at most five uploads are attempted per run
                            int attempts = 0;
                            for (File file : files) {
                                JSONObject entry = null;
                                Exception failure;
                                try {
                                    entry = MapUtils.readJsonFile(file);
                                    // Stored and rejected entries are skipped and do not count
                                    // toward the limit.
                                    if (entry.optString("state").equals("stored") || entry.optString("state").equals("rejected")) {
                                        continue;
                                    }
                                    // A sixth open entry ends the pass and forces a reschedule;
                                    // eight pending files give five attempts and a reschedule.
                                    if (attempts >= 5) {
                                        allUploaded = false;
                                        break;
                                    }
                                    attempts++;
                                    // The uploading state is saved before the request, so an
                                    // interrupted request leaves that state in the file.
                                    entry.put("state", "uploading");
                                    MapUtils.writeJsonAtomically(file, entry);
                                    JSONObject receipt = CollectionSession.request(entry.getString("server"), "", entry.getJSONObject("body"), entry.optBoolean("commonSession"));
                                    MapUtils.checkRoadResponse(entry.getJSONObject("body"), receipt);
                                    // Success records the receipt and time, and drops any earlier
                                    // error.
                                    entry.put("state", "stored").put("receipt", receipt).put("receivedAt", System.currentTimeMillis()).remove("error");
                                    MapUtils.writeJsonAtomically(file, entry);
                                    continue;
                                } catch (Exception e) {
                                    failure = e;
                                }
                                // An HTTP status failure marks the entry rejected without forcing
                                // a reschedule; every other failure does force one.
                                boolean rejected = failure instanceof HttpStatusException;
                                if (!rejected) {
                                    allUploaded = false;
                                }
                                if (entry != null) {
                                    try {
                                        // OpusIOException maps to login-required with a fixed
                                        // message, other non-HTTP failures to pending with the
                                        // exception text; editable is true only for a client-error
                                        // rejection. If readJsonFile threw, entry is null and the
                                        // file stays unchanged.
                                        entry.put("state", rejected ? "rejected" : failure instanceof OpusIOException ? "login-required" : "pending")
                                                .put("editable", rejected && ((HttpStatusException)failure).isClientError())
                                                .put("error", failure instanceof OpusIOException ? "\u8bf7\u91cd\u65b0\u767b\u5f55\u540e\u91cd\u8bd5" : String.valueOf(failure.getMessage()));
                                        MapUtils.writeJsonAtomically(file, entry);
                                    }
                                    catch (Exception e) {
                                        // A failed status write is only logged, and the loop
                                        // continues with the next file.
                                        Log.w("RoadUpload", "Cannot persist upload status", e);
                                    }
                                }
                            }
                        }
                    }
                }
                // Reschedules if any entry was left over or failed with something other than an
                // HTTP status error.
                job.jobFinished(params, !allUploaded);
                return;
            }
            case 28: {
                ((CartographicLabelView)this.target).postOnAnimation((Runnable)this.argument);
                return;
            }
        }
        // Target is released even if the task throws.
        Runnable task = (Runnable)this.argument;
        Releasable releasable = (Releasable)this.target;
        try {
            task.run();
            return;
        }
        finally {
            releasable.release();
        }
    }
}
