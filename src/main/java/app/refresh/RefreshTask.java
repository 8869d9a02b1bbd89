package app.refresh;

import app.navigation3.Navigator;
import app.navigation4.NavigationStatusView;
import app.navigation4.WalkingNavigator;

/**
 * Repeating main-thread ticks, picked by kind. Kind 6 refreshes the navigator's state each second
 * while it navigates, so a fix that stops arriving ages into the unstable-signal state. Kind 7
 * refreshes a NavigationStatusView each second while it is attached. Kind 8 checks the walking
 * navigator's signal each second while it guides.
 */
public final class RefreshTask implements Runnable {
    public final int kind;
    public final Object target;

    public RefreshTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 6: {
                Navigator navigator = (Navigator) target;
                if (navigator.destroyed || !navigator.navigating) {
                    return;
                }
                navigator.dispatchStateUpdate();
                navigator.mainHandler.postDelayed(this, 1000L);
                break;
            }
            case 7: {
                NavigationStatusView view = (NavigationStatusView) target;
                view.refreshContent();
                if (view.isAttachedToWindow()) {
                    view.postDelayed(this, 1000L);
                }
                break;
            }
            case 8: {
                WalkingNavigator navigator = (WalkingNavigator) target;
                if (navigator.closed || !navigator.active) {
                    return;
                }
                navigator.checkSignalStability(System.currentTimeMillis());
                navigator.mainHandler.postDelayed(this, 1000L);
                break;
            }
            default:
                break;
        }
    }
}
