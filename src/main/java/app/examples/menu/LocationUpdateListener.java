/*
 * Receives location fixes for one main activity request and shows them on the map and in the
 * status line. Results for a destroyed activity or a stale request number are dropped. Each
 * successful fix is copied into an android Location for the map and becomes the selected point.
 * Only one-shot requests also recenter the camera.
 */
package app.examples.menu;

import android.location.Location;

import app.camera.CameraUpdateFactory;
import app.geo2.LatLng2;
import app.location.LocationFix;
import app.location.LocationListener2;

import cn.zalleno.examples.general.MainActivity;

public final class LocationUpdateListener implements LocationListener2 {
    public final MainActivity activity;
    public final int requestId;
    public final boolean continuous;

    public LocationUpdateListener(MainActivity mainActivity, int i, boolean z) {
        this.activity = mainActivity;
        this.requestId = i;
        this.continuous = z;
    }

    @Override // app.location.LocationListener2
    public final void onLocation(LocationFix locationFix) {
        MainActivity mainActivity = this.activity;
        // Results of outdated requests are ignored.
        if (!mainActivity.destroyed && this.requestId == mainActivity.requestSerial) {
            String status;
            // A non-zero errorCode means failure, and only the error message is shown.
            if (locationFix.errorCode != 0) {
                status = "定位失败：" + locationFix.errorMessage;
            } else {
                Location location = new Location("sdk");
                double latitude = locationFix.latitude;
                location.setLatitude(latitude);
                double longitude = locationFix.longitude;
                location.setLongitude(longitude);
                float accuracy = locationFix.accuracy;
                location.setAccuracy(accuracy);
                location.setTime(locationFix.timeMs);
                mainActivity.map.onLocationChanged(location);
                // The fix is stored as currentLatLng and selected on the map in one step.
                mainActivity.setSelectedPoint(mainActivity.currentLatLng = new LatLng2(latitude, longitude));
                // Continuous tracking leaves the camera alone. A one-shot fix clears manualCamera
                // and recenters at zoom 17.
                if (!this.continuous) {
                    mainActivity.manualCamera = false;
                    mainActivity.map.moveCamera(CameraUpdateFactory.newLatLngZoom(mainActivity.currentLatLng, 17.0f));
                }
                // Accuracy is rounded to whole meters, so 12.6 is shown as 13.
                status = "真实位置，精度约 " + Math.round(accuracy) + " 米" + (this.continuous ? "；连续定位中" : "");
            }
            mainActivity.showStatus(status);
        }
    }
}
