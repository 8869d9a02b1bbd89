/*
 * Builds a vertical page with a title, the map, a NavigationStatusView, two button rows and a
 * status line. It then creates a NavigationController whose events, and those of its client, go to
 * one NavigationHelper, and binds the foreground service. Live location starts only after the
 * consent dialog and a runtime permission. Lifecycle callbacks are forwarded to ManagedMapView and
 * tell the bound service whether this page is in front. The started and destroyed flags keep late
 * permission results and late status text from acting on a page that is stopped or gone.
 */
package cn.zalleno.examples.general;

import app.actionbar.BaseActivity;

import app.examples.menu.ClickActionHandler;
import app.examples.menu.DialogClickHandler;
import app.examples.menu.MapReadyHandler;
import app.examples.menu.ServiceActionTask;

import app.geo2.LatLng2;
import app.geo2.PolylineOptions2;

import app.location.LocationFix;

import app.maps.core.BaseSingleton;

import app.map.ManagedMapView;
import app.map.MapController;
import app.map.PolylineHandle;

import app.navigation.NavigationHelper;
import app.navigation4.NavigationController;
import app.navigation4.NavigationStatusView;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;

import java.util.ArrayList;

/**
 * Navigation through the foreground service: a live fix, a route planned from it, then the journey
 * handed to NavigationForegroundService, which keeps guiding when the page is left. The buttons run
 * ServiceActionTask 0-5 through ClickActionHandler(2); the controller's events come back through a
 * NavigationHelper.
 */
public final class ServiceNavigationActivity extends BaseActivity {
    public ManagedMapView mapView;
    /**
     * Stays null until the map is ready; until then showRoute only stores the route without
     * drawing it.
     */
    public MapController map;
    public NavigationController navigationController;
    public NavigationStatusView navigationView;
    public TextView statusView;
    /**
     * The polyline currently on the map; showRoute removes it before drawing a new one, so at most
     * one route line is shown.
     */
    public PolylineHandle routeLine;
    /**
     * The last route given to showRoute, kept even when the map was not ready to draw it.
     */
    public ZallenoRoute route;
    public LatLng2 initialCenter;
    public LatLng2 destination;
    /** Where the last plan started; the journey starts only within 30 m of it. */
    public LatLng2 startPoint;
    public LocationFix lastLocation;
    /** Set by a planned route and cleared once used, so each journey needs a fresh plan. */
    public boolean locationActive;
    public boolean navigationActive;
    public boolean serviceReady;
    /**
     * Restored from the "consent" key of the saved state and written back in onSaveInstanceState,
     * so a recreated page does not ask again.
     */
    public boolean consentGranted;
    /**
     * True only between onStart and onStop; onRequestPermissionsResult ignores results while it is
     * false.
     */
    public boolean started;
    public boolean destroyed;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Passed unchanged to NavigationController and may be null when the intent carries no such
        // extra.
        String language = getIntent().getStringExtra("language");
        // The two doubles are the defaults used when the intent has no destination extras.
        this.destination = new LatLng2(getIntent().getDoubleExtra("destinationLat", 21.6775d), getIntent().getDoubleExtra("destinationLng", 100.024d));
        this.initialCenter = this.destination;
        // On a first launch the bundle is null, so consent starts as false.
        this.consentGranted = bundle != null && bundle.getBoolean("consent");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        setContentView(root);
        TextView title = new TextView(this);
        title.setText("NavigationForegroundService / NavigationStatusView");
        title.setTextSize(17.0f);
        title.setPadding(16, 12, 16, 8);
        root.addView(title);
        this.mapView = new ManagedMapView(this);
        // Width -1 is MATCH_PARENT; a height of 0 with weight 1 lets the map take all vertical
        // space left over by the other views.
        root.addView(this.mapView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        this.navigationView = new NavigationStatusView(this);
        root.addView(this.navigationView);
        addButtonRow(root, new String[]{"取得定位", "规划线路", "开始后台导航"}, 0);
        // With a first action of 0 the first row runs actions 0 to 2, and with 3 the second row
        // runs actions 3 to 5.
        addButtonRow(root, new String[]{"语音开关", "宿主主题", "返回"}, 3);
        this.statusView = new TextView(this);
        this.statusView.setPadding(16, 8, 16, 8);
        this.statusView.setMinLines(2);
        root.addView(this.statusView);
        // Any RuntimeException from building the controller, setting up the map or binding is
        // shown in the status line. Fields assigned before the failure stay set, so
        // navigationController can be non-null while the map was never created.
        try {
            NavigationController controller = new NavigationController(this, language);
            this.navigationController = controller;
            NavigationHelper listener = new NavigationHelper(this, controller, false, 2);
            // The same helper listens to both the controller and its client, so every navigation
            // and location event arrives in one place.
            controller.listener = listener;
            controller.client.listener = listener;
            // Uses the controller's datasetConfig when it has one, otherwise the default client
            // for this context.
            this.mapView.setServiceClient(controller.datasetConfig != null ? controller.datasetConfig : BaseSingleton.getDefaultClient(this));
            this.mapView.create(bundle);
            this.mapView.runWhenMapReady(new MapReadyHandler(this, 2));
            showStatus("正在连接后台导航服务…");
            // Binding comes last, after both listeners and the map are wired, so early service
            // events have somewhere to go.
            controller.bindService();
        } catch (RuntimeException e) {
            showStatus("初始化失败：" + e.getMessage());
        }
    }

    /**
     * Each button gets the action index firstAction + i; for the second row (firstAction 3), the
     * label at index 2 runs action 5. Width 0 with weight 1 gives all buttons in a row equal
     * widths.
     */
    public final void addButtonRow(LinearLayout parent, String[] labels, int firstAction) {
        LinearLayout row = new LinearLayout(this);
        for (int i = 0; i < labels.length; i++) {
            Button button = new Button(this);
            button.setText(labels[i]);
            button.setTextSize(12.0f);
            button.setAllCaps(false);
            button.setOnClickListener(new ClickActionHandler(this, 2, new ServiceActionTask(this, firstAction + i)));
            row.addView(button, new LinearLayout.LayoutParams(0, -2, 1.0f));
        }
        parent.addView(row);
    }

    /** Action 0: the consent dialog first, then the permission, then live location. */
    public static void startLocation(ServiceNavigationActivity activity) {
        // The negative button has no listener, so cancelling leaves consent false and the next tap
        // shows the dialog again.
        if (!activity.consentGranted) {
            new AlertDialog.Builder(activity).setTitle("真实定位示例").setMessage("定位用于规划和后台导航；结束旅程后停止采集。是否允许？")
                    .setPositiveButton("允许", new DialogClickHandler(0, activity)).setNegativeButton("取消", null).show();
            return;
        }
        requestLocationAndStart(activity);
    }

    public static void requestLocationAndStart(ServiceNavigationActivity activity) {
        // Either fine or coarse location is enough; 0 is PERMISSION_GRANTED.
        if (activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != 0 && activity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != 0) {
            // Request code 53 is the one onRequestPermissionsResult matches; returning here means
            // live location starts only from that callback, which calls this method again.
            activity.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 53);
            return;
        }
        if (activity.navigationController == null) {
            // Thrown instead of shown; onRequestPermissionsResult catches it and shows its message
            // in the status line.
            throw new IllegalStateException("等待后台服务连接");
        }
        activity.navigationController.client.useLiveLocation();
        activity.showStatus("正在获取真实位置…");
    }

    /** A fix counts as fresh when it is at most 10 s old and accurate to 50 m. */
    public final boolean isLocationFresh() {
        LocationFix fix = this.lastLocation;
        // A fix 8 s old with 30 m accuracy is fresh; one 12 s old, or one with 60 m accuracy, is
        // not.
        return fix != null && System.currentTimeMillis() - fix.timeMs <= 10000L && fix.accuracy <= 50.0f;
    }

    public final boolean isNavigating() {
        NavigationController controller = this.navigationController;
        // False while the service is not bound, as well as when the bound service reports no
        // active journey.
        return controller != null && controller.service != null && controller.service.isActive();
    }

    public final void showRoute(ZallenoRoute route) {
        // The route is stored before the map check, so it is kept even when nothing can be drawn
        // yet.
        this.route = route;
        if (this.map == null || route == null) {
            return;
        }
        if (this.routeLine != null) {
            this.routeLine.remove();
        }
        ArrayList<LatLng2> path = new ArrayList<>();
        // Converts the route geometry point by point into LatLng2, keeping its order.
        for (ZallenoLatLng point : route.getGeometry()) {
            path.add(new LatLng2(point.getLatitude(), point.getLongitude()));
        }
        PolylineOptions2 options = new PolylineOptions2();
        options.addPoints(path);
        options.setWidth(6.0f);
        options.color = -15570715;
        this.routeLine = this.map.addPolyline(options);
    }

    public final void showStatus(String message) {
        // Does nothing after destruction or before the status view exists.
        if (!this.destroyed && this.statusView != null) {
            this.statusView.setText(message);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes, and results that arrive while the page is stopped, are
        // dropped.
        if (requestCode != 53 || !this.started) {
            return;
        }
        // Rechecks the permissions rather than reading grantResults; granting either fine or
        // coarse location is enough.
        if (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != 0 && checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != 0) {
            showStatus("未获得定位权限");
        } else {
            try {
                // Catches the IllegalStateException that requestLocationAndStart throws while the
                // controller is missing.
                requestLocationAndStart(this);
            } catch (RuntimeException e) {
                showStatus(e.getMessage());
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        this.started = true;
        // The service's floating card stays hidden while this page is in front.
        if (this.navigationController != null && this.navigationController.service != null) {
            this.navigationController.service.setAppInFront(true);
        }
        if (this.mapView != null) {
            // Checks the thread before calling onStart on the wrapped map view directly.
            this.mapView.checkMainThread();
            this.mapView.mapView.onStart();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (this.mapView != null) {
            this.mapView.resume();
        }
    }

    @Override
    public final void onPause() {
        // The map pauses before super.onPause, mirroring onResume, where it resumes after
        // super.onResume.
        if (this.mapView != null) {
            this.mapView.pause();
        }
        super.onPause();
    }

    @Override
    public final void onStop() {
        // Cleared first, so permission results arriving after this point are ignored.
        this.started = false;
        if (this.navigationController != null && this.navigationController.service != null) {
            // Tells the bound service the page has left the front; it is skipped when the service
            // is not connected.
            this.navigationController.service.setAppInFront(false);
        }
        if (this.mapView != null) {
            this.mapView.checkMainThread();
            this.mapView.mapView.onStop();
        }
        super.onStop();
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("consent", this.consentGranted);
        if (this.mapView != null) {
            this.mapView.saveState(bundle);
        }
    }

    @Override
    public final void onDestroy() {
        // Set first so showStatus ignores anything reported during teardown. A running journey
        // stays with the foreground service; only this page's binding and views end.
        this.destroyed = true;
        if (this.navigationView != null) {
            // The status view is closed first, then the controller with its service binding, and
            // then the map.
            this.navigationView.close();
        }
        if (this.navigationController != null) {
            this.navigationController.close();
        }
        if (this.mapView != null) {
            this.mapView.destroy();
        }
        super.onDestroy();
    }
}
