/*
 * onMapReady receives the created MapController and casts the owner to the activity that type
 * names: 0 the main activity, 1 navigation examples, 2 service navigation, and any other value the
 * delivery navigation activity. Each case does nothing if that activity is already destroyed.
 * Otherwise it first stores the controller on the activity, so later steps read activity.map. It
 * then sets gestures, listeners, location marker style and camera. A checkMainThread call comes
 * before each controller change in this class.
 */
package app.examples.menu;

import android.view.View;

import app.actionbar.BaseActivity;
import app.camera.CameraUpdateFactory;
import app.delivery.ui.DeliveryNavigationListener;
import app.delivery.ui.WindowInsetsListener;
import app.geo2.LatLng2;
import app.geo2.ShapeStyle;
import app.geo2.MarkerOptions2;
import app.geocode.GeocodingClient;
import app.input.CallbackDispatcher;
import app.location.LocationClient;
import app.map.MapController;
import app.map.MapControls;
import app.map.MapMarker;
import app.map.ThemeMode;
import app.offline.ClusterLog;
import app.route2.RouteService;

import cn.zalleno.examples.general.MainActivity;
import cn.zalleno.examples.general.NavigationExamplesActivity;
import cn.zalleno.examples.general.ServiceNavigationActivity;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;
import cn.zalleno.mapsdk.delivery.DeliveryPoint;

import java.util.Objects;

import org.maplibre.android.maps.UiSettings;

// Configures a freshly created map for the activity selected by type.
public final class MapReadyHandler {
    public final int type;
    public final BaseActivity owner;

    public MapReadyHandler(BaseActivity owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    public final void onMapReady(MapController mapController) {
        switch (this.type) {
            case 0: {
                MainActivity mainActivity = (MainActivity) this.owner;
                if (!mainActivity.destroyed) {
                    mainActivity.map = mapController;
                    // The camera starts at initialCenter at zoom 16 before the point listener is
                    // registered.
                    mapController.moveCamera(CameraUpdateFactory.newLatLngZoom(mainActivity.initialCenter, 16.0f));
                    MapController map = mainActivity.map;
                    MapPointListener pointListener = new MapPointListener(mainActivity);
                    map.checkMainThread();
                    map.pointSelectListener = pointListener;
                    MapController map2 = mainActivity.map;
                    map2.checkMainThread();
                    map2.controls.setGesturesEnabled(true);
                    MapController map3 = mainActivity.map;
                    map3.checkMainThread();
                    MapControls controls = map3.controls;
                    ((MapController) controls.controllerRef).checkMainThread();
                    ((UiSettings) controls.settingsRef).setCompassEnabled(true);
                    (mainActivity.geocoder = new GeocodingClient(mainActivity.mapDataClient)).listener = new MapRouteCallbacks(mainActivity);
                    (mainActivity.routePlanner = new RouteService(mainActivity.mapDataClient)).listener = new MapRouteCallbacks(mainActivity);
                    mainActivity.locationTracker = new LocationClient(mainActivity);
                    // The ClusterLog is given the map, a supplier that returns the activity's
                    // initialCenter (ValueSupplier case 0), and a DispatchConsumer.
                    mainActivity.pendingTask = new ClusterLog(mainActivity, mainActivity.map, new ValueSupplier(0, mainActivity), new DispatchConsumer(0, mainActivity));
                    ViewStateConsumer itemAction = new ViewStateConsumer(0);
                    // The action buttons are passed through ViewStateConsumer case 0 only after
                    // the map and services above are in place.
                    mainActivity.actionButtons.forEach(itemAction);
                }
                return;
            }
            case 1: {
                NavigationExamplesActivity activity = (NavigationExamplesActivity) this.owner;
                if (!activity.destroyed) {
                    activity.map = mapController;
                    mapController.checkMainThread();
                    mapController.controls.setGesturesEnabled(true);
                    MapController map = activity.map;
                    // Map taps go to CallbackDispatcher case 3 for this activity.
                    CallbackDispatcher pointHandler = new CallbackDispatcher(3, activity);
                    map.checkMainThread();
                    map.pointSelectListener = pointHandler;
                    // configureMap runs before the camera is moved to origin.
                    activity.configureMap();
                    activity.map.moveCamera(CameraUpdateFactory.newLatLngZoom(activity.origin, 16.0f));
                    // The buttons are updated here only if the activity's data has already
                    // arrived; dataReady is a field of the activity.
                    if (activity.dataReady && activity.map != null) {
                        activity.buttons.forEach(new ViewStateConsumer(3));
                    }
                }
                return;
            }
            case 2: {
                ServiceNavigationActivity activity = (ServiceNavigationActivity) this.owner;
                if (!activity.destroyed) {
                    activity.map = mapController;
                    mapController.checkMainThread();
                    mapController.controls.setGesturesEnabled(true);
                    MapController map = activity.map;
                    map.checkMainThread();
                    // The location marker style is visible here; the delivery case further down
                    // uses the same colours with visible set to false.
                    ShapeStyle style = new ShapeStyle();
                    style.zIndex = 0;
                    style.visible = true;
                    style.fillColor = 571631845;
                    style.pressedColor = -2012059419;
                    style.strokeColor = -15570715;
                    if (Float.isInfinite(1.0f) || Float.isNaN(1.0f) || 1.0f < 0.0f) {
                        throw new IllegalArgumentException("Invalid width");
                    }
                    style.strokeWidth = 1.0f;
                    map.style = style;
                    // Marking the style as not applied before updateLocationMarker makes the new
                    // style take effect instead of counting as current.
                    map.locationStyleApplied = false;
                    map.updateLocationMarker();
                    // Activates the map controller right after the location marker is updated.
                    activity.map.setActive(true);
                    activity.map.moveCamera(CameraUpdateFactory.newLatLngZoom(activity.initialCenter, 16.0f));
                    MapController map2 = activity.map;
                    CallbackDispatcher pointHandler = new CallbackDispatcher(5, activity);
                    map2.checkMainThread();
                    map2.pointSelectListener = pointHandler;
                    ZallenoRoute route = activity.route;
                    // A route loaded before the map was ready is drawn now.
                    if (route != null) {
                        activity.showRoute(route);
                    }
                }
                return;
            }
            default: {
                DeliveryNavigationActivity activity = (DeliveryNavigationActivity) this.owner;
                if (!activity.destroyed) {
                    activity.map = mapController;
                    mapController.checkMainThread();
                    // The map language comes from the navigation parameters.
                    String language = activity.naviParams.language;
                    mapController.controls.setLanguage2(language);
                    MapController map = activity.map;
                    ThemeMode themeMode = ThemeMode.AUTO;
                    map.checkMainThread();
                    Objects.requireNonNull(themeMode);
                    map.themePreference = themeMode;
                    // Clearing themeMode before updateTheme(true) forces the AUTO theme to be
                    // applied even if a theme was applied before.
                    map.themeMode = null;
                    map.updateTheme(true);
                    MapController map2 = activity.map;
                    WindowInsetsListener themeListener = new WindowInsetsListener(activity);
                    map2.checkMainThread();
                    // The theme listener is registered before updateTheme(false). applyMapTheme is
                    // then called with the resulting themeMode, so the panel gets the current
                    // theme without waiting for a change.
                    map2.themeListener = themeListener;
                    map2.checkMainThread();
                    map2.updateTheme(false);
                    themeListener.applyMapTheme(map2.themeMode);
                    MapController map3 = activity.map;
                    DeliveryNavigationListener moveListener = new DeliveryNavigationListener(activity);
                    map3.checkMainThread();
                    // Camera moves are reported to DeliveryNavigationListener.
                    map3.cameraMoveListener = moveListener;
                    MapController map4 = activity.map;
                    map4.checkMainThread();
                    ShapeStyle style = new ShapeStyle();
                    style.zIndex = 0;
                    style.visible = false;
                    style.fillColor = 571631845;
                    style.pressedColor = -2012059419;
                    style.strokeColor = -15570715;
                    if (Float.isInfinite(1.0f) || Float.isNaN(1.0f)) {
                        throw new IllegalArgumentException("Invalid width");
                    }
                    style.strokeWidth = 1.0f;
                    map4.style = style;
                    map4.locationStyleApplied = false;
                    map4.updateLocationMarker();
                    activity.map.setActive(true);
                    MapController map5 = activity.map;
                    map5.checkMainThread();
                    MapControls controls = map5.controls;
                    ((MapController) controls.controllerRef).checkMainThread();
                    ((UiSettings) controls.settingsRef).setCompassEnabled(false);
                    MapController map6 = activity.map;
                    map6.checkMainThread();
                    map6.controls.setGesturesEnabled(true);
                    MapController map7 = activity.map;
                    map7.checkMainThread();
                    MapControls controls2 = map7.controls;
                    ((MapController) controls2.controllerRef).checkMainThread();
                    ((View) controls2.copyright).setVisibility(8);
                    MapController map8 = activity.map;
                    map8.checkMainThread();
                    // Each margin is the info panel's padding on that side plus a fixed dp offset:
                    // 8 left, 126 top, 20 right and 148 bottom.
                    int paddingLeft = activity.infoPanel.getPaddingLeft();
                    int left = activity.dp(8) + paddingLeft;
                    int paddingTop = activity.infoPanel.getPaddingTop();
                    int top = activity.dp(126) + paddingTop;
                    int paddingRight = activity.infoPanel.getPaddingRight();
                    int right = activity.dp(20) + paddingRight;
                    int paddingBottom = activity.infoPanel.getPaddingBottom();
                    int bottom = activity.dp(148) + paddingBottom;
                    map8.controls.setMargins(left, top, right, bottom);
                    MapController map9 = activity.map;
                    MarkerOptions2 markerOptions = new MarkerOptions2();
                    DeliveryPoint destination;
                    // The destination marker uses the delivery point's latitude and longitude, and
                    // its title is the destination name.
                    markerOptions.position = new LatLng2((destination = activity.naviParams.destination).latitude, destination.longitude);
                    markerOptions.title = activity.naviParams.destinationName;
                    MapMarker marker = map9.addMarker(markerOptions);
                    MapController map10 = activity.map;
                    // The marker is checked as not removed before its position is read for the
                    // camera.
                    marker.checkNotRemoved();
                    map10.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.position, 16.0f));
                    // The navigation UI is refreshed after the map is fully configured.
                    activity.updateNavigationUi();
                }
                return;
            }
        }
    }
}
