/*
 * One click listener whose action depends on kind. Kind 0 recentres the map on the last location,
 * 1 runs a photo view's add action and 2 forwards the click to another view. Kind 3 runs an
 * overlay's stop action, and any other kind stops navigation through the status view's service.
 * target must be the type its kind expects.
 */
package app.map;

import android.location.Location;
import android.view.View;

import app.camera.ValueFormatter;
import app.geo2.LatLng2;
import app.navigation4.NavigationStatusView;
import app.navigation4.OverlayWindow;

import cn.zalleno.mapsdk.internal.PhotoCollectionView;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

public final class ViewClickHandler implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ViewClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                MapController mapController = (MapController) this.target;
                // Inactive controllers ignore the click.
                if (mapController.active) {
                    Location location = mapController.lastLocation;
                    if (location != null) {
                        // With a known location, camera following is switched on and the camera
                        // animates there over 350 ms.
                        mapController.cameraFollowing = true;
                        LatLng2 position = mapController.toLatLng(location);
                        ValueFormatter valueFormatter = new ValueFormatter(null, null);
                        valueFormatter.target = position;
                        mapController.animateCamera(valueFormatter, 350L, null);
                        return;
                    }
                    // Without a location yet, the recentre is only flagged as pending.
                    mapController.recenterPending = true;
                    return;
                }
                return;
            case 1:
                ((PhotoCollectionView) this.target).onAddPhoto.run();
                return;
            case 2:
                View targetView = (View) this.target;
                // A disabled target view doesn't receive the forwarded click.
                if (targetView.isEnabled()) {
                    targetView.performClick();
                    return;
                }
                return;
            case 3:
                ((OverlayWindow) this.target).stopAction.run();
                return;
            default:
                NavigationStatusView statusView = (NavigationStatusView) this.target;
                NavigationForegroundService navigationForegroundService = statusView.navigationService;
                // Nothing happens when no navigation service is attached.
                if (navigationForegroundService != null) {
                    navigationForegroundService.stopNavigation();
                    return;
                }
                return;
        }
    }
}
