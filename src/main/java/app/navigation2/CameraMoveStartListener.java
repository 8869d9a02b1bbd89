package app.navigation2;

import app.map.ManagedMapView;

import org.maplibre.android.maps.MapLibreMap;

/**
 * Camera move-start listener; `menuOptions` selects the target:
 * 0 the navigation fragment's throttle, anything else a map view.
 */
public final class CameraMoveStartListener implements MapLibreMap.OnCameraMoveStartedListener {
    public final int menuOptions;
    public final Object brushPaint;

    public CameraMoveStartListener(int menuOptions, Object brushPaint) {
        this.menuOptions = menuOptions;
        this.brushPaint = brushPaint;
    }

    @Override
    public final void onCameraMoveStarted(int i) {
        Object brushPaint = this.brushPaint;

        switch (this.menuOptions) {
            case 0:
                boolean navigationRequested;
                NavigationFragment nav = (NavigationFragment) brushPaint;
                // Reason 1 is MapLibre's REASON_API_GESTURE, so this is true only for moves
                // started by a user gesture.
                navigationRequested = i == 1;

                // A gesture always allows browsing. Otherwise browsing is allowed only while not
                // navigating, and only when offline maps are off or browsing mode is on.
                boolean browsingAllowed = navigationRequested || (!nav.isNavigating && (!nav.mapConfig.isOfflineMapEnabled() || nav.browsingMode));
                // pending is set before tick or stop runs.
                nav.lifecycleHelper.pending = browsingAllowed;
                if (browsingAllowed) nav.lifecycleHelper.tick();
                else nav.lifecycleHelper.stop();
                if (navigationRequested) nav.suppressRecalculation();
                break;
            default:
                ManagedMapView mapView = (ManagedMapView) brushPaint;
                if (!mapView.destroyed) {
                    // Only a gesture move (reason 1) marks the map view as moving. It is left
                    // alone once destroyed.
                    mapView.setGestureMoving(i == 1);
                    mapView.scheduleRefresh();
                }
                break;
        }
    }
}
