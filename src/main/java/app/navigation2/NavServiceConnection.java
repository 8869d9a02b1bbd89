/*
 * A ServiceConnection shared by four owners, selected by the type code. Code 0 is
 * NavigationFragment, 1 is DeliveryNavigationActivity, 2 is CollectionPageView, and any other
 * value is NavigationController. target is cast to that owner's class in both callbacks, so a
 * mismatched pair fails with ClassCastException. On connect, each branch takes the service from
 * its binder, stores it on the owner and registers the owner's listeners or observers. On
 * disconnect, each branch drops the reference; three of them may also report the loss.
 */
package app.navigation2;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.examples.menu.TaskRunnable;
import app.navigation3.Navigator;
import app.navigation4.NavigationBinder;
import app.navigation4.NavigationController;
import app.storage.NavInstructions;

import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;
import cn.zalleno.mapsdk.delivery.DeliveryNavigationService;
import cn.zalleno.mapsdk.internal.CollectionPageView;
import cn.zalleno.mapsdk.internal.MapRouteUtils;
import cn.zalleno.mapsdk.internal.RecordingBinder;
import cn.zalleno.mapsdk.internal.RoadRecordingService;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import java.util.concurrent.Executor;

public final class NavServiceConnection implements ServiceConnection {
    /**
     * Selects the class that target is cast to and the branch taken in both callbacks.
     */
    public final int type;

    public final Object target;

    public NavServiceConnection(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        switch (type) {
            case 0 -> {
                // Apply the voice language as soon as the service is bound
                ((NavigationFragment) target).foregroundService = ((NavigationBinder) service).service;
                // The voice language is read from the fragment and set on the navigator's engine.
                // The two main-thread checks run before the engine is touched.
                NavigationFragment fragment0 = (NavigationFragment) target;
                NavigationForegroundService svc0 = fragment0.foregroundService;
                String currentLang0 = fragment0.getVoiceLanguage();
                svc0.checkMainThread();
                Navigator navigator0 = svc0.navigator;
                Navigator.assertMainThread();
                navigator0.navEngine.setLanguage(currentLang0);

                ((NavigationFragment) target).foregroundService.setAppInFront(!((NavigationFragment) target).paused);
                // The location observer is attached only while the fragment is resumed and its
                // layout exists.
                if (!((NavigationFragment) target).paused && ((NavigationFragment) target).containerLayout != null) {
                    ((NavigationFragment) target).foregroundService.addObserver(((NavigationFragment) target).locationEventHandler);
                }
                // If the service is still navigating, offer to resume it
                if (((NavigationFragment) target).foregroundService.navigating) {
                    // followCompass is set before the dialog shows. While it stays true, later
                    // connects show no second prompt and also skip the background task below.
                    if (!((NavigationFragment) target).followCompass && ((NavigationFragment) target).containerLayout != null) {
                        ((NavigationFragment) target).followCompass = true;
                        // The dialog can't be dismissed without a choice: resume maps to
                        // DialogClickListener id 0 and end maps to id 1. The message places the
                        // service's region between two localized pieces.
                        new AlertDialog.Builder(((NavigationFragment) target).requireContext())
                                .setTitle(((NavigationFragment) target).localize("继续上次导航"))
                                .setMessage(((NavigationFragment) target).localize("前往\u201c") + ((NavigationFragment) target).foregroundService.region + ((NavigationFragment) target).localize("\u201d的导航仍在进行，是否继续？"))
                                .setCancelable(false)
                                .setPositiveButton(((NavigationFragment) target).localize("恢复导航"), new DialogClickListener(this, 0))
                                .setNegativeButton(((NavigationFragment) target).localize("结束导航"), new DialogClickListener(this, 1))
                                .show();
                    }
                } else {
                    // Not navigating: run the background task
                    if (!((NavigationFragment) target).followCompass && ((NavigationFragment) target).mapConfig != null) {
                        // The task gets the application context, the server base URL and the
                        // dataset id, and runs as TaskRunnable id 2 off the main thread.
                        Executor executor = ((NavigationFragment) target).backgroundExecutor;
                        // With no executor, the task is skipped without any message.
                        if (executor != null) {
                            Context appContext = ((NavigationFragment) target).requireContext().getApplicationContext();
                            String serverUrl = ((NavigationFragment) target).mapConfig.getServerBaseUrl();
                            String datasetId = ((NavigationFragment) target).getDatasetId();
                            executor.execute(new TaskRunnable((NavigationFragment) target, appContext, serverUrl, datasetId, 2));
                        }
                    }
                }
            }
            case 1 -> {
                // A connection that arrives after the activity is destroyed is ignored, and
                // navigationService stays unset.
                if (!((DeliveryNavigationActivity) target).destroyed) {
                    ((DeliveryNavigationActivity) target).navigationService = (DeliveryNavigationService) ((NavigationBinder) service).service;
                    ((DeliveryNavigationActivity) target).navigationService.listeners.add(((DeliveryNavigationActivity) target).serviceListener);
                    ((DeliveryNavigationActivity) target).navigationService.addObserver(((DeliveryNavigationActivity) target).serviceCallback);
                    ((DeliveryNavigationActivity) target).refreshNavigation();
                }
            }
            case 2 -> {
                // Apply the language as soon as the service is bound
                ((CollectionPageView) target).recordingService = ((RecordingBinder) service).service;
                CollectionPageView pageView2 = (CollectionPageView) target;
                RoadRecordingService serviceImpl = pageView2.recordingService;
                // The language is resolved first because lookupTranslation below reads
                // serviceImpl.languageTag.
                String currentLang2 = MapRouteUtils.getLanguageTag(pageView2.getContext());
                serviceImpl.languageTag = NavInstructions.resolveLanguage(currentLang2);

                // Evaluate initial saving state
                if (serviceImpl.canResume()) {
                    serviceImpl.statusText = NavInstructions.lookupTranslation(serviceImpl.languageTag, "发现未完成录制，可继续录制");
                } else if (serviceImpl.recording) {
                    serviceImpl.statusText = serviceImpl.buildStatusText();
                }

                ((CollectionPageView) target).recordingService.listeners.add(((CollectionPageView) target).cacheHolder);
                ((CollectionPageView) target).cacheHolder.source.onServiceUpdate(((CollectionPageView) target).recordingService);
            }
            default -> {
                // As in the delivery branch, a connection to a closed controller is ignored.
                if (!((NavigationController) target).closed) {
                    ((NavigationController) target).service = ((NavigationBinder) service).service;
                    ((NavigationController) target).service.addObserver(((NavigationController) target).serviceListener);
                    ((NavigationController) target).listener.onNavigationEnded();
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        switch (type) {
            case 0 -> {
                ((NavigationFragment) target).foregroundService = null;
                if (((NavigationFragment) target).serviceBound2) {
                    ((NavigationFragment) target).serviceBound2 = false;
                    ((NavigationFragment) target).isNavigating = false;
                    ((NavigationFragment) target).updateNavigationState(false);
                    ((NavigationFragment) target).showStatusMessage(((NavigationFragment) target).localize("导航服务已停止，请重新开始导航"), false);
                }
            }
            case 1 -> {
                // The listener and observer are removed from the old service before the reference
                // is dropped. The error is shown whether or not a service was held.
                if (((DeliveryNavigationActivity) target).navigationService != null) {
                    ((DeliveryNavigationActivity) target).navigationService.listeners.remove(((DeliveryNavigationActivity) target).serviceListener);
                    ((DeliveryNavigationActivity) target).navigationService.removeObserver(((DeliveryNavigationActivity) target).serviceCallback);
                    ((DeliveryNavigationActivity) target).navigationService = null;
                }
                ((DeliveryNavigationActivity) target).showError("SERVICE_DISCONNECTED", "导航服务连接中断，请重新进入");
            }
            // The recording page only drops its reference and shows nothing.
            case 2 -> ((CollectionPageView) target).recordingService = null;
            default -> {
                ((NavigationController) target).service = null;
                // service is nulled even for a closed controller, but onError2 fires only for an
                // open one.
                if (!((NavigationController) target).closed) {
                    ((NavigationController) target).listener.onError2("SERVICE_DISCONNECTED", "Navigation service disconnected");
                }
            }
        }
    }
}
