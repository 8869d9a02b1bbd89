/*
 * Reacts to map camera movement in one of two modes picked by kind. Mode 0 throttles the
 * fragment's refresh to at most one restartRefresh per 320 ms. Any other mode updates views that
 * depend on zoom and bearing: a one-shot runnable, the building overlay, the scale bar and the
 * rotation of the confirm button. Both modes read and write NavigationFragment fields directly
 * instead of keeping their own state.
 */
package app.navigation2;

import android.os.SystemClock;
import android.view.View;

import app.map2.ScaleBarView;
import cn.zalleno.mapsdk.internal.BuildingOverlay;

import java.util.Arrays;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.maps.MapLibreMap;

public final class CameraMoveListener
        implements MapLibreMap.OnCameraMoveListener
{
    /**
     * 0 selects the throttled refresh; every other value selects the view updates.
     */
    public final int kind;
    public final NavigationFragment owner;

    public CameraMoveListener(final NavigationFragment navigationFragment, final int kind) {
        this.kind = kind;
        this.owner = navigationFragment;
    }

    @Override
    public final void onCameraMove() {
        switch (this.kind)
        {
            case 0:
                final NavigationFragment navigationFragment1 = this.owner;
                navigationFragment1.lifecycleHelper.tick();
                final long uptimeMillis1 = SystemClock.uptimeMillis();
                // lastProgressTime holds the earliest time of the next refresh: a move at 1000 ms
                // sets it to 1320, so moves before 1320 only tick the helper.
                if (uptimeMillis1 >= navigationFragment1.lastProgressTime) {
                    navigationFragment1.lastProgressTime = uptimeMillis1 + 320L;
                    navigationFragment1.restartRefresh();
                }
                break;
            default:
                final NavigationFragment navigationFragment2 = this.owner;
                final CameraPosition cameraPosition = navigationFragment2.mapLibreMap.getCameraPosition();
                final double zoom = cameraPosition.zoom;
                final Runnable runnable = navigationFragment2.clearRouteRunnable;
                // The runnable fires only once zoom is 16 or lower, and the field is cleared
                // before running it so a later move cannot run it again.
                if (runnable != null && !(zoom > 16.0)) {
                    navigationFragment2.clearRouteRunnable = null;
                    runnable.run();
                }
                final BuildingOverlay featureFactory = navigationFragment2.featureFactory;
                if (featureFactory != null) {
                    featureFactory.onZoomChanged(cameraPosition.zoom);
                }
                final ScaleBarView compassView = navigationFragment2.compassView;
                if (compassView != null) {
                    final CameraPosition lastCamera = compassView.lastCamera;
                    // Redrawing can be throttled only when zoom, tilt, bearing and padding all
                    // match the scale bar's last camera; a missing last camera or any other change
                    // redraws at once.
                    if (lastCamera != null && cameraPosition.target != null && cameraPosition.zoom == lastCamera.zoom && cameraPosition.tilt == lastCamera.tilt && cameraPosition.bearing == lastCamera.bearing && Arrays.equals(cameraPosition.padding, compassView.lastPadding)) {
                        // Only the latitude moved: redraw at most every 100 ms.
                        if (!(Math.abs(cameraPosition.target.getLatitude() - compassView.lastLatitude) < 1.0E-10)) {
                            final long uptimeMillis2 = SystemClock.uptimeMillis();
                            // With lastUpdate at 500, a move at 580 is skipped and one at 600
                            // redraws.
                            if (uptimeMillis2 - compassView.lastUpdate >= 100L) {
                                compassView.lastUpdate = uptimeMillis2;
                                compassView.invalidate();
                            }
                        }
                    }
                    else {
                        compassView.invalidate();
                    }
                }
                final View confirmButton = navigationFragment2.confirmButton;
                if (confirmButton != null) {
                    // The bearing is negated, so a camera bearing of 30 degrees turns the button
                    // by -30.
                    confirmButton.setRotation((float)(-cameraPosition.bearing));
                    break;
                }
        }
    }
}
