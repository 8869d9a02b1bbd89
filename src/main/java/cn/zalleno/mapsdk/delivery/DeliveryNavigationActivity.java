/*
 * Runs a delivery navigation screen. It reads serialized parameters from the launching intent and
 * shows either a static failure page or a map with a navigation panel over it, binds to
 * DeliveryNavigationService, and drives a NavigationClient through data loading, location fixes
 * and route planning. Lifecycle callbacks and listener objects built with this call
 * refreshNavigation, which moves through the start-up stages in order. They also call
 * updateNavigationUi, which draws the service's last progress event and feeds the route tracker.
 * Those helpers share state through the public mutable fields. Errors go both to the panel and to
 * a ResultReceiver from the intent.
 */
package cn.zalleno.mapsdk.delivery;

import app.refresh.RefreshTask;

import camera.BuildingState;
import app.camera.ValueFormatter;

import app.navigation2.NamedThreadFactory;
import app.navigation2.NavServiceConnection;
import app.navigation2.ServiceListener;

import app.examples.menu.ClickActionHandler;
import app.delivery.ui.CompassView;
import app.delivery.ui.CompoundDrawableButton;
import app.delivery.ui.DeliveryClickListener;
import app.delivery.ui.DeliveryNavigationConsumer;
import app.delivery.ui.DeliveryNavigationListener;
import app.delivery.ui.JourneySessionFactory;
import app.delivery.ui.NavIconDrawable;
import app.delivery.ui.NavIconType;
import app.delivery.ui.NavigationPanel;
import app.delivery.ui.ReadyCondition;
import app.delivery.ui.TouchAwareMapView;
import app.delivery.ui.WindowInsetsListener;

import app.examples.menu.MapReadyHandler;

import app.location.ErrorCode;
import app.location.LocationFix;

import app.geo2.LatLng2;
import app.geo2.PointAnchor;

import app.navigation3.MapEvent;

import app.navigation4.NavigationClient;

import app.navigation.NavigationHelper;

import app.map.ManagedMapView;
import app.map.MapController;
import app.map.PolylineHandle;

import app.map2.CopyrightView;

import app.map3.RouteBand;

import app.maps.core.BaseSingleton;
import app.maps.core.MapServiceClient;

import app.actionbar.ActivityHolder;
import app.actionbar.AppLocaleStore;
import app.actionbar.BaseActivity;

import app.data.InsetsState;

import app.storage.NavInstructions;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.BearingSmoother;
import cn.zalleno.mapsdk.internal.CameraSmoother;
import cn.zalleno.mapsdk.internal.LabelState;
import cn.zalleno.mapsdk.internal.LocalRecordStore;
import cn.zalleno.mapsdk.internal.MapUtils;
import cn.zalleno.mapsdk.internal.MarkerArt;
import cn.zalleno.mapsdk.internal.RouteTracker;
import cn.zalleno.mapsdk.internal.SpeedFilter;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** 使用 SDK 渲染地图和导航界面的独立页面。 */
public final class DeliveryNavigationActivity extends BaseActivity {
    /**
     * Assigned in the static block rather than inline, so it is not a compile-time constant and
     * other classes read its value at run time.
     */
    public static final int INITIAL_STATE;
    /**
     * Request code matched in onRequestPermissionsResult; permission results carrying any other
     * code are ignored there.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 901;
    /**
     * Maximum age of a fix. refreshNavigation will not plan a route with an older fix, and
     * updateNavigationUi shows dashes instead of live figures; a fix 6000 ms old counts as stale.
     */
    private static final long REQUIRED_LOCATION_AGE_MS = 5000L;
    /**
     * startPendingNavigation accepts a fix up to this age. With an older fix it drops the pending
     * route and runs the whole flow again.
     */
    private static final long PENDING_LOCATION_MAX_AGE_MS = 10000L;
    /**
     * A single final instance, so onDestroy can remove exactly this object from the service's
     * listener list.
     */
    public final DeliveryNavigationConsumer serviceListener = new DeliveryNavigationConsumer(this, 0);
    public final BuildingState overlayController = new BuildingState();

    public final CameraSmoother motionSampler = new CameraSmoother();

    public final BearingSmoother trackApplier = new BearingSmoother();
    /**
     * Filters the service's start sample before updateNavigationUi hands it to the route tracker.
     */
    public final SpeedFilter sampleFilter = new SpeedFilter();

    /**
     * Null until onCreate parses and checks the intent extra, and it stays null on the failure
     * page; onBackPressed and localize test for that case.
     */
    public DeliveryNaviParams naviParams;
    public MapServiceClient serviceClient;
    /**
     * Comes from the intent and is cleared first thing in onDestroy, so notifyReceiver sends
     * nothing during teardown.
     */
    public ResultReceiver errorReceiver;

    public NavigationClient navigationController;
    public NavigationHelper navigationHelper;
    /** The bounds of the drawn route, which the overview button fits. */
    public NavigationHelper auxHelper;
    /**
     * Bound to the main looper. It is the fallback poster for refreshTask when there is no map
     * container, and onDestroy clears every message on it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final RouteTracker routeTracker = new RouteTracker();
    /**
     * Camera interaction state. recenter clears all three fields, while zoomBy and onPause push
     * lastUsedMillis 5000 ms ahead on the uptime clock.
     */
    public final LabelState cameraLock = new LabelState();
    /**
     * Posted either on the map view's next animation frame or after 250 ms. It is removed from
     * both queues before each post and on pause and destroy, so a new post replaces an earlier
     * one.
     */
    public final RefreshTask refreshTask = new RefreshTask(2, this);
    /**
     * One worker thread and a queue of one with DiscardOldestPolicy. While one job runs, a second
     * submission replaces the job still queued. After shutdownNow in onDestroy, this policy
     * silently drops further submissions instead of throwing.
     */
    public final ThreadPoolExecutor routeExecutor = new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(1),
            new NamedThreadFactory(1),
            new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * Null until the service is bound. refreshNavigation, startPendingNavigation and
     * updateNavigationUi return early while it is null, and onDestroy detaches both listeners and
     * nulls it.
     */
    public DeliveryNavigationService navigationService;
    public final ServiceListener serviceCallback = new ServiceListener(1, this);

    public TouchAwareMapView mapContainer;
    public final NavServiceConnection serviceConnection = new NavServiceConnection(1, this);
    /**
     * Null until the map is ready; camera and marker code returns early without it.
     */
    public MapController map;
    public NavigationPanel infoPanel;
    public CompoundDrawableButton switchButton;

    /**
     * Result of bindService; unbindService is called only when this is true.
     */
    public boolean serviceBound;
    /**
     * Set in onResume and cleared in onPause. While it is false, refreshNavigation,
     * startPendingNavigation and updateNavigationUi do nothing.
     */
    public boolean resumed;
    public boolean destroyed;
    /**
     * Set once route calculation has been started, and reset only when that call throws. It keeps
     * refreshNavigation from planning again.
     */
    public boolean routeRequested;
    /**
     * Keeps navigationController.initialize from being started twice. It is reset when initialize
     * throws, so the next refresh tries again.
     */
    public boolean loadingStarted;
    public boolean routeDataReady;
    /**
     * Besides tracking the permission dialog, this is set when route planning starts and cleared
     * by startPendingNavigation on a stale fix. It also takes the permission check's result in
     * onRequestPermissionsResult, and the planning step runs only while it is false.
     */
    public boolean permissionRequested;
    /**
     * Set by zoomBy when the camera lock is not loaded. The next recenter then copies the camera's
     * current zoom into zoomLevel once.
     */
    public boolean zoomBaselineNeeded;
    public boolean recenterRequested;
    /**
     * Last state passed to reportPermissionState, starting at 0; repeating the same state reports
     * nothing.
     */
    public int permissionState;
    /**
     * Cleared in onPause.
     */
    public PointAnchor pendingCamera;

    public CompassView locationMarker;
    public TextView speedLabel;
    public ZallenoRoute activeRoute;

    /**
     * Incremented before each route session is submitted, and passed to it together with the
     * route.
     */
    public long routeSequence;
    public Future routeFuture;

    /**
     * Uptime clock time of the last sample given to routeTracker.
     */
    public long lastUpdateMillis;
    public boolean followCamera = true;

    public double zoomLevel = 17.0;
    /**
     * NaN means no heading, which makes updateMarkerPosition give the marker a NaN bearing.
     */
    public double compassHeading = Double.NaN;
    /**
     * NaN until the first zoomBy, so the first zoom always starts from the camera's own zoom.
     */
    public double targetZoom = Double.NaN;
    public long lastZoomTime;
    /**
     * Timestamp of the last fix fed to routeTracker, which stops the same fix being fed twice.
     * Reset to 0 on pause and recenter so the next matching fix is fed again.
     */
    public long lastRecordedMillis;
    /**
     * A planned route waiting for a fresh fix before startPendingNavigation hands it to the
     * service.
     */
    public ZallenoRoute pendingRoute;
    public PolylineHandle secondaryOverlay;
    /**
     * Recolored by applyTheme whenever the theme changes.
     */
    public PolylineHandle statusBarOverlay;

    /**
     * Map coordinate that updateMarkerPosition projects to the screen.
     */
    public LatLng2 markerPosition;

    /**
     * Last theme passed to applyTheme, reapplied when the window regains focus.
     */
    public boolean nightMode;

    static {
        INITIAL_STATE = 0;
    }

    /** 按当前地图投影把定位标记移到屏幕位置，并刷新其相对朝向。 */
    public static void updateMarkerPosition(DeliveryNavigationActivity activity) {
        MapController controller = activity.map;
        if (controller != null && activity.markerPosition != null && activity.locationMarker != null) {
            Point point = controller.getProjection().toScreenPoint(activity.markerPosition);
            // Subtracts 18 dp, half of the 36 dp marker size set in onCreate, so the marker is
            // centered on the point; at density 2 that is 36 px.
            activity.locationMarker.setTranslationX(point.x - activity.dp(18));
            activity.locationMarker.setTranslationY(point.y - activity.dp(18));
            activity.locationMarker.setVisibility(View.VISIBLE);
            NavigationForegroundService service = activity.navigationService;
            MapEvent event;
            if (service == null) {
                event = null;
            } else {
                event = service.lastProgress;
            }
            double heading = activity.compassHeading;
            CompassView marker = activity.locationMarker;
            float relativeHeading;
            // A heading is shown only when the service's last progress is aligned and the heading
            // is finite. It is made screen-relative by subtracting the camera bearing: a heading
            // of 90 with a bearing of 30 gives 60.
            if (event != null && event.aligned && !Double.isInfinite(heading) && !Double.isNaN(heading)) {
                relativeHeading = (float) (heading - activity.map.getCameraPosition().bearing);
            } else {
                relativeHeading = Float.NaN;
            }
            // Float.compare treats NaN as equal to NaN, so the marker is redrawn only when the
            // value really changes.
            if (Float.compare(marker.bearing, relativeHeading) != 0) {
                marker.bearing = relativeHeading;
                marker.invalidate();
            }
        }
    }

    /**
     * Reports a permission or location error once per state change. State 1 maps to the code
     * LOCATION_PERMISSION; any other state is prefixed with LOCATION_ and looked up through
     * LocalRecordStore.fromErrorCode.
     */
    public final void reportPermissionState(int state, String message) {
        if (state == permissionState) {
            return;
        }
        permissionState = state;
        notifyReceiver(state == 1 ? "LOCATION_PERMISSION"
                : "LOCATION_" + (ErrorCode) LocalRecordStore.fromErrorCode(state).target, message);
    }

    /**
     * Builds the activity result carrying taskId, revision and the exit reason. It needs
     * naviParams to be non-null; both callers run only after the parameters were parsed.
     */
    public final Intent buildResultIntent(String reason) {
        return new Intent().putExtra("taskId", naviParams.taskId)
                .putExtra("revision", naviParams.revision)
                .putExtra("reason", reason);
    }

    /**
     * Copies the zoom baseline first if zoomBy flagged it, then clears the camera lock and follow
     * mode. It zeroes lastRecordedMillis so the next matching fix updates the tracker again, and
     * redraws the panel.
     */
    public final void recenter(boolean recenterRequested) {
        MapController controller = map;
        if (controller == null) {
            return;
        }
        if (zoomBaselineNeeded) {
            zoomLevel = controller.getCameraPosition().zoom;
            zoomBaselineNeeded = false;
        }
        this.recenterRequested = recenterRequested;
        LabelState lock = cameraLock;
        lock.visible = false;
        lock.loaded = false;
        lock.lastUsedMillis = 0L;
        followCamera = false;
        lastRecordedMillis = 0L;
        updateNavigationUi();
    }

    /**
     * Does nothing after onDestroy and before the navigation panel exists, for example on the
     * failure page.
     */
    public final void showStatus(String message, boolean error) {
        if (!destroyed) {
            NavigationPanel panel = infoPanel;
            if (panel != null) {
                panel.setStatus(message, error);
            }
        }
    }

    /**
     * Shows the message on the panel as an error and also sends it with its code to the result
     * receiver.
     */
    public final void showError(String code, String message) {
        showStatus(message, true);
        notifyReceiver(code, message);
    }

    /**
     * Falls back to zh-CN when no parameters were parsed, which is the case on the failure page.
     */
    public final String localize(String text) {
        DeliveryNaviParams params = naviParams;
        return NavInstructions.translateInstruction(params == null ? "zh-CN" : params.language, text);
    }

    /** 处理返回键；启动失败页直接关闭，避免访问空导航服务。 */
    @Override
    public final void onBackPressed() {
        if (naviParams == null) {
            super.onBackPressed();
            return;
        }
        // Default reason. It becomes stopped when the service is navigating this same task, and
        // arrived when this task's last progress has arrived, which takes precedence.
        String reason = "closed";
        if (navigationService != null && navigationService.isActive()
                && naviParams.sameTask(navigationService.currentParams)) {
            reason = "stopped";
        }
        // The service's navigation is stopped only when it belongs to this task; a different
        // task's navigation keeps running.
        if (navigationService != null && naviParams.sameTask(navigationService.currentParams)) {
            MapEvent progress = navigationService.lastProgress;
            if (progress != null && progress.progress.hasArrived()) {
                reason = "arrived";
            }
            navigationService.stopNavigation();
        }
        setResult(RESULT_OK, buildResultIntent(reason));
        finish();
    }

    /**
     * 校验导航参数并显示地图和进度界面。
     * @param savedInstanceState 系统保存的活动状态；首次启动时为 {@code null}
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The host mode from the intent, default 1, is applied to the delegate before
        // super.onCreate. applyHostMode runs at once only if the delegate is already created.
        AppLocaleStore delegate = getActivityDelegate();
        int hostMode = getIntent().getIntExtra("cn.zalleno.delivery.HOST_MODE", 1);
        ActivityHolder delegateImpl = (ActivityHolder) delegate;
        if (delegateImpl.mode != hostMode) {
            delegateImpl.mode = hostMode;
            if (delegateImpl.created) {
                delegateImpl.applyHostMode(true, true);
            }
        }
        super.onCreate(savedInstanceState);
        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        errorReceiver = getIntent().getParcelableExtra("cn.zalleno.delivery.ERROR_RECEIVER");
        try {
            naviParams = (DeliveryNaviParams) getIntent()
                    .getSerializableExtra("cn.zalleno.delivery.PARAMS");
            // Missing parameters and any vehicle type other than CAR both throw into the catch
            // below and show the failure page.
            if (naviParams == null || naviParams.vehicleType != DeliveryVehicleType.CAR) {
                throw new IllegalArgumentException("不支持的导航车型或参数");
            }
            // Inside the try, so a runtime failure here also leads to the failure page instead of
            // a crash.
            BaseSingleton.getDefaultClient(this);
        } catch (RuntimeException exception) {
            notifyReceiver("NAVIGATION_INIT", exception.getMessage());
            String message = exception.getMessage();
            boolean darkTheme = app.compat2.MapUtils.isLightTheme(this);
            applyTheme(darkTheme);
            ScrollView scrollView = new ScrollView(this);
            scrollView.setFillViewport(true);
            scrollView.setBackgroundColor(darkTheme ? 0xFF112030 : 0xFFF4F8FC);
            LinearLayout content = new LinearLayout(this);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(Gravity.CENTER_VERTICAL);
            content.setPadding(dp(28), dp(24), dp(28), dp(24));
            scrollView.addView(content);
            TextView title = new TextView(this);
            title.setText(localize("暂时无法开启导航"));
            title.setTextColor(darkTheme ? 0xFFF6FAFC : 0xFF243C50);
            title.setTextSize(24.0F);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            content.addView(title);
            TextView detail = new TextView(this);
            detail.setText(message);
            detail.setTextColor(darkTheme ? 0xFFA9BBCE : 0xFF617487);
            detail.setTextSize(15.0F);
            detail.setPadding(0, dp(16), 0, dp(24));
            content.addView(detail);
            CompoundDrawableButton backButton = new CompoundDrawableButton(this);
            backButton.setText(localize("返回订单页面"));
            NavIconDrawable.attachTo(backButton, NavIconType.EXIT, 0xFFFFFFFF, 20);
            backButton.setTextColor(0xFFFFFFFF);
            backButton.setBackgroundTintList(ColorStateList.valueOf(0xFF1268E5));
            // Index 0 chooses this listener's action for the failure page's back button.
            backButton.setOnClickListener(new DeliveryClickListener(this, 0));
            int buttonHeight = dp(50);
            content.addView(backButton, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, buttonHeight));
            ViewGroup failureRoot = new FrameLayout(this);
            failureRoot.addView(scrollView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            DeliveryNaviParams params = naviParams;
            String language = params == null ? "zh-CN" : params.language;
            CopyrightView copyright = new CopyrightView(this, language);
            ViewGroup.MarginLayoutParams copyrightParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.LEFT);
            copyrightParams.setMargins(dp(8), 0, 0, dp(8));
            failureRoot.addView(copyright, copyrightParams);
            setContentView(failureRoot);
            return;
        }
        boolean darkTheme = app.compat2.MapUtils.isLightTheme(this);
        applyTheme(darkTheme);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(darkTheme ? 0xFF112030 : 0xFFEEF3EF);
        // Children are added in this order so the marker draws over the map and the panel draws
        // over both.
        mapContainer = new TouchAwareMapView(this, this);
        root.addView(mapContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mapContainer.setDetailCorridor(new RouteBand());
        locationMarker = new CompassView(this);
        root.addView(locationMarker, new FrameLayout.LayoutParams(dp(36), dp(36)));
        infoPanel = new NavigationPanel(this, naviParams.destinationName,
                naviParams.language, (CopyrightView) mapContainer.findViewWithTag(
                "zalleno-map-copyright"));
        speedLabel = infoPanel.subtitleText;
        switchButton = infoPanel.retryButton;
        root.addView(infoPanel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        infoPanel.applyTheme(darkTheme);
        locationMarker.arrowColor = MapUtils.getThemeColor(darkTheme);
        locationMarker.invalidate();
        // Each button gets its own DeliveryClickListener index from 1 to 6, and the index picks
        // its handler.
        switchButton.setOnClickListener(new DeliveryClickListener(this, 1));
        infoPanel.routeView.locateButton.setOnClickListener(
                new DeliveryClickListener(this, 2));
        infoPanel.routeView.zoomInButton.setOnClickListener(
                new DeliveryClickListener(this, 3));
        infoPanel.routeView.zoomOutButton.setOnClickListener(
                new DeliveryClickListener(this, 4));
        Button compassButton = infoPanel.compassButton;
        ReadyCondition readyCondition = new ReadyCondition(0, this);
        DeliveryNavigationConsumer compassConsumer = new DeliveryNavigationConsumer(this, 1);
        BaseSingleton.applyButtonStyle(compassButton);
        compassButton.setOnClickListener(new ClickActionHandler(compassConsumer, 13, readyCondition));
        infoPanel.exitButton.setOnClickListener(
                new DeliveryClickListener(this, 5));
        infoPanel.overviewButton.setOnClickListener(
                new DeliveryClickListener(this, 6));
        Window window = getWindow();
        // Draws edge to edge: API 30 and later use setDecorFitsSystemWindows, older versions set
        // layout flags. The insets listener below then handles the system bar insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        } else {
            View decorView = window.getDecorView();
            int flags = decorView.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(flags);
        }
        WindowInsetsListener insetsListener = new WindowInsetsListener(this);
        root.setOnApplyWindowInsetsListener((view, insets) -> insetsListener.applyInsets(view, new InsetsState(insets)).value);
        setContentView(root);
        // Passes the saved state to the map view after the content view is set, then queues the
        // ready handler.
        mapContainer.create(savedInstanceState);
        mapContainer.runWhenMapReady(new MapReadyHandler(this, 3));
        // Service URL and dataset come from manifest meta-data, with the given defaults when the
        // keys are absent.
        String serviceUrl = BaseSingleton.getMetaDataString(this,
                "cn.zalleno.maps.SERVICE_URL", "https://maps.example");
        String datasetId = BaseSingleton.getMetaDataString(this,
                "cn.zalleno.maps.DATASET_ID", "town");
        String language = naviParams.language;
        serviceClient = new MapServiceClient(serviceUrl, datasetId,
                BaseSingleton.createTokenProvider(this, serviceUrl, datasetId), language);
        mapContainer.setServiceClient(serviceClient);
        navigationController = new NavigationClient(this, serviceClient,
                new NavigationHelper(MarkerArt.obtainLocationTracker(this)));
        DeliveryNavigationListener naviCallback = new DeliveryNavigationListener(this);
        // The listener is attached before initialize runs, so callbacks raised during loading
        // reach it.
        navigationController.checkState();
        navigationController.listener = naviCallback;
        // Set before initialize so refreshNavigation will not start a second load. It is cleared
        // on failure so a later refresh retries.
        loadingStarted = true;
        try {
            navigationController.initialize();
        } catch (RuntimeException exception) {
            loadingStarted = false;
            showError("NAVIGATION_INIT", exception.getMessage());
        }
        try {
            Intent serviceIntent = new Intent(this, DeliveryNavigationService.class);
            // The service is created automatically if needed. A false return and an exception both
            // report SERVICE_UNAVAILABLE.
            serviceBound = bindService(serviceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        } catch (RuntimeException exception) {
            showError("SERVICE_UNAVAILABLE", exception.getMessage());
            return;
        }
        if (!serviceBound) {
            showError("SERVICE_UNAVAILABLE", "无法连接导航服务");
        }
    }

    /** 关闭地图、导航服务和辅助资源，并取消仍在等待的 UI 回调。 */
    @Override
    public final void onDestroy() {
        // Set first, so notifyReceiver, showStatus, refreshNavigation and updateNavigationUi
        // become no-ops during teardown.
        destroyed = true;
        errorReceiver = null;
        mainHandler.removeCallbacks(refreshTask);
        if (mapContainer != null) {
            mapContainer.removeCallbacks(refreshTask);
        }
        // After the targeted removals, this drops every remaining callback and message on the main
        // handler.
        mainHandler.removeCallbacksAndMessages(null);
        if (routeFuture != null) {
            // Cancels with interruption, and shutdownNow then interrupts the worker, so a running
            // route session should stop.
            routeFuture.cancel(true);
        }
        routeExecutor.shutdownNow();
        // Listeners are detached from the service before the connection is unbound.
        if (navigationService != null) {
            navigationService.listeners.remove(serviceListener);
            navigationService.removeObserver(serviceCallback);
            navigationService = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
        }
        if (navigationController != null) {
            navigationController.close();
        }
        ManagedMapView mapView = mapContainer;
        if (mapView != null) {
            mapView.destroy();
        }
        if (serviceClient != null) {
            serviceClient.close();
        }
        super.onDestroy();
    }

    /** 转发设备内存警告给地图。 */
    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        ManagedMapView mapView = mapContainer;
        if (mapView != null) {
            mapView.checkMainThread();
            mapView.mapView.onLowMemory();
        }
    }

    /** 暂停地图并停止定位订阅。 */
    @Override
    public final void onPause() {
        resumed = false;
        long now = SystemClock.uptimeMillis();
        // If the camera lock was showing, it is hidden and its timestamp pushed 5 s ahead.
        if (cameraLock.visible) {
            cameraLock.visible = false;
            cameraLock.lastUsedMillis = now + 5000L;
        }
        mainHandler.removeCallbacks(refreshTask);
        if (mapContainer != null) {
            mapContainer.removeCallbacks(refreshTask);
        }
        // Clears the pending camera and the recorded fix time, so after resume the next matching
        // fix updates the tracker again.
        pendingCamera = null;
        lastRecordedMillis = 0L;
        if (navigationController != null) {
            navigationController.checkState();
            // Stops the client's own location updates. refreshNavigation restarts them through
            // useLiveLocation when no navigation is active.
            navigationController.locationProvider.stop();
        }
        ManagedMapView mapView = mapContainer;
        if (mapView != null) {
            mapView.pause();
        }
        super.onPause();
    }

    /**
     * 记录定位授权结果，拒绝时上报权限错误。
     * @param requestCode 系统权限请求标识
     * @param permissions 本次请求的权限名称
     * @param grantResults 权限授予结果
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                 int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != LOCATION_PERMISSION_REQUEST) {
            return;
        }
        // True only if fine location is still denied, so a grant clears the flag and allows
        // planning. A coarse-only grant counts as a denial.
        permissionRequested = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED;
        if (permissionRequested) {
            reportPermissionState(1, "导航需要精确位置权限，请授权后重试");
        }
        // Continues the navigation flow whatever the result was.
        refreshNavigation();
    }

    /** 通知地图 Activity 已可见。 */
    @Override
    public final void onStart() {
        super.onStart();
        ManagedMapView mapView = mapContainer;
        if (mapView != null) {
            mapView.checkMainThread();
            mapView.mapView.onStart();
        }
    }

    /** 通知地图 Activity 已不可见。 */
    @Override
    public final void onStop() {
        ManagedMapView mapView = mapContainer;
        if (mapView != null) {
            mapView.checkMainThread();
            mapView.mapView.onStop();
        }
        super.onStop();
    }

    /**
     * Stores the theme, recolors the status bar overlay and both system bars, and sets light or
     * dark bar icons.
     */
    public final void applyTheme(boolean darkTheme) {
        nightMode = darkTheme;
        getWindow().getDecorView();
        PolylineHandle overlay = statusBarOverlay;
        if (overlay != null) {
            int themeColor = MapUtils.getThemeColor(darkTheme);
            overlay.checkNotRemoved();
            overlay.color = themeColor;
            // The chosen color is stored even when the overlay is hidden, but it is painted with 0
            // (fully transparent) until it is visible.
            int paintColor = !overlay.visible ? 0 : themeColor;
            overlay.polyline.setColor(paintColor);
        }
        getWindow().setStatusBarColor(darkTheme ? 0xFF112030 : 0xFFF4F8FC);
        getWindow().setNavigationBarColor(darkTheme ? 0xFF112030 : 0xFFF4F8FC);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                int mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                // With the light theme both light-appearance bits are set; with the dark theme the
                // mask clears them.
                controller.setSystemBarsAppearance(darkTheme ? 0 : mask, mask);
            }
        } else {
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            int mask = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            // The light navigation bar flag exists only from API 26, so older versions change only
            // the status bar icons.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mask |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            if (darkTheme) {
                flags &= ~mask;
            } else {
                flags |= mask;
            }
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * Moves one step through the start-up stages in this order: revision check, active navigation,
     * permission, data loading, pending route, live location, then route planning. Each stage that
     * is not ready shows a status and returns, and a later call resumes from there.
     */
    public final void refreshNavigation() {
        if (destroyed || !resumed || navigationController == null || navigationService == null) {
            return;
        }
        DeliveryNaviParams current = navigationService.currentParams;
        // Stops when the service holds a newer revision of the same task, or the same revision
        // that sameTask rejects. For example, our revision 3 against the service's 4 shows the
        // update message.
        if (current != null && naviParams.taskId.equals(current.taskId)
                && (naviParams.revision < current.revision
                || naviParams.revision == current.revision && !naviParams.sameTask(current))) {
            showStatus("配送任务已更新，请返回平台刷新任务", false);
            return;
        }
        // When the service is already navigating, this screen stops its own location updates and
        // only draws progress. If the service's task differs, it offers a switch-destination label
        // instead.
        if (navigationService.isActive()) {
            navigationController.checkState();
            navigationController.locationProvider.stop();
            updateNavigationUi();
            if (!naviParams.sameTask(navigationService.currentParams)) {
                showStatus("已有导航正在进行", true);
                switchButton.setText(localize("切换目的地"));
            }
            return;
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // The first time, the system dialog is requested for both fine and coarse location;
            // later calls show and report the permission error.
            if (!permissionRequested) {
                permissionRequested = true;
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, LOCATION_PERMISSION_REQUEST);
            } else {
                showStatus("导航需要精确位置权限，请授权后重试", true);
                reportPermissionState(1, "导航需要精确位置权限，请授权后重试");
            }
            return;
        }
        // While route data is loading, the status is shown and loading is started at most once.
        if (!routeDataReady) {
            showStatus("正在加载导航数据…", false);
            if (!loadingStarted) {
                loadingStarted = true;
                try {
                    navigationController.initialize();
                } catch (RuntimeException exception) {
                    loadingStarted = false;
                    showError("NAVIGATION_INIT", exception.getMessage());
                }
            }
            return;
        }
        // An already planned route is started before any new planning is considered.
        if (pendingRoute != null) {
            startPendingNavigation();
            return;
        }
        try {
            navigationController.useLiveLocation();
        } catch (RuntimeException exception) {
            showError("LOCATION_SOURCE_FAILURE", exception.getMessage());
            return;
        }
        if (!routeRequested && !permissionRequested) {
            navigationController.checkState();
            LocationFix candidate = navigationController.lastLocation;
            long age = candidate == null
                    ? Long.MAX_VALUE : System.currentTimeMillis() - candidate.timeMs;
            // A fix qualifies only if it is between 0 and 5000 ms old and its accuracy is above 0
            // and at most 50 m. A 60 m fix or a timestamp in the future means waiting for another
            // fix.
            if (candidate == null || age < 0L || age > REQUIRED_LOCATION_AGE_MS
                    || candidate.accuracy <= 0f || candidate.accuracy > 50f) {
                showStatus("正在获取准确位置…", false);
                return;
            }
            // Both flags are set before calculateRoute, so further refreshes do not plan again
            // while it is in progress.
            permissionRequested = true;
            routeRequested = true;
            showStatus("正在规划路线…", false);
            try {
                navigationController.calculateRoute(
                        naviParams.destination.toLatLng());
            } catch (RuntimeException exception) {
                routeRequested = false;
                showError("ROUTE_CALCULATION_FAILED", exception.getMessage());
            }
        }
    }

    /** 在短时间内连续缩放时以上次目标级别为基准，避免动画中读取到中间值。 */
    public final void zoomBy(int delta) {
        if (map == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        PointAnchor camera = map.getCameraPosition();
        double baseZoom;
        // Taps within 450 ms build on the last target, not on the animating camera. With the
        // camera at 15, two quick +1 taps give 16 and then 17; the sum is clamped to 3–20, so +1
        // at 20 stays at 20.
        if (now - lastZoomTime < 450L && !Double.isInfinite(targetZoom) && !Double.isNaN(targetZoom)) {
            baseZoom = targetZoom;
        } else {
            baseZoom = camera.zoom;
        }
        double zoom = targetZoom = Math.max(3.0, Math.min(20.0, baseZoom + delta));
        lastZoomTime = now;
        LabelState lock = cameraLock;
        // Holds the camera lock for 5 s and turns off follow mode for this manual zoom.
        lock.lastUsedMillis = now + 5000L;
        zoomBaselineNeeded = !lock.loaded;
        followCamera = false;
        infoPanel.updateFollowMode(false);
        MapController controller = map;
        float bearing = camera.bearing;
        LatLng2 target = camera.target;
        float tilt = camera.tilt;
        PointAnchor newCamera = new PointAnchor(target, (float) zoom, tilt, bearing);
        // Animates over 300 ms to the new zoom and keeps the target, tilt and bearing.
        controller.animateCamera(new ValueFormatter(newCamera, null), 300L, null);
    }

    /**
     * Adds 0.5 before truncating, which rounds positive results to the nearest pixel: 36 dp at
     * density 2.625 gives 94.5 + 0.5, which is 95.
     */
    public final int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5F);
    }

    /** 用最新定位启动已规划好的路线；定位过旧时重新走定位和规划流程。 */
    public final void startPendingNavigation() {
        if (!destroyed && resumed && pendingRoute != null && navigationService != null) {
            NavigationClient client = navigationController;
            client.checkState();
            LocationFix fix = client.lastLocation;
            // The fix may be up to 10 s old. Speed and bearing become NaN in the sample when the
            // fix lacks them.
            if (fix != null && System.currentTimeMillis() - fix.timeMs <= PENDING_LOCATION_MAX_AGE_MS) {
                try {
                    DeliveryNavigationService service = navigationService;
                    DeliveryNaviParams params = naviParams;
                    ZallenoRoute route = pendingRoute;
                    ZallenoLocationSample sample = new ZallenoLocationSample(
                            new ZallenoLatLng(fix.latitude, fix.longitude), fix.accuracy,
                            fix.hasSpeed ? fix.speed : Float.NaN,
                            fix.hasBearing ? fix.bearing : Float.NaN,
                            fix.timeMs, fix.speedAccuracy, fix.bearingAccuracy, fix.mock);
                    NavigationClient startClient = navigationController;
                    startClient.checkState();
                    service.startDelivery(params, route, sample, startClient.destinationName);
                    // The pending route is cleared only after startDelivery returns. If it throws,
                    // the route stays pending and the error is reported.
                    pendingRoute = null;
                    navigationService.requestStart();
                    showStatus("正在启动导航…", false);
                } catch (RuntimeException exception) {
                    showError("NAVIGATION_START_FAILED", exception.getMessage());
                }
                return;
            }
            // On a stale or missing fix the route is discarded and permissionRequested cleared, so
            // refreshNavigation plans again from a fresh fix.
            pendingRoute = null;
            permissionRequested = false;
            refreshNavigation();
        }
    }

    /**
     * Draws the service's last progress onto the panel. It also feeds a new matching fix to the
     * route tracker and starts building a session when the service's route object changes. It runs
     * only while this task is the one the service is navigating.
     */
    public final void updateNavigationUi() {
        if (destroyed || !resumed || navigationService == null || speedLabel == null) {
            return;
        }
        if (!naviParams.sameTask(navigationService.currentParams)) {
            return;
        }
        if (navigationService.isActive()) {
            navigationController.checkState();
            navigationController.locationProvider.stop();
        }
        MapEvent event = navigationService.lastProgress;
        infoPanel.updateFollowMode(followCamera);
        // Without a progress event, only the service's status text is shown, marked as an error
        // when navigation is not active.
        if (event == null) {
            showStatus(navigationService.getStatusText(), !navigationService.isActive());
        }
        if (event != null) {
            long age = System.currentTimeMillis() - event.fix.timestampMillis;
            boolean fresh = age >= 0L && age <= REQUIRED_LOCATION_AGE_MS;
            NavigationPanel panel = infoPanel;
            ZallenoRoute route = navigationService.activeRoute;
            boolean active = navigationService.isActive();
            String statusText = navigationService.getStatusText();
            long currentTimeMillis = System.currentTimeMillis();
            cn.zalleno.mapsdk.internal.LocationFix location = event.fix;
            long locationAge = currentTimeMillis - location.timestampMillis;
            // Live figures need a fix no more than 5000 ms old, a reliable event and active
            // navigation; otherwise the trip fields show dashes unless the trip has arrived.
            boolean showLive = locationAge >= 0L && locationAge <= REQUIRED_LOCATION_AGE_MS
                    && event.reliable && active;
            TextView speedText = panel.speedText;
            panel.setLocalizedText(speedText, showLive ? MapUtils.formatSpeed(location) : "—");
            panel.speedPanel.setContentDescription("当前速度 " + speedText.getText()
                    + " 公里每小时");
            ZallenoNavigationProgress progress = event.progress;
            boolean hasArrived = progress.hasArrived();
            String instruction = progress.getInstruction();
            String panelLanguage = panel.language;
            TextView maneuverIcon = panel.turnIcon;
            TextView distanceText = panel.titleText;
            if (hasArrived) {
                panel.setLocalizedText(distanceText, "已到达");
                panel.setSubtitleText("已抵达目的地，请留意实际道路", Double.NaN);
                maneuverIcon.setText("◎");
            } else if (!active) {
                panel.setStatus(statusText, true);
            } else {
                String maneuverSymbol = "…";
                if (!showLive) {
                    panel.setLocalizedText(distanceText, "等待定位");
                    panel.setSubtitleText("位置暂未更新，请留意实际道路", Double.NaN);
                    maneuverIcon.setText("…");
                } else {
                    // When not aligned and not near the start, the panel asks the driver to
                    // confirm the direction instead of showing a turn distance.
                    if (!event.aligned && !progress.isApproachingStart()) {
                        panel.setLocalizedText(distanceText, "确认方向");
                        panel.setSubtitleText(instruction, Double.NaN);
                    } else {
                        panel.setLocalizedText(distanceText, NavInstructions.formatTranslated(panelLanguage, "%s后",
                                panel.formatDistance(progress.getDistanceToManeuverMeters())));
                        panel.setSubtitleText(instruction, progress.getDistanceToManeuverMeters());
                        maneuverSymbol = MapUtils.getTurnArrow(instruction);
                    }
                    maneuverIcon.setText(maneuverSymbol);
                }
            }
            if (active || hasArrived) {
                panel.retryButton.setVisibility(View.GONE);
                panel.updateFollowMode(panel.followCamera);
            }
            // Rounds remaining seconds up to whole minutes and never goes below 0: 61 s becomes
            // (61 + 59) / 60 = 2 minutes.
            panel.setLocalizedText(panel.remainingTimeText,
                    !showLive && !hasArrived ? "—"
                    : NavInstructions.formatTranslated(panelLanguage, "%s 分钟",
                    Long.valueOf(Math.max(0L, (progress.getRemainingSeconds() + 59L) / 60L))));
            panel.setLocalizedText(panel.remainingDistanceText,
                    !showLive && !hasArrived ? "—" : panel.formatDistance(progress.getRemainingMeters()));
            // Arrival clock time is now plus the remaining seconds, with negative values clamped
            // to 0.
            panel.setLocalizedText(panel.arrivalTimeText,
                    !showLive && !hasArrived ? "—"
                    : panel.timeFormat.format(new Date(
                    Math.max(0L, progress.getRemainingSeconds()) * 1000L + currentTimeMillis)));
            // Completed share of the route length: 2500 m left of 10000 m gives 0.75, so the bar
            // is scaled to 0.25. With no route the bar is scaled to 0, and arrival forces the
            // share to 1.
            double completed = route != null && route.getDistanceMeters() > 0.0
                    ? 1.0 - progress.getRemainingMeters() / route.getDistanceMeters() : 0.0;
            float completedFraction = (float) Math.max(0.0, Math.min(1.0, hasArrived ? 1.0 : completed));
            panel.progressBar.setScaleY(route == null ? 0.0F : 1.0F - completedFraction);
            panel.progressContainer.setContentDescription("行程已完成 "
                    + Math.round(completedFraction * 100.0F) + "%");
            View overviewButton = panel.overviewButton;
            overviewButton.setEnabled(route != null);
            overviewButton.setAlpha(route == null ? 0.4F : 1.0F);
            panel.recenterButton.setEnabled(active);
            // Records arrived as the result, so a later finish without pressing back still reports
            // it.
            if (event.progress.hasArrived()) {
                setResult(RESULT_OK, buildResultIntent("arrived"));
                switchButton.setVisibility(View.GONE);
            }
            // The tracker is fed at most once per fix, and only with a fresh, reliable fix whose
            // timestamp equals the service's start sample time, while navigation is active and the
            // map is ready.
            if (map != null && navigationService.isActive() && fresh
                    && event.reliable
                    && lastRecordedMillis != event.fix.timestampMillis
                    && navigationService.startSample != null
                    && navigationService.startSample.getRecordedAtMillis()
                    == event.fix.timestampMillis) {
                lastRecordedMillis = event.fix.timestampMillis;
                ZallenoLocationSample sample = sampleFilter.filter(
                        navigationService.startSample);
                // The raw sample position is used while moving slowly (speed between 0 and 1.2
                // m/s) or when not aligned. Otherwise the route-matched progress position is used.
                ZallenoLatLng matched = sample.hasSpeed()
                        && sample.getSpeedMetersPerSecond() > 0
                        && sample.getSpeedMetersPerSecond() < 1.2
                        || !event.aligned
                        ? sample.getLocation() : event.progress.getLocation();
                // A bearing is used only if the fix is usable and fresh; a non-finite bearing is
                // passed on as 0.
                double bearing = event.fix.usable && event.fix.fresh
                        ? event.fix.bearingDeg : Double.NaN;
                lastUpdateMillis = SystemClock.uptimeMillis();
                routeTracker.update(sample, matched,
                        Double.isInfinite(bearing) || Double.isNaN(bearing) ? 0D : bearing,
                        route, lastUpdateMillis);
                // Reposts refreshTask on the map's next animation frame, or after 250 ms when
                // there is no map container.
                mainHandler.removeCallbacks(refreshTask);
                if (mapContainer != null) mapContainer.removeCallbacks(refreshTask);
                if (mapContainer != null) {
                    mapContainer.postOnAnimation(refreshTask);
                } else {
                    mainHandler.postDelayed(refreshTask, 250L);
                }
            }
        }
        // A different route object, compared by identity, gets a new sequence number. Any earlier
        // session job is cancelled and a session build is submitted for the new route.
        if (map != null && navigationService.activeRoute != null
                && navigationService.activeRoute != activeRoute) {
            activeRoute = navigationService.activeRoute;
            long sequence = ++routeSequence;
            if (routeFuture != null) routeFuture.cancel(true);
            routeFuture = routeExecutor.submit(new JourneySessionFactory(
                    this, activeRoute, sequence, 0));
        }
    }

    /**
     * Sends the code and message with result code 0 to the intent's receiver, using the code as
     * the message when the message is null. It stays silent once the activity is destroyed or
     * finishing.
     */
    public final void notifyReceiver(String code, String message) {
        if (destroyed || isFinishing()) {
            return;
        }
        ResultReceiver receiver = errorReceiver;
        String failureMessage = message == null ? code : message;
        if (receiver != null) {
            Bundle bundle = new Bundle();
            bundle.putString("code", code);
            bundle.putString("message", failureMessage);
            receiver.send(0, bundle);
        }
    }

    /**
     * Resumes the map before refreshNavigation and updateNavigationUi, which both need resumed to
     * be true.
     */
    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        ManagedMapView mapView = mapContainer;
        if (mapView != null) {
            mapView.resume();
        }
        refreshNavigation();
        updateNavigationUi();
    }

    /**
     * Lets the map view add its own state to the bundle, which onCreate passes back to
     * mapContainer.create.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ManagedMapView mapView = mapContainer;
        if (mapView != null) {
            mapView.saveState(outState);
        }
    }

    /**
     * Reapplies the stored theme when focus returns, but only once the map screen's panel exists,
     * so the failure page is skipped.
     */
    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && infoPanel != null) {
            applyTheme(nightMode);
        }
    }
}
