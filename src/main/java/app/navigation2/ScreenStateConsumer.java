/*
 * Adapts fragment actions to the Consumer interface, choosing the action by kind. Kind 0 starts or
 * stops camera following with the boolean it receives. Kind 1 and the default remove a given
 * Runnable from the UI handler. Kind 2 reacts to the viewport starting or stopping movement. It
 * cancels pending camera animation, may reschedule it, updates the building layer, the preview
 * state and the map style, and may run the refresh task.
 */
package app.navigation2;

import android.os.SystemClock;

import app.navigation.NavigationHelper;

import cn.zalleno.mapsdk.internal.CartographicLabelView;
import cn.zalleno.mapsdk.internal.Debouncer;


import java.util.function.Consumer;

public final class ScreenStateConsumer implements Consumer {
    public final int kind;
    public final NavigationFragment host;

    public ScreenStateConsumer(NavigationFragment host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void accept(Object value) {
        NavigationFragment navigationFragment = host;
        switch (kind) {
            case 0:
                boolean follow = (Boolean) value;
                NavigationHelper[] poiCategories = NavigationFragment.POI_CATEGORIES;
                navigationFragment.startFollowing(follow);
                return;
            case 1:
                Runnable runnable = (Runnable) value;
                navigationFragment.uiHandler.removeCallbacks(runnable);
                // Case 1 and the default do the same thing: they remove the given Runnable from
                // the UI handler's queue.
                return;
            case 2:
                boolean moving = (Boolean) value;
                // Every movement change cancels the pending animation runnable and resets both
                // timestamps to -1 before anything is rescheduled.
                navigationFragment.uiHandler.removeCallbacks(navigationFragment.lastAnimationRunnable);
                navigationFragment.lastAnimationTime = -1L;
                navigationFragment.lastGpsTime = -1L;
                // Rescheduling needs all of these: movement has stopped, the camera is busy,
                // navigation is not active, the view is not paused, and the bounds and zoom match.
                // The runnable is then posted 320 ms later, and lastGpsTime holds its due time: an
                // uptime of 10000 gives 10320.
                if (!moving && navigationFragment.cameraBusy && !navigationFragment.isNavigationActive && !navigationFragment.paused && Debouncer.boundsMatch(navigationFragment.boundsA, navigationFragment.mapZoomA, navigationFragment.boundsArray, navigationFragment.currentZoom)) {
                    navigationFragment.lastGpsTime = SystemClock.uptimeMillis() + 320;
                    navigationFragment.uiHandler.postDelayed(navigationFragment.lastAnimationRunnable, 320L);
                }
                if (!moving) {
                    navigationFragment.isNavigationActive = false;
                }
                CartographicLabelView cartographicLabelView = navigationFragment.buildingLayer;
                if (cartographicLabelView != null) {
                    cartographicLabelView.setViewportMoving(moving);
                }
                // Read before updatePreviewState, which may change cameraBusy. The refresh task
                // runs only if the camera was not busy before that update, movement has stopped
                // and the view is not paused.
                boolean wasCameraBusy = navigationFragment.cameraBusy;
                navigationFragment.updatePreviewState();
                if (!moving && !navigationFragment.paused) {
                    navigationFragment.updateMapStyle();
                    if (!wasCameraBusy && navigationFragment.refreshTask != null) {
                        navigationFragment.refreshTask.run();
                        return;
                    }
                    return;
                }
                return;
            default:
                Runnable callback = (Runnable) value;
                navigationFragment.uiHandler.removeCallbacks(callback);
                return;
        }
    }

    /**
     * Chains through the default Consumer.andThen, so this consumer runs first and the given
     * consumer runs next with the same value.
     */
    public final Consumer andThen(Consumer consumer) {
        int kind = this.kind;
        return Consumer.super.andThen(consumer);
    }
}
