/*
 * One-shot listener. On the first fully rendered frame it unregisters the listener stored on the
 * fragment and updates the style's road layers with the last request key and building highlight
 * state. It then clears isRecalculating and refreshes attribution.
 */
package app.navigation2;

import cn.zalleno.mapsdk.internal.OverviewManifest;

import app.navigation.NavigationHelper;

import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;

public final class RenderFinishListener implements MapView.OnDidFinishRenderingFrameListener {
    public final NavigationFragment owner;
    public final Style style;

    public RenderFinishListener(NavigationFragment mapFragment, Style style) {
        this.owner = mapFragment;
        this.style = style;
    }

    @Override
    public final void onDidFinishRenderingFrame(boolean fullyRendered, double frameTime, double lastFrameTime) {
        NavigationHelper[] navigationHelperArr = NavigationFragment.POI_CATEGORIES;
        NavigationFragment mapFragment = this.owner;
        // Partial frames are ignored and the listener stays registered.
        if (!fullyRendered) {
            return;
        }
        // Removes whichever listener the fragment holds, then clears the reference so the update
        // runs once.
        RenderFinishListener dataSource = mapFragment.dataSource;
        if (dataSource != null && mapFragment.mapView != null) {
            mapFragment.mapView.removeOnDidFinishRenderingFrameListener(dataSource);
        }
        mapFragment.dataSource = null;
        String str = mapFragment.lastRequestKey;
        boolean alertsEnabled = mapFragment.buildingHighlight();
        OverviewManifest.updateRoadLayers(style, str, false, alertsEnabled);
        mapFragment.isRecalculating = false;
        mapFragment.updateAttribution();
    }
}
