package app.examples.menu;

import android.graphics.Bitmap;

import app.location.ListenerInfo;
import app.location.LocationFix;
import app.location.UsageScope;
import app.map.FeatureSnapshot;
import app.map.PlaceLabelManager;
import app.map.SerialRunner;
import app.navigation2.DeferredTask;
import app.navigation2.RouteLoader;
import app.navigation3.MapEvent;
import app.navigation3.Navigator;
import app.navigation3.RouteState;
import app.navigation4.NavigationEventListener;
import app.navigation4.NavigationNotifier;

import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import java.util.function.Consumer;

/**
 * Small tasks, picked by kind. 3 retries the map screen's pending load (RouteLoader.flush); 4
 * completes the load's style work with the fresh data (false, as MapTask 0's immediate run does);
 * 12 drains a SerialRunner on its executor; 13 runs one step of the place labels; 14 recycles a
 * closed snapshot's bitmaps. Kinds 27 to 29 serve navigation: 27 hands the navigator's pending
 * state to the main thread and emits it, 28 saves the resume state after an utterance has
 * finished, 29 stops the service navigation from the overlay card. The
 * (listeners, fix, scope, time) form hands an accepted fix to each registered listener.
 */
public final class ReleaseTask implements Runnable {
    public final int kind;
    public final Object target;

    public final ListenerInfo[] listeners;
    public final LocationFix fix;
    public final UsageScope scope;
    public final long elapsedRealtime;

    public ReleaseTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.listeners = null;
        this.fix = null;
        this.scope = null;
        this.elapsedRealtime = 0L;
    }

    public ReleaseTask(ListenerInfo[] listeners, LocationFix fix, UsageScope scope, long elapsedRealtime) {
        this.kind = 0;
        this.target = null;
        this.listeners = listeners;
        this.fix = fix;
        this.scope = scope;
        this.elapsedRealtime = elapsedRealtime;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                for (ListenerInfo listener : listeners) {
                    listener.onFix(fix, scope, elapsedRealtime);
                }
                break;
            case 3:
                ((RouteLoader) target).flush();
                break;
            case 4:
                ((Consumer) target).accept(Boolean.FALSE);
                break;
            case 12: {
                // Runs the runner's newest task until none is left; the lock is dropped on the way
                // out, so the next load queues a new drain.
                SerialRunner runner = (SerialRunner) target;
                while (true) {
                    DeferredTask task;
                    synchronized (runner) {
                        task = runner.currentTask;
                        runner.currentTask = null;
                        if (task == null) {
                            runner.locked = false;
                            return;
                        }
                    }
                    task.run();
                }
            }
            case 13: {
                PlaceLabelManager labels = (PlaceLabelManager) target;
                labels.scheduled = false;
                if (!labels.paused && labels.task != null) {
                    labels.task.run();
                }
                break;
            }
            case 14:
                for (Bitmap bitmap : ((FeatureSnapshot) target).labelMap.values()) {
                    bitmap.recycle();
                }
                break;
            case 27: {
                Navigator navigator = (Navigator) target;
                RouteState state;
                synchronized (navigator.lock) {
                    state = navigator.pendingState;
                    navigator.pendingState = null;
                    navigator.stateQueued = false;
                }
                // A state built for an earlier version, or after close, is dropped.
                if (state == null || navigator.destroyed || state.sequence != navigator.navVersion) {
                    return;
                }
                navigator.currentState = state;
                MapEvent progress = state.progress;
                if (state.hasFix && state.sample != null) {
                    navigator.listener.onLocationUpdated(state.sample, progress.match, progress);
                }
                navigator.emitState(progress, true);
                break;
            }
            case 28: {
                // The spoken cues are part of the resume state.
                NavigationForegroundService service = ((NavigationEventListener) target).service;
                if (!service.destroyed) {
                    service.saveInterruptedNavigation();
                }
                break;
            }
            case 29:
                ((NavigationForegroundService) ((NavigationNotifier) target).service).stopNavigation();
                break;
            default:
                break;
        }
    }
}
