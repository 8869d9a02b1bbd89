/*
 * Resets the navigation fragment into browsing mode while its container is still the given view.
 * This stops map-follow on the active offline route session and passes the visible flag to a
 * result callback. Any kind other than 0 only reposts itself as kind 0 on the view's next
 * animation frame, so the reset runs one frame later.
 */
package app.navigation2;

import android.view.View;

import app.navigation.NavigationHelper;
import app.offline2.DispatchRunnable;
import app.map3.RoadTileManager;
import app.map3.ViewportLoader;

import java.util.function.Consumer;

public final class ViewRefreshTask implements Runnable {
    public final int kind;
    public final View view;
    public final boolean visible;
    public final NavigationFragment mapFragment;

    public ViewRefreshTask(NavigationFragment navigationFragment, View view, boolean z, int i) {
        this.kind = i;
        this.mapFragment = navigationFragment;
        this.view = view;
        this.visible = z;
    }

    @Override
    public final void run() {
        boolean visible = this.visible;
        View view = this.view;
        NavigationFragment f = this.mapFragment;
        switch (kind) {
            case 0:
                // If the container is a different view, this task is stale and does nothing.
                if (f.containerLayout == view) {
                    f.isSpeaking = false;
                    f.browsingMode = true;
                    f.headingHistory = null;
                    if (f.activeRouteSession != null && f.mapConfig.isOfflineMapEnabled()) {
                        RoadTileManager session = f.activeRouteSession.regionLoader;
                        session.stopFollowing();
                        ViewportLoader loader = session.viewportLoader;
                        if (loader != null) {
                            loader.following = false;
                            // When not visible, the pending viewport center and the scheduled
                            // follow callback are also dropped. In both cases the indicators
                            // update and a load is scheduled with no delay.
                            if (!visible) {
                                loader.pendingCenter = null;
                                loader.handler.removeCallbacks(loader.followRunnable);
                            }
                            loader.updateIndicators();
                            loader.scheduleLoad(0L);
                        }
                    }
                    Consumer consumer = f.resultCallback;
                    if (consumer != null) {
                        consumer.accept(visible);
                    }
                    // After the callback, a kind 5 DispatchRunnable is queued for the following
                    // animation frame.
                    view.postOnAnimation(new DispatchRunnable(f, 5, view));
                    return;
                }
                return;
            default:
                NavigationHelper[] categories = NavigationFragment.POI_CATEGORIES;
                view.postOnAnimation(new ViewRefreshTask(f, view, visible, 0));
                return;
        }
    }
}
