/*
 * Forwards location, map-rotation and navigation callbacks to a DeliveryNavigationActivity by
 * setting its flags and calling its refresh, route-start and status methods. A good location fix
 * clears permissionState and may call refreshNavigation. onReady marks route data ready before
 * refreshing. onRouteChanged hands the route to the activity through pendingRoute. Every
 * failure path clears routeRequested, which lets the next good fix call refreshNavigation again.
 * Several callbacks do nothing.
 */
package app.delivery.ui;

public final class DeliveryNavigationListener implements app.map.PolygonListener, app.navigation4.NavigationListener2 {

    public final cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity activity;

    public DeliveryNavigationListener(cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLocation(app.location.LocationFix location) {
        // Any nonzero errorCode counts as a failed fix. The status message and permission report
        // happen only while activity.resumed is true, but the method returns either way, so a
        // failed fix never resets permissionState or refreshes.
        if (location.errorCode != 0) {
            if (activity.resumed) {
                activity.showStatus(location.errorMessage, true);
                activity.reportPermissionState(location.errorCode, location.errorMessage);
            }
            return;
        }
        // permissionState goes back to 0 on every good fix. No refresh runs while a route request
        // or a permission request is outstanding, so repeated fixes during route calculation do
        // not start another refresh.
        activity.permissionState = 0;
        if (!activity.routeRequested && !activity.permissionRequested) activity.refreshNavigation();
    }

    @Override
    public void onShapeAdded(app.geo2.PointAnchor geoPoint) {
        // The compass button turns opposite to the map rotation, so that it points north.
        // onShapeRemoved does exactly the same, so both events leave the compass and marker in
        // step.
        activity.infoPanel.compassButton.setRotation(-geoPoint.bearing);
        cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity.updateMarkerPosition(activity);
    }

    @Override
    public void onShapeRemoved(app.geo2.PointAnchor geoPoint) {
        activity.infoPanel.compassButton.setRotation(-geoPoint.bearing);
        cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity.updateMarkerPosition(activity);
    }

    @Override
    public void onLocationUpdated(
            cn.zalleno.mapsdk.api.ZallenoLocationSample sample,
            cn.zalleno.mapsdk.internal.MatchResult location,
            app.navigation3.MapEvent liveEvent
    ) {
    }

    @Override
    public void onProgressUpdated(app.navigation3.MapEvent stats) {
    }

    @Override
    public void onEventReceived(app.navigation3.ArrivalEvent event) {
    }

    @Override
    public void onReady(String message) {
        // Both flags are set before refreshNavigation so that the refresh already sees the data as
        // ready and loading as finished.
        activity.loadingStarted = false;
        activity.routeDataReady = true;
        activity.refreshNavigation();
    }

    @Override
    public void onRouteChanged(cn.zalleno.mapsdk.api.ZallenoRoute route) {
        // routeRequested is cleared and the route stored in pendingRoute before
        // startPendingNavigation is called.
        activity.routeRequested = false;
        activity.pendingRoute = route;
        activity.startPendingNavigation();
    }

    @Override
    public void onError3(String reason) {
        activity.routeRequested = false;
        // The message shown is the localized failure prefix followed by the raw reason. The
        // receiver gets the fixed code ROUTE_CALCULATION_FAILED together with that reason.
        activity.showStatus(activity.localize("规划失败：") + reason, true);
        activity.notifyReceiver("ROUTE_CALCULATION_FAILED", reason);
    }

    @Override
    public void onError2(String code, String message) {
        activity.loadingStarted = false;
        activity.routeRequested = false;
        activity.showStatus(message, true);
        // A LOCATION_PERMISSION code goes to reportPermissionState with state 1 instead of to the
        // receiver. Any other code is passed on unchanged. Both paths first clear loadingStarted
        // and routeRequested.
        if ("LOCATION_PERMISSION".equals(code)) {
            activity.reportPermissionState(1, message);
        } else {
            activity.notifyReceiver(code, message);
        }
    }

    /**
     * These remaining navigation callbacks have empty bodies and leave the activity unchanged.
     */
    @Override public void onRouteStateChanged(cn.zalleno.mapsdk.internal.CueBuilder status) {}
    @Override public void onEventLogged(String description, String title, int progress, java.util.Map<String, Object> result) {}
    @Override public void onTrackEvent(
            String source,
            String description,
            int type,
            String installationData,
            cn.zalleno.mapsdk.internal.LocationFix diagnosticContext,
            Double d1,
            java.util.Map<String, Object> result
    ) {}
    @Override public void onReset() {}
    @Override public void onDeviceError(String warning) {}
}
