package app.examples.menu;

import cn.zalleno.examples.general.NavigationExamplesActivity;

/**
 * Kind 0: the qualifying live fix of "驾车 GPS" arrived near the planned start, so the planned drive
 * starts as GPS navigation.
 */
public final class ReleaseIfIdleHelper implements Runnable {
    public final int kind;
    public final NavigationEventListener listener;

    public ReleaseIfIdleHelper(int kind, NavigationEventListener listener) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public final void run() {
        NavigationExamplesActivity activity = listener.activity;
        // Mode 1 is live-location navigation; it throws unless a route and a fresh fix exist.
        activity.navigator.setNavigationMode(1);
        activity.navigating = true;
        activity.showStatus("驾车 GPS 导航已开始");
    }
}
