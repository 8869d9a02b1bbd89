package app.examples.menu;

import app.navigation3.MapEvent;
import app.navigation3.Navigator;
import app.navigation3.RouteState;
import app.navigation4.NavigationEventListener;
import app.navigation4.NavigationNotifier;

import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

/**
 * Small main-thread tasks, picked by kind. Kinds 27 to 29 serve navigation: 27 hands the
 * navigator's pending state to the main thread and emits it, 28 saves the resume state after an
 * utterance has finished, 29 stops the service navigation from the overlay card.
 */
public final class ReleaseTask implements Runnable {
    public final int kind;
    public final Object target;

    public ReleaseTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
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
