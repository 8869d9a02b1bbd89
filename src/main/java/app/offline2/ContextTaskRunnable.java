/*
 * Runs one of several context-bound jobs chosen by taskId. Id 0 hands id 1 to a one-thread
 * executor, and id 1 applies the locale through AssetKeys. Id 2 uploads pending navigation tracks
 * or schedules a job to retry them. Any other id syncs the per-app locales with the platform on
 * API 33 and later, then marks AppLocaleStore as initialized.
 */
package app.offline2;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import app.actionbar.ActivityHolder;
import app.actionbar.AppLocaleStore;
import app.actionbar.LocaleServiceCalls;
import app.actionbar.LocaleStringCompat;

import app.route.NavigationHub;

import cn.zalleno.mapsdk.internal.NavigationTrackRecorder;

import storage.LocaleStorage;

import locales.LocaleSet;
import locales.LocaleListWrapper;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runnable that performs one of several context-bound tasks, selected by {@code taskId}.
 */
public final class ContextTaskRunnable implements Runnable {
    public final int taskId;
    public final Context context;

    public ContextTaskRunnable(Context context, int taskId) {
        this.taskId = taskId;
        this.context = context;
    }

    @Override
    public final void run() {
        int n = taskId;
        if (n != 0) {
            if (n == 1) {
                SettledStage v6 = new SettledStage();
                NavigationHub hub = AssetKeys.hub;
                Context context = this.context;
                AssetKeys.applyLocale(context, v6, hub, false);
                return;
            }
            if (n == 2) {
                Context context = this.context;
                // A true result means the upload finished; a false one hands the remaining work to
                // a scheduled job.
                if (NavigationTrackRecorder.uploadPendingTracks(context)) return;
                NavigationTrackRecorder.scheduleUploadJob(context);
                return;
            }
            int n1 = Build.VERSION.SDK_INT;
            if (n1 >= 33) {
                Context context = this.context;
                // The enabled state of this component serves as a one-time marker: state 1
                // (COMPONENT_ENABLED_STATE_ENABLED) means the sync already ran, so the block is
                // skipped.
                ComponentName component = new ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService");
                if (context.getPackageManager().getComponentEnabledSetting(component) != 1) {
                    LocaleSet localeSet;
                    found: {
                        if (n1 >= 33) {
                            // Only the first live store that has an activity context is asked for
                            // the locale service; cleared references and stores without a context
                            // are skipped, and a null service or no qualifying store yields
                            // LocaleSet.EMPTY.
                            Iterator iterator = AppLocaleStore.activeStores.iterator();
                            while (true) {
                                Iterator cursor = iterator;
                                Object localeService;
                                if (cursor.hasNext()) {
                                    AppLocaleStore store = (AppLocaleStore) ((WeakReference) cursor.next()).get();
                                    if (store == null) continue;
                                    Context activityContext = ((ActivityHolder) store).activityContext;
                                    if (activityContext == null) continue;
                                    localeService = activityContext.getSystemService("locale");
                                } else {
                                    localeService = null;
                                }
                                if (localeService != null) {
                                    LocaleList localeList = LocaleServiceCalls.getApplicationLocales(localeService);
                                    localeSet = new LocaleSet(new LocaleListWrapper(localeList));
                                    break found;
                                }
                                break;
                            }
                            localeSet = LocaleSet.EMPTY;
                        } else {
                            localeSet = AppLocaleStore.fallbackLocales;
                            if (localeSet == null) {
                                localeSet = LocaleSet.EMPTY;
                            }
                        }
                    }
                    // no app locales set yet: restore the stored ones
                    if (localeSet.wrapper.isEmpty()) {
                        String localeTag = LocaleStorage.readLocaleTag(context);
                        Object localeService = context.getSystemService("locale");
                        if (localeService != null) {
                            LocaleServiceCalls.setApplicationLocales(localeService, LocaleStringCompat.forLanguageTag(localeTag));
                        }
                    }
                    // Flag 1 is DONT_KILL_APP; enabling the component happens even when locales
                    // were already present, so later runs skip the sync.
                    context.getPackageManager().setComponentEnabledSetting(component, 1, 1);
                }
            }
            // Reached on every path of this branch, including API levels below 33 where no sync is
            // attempted.
            AppLocaleStore.initialized = true;
            return;
        }
        // Core size 0, one thread at most and an unbounded queue: task 1 runs on a fresh worker,
        // off the calling thread, and the worker exits once the queue is empty.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
        executor.execute(new ContextTaskRunnable(this.context, 1));
    }
}
