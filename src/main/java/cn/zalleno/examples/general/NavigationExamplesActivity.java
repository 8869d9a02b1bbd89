/*
 * Demo screen that builds its whole layout in code: a title, a route text line, a map view with an
 * attribution label, three rows of action buttons, and status and hint lines. onCreate creates one
 * service client and hands it to a driving navigation client, a walking navigator and the map
 * view, then starts driving-navigation initialization; callbacks come back through
 * NavigationEventListener and MapReadyHandler objects that hold this activity. Navigation,
 * simulation, consent and location flags live in public fields shared with those listeners and the
 * button tasks. onStop always calls stopNavigation, so navigation, location and the drawn route do
 * not outlive the page being visible; onDestroy then closes each component in turn.
 */
package cn.zalleno.examples.general;

import app.actionbar.BaseActivity;

import app.examples.menu.ClickActionHandler;
import app.examples.menu.ChoiceDialogListener;
import app.examples.menu.MapReadyHandler;
import app.examples.menu.NavigationActionTask;
import app.examples.menu.NavigationEventListener;
import app.examples.menu.ViewStateConsumer;

import app.camera.ValueFormatter;

import app.geo2.LatLng2;
import app.geo2.PolylineOptions2;
import app.geo2.ShapeStyle;

import app.location.LocationClient;
import app.location.LocationFix;

import app.maps.core.BaseSingleton;
import app.maps.core.MapServiceClient;

import app.map.MapController;
import app.map.MapControls;
import app.map.PolylineHandle;
import app.map.ManagedMapView;

import app.navigation.NavigationHelper;

import app.navigation4.NavigationClient;
import app.navigation4.WalkingNavigator;

import app.offline.FillLayer2;

import android.app.AlertDialog;
import android.location.Location;
import android.os.Bundle;
import android.widget.Button;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public final class NavigationExamplesActivity extends BaseActivity {
    public static final int DEFAULT_STATE;
    public MapServiceClient serviceClient;
    public NavigationClient navigator;
    public FillLayer2 locationSource;
    public ManagedMapView mapView;
    public MapController map;
    /**
     * Every button added by addButtonRow, in row order; onCreate applies ViewStateConsumer(2) to
     * each one right after the rows are built.
     */
    public final ArrayList buttons = new ArrayList();
    public TextView statusView;
    public TextView routeInfoView;
    public TextView hintView;
    public WalkingNavigator walkingNavi;
    public PolylineHandle routePolyline;
    /**
     * Cleared by stopNavigation together with the mode flags.
     */
    public LatLng2 lastPosition;
    public LatLng2 origin;
    public LatLng2 destination;
    /**
     * Action parked while the system permission request is open; taken and cleared when result 52
     * arrives, and also cleared by stopNavigation.
     */
    public Runnable pendingPermissionAction;
    /**
     * An empty string means no scenario; stopNavigation resets it to that.
     */
    public String currentScenario = "";
    public boolean navigating;
    public boolean simulating;
    /** Set while the simulated drive runs, so live fixes do not move origin. */
    public boolean simulated;
    public boolean voiceMuted;
    /** Set once the navigation data is ready; the buttons are enabled when the map is there too. */
    public boolean dataReady;
    public boolean locationStarted;
    public boolean gpsMode;
    /**
     * True between onStart and onStop; permission results that arrive while it is false are
     * dropped.
     */
    public boolean started;
    /**
     * Set first in onDestroy so showStatus ignores every later message.
     */
    public boolean destroyed;
    /**
     * Read from the saved bundle under "consent" in onCreate and written back in
     * onSaveInstanceState, so it is false on a fresh launch.
     */
    public boolean consentGiven;
    public boolean waitingForRoute;
    public boolean routeLoaded;

    static {
        DEFAULT_STATE = 0;
    }

    // A fix counts as fresh when it is at most 8 s old (allowing 2 s clock skew) and accurate enough.
    public static boolean isFreshAccurate(Location location, float maxAccuracy) {
        long ageMs = System.currentTimeMillis() - location.getTime();
        // A fix stamped 3000 ms in the future gives ageMs -3000 and is rejected; one 5000 ms old
        // with accuracy 20 passes for maxAccuracy 30. A fix without any accuracy value never
        // passes.
        return ageMs >= -2000 && ageMs <= 8000 && location.hasAccuracy() && location.getAccuracy() <= maxAccuracy;
    }

    /**
     * Switches the map's navigation session to the location source, installs a new marker style
     * with camera following off, and activates the map; refuses to run while driving navigation is
     * on.
     */
    public final void startLocationSource() {
        if (this.navigating) {
            throw new IllegalStateException("先停止驾车导航，再演示定位源");
        }
        MapController mapController = this.map;
        FillLayer2 fillLayer2 = this.locationSource;
        mapController.checkMainThread();
        // Sessions are swapped only when a different one is attached, so a repeated call keeps the
        // current session without a cancel, though the style below is still rebuilt.
        if (mapController.navigationSession != fillLayer2) {
            mapController.cancelNavigation();
            mapController.navigationSession = fillLayer2;
            mapController.cameraFollowing = false;
            mapController.updateNavigation();
        }
        MapController mapController2 = this.map;
        mapController2.checkMainThread();
        // Each call builds a new style object and assigns it to the controller instead of changing
        // the one it already holds.
        ShapeStyle shapeStyle = new ShapeStyle();
        shapeStyle.zIndex = 0;
        shapeStyle.visible = true;
        shapeStyle.fillColor = 571631845;
        shapeStyle.pressedColor = -2012059419;
        shapeStyle.strokeColor = -15570715;
        if (Float.isInfinite(1.0f) || Float.isNaN(1.0f) || 1.0f < 0.0f) {
            throw new IllegalArgumentException("Invalid width");
        }
        shapeStyle.strokeWidth = 1.0f;
        mapController2.style = shapeStyle;
        mapController2.cameraFollowing = false;
        mapController2.updateLocationMarker();
        this.map.setActive(true);
        showStatus("LocationSource 已激活；等待真实定位。");
    }

    /** Sets up the new map: the page shows its own attribution label, and the route text. */
    public final void configureMap() {
        MapController mapController = this.map;
        mapController.checkMainThread();
        MapControls controls = mapController.controls;
        ((MapController) controls.controllerRef).checkMainThread();
        controls.copyright.setVisibility(View.GONE);
        updateRouteText();
    }

    /**
     * Clears every mode flag and the pending permission action, then stops each component; every
     * component is null-checked because onStop can run after a failed onCreate left some of them
     * unset.
     */
    public final void stopNavigation(String message) {
        this.navigating = false;
        this.simulating = false;
        this.locationStarted = false;
        this.gpsMode = false;
        this.currentScenario = "";
        this.lastPosition = null;
        this.pendingPermissionAction = null;
        NavigationClient navigationClient = this.navigator;
        if (navigationClient != null) {
            navigationClient.checkState();
            // routeVersion is incremented before the handler queue is emptied; a null token makes
            // removeCallbacksAndMessages drop every pending callback and message.
            navigationClient.routeVersion++;
            navigationClient.handler.removeCallbacksAndMessages(null);
            navigationClient.navigator.stopNavigation();
            navigationClient.locationProvider.stop();
        }
        WalkingNavigator walkingNavigator = this.walkingNavi;
        if (walkingNavigator != null) {
            walkingNavigator.stopNavigation();
        }
        releaseLocationSource();
        PolylineHandle polylineHandle = this.routePolyline;
        if (polylineHandle != null) {
            polylineHandle.remove();
            this.routePolyline = null;
        }
        // An empty message keeps whatever status text is already shown.
        if (!message.isEmpty()) {
            showStatus(message);
        }
    }

    /**
     * Only RuntimeException is caught and turned into a failure status with its message; checked
     * exceptions cannot reach here and Errors still propagate.
     */
    public final void runSafely(Runnable runnable) {
        try {
            runnable.run();
        } catch (RuntimeException e) {
            showStatus("调用失败：" + e.getMessage());
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Origin and destination come from intent extras, each coordinate falling back to a fixed
        // default when its extra is absent.
        this.origin = new LatLng2(getIntent().getDoubleExtra("originLat", 21.67623d), getIntent().getDoubleExtra("originLng", 100.02228d));
        this.destination = new LatLng2(getIntent().getDoubleExtra("destinationLat", 21.6775d), getIntent().getDoubleExtra("destinationLng", 100.024d));
        String stringExtra = getIntent().getStringExtra("language");
        // Consent comes back only through the saved bundle, so a fresh launch always starts
        // without it.
        this.consentGiven = bundle != null && bundle.getBoolean("consent");
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(1);
        setContentView(linearLayout);
        TextView textView = new TextView(this);
        textView.setText("NavigationClient / WalkingNavi / LocationSource");
        textView.setTextSize(17.0f);
        textView.setPadding(16, 12, 16, 8);
        linearLayout.addView(textView);
        TextView textView2 = new TextView(this);
        this.routeInfoView = textView2;
        textView2.setPadding(16, 0, 16, 8);
        linearLayout.addView(this.routeInfoView);
        FrameLayout frameLayout = new FrameLayout(this);
        // Width match-parent, height 0 with weight 1, so the map frame takes all vertical space
        // left after the text and button rows.
        linearLayout.addView(frameLayout, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        ManagedMapView zallenoMapView = new ManagedMapView(this);
        this.mapView = zallenoMapView;
        frameLayout.addView(zallenoMapView, new FrameLayout.LayoutParams(-1, -1));
        TextView textView3 = new TextView(this);
        // The label follows the language extra's prefix: "en" and "my" each get their own wording,
        // and null or any other value gets the default text.
        textView3.setText("© " + ((stringExtra == null || !stringExtra.startsWith("en")) ? (stringExtra == null || !stringExtra.startsWith("my")) ? "示例地图" : "ဥပမာ" : "Example Maps"));
        textView3.setTextColor(-13548452);
        textView3.setBackgroundColor(-285869828);
        textView3.setPadding(8, 2, 8, 2);
        textView3.setTextSize(11.0f);
        frameLayout.addView(textView3, new FrameLayout.LayoutParams(-2, -2, 83));
        addButtonRow(linearLayout, new String[]{"规划驾车", "模拟导航", "驾车 GPS"}, new Runnable[]{new NavigationActionTask(this, 0), new NavigationActionTask(this, 4), new NavigationActionTask(this, 5)});
        addButtonRow(linearLayout, new String[]{"规划步行", "步行 GPS", "定位源演示"}, new Runnable[]{new NavigationActionTask(this, 6), new NavigationActionTask(this, 7), new NavigationActionTask(this, 8)});
        addButtonRow(linearLayout, new String[]{"语音开关", "停止并清理", "返回"}, new Runnable[]{new NavigationActionTask(this, 9), new NavigationActionTask(this, 10), new NavigationActionTask(this, 11)});
        TextView textView4 = new TextView(this);
        this.statusView = textView4;
        textView4.setPadding(16, 8, 16, 8);
        this.statusView.setMinLines(2);
        linearLayout.addView(this.statusView);
        TextView textView5 = new TextView(this);
        this.hintView = textView5;
        textView5.setPadding(16, 0, 16, 8);
        linearLayout.addView(this.hintView);
        this.buttons.forEach(new ViewStateConsumer(2));
        try {
            // Service address and dataset id are read from manifest metadata, each with a built-in
            // default.
            String serviceUrl = BaseSingleton.getMetaDataString(this, "cn.zalleno.maps.SERVICE_URL", "https://maps.example");
            String datasetId = BaseSingleton.getMetaDataString(this, "cn.zalleno.maps.DATASET_ID", "town");
            // This one service client is shared by the navigation client, the walking navigator
            // and the map view, and is closed last in onDestroy.
            this.serviceClient = new MapServiceClient(serviceUrl, datasetId, BaseSingleton.createTokenProvider(this, serviceUrl, datasetId), stringExtra);
            NavigationClient navigationClient = new NavigationClient(this, this.serviceClient, null);
            this.navigator = navigationClient;
            NavigationEventListener navigationEventListener = new NavigationEventListener(this, 0);
            // Each listener is a NavigationEventListener bound to this activity and told apart by
            // the integer 0, 1 or 2; state is checked before each one is assigned.
            navigationClient.checkState();
            navigationClient.listener = navigationEventListener;
            WalkingNavigator walkingNavigator = new WalkingNavigator(this, this.serviceClient);
            this.walkingNavi = walkingNavigator;
            NavigationEventListener navigationEventListener2 = new NavigationEventListener(this, 1);
            walkingNavigator.checkThread();
            walkingNavigator.listener = navigationEventListener2;
            this.locationSource = new FillLayer2(this);
            this.mapView.setServiceClient(this.serviceClient);
            this.mapView.setOnMapLoadListener(new NavigationEventListener(this, 2));
            // The saved bundle is passed on so map state written by saveState in
            // onSaveInstanceState can be restored.
            this.mapView.create(bundle);
            // The map field starts null, which is why releaseLocationSource and fitRouteBounds
            // check it before use.
            this.mapView.runWhenMapReady(new MapReadyHandler(this, 1));
            showStatus("正在初始化导航…");
            // Initialization starts last, after every listener is attached, so its results have a
            // listener to reach.
            this.navigator.initialize();
        } catch (RuntimeException e) {
            showStatus("初始化失败：" + e.getMessage());
        }
    }

    @Override
    public final void onDestroy() {
        // Set first so status updates triggered by the shutdown below are ignored.
        this.destroyed = true;
        FillLayer2 fillLayer2 = this.locationSource;
        if (fillLayer2 != null) {
            // Callback and listener are cleared around stopping the location client, which is then
            // destroyed; releaseLocationSource only stops it.
            fillLayer2.callback = null;
            LocationClient locationClient = (LocationClient) fillLayer2.client;
            locationClient.stop();
            fillLayer2.listener = null;
            locationClient.destroy();
        }
        NavigationClient navigationClient = this.navigator;
        if (navigationClient != null) {
            navigationClient.close();
        }
        WalkingNavigator walkingNavigator = this.walkingNavi;
        if (walkingNavigator != null) {
            walkingNavigator.close();
        }
        ManagedMapView zallenoMapView = this.mapView;
        if (zallenoMapView != null) {
            zallenoMapView.destroy();
        }
        // Closed last because every component above was built on this client.
        MapServiceClient mapServiceClient = this.serviceClient;
        if (mapServiceClient != null) {
            mapServiceClient.close();
        }
        super.onDestroy();
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        ManagedMapView zallenoMapView = this.mapView;
        if (zallenoMapView != null) {
            zallenoMapView.checkMainThread();
            zallenoMapView.mapView.onLowMemory();
        }
    }

    @Override
    public final void onPause() {
        ManagedMapView zallenoMapView = this.mapView;
        if (zallenoMapView != null) {
            zallenoMapView.pause();
        }
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 52 is the request code used in requireLocationPermission.
        if (requestCode == 52) {
            Runnable runnable = this.pendingPermissionAction;
            // The pending action is taken and cleared before any check, so it runs at most once
            // and is dropped if the page has stopped in the meantime.
            this.pendingPermissionAction = null;
            if (!this.started) {
                return;
            }
            // Either fine or coarse location is enough to run the action; only when both are
            // denied does the page show the fallback message.
            if (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != 0 && checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != 0) {
                showStatus("未获得定位权限；仍可手动起终点模拟导航。");
            } else if (runnable != null) {
                runSafely(runnable);
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        ManagedMapView zallenoMapView = this.mapView;
        if (zallenoMapView != null) {
            zallenoMapView.resume();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The consent flag saved here is what onCreate reads back on recreation.
        bundle.putBoolean("consent", this.consentGiven);
        ManagedMapView zallenoMapView = this.mapView;
        if (zallenoMapView != null) {
            zallenoMapView.saveState(bundle);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        this.started = true;
        ManagedMapView zallenoMapView = this.mapView;
        if (zallenoMapView != null) {
            zallenoMapView.checkMainThread();
            zallenoMapView.mapView.onStart();
        }
    }

    @Override
    public final void onStop() {
        this.started = false;
        // Leaving the page always ends navigation and location, including removing the drawn
        // route.
        stopNavigation("离开页面，导航和定位已停止；返回后请重新规划。");
        ManagedMapView zallenoMapView = this.mapView;
        if (zallenoMapView != null) {
            zallenoMapView.checkMainThread();
            zallenoMapView.mapView.onStop();
        }
        super.onStop();
    }

    /**
     * Deactivates the map, detaches any navigation session and stops the location client without
     * destroying it; only onDestroy destroys it.
     */
    public final void releaseLocationSource() {
        MapController mapController = this.map;
        if (mapController != null) {
            mapController.setActive(false);
            MapController mapController2 = this.map;
            mapController2.checkMainThread();
            if (mapController2.navigationSession != null) {
                mapController2.cancelNavigation();
                mapController2.navigationSession = null;
                mapController2.cameraFollowing = false;
                mapController2.updateNavigation();
            }
        }
        FillLayer2 fillLayer2 = this.locationSource;
        if (fillLayer2 != null) {
            fillLayer2.callback = null;
            ((LocationClient) fillLayer2.client).stop();
        }
    }

    public final void showStatus(String str) {
        TextView textView;
        // Drops messages after onDestroy or before the status view exists, so late callbacks never
        // write to a view of a destroyed page.
        if (this.destroyed || (textView = this.statusView) == null) {
            return;
        }
        textView.setText(str);
    }

    /**
     * Replaces the drawn route with a new polyline through the points, then moves the camera to
     * the box spanning them; with no map or fewer than two points it does nothing and keeps the
     * old route.
     */
    public static void fitRouteBounds(NavigationExamplesActivity navigationExamplesActivity, ArrayList arrayList) {
        if (navigationExamplesActivity.map == null || arrayList.size() < 2) {
            return;
        }
        PolylineHandle polylineHandle = navigationExamplesActivity.routePolyline;
        if (polylineHandle != null) {
            polylineHandle.remove();
        }
        MapController mapController = navigationExamplesActivity.map;
        PolylineOptions2 polylineOptions2 = new PolylineOptions2();
        polylineOptions2.addPoints(arrayList);
        polylineOptions2.setWidth(6.0f);
        polylineOptions2.color = -15570715;
        navigationExamplesActivity.routePolyline = mapController.addPolyline(polylineOptions2);
        Iterator it = arrayList.iterator();
        LatLng2 lastPoint = null;
        // Bounds start inverted so the first point sets both ends; points (21.1, 100.2) and (21.3,
        // 100.0) give latitude 21.1 to 21.3 and longitude 100.0 to 100.2.
        double minLatitude = 90.0d;
        double maxLatitude = -90.0d;
        double minLongitude = 180.0d;
        double maxLongitude = -180.0d;
        while (it.hasNext()) {
            LatLng2 point = (LatLng2) it.next();
            Objects.requireNonNull(point);
            minLatitude = Math.min(minLatitude, point.latitude);
            maxLatitude = Math.max(maxLatitude, point.latitude);
            minLongitude = Math.min(minLongitude, point.longitude);
            maxLongitude = Math.max(maxLongitude, point.longitude);
            lastPoint = point;
        }
        if (lastPoint == null) {
            throw new IllegalStateException("Include at least one coordinate");
        }
        navigationExamplesActivity.map.moveCamera(new ValueFormatter(new NavigationHelper(new LatLng2(minLatitude, minLongitude), 15, new LatLng2(maxLatitude, maxLongitude)), 48));
    }

    /**
     * Adds one equally weighted button per label in a new horizontal row; labels and actions pair
     * by index, so an action array shorter than the labels throws, and each click goes through
     * ClickActionHandler with its runnable.
     */
    public final void addButtonRow(LinearLayout linearLayout, String[] strArr, Runnable[] runnableArr) {
        LinearLayout linearLayout2 = new LinearLayout(this);
        int i = 0;
        while (i < strArr.length) {
            Button button = new Button(this);
            button.setText(strArr[i]);
            button.setTextSize(12.0f);
            button.setAllCaps(false);
            Runnable runnable = runnableArr[i];
            button.setOnClickListener(new ClickActionHandler(this, 1, runnable));
            linearLayout2.addView(button, new LinearLayout.LayoutParams(0, -2, 1.0f));
            this.buttons.add(button);
            i++;
        }
        linearLayout.addView(linearLayout2);
    }

    /**
     * Three gates in order: without in-page consent a dialog asks first and returns; with consent
     * but neither location permission, the action is parked and request 52 is made; otherwise the
     * action runs at once.
     */
    public final void requireLocationPermission(Runnable runnable) {
        if (!this.consentGiven) {
            new AlertDialog.Builder(this).setTitle("真实定位示例").setMessage("定位用于本页地图和导航；离开本页停止采集。是否允许？").setPositiveButton("允许", new ChoiceDialogListener(this, 4, runnable)).setNegativeButton("取消", null).show();
            return;
        }
        if (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != 0 && checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != 0) {
            this.pendingPermissionAction = runnable;
            requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 52);
            return;
        }
        runnable.run();
    }

    public final void updateRouteText() {
        // Locale.ROOT keeps a dot as the decimal separator on every device locale; five decimals
        // show about one metre of latitude.
        this.routeInfoView.setText(String.format(Locale.ROOT, "起点 %.5f, %.5f → 终点 %.5f, %.5f\n点击地图修改终点；导航仅在此页前台运行。", Double.valueOf(this.origin.latitude), Double.valueOf(this.origin.longitude), Double.valueOf(this.destination.latitude), Double.valueOf(this.destination.longitude)));
    }

    /**
     * Bearing and speed are copied only when the fix flags them, so hasBearing and hasSpeed on the
     * new Location stay false otherwise.
     */
    public static Location toLocation(LocationFix locationFix) {
        Location location = new Location("sdk-device");
        location.setLatitude(locationFix.latitude);
        location.setLongitude(locationFix.longitude);
        location.setAccuracy(locationFix.accuracy);
        location.setTime(locationFix.timeMs);
        if (locationFix.hasBearing) {
            location.setBearing(locationFix.bearing);
        }
        if (locationFix.hasSpeed) {
            location.setSpeed(locationFix.speed);
        }
        return location;
    }
}
