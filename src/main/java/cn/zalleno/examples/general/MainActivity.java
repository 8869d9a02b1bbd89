/*
 * Builds a demo screen in code: a language picker, a search row, a map view, four rows of action
 * buttons and a status line. Each button wraps a numbered DemoTaskRunnable. Only when a non-blank
 * key other than the template placeholder is configured does it create one MapServiceClient, which
 * the map view and POI and suggestion searches share. The shared state is the selected point,
 * origin, destination and route constraints; a request serial is bumped on every stop so location
 * listeners built earlier carry a stale value. Lifecycle callbacks forward to the map view, and
 * stop or cancel tracking and requests.
 */
package cn.zalleno.examples.general;

import search.PoiQuery;

import app.actionbar.ActivityHolder;
import app.actionbar.AppLocaleStore;
import app.actionbar.BaseActivity;
import app.input.CallbackDispatcher;
import app.camera.ValueFormatter;
import app.compat2.MapUtils;
import app.maps.core.BaseSingleton;
import app.geo2.LatLng2;
import app.maps.core.MapServiceClient;
import app.maps.core.ServiceException;
import app.delivery.ui.DeliveryOrderInfo;
import app.geo.MapHelper;
import app.geocode.GeocodingClient;
import app.location.LocationClient;
import app.location.LocationRequest;
import app.map.MapController;
import app.map.MapMarker;
import app.map.PolylineHandle;
import app.map.ManagedMapView;
import app.examples.menu.ChoiceClickListener;
import app.examples.menu.ClickActionHandler;
import app.examples.menu.DemoTaskRunnable;
import app.examples.menu.DialogConfirmListener;
import app.examples.menu.DialogChoiceListener;
import app.examples.menu.LanguageSelectListener;
import app.examples.menu.LocationUpdateListener;
import app.examples.menu.MapPointListener;
import app.examples.menu.MapReadyHandler;
import app.examples.menu.MapRouteCallbacks;
import app.examples.menu.PoiDialogListener;
import app.geo2.MarkerOptions2;
import app.geo2.PolylineOptions2;
import app.geo2.ShapeStyle;
import app.navigation.NavigationHelper;
import app.offline.ClusterLog;
import app.poi.Poi;
import app.poi.ResultDialogCallback;
import app.poi.PoiSearch;
import app.route2.CallbackAdapter;
import app.route2.RouteRequest;
import app.route2.RouteService;
import offline.RouteQuery;
import app.suggest.SuggestionRequest;
import app.navigation2.RequestHandler;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.zalleno.mapsdk.delivery.DeliveryNaviParams;
import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;
import cn.zalleno.mapsdk.delivery.DeliveryPoint;
import cn.zalleno.mapsdk.delivery.DeliveryVehicleType;
import cn.zalleno.mapsdk.internal.MarkerArt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/** Demo screen for search, locating, basemap, and routing. */
public final class MainActivity extends BaseActivity {
    public static final int DEFAULT_MODE;

    static {
        DEFAULT_MODE = 0;
    }

    public MapServiceClient mapDataClient;
    public ManagedMapView mapView;
    public MapController map;
    public LocationClient locationTracker;
    public GeocodingClient geocoder;
    public PoiSearch poiSearch;
    public SuggestionRequest suggestSearch;
    public RouteService routePlanner;
    public EditText searchInput;
    public TextView coordinatesView;
    public TextView statusView;
    /**
     * Holds every button except the "功能案例" one, so onCreate can disable them together.
     */
    public final ArrayList<Button> actionButtons = new ArrayList<Button>();
    public MapMarker selectedMarker;
    public PolylineHandle routeLine;
    /**
     * Cleared by both clearOverlays and onDestroy when set.
     */
    public ClusterLog pendingTask;
    public Poi selectedPoi;
    /**
     * Signature of the last POI search; a next-page request advances pageNumber only when the new
     * signature equals this one.
     */
    public String lastSearchKey = "";
    public int pageNumber = 1;
    public boolean nearby;
    public boolean continuousLocate;
    public LatLng2 selectedPoint = new LatLng2(21.67623, 100.02228);
    /** Where the camera opens once the map is ready: the demo's start point. */
    public final LatLng2 initialCenter = selectedPoint;
    /** The last real location fix. */
    public LatLng2 currentLatLng;
    /** Set while the user moves the camera by hand; a single location fix clears it and recenters. */
    public boolean manualCamera;
    /**
     * Starts as the same LatLng2 object as selectedPoint; the two fields are reassigned
     * independently afterwards.
     */
    public LatLng2 origin = selectedPoint;
    public LatLng2 destination = new LatLng2(21.6775, 100.024);
    public LatLng2 waypoint;
    public int routeMode = 0;
    public String routeHint = "请先完成驾车或步行规划";
    public String routeFilter = "";
    /**
     * Empty by default, so driving queries carry no avoid areas until something assigns this.
     */
    public List<List<LatLng2>> avoidPolygons = Collections.emptyList();
    /**
     * Survives activity recreation through the saved-state bundle under "consent".
     */
    public boolean locationConsent;
    public boolean locating;
    public String language;
    public boolean destroyed;
    /**
     * Passed to each LocationUpdateListener and incremented by stopLocating and onDestroy, so
     * after a stop the current serial no longer matches the one a listener was built with.
     */
    public int requestSerial;

    @Override public final void onCreate(Bundle state) {
        super.onCreate(state);
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // The stored language is read before any view is built, because it picks the title text,
        // the spinner selection and the language handed to the service client.
        language = settings.getString("language", "zh-CN");
        getWindow().setStatusBarColor(0xFF1268E5);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TypedValue themeBackground = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.colorBackground, themeBackground, true);
        root.setBackgroundColor(themeBackground.data);
        setContentView(root);
        TextView title = new TextView(this);
        String brand;
        if (language.startsWith("en")) {
            brand = "Nimbus";
        } else if (language.startsWith("my")) {
            brand = "Nimbus";
        } else {
            brand = "云图";
        }
        title.setText(brand + " · SDK");
        title.setTextSize(19);
        title.setTextColor(0xFF1268E5);
        title.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(8));
        root.addView(title);

        // This local Spinner shadows the field of the same name, which is why the code below must
        // write this.language to reach the stored code.
        Spinner language = new Spinner(this);
        final String[] langCodes = {"zh-CN", "en-US", "my-MM"};
        String[] langNames = {"SDK 语言：中文", "SDK language: English", "SDK ဘာသာစကား: မြန်မာ"};
        language.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, langNames));
        // The selection is the index of the stored code in langCodes; for example "en-US" gives 1.
        language.setSelection(Arrays.asList(langCodes).indexOf(this.language));
        root.addView(language);
        language.setOnItemSelectedListener(new LanguageSelectListener(this, langCodes));

        LinearLayout searchRow = new LinearLayout(this);
        searchInput = new EditText(this);
        searchInput.setSingleLine(true);
        searchInput.setHint("输入地点名称");
        // Zero width with weight 1 lets the input take whatever the two buttons leave in the row.
        searchRow.addView(searchInput, new LinearLayout.LayoutParams(0, dpToPx(52), 1));
        addButton(searchRow, "搜索", new DemoTaskRunnable(this, 0));
        addButton(searchRow, "联想", new DemoTaskRunnable(this, 1));
        root.addView(searchRow);

        coordinatesView = new TextView(this);
        coordinatesView.setPadding(dpToPx(16), dpToPx(5), dpToPx(16), dpToPx(5));
        root.addView(coordinatesView);

        mapView = new ManagedMapView(this);
        // Zero height with weight 1 gives the map all vertical space not used by the other rows.
        root.addView(mapView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        addButtonRow(root, new String[]{"我的位置", "连续定位", "停止定位", "地图主题"}, new Runnable[]{
                new DemoTaskRunnable(this, 2), new DemoTaskRunnable(this, 3),
                new DemoTaskRunnable(this, 4), new DemoTaskRunnable(this, 5)});
        addButtonRow(root, new String[]{"设为起点", "设为终点", "驾车", "步行"}, new Runnable[]{
                new DemoTaskRunnable(this, 6), new DemoTaskRunnable(this, 7),
                new DemoTaskRunnable(this, 8), new DemoTaskRunnable(this, 9)});
        addButtonRow(root, new String[]{"周边搜索", "查地址", "覆盖物", "清理"}, new Runnable[]{
                new DemoTaskRunnable(this, 10), new DemoTaskRunnable(this, 11),
                new DemoTaskRunnable(this, 12), new DemoTaskRunnable(this, 13)});
        addButtonRow(root, new String[]{"功能案例", "内置导航", "宿主主题", "更多示例"}, new Runnable[]{
                new DemoTaskRunnable(this, 14), new DemoTaskRunnable(this, 15),
                new DemoTaskRunnable(this, 16), new DemoTaskRunnable(this, 17)});

        statusView = new TextView(this);
        statusView.setTextSize(13);
        statusView.setMaxLines(4);
        statusView.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(12));
        root.addView(statusView);
        // Every action button starts disabled; the "功能案例" button stays usable because addButton
        // never adds it to actionButtons.
        actionButtons.forEach(view -> view.setEnabled(false));
        if (state != null) {
            selectedPoint = restorePoint(state, "selected", selectedPoint);
            origin = restorePoint(state, "origin", origin);
            // Unlike the other points, destination falls back to null, so a restore that saved no
            // destination leaves it unset even though the field had a default.
            destination = restorePoint(state, "destination", null);
            locationConsent = state.getBoolean("consent");
        }
        updateCoordinateText();

        // A blank key or the template placeholder keeps the map from loading.
        String mapKey = BaseSingleton.getMetaDataString(this, "cn.zalleno.maps.API_KEY", "");
        // The key counts as real only if it holds at least one non-whitespace code point and is
        // not exactly the placeholder; for example "" and "   " fail on the scan, and
        // "YOUR_ANDROID_KEY" fails the equality test.
        boolean hasRealKey = false;
        for (int offset = 0; offset < mapKey.length();) {
            int codePoint = mapKey.codePointAt(offset);
            if (!Character.isWhitespace(codePoint)) {
                hasRealKey = !mapKey.equals("YOUR_ANDROID_KEY");
                break;
            }
            // Advances by code point, so a surrogate pair is tested as one character.
            offset += Character.charCount(codePoint);
        }
        if (!hasRealKey) {
            // The map view is still created, with auto-load off, so the lifecycle forwarding below
            // has a view to act on; mapDataClient stays null on this path.
            mapView.setAutoLoadEnabled(false); mapView.create(state);
            showStatus("本示例不含演示 Key。请单独申请 Android Key，登记本包包名和实际签名 SHA1；复制 sdk.properties.example 为 sdk.properties，填写 androidKey 后重新构建。数据集按授权配置，默认 shan。");
            return;
        }
        try {
            // Service base and dataset fall back to the defaults given here when the manifest
            // metadata is absent, and the token provider is built from the same pair.
            String serviceBase = BaseSingleton.getMetaDataString(this, "cn.zalleno.maps.SERVICE_URL", "https://tiles.example");
            String dataset = BaseSingleton.getMetaDataString(this, "cn.zalleno.maps.DATASET_ID", "town");
            mapDataClient = new MapServiceClient(serviceBase, dataset, BaseSingleton.createTokenProvider(this, serviceBase, dataset), this.language);
            mapView.setServiceClient(mapDataClient);
            mapView.setOnMapLoadListener(new MapRouteCallbacks(this));
            mapView.create(state);
            showStatus("正在加载地图数据…");
            // The map-ready handler is queued only after create, once the client and load listener
            // are attached.
            mapView.runWhenMapReady(new MapReadyHandler(this, 0));
        } catch (Exception e) { showStatus("初始化失败：" + e.getMessage()); }
    }

    public final void addButton(LinearLayout parent, String text, Runnable task) {
        Button button = new Button(this); button.setText(text); button.setTextSize(12); button.setAllCaps(false);
        button.setMinWidth(0); button.setMinimumWidth(0);
        // Zero width with weight 1 splits each row equally among its buttons; the minimum widths
        // are zeroed so four labels fit.
        parent.addView(button, new LinearLayout.LayoutParams(0, dpToPx(46), 1));
        if (!text.equals("功能案例")) { actionButtons.add(button); }
        // The task is not set directly as the click action but wrapped in a ClickActionHandler.
        button.setOnClickListener(new ClickActionHandler(this, 0, task));
    }

    /**
     * labels and tasks are parallel arrays; tasks must be at least as long as labels or indexing
     * throws.
     */
    public final void addButtonRow(LinearLayout parent, String[] labels, Runnable[] tasks) {
        LinearLayout row = new LinearLayout(this);
        for (int item = 0; item < labels.length; item++) {
            addButton(row, labels[item], tasks[item]);
        }
        parent.addView(row);
    }

    public final void updateCoordinateText() {
        coordinatesView.setText("选点 " + formatCoordinate(selectedPoint)
                + "\n起点 " + formatCoordinate(origin) + " → 终点 " + formatCoordinate(destination));
    }

    public static LatLng2 restorePoint(Bundle state, String key, LatLng2 fallback) {
        // Presence of the "Lat" key alone decides whether a point was saved; the "Lng" key is then
        // read without a check.
        return state.containsKey(key + "Lat") ? new LatLng2(
                state.getDouble(key + "Lat"), state.getDouble(key + "Lng")) : fallback;
    }

    public static void savePoint(Bundle state, String key, LatLng2 point) {
        // A null point writes nothing, so a later restorePoint returns its fallback for that key.
        if (point != null) {
            state.putDouble(key + "Lat", point.latitude);
            state.putDouble(key + "Lng", point.longitude);
        }
    }

    public static LatLng2 toRoutePoint(LatLng2 point) {
        return new LatLng2(point.latitude, point.longitude);
    }

    public static String formatCoordinate(LatLng2 point) {
        if (point == null) { return "请选点后设置"; }
        // Locale.ROOT keeps a dot as the decimal separator whatever the device locale; for example
        // (21.67623, 100.02228) prints as "21.67623, 100.02228".
        return String.format(Locale.ROOT, "%.5f, %.5f", point.latitude, point.longitude);
    }

    /** Draws the route line, fits the camera to it and reports distance and duration. */
    public static void showRoute(MainActivity activity, List points, double distance, long durationSeconds, String label) {
        PolylineHandle oldLine = activity.routeLine;
        // The previous line is removed before anything else, so at most one route line is drawn
        // from here.
        if (oldLine != null) { oldLine.remove(); }
        ArrayList<LatLng2> path = new ArrayList<>();
        // Bounds start inverted (min at the maximum, max at the minimum), so the first point sets
        // both ends of each range.
        double minLat = 90.0;
        double maxLat = -90.0;
        double minLng = 180.0;
        double maxLng = -180.0;
        boolean hasPoint = false;
        for (LatLng2 point : (List<LatLng2>) points) {
            LatLng2 position = new LatLng2(point.latitude, point.longitude);
            path.add(position);
            minLat = Math.min(minLat, position.latitude);
            maxLat = Math.max(maxLat, position.latitude);
            minLng = Math.min(minLng, position.longitude);
            maxLng = Math.max(maxLng, position.longitude);
            hasPoint = true;
        }
        String message;
        // With fewer than two points no line is drawn and the camera stays put; the old line is
        // still removed.
        if (path.size() < 2) {
            message = "路线缺少有效几何";
        } else {
            PolylineOptions2 options = new PolylineOptions2();
            options.addPoints(path);
            options.color = 0xFF1268E5;
            options.setWidth(6.0F);
            activity.routeLine = activity.map.addPolyline(options);
            if (!hasPoint) {
                throw new IllegalStateException("Include at least one coordinate");
            }
            NavigationHelper bounds = new NavigationHelper(new LatLng2(minLat, minLng), 15, new LatLng2(maxLat, maxLng));
            // The camera fits the rectangle spanned by the collected minimum and maximum corners,
            // with 35 dp of padding converted to pixels.
            activity.map.animateCamera(new ValueFormatter(bounds, activity.dpToPx(35)));
            // Distance is shown in whole metres and duration in minutes to one decimal; for
            // example 1530 seconds becomes 25.5.
            message = String.format(Locale.ROOT, "%s：%.0f 米 / %.1f 分钟；路线预览", label,
                    distance, durationSeconds / 60.0);
        }
        activity.showStatus(message);
    }

    public final void showHostThemeChooser() {
        new AlertDialog.Builder(this).setTitle("宿主 App 主题，导航页跟随此设置")
                .setItems(new String[]{"跟随系统", "浅色", "深色"}, new DialogChoiceListener(0)).show();
    }

    public final void showStatus(String message) {
        TextView view = statusView;
        // Messages are dropped once the activity is destroyed or before the status view exists, so
        // late callbacks cannot write to a dead screen.
        if (view != null && !destroyed) {
            view.setText(message);
        }
    }

    public final void setSelectedPoint(LatLng2 position) {
        selectedPoint = position;
        // Replaces the previous marker, keeping a single selection marker; map must be non-null
        // here.
        if (selectedMarker != null) { selectedMarker.remove(); }
        MarkerOptions2 options = new MarkerOptions2();
        options.position = position;
        options.title = "选定位置";
        selectedMarker = map.addMarker(options);
        updateCoordinateText();
    }

    public final void showServiceMenu() {
        new AlertDialog.Builder(this).setTitle("服务示例").setItems(new String[]{
                "选中 POI 详情", "搜索下一页", "名称转坐标", "驾车策略：时间 / 距离", "选定点设为途经点",
                "避让关键词中的道路", "避让所画多边形", "清除路线约束"
        }, new ChoiceClickListener(this, 3)).show();
    }

    public final void searchPoi(final boolean use, boolean nextPage) {
        String query = searchInput.getText().toString().trim();
        if (query.isEmpty()) { showStatus("请先输入关键词"); return; }
        // The signature joins the query and the nearby flag, plus the selected point when nearby
        // is on; for example "cafe|false" stays the same across selections, while a nearby search
        // resets to page 1 whenever the point moves.
        String signature = query + "|" + use + (use ? "|" + formatCoordinate(selectedPoint) : "");
        // Next page on a matching signature goes 1→2→3; any other case restarts at 1.
        pageNumber = nextPage && signature.equals(lastSearchKey) ? pageNumber + 1 : 1;
        lastSearchKey = signature; nearby = use;
        // Any search still in flight is cancelled before the new one replaces it.
        if (poiSearch != null) { poiSearch.cancelActive(); }
        PoiQuery poiQuery = new PoiQuery(0);
        poiQuery.pageIndex = 1;
        poiQuery.pageSize = 20;
        poiQuery.keywords = query;
        poiQuery.type = "";
        poiQuery.pageSize = 20;
        // Pages are limited to 1 through 5, so a sixth consecutive next-page request throws
        // IllegalArgumentException.
        if (pageNumber < 1 || pageNumber > 5) {
            throw new IllegalArgumentException("Page range 1–5");
        }
        poiQuery.pageIndex = pageNumber;
        PoiSearch search = new PoiSearch(mapDataClient);
        search.api = poiQuery;
        poiSearch = search;
        // In nearby mode the search is centred on the selected point; otherwise search.cache is
        // not assigned here.
        if (use) { search.cache = new MapHelper(toRoutePoint(selectedPoint)); }
        search.host = new MapRouteCallbacks(this);
        PoiQuery sent = search.api;
        // The request parameters are read back from the query stored on the search object;
        // coordinates and radius are added only when a nearby area is set.
        HashMap<String, String> params = new HashMap<>();
        params.put("keywords", (String) sent.keywords);
        params.put("type", (String) sent.type);
        params.put("pageIndex", String.valueOf(sent.pageIndex));
        params.put("pageSize", String.valueOf(sent.pageSize));
        MapHelper area = search.cache;
        if (area != null) {
            LatLng2 center = (LatLng2) area.store;
            params.put("longitude", String.valueOf(center.longitude));
            params.put("latitude", String.valueOf(center.latitude));
            params.put("radius", String.valueOf(area.weight));
        }
        search.execute(new RequestHandler(search, 10, params), new ResultDialogCallback(search, 0));
        showStatus("正在搜索…");
    }

    public final void suggestPlaces() {
        String query = searchInput.getText().toString().trim();
        if (query.isEmpty()) { showStatus("请先输入关键词"); return; }
        // As with POI search, a previous suggestion request is cancelled before the new one
        // starts.
        if (suggestSearch != null) { suggestSearch.cancelActive(); }
        MapServiceClient client = this.mapDataClient;
        MapHelper request = new MapHelper(query);
        // Asks for at most 10 suggestions; the same count is sent as pageSize.
        request.weight = 10;
        SuggestionRequest search = new SuggestionRequest(client);
        search.query = request;
        suggestSearch = search;
        search.pointListener = new MapPointListener(this);
        CallbackDispatcher dispatcher = new CallbackDispatcher(16, search);
        HashMap<String, String> params = new HashMap<>();
        params.put("keywords", (String) search.query.store);
        params.put("pageSize", String.valueOf(search.query.weight));
        search.execute(new RequestHandler(search, 8, params), dispatcher);
    }

    public final void showCoordinateConverter() {
        LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        final Spinner datum=new Spinner(this); datum.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"GCJ02","WGS84","BD09"})); box.addView(datum);
        final EditText lat=new EditText(this), lon=new EditText(this); lat.setHint("纬度"); lon.setHint("经度");
        lat.setText("39.91640428150164"); lon.setText("116.41024449916938");
        box.addView(lat); box.addView(lon);
        // The conversion itself happens in PoiDialogListener when the positive button is pressed;
        // cancelling does nothing.
        new AlertDialog.Builder(this).setTitle("转为 WGS84（离线）").setView(box).setPositiveButton("转换", new PoiDialogListener(this, lat, lon, datum, 0))
                .setNegativeButton("取消", null).show();
    }

    public final void startDeliveryNavigation() {
        // Needs a destination; this can be null after a restore or if none was ever set.
        if (destination == null) { showStatus("先选点并设为终点，或选择搜索结果"); return; }
        // Tracking is stopped before leaving this screen.
        stopLocating();
        DeliveryOrderInfo builder = DeliveryNaviParams.builder();
        // The order id (the task id, in contact) is built from the destination coordinates, so the
        // same destination always yields the same id.
        builder.contact = "sdk-example-" + destination.latitude + "-" + destination.longitude;
        builder.point = DeliveryPoint.wgs84(destination.latitude, destination.longitude);
        builder.notes = "SDK 示例目的地";
        builder.vehicleType = DeliveryVehicleType.CAR;
        // name holds the language and address the voice language.
        builder.name = language;
        builder.address = language;
        builder.urgent = false;
        DeliveryNaviParams order = new DeliveryNaviParams(builder, 0);
        MarkerArt.assertMainThread();
        // Only the car vehicle type is accepted; any other type throws before an intent is sent.
        if (order.vehicleType != DeliveryVehicleType.CAR) {
            throw new IllegalArgumentException("UNSUPPORTED_VEHICLE: 当前数据服务尚未开放该车型导航：" + order.vehicleType);
        }
        Intent intent = new Intent(this, DeliveryNavigationActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("cn.zalleno.delivery.PARAMS", order);
        // Records whether this screen's current theme resolves as light.
        boolean alreadyInvertedForThisPage = MapUtils.isLightTheme(this);
        // Walks the context chain to the hosting activity, if any.
        Activity hostActivity = null;
        // Unwraps ContextWrapper layers until it finds an Activity. It stops early if a wrapper
        // returns itself as its base, which would otherwise loop forever.
        for (Context candidate = this; candidate instanceof ContextWrapper;
             candidate = ((ContextWrapper) candidate).getBaseContext()) {
            if (candidate instanceof Activity) { hostActivity = (Activity) candidate; break; }
            if (((ContextWrapper) candidate).getBaseContext() == candidate) { break; }
        }
        boolean invertRequired;
        try {
            // Uses the host activity's manifest theme when one was found, otherwise the
            // application theme; 0 means no theme resource is declared.
            int themeRes = hostActivity == null
                    ? getApplicationInfo().theme
                    : getPackageManager().getActivityInfo(hostActivity.getComponentName(), 0).getThemeResource();
            if (themeRes != 0) {
                // Re-evaluates the page theme under a night configuration.
                Configuration night = new Configuration(getResources().getConfiguration());
                night.uiMode = (night.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_YES;
                // invertRequired is true when that theme still resolves as light under the forced
                // night configuration.
                invertRequired = MapUtils.isLightTheme(
                        new ContextThemeWrapper(createConfigurationContext(night), themeRes));
            } else {
                // Without a declared theme, the current page's lightness decides.
                invertRequired = alreadyInvertedForThisPage;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            invertRequired = alreadyInvertedForThisPage;
        }
        // Works out the host night mode handed to the navigation page.
        int mode = 1;
        if (invertRequired) {
            // A host that is a BaseActivity supplies its holder's mode; any other host gets -100,
            // which also marks follow mode.
            int hostMode = hostActivity instanceof BaseActivity
                    ? ((ActivityHolder) ((BaseActivity) hostActivity).getHolder()).mode : -100;
            boolean followMode = hostMode == -100;
            if (hostMode == -100) {
                // In follow mode the stored AppLocaleStore.themeMode is consulted; a value of 1 or
                // 2 launches with -100 at once and skips the rest.
                hostMode = AppLocaleStore.themeMode;
                if (hostMode == 1 || hostMode == 2) {
                    startActivity(intent.putExtra("cn.zalleno.delivery.HOST_MODE", -100));
                    return;
                }
            }
            if (hostMode == 1 || hostMode == 2) {
                // An explicit host mode of 1 or 2 is passed through unchanged.
                mode = hostMode;
            } else {
                boolean presentationDark = (getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
                // If the page's light theme disagrees with the current night flag, mode becomes 2
                // only when the page is light, otherwise it stays 1. If they agree, mode becomes
                // -1, or -100 in follow mode.
                if (alreadyInvertedForThisPage != presentationDark) {
                    if (alreadyInvertedForThisPage) { mode = 2; }
                } else {
                    mode = -1;
                    if (followMode && (hostMode == -100 || hostMode == -1)) {
                        mode = -100;
                    }
                }
            }
        }
        // When invertRequired is false, none of the branches above run and the mode sent is 1.
        startActivity(intent.putExtra("cn.zalleno.delivery.HOST_MODE", mode));
    }

    public final void openNavigationExamples() {
        if (destination == null) { showStatus("先选择终点，再打开导航示例"); return; }
        stopLocating();
        // origin is read without a null check; only destination is guarded.
        startActivity(new Intent(this, NavigationExamplesActivity.class)
                .putExtra("originLat", origin.latitude).putExtra("originLng", origin.longitude)
                .putExtra("destinationLat", destination.latitude).putExtra("destinationLng", destination.longitude)
                .putExtra("language", language));
    }

    public final void openServiceNavigation() {
        stopLocating();
        Intent nav = new Intent(this, ServiceNavigationActivity.class).putExtra("language", language);
        // The destination extras are added only when a destination exists, so the service
        // navigation screen can open without one.
        if (destination != null) { nav.putExtra("destinationLat", destination.latitude).putExtra("destinationLng", destination.longitude); }
        startActivity(nav);
    }

    public final void openOfflineMap() {
        stopLocating();
        // The offline map opens centred on the currently selected point.
        startActivity(new Intent(this,OfflineMapActivity.class).putExtra("language",language)
                .putExtra("latitude",selectedPoint.latitude).putExtra("longitude",selectedPoint.longitude));
    }

    public final void startLocating(boolean continuous) {
        // Stored before any gate, so the permission callback can restart in the same mode.
        continuousLocate = continuous;
        // Three gates run in order: the in-app consent dialog, then the runtime permission request
        // (code 41), and only then the actual start.
        if (!locationConsent) {
            new AlertDialog.Builder(this).setTitle("定位示例说明").setMessage("使用系统位置显示当前位置；连续定位仅在此页前台运行。是否允许本次示例使用位置？")
                    .setPositiveButton("允许", new DialogConfirmListener(this, continuous))
                    .setNegativeButton("取消", null).show();
            return;
        }
        // Either fine or coarse location is enough; the request is made only when both are
        // missing.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 41);
            return;
        }
        // stopLocating already bumps the serial; the second increment gives this request its own
        // value, which the new listener captures.
        stopLocating(); final int serial = ++requestSerial; locating = true;
        locationTracker.setConsent(true);
        LocationRequest request = new LocationRequest();
        // A single-shot request keeps its fix, while continuous tracking also turns off cached
        // locations.
        request.retainFix = !continuous;
        if (!request.retainFix) { request.useCache = false; }
        // Fixes arrive every 2000 ms, and each request gives up after 15000 ms.
        request.setInterval(2000L);
        request.setTimeout(15000L);
        locationTracker.setOptions(request);
        locationTracker.setCallback(new LocationUpdateListener(this, serial, continuous));
        MapController controller = map;
        // The map must be ready before the location style is applied.
        controller.checkMainThread();
        ShapeStyle style = new ShapeStyle();
        style.zIndex = 0;
        style.visible = true;
        style.fillColor = 0x221268E5;
        style.pressedColor = 0x881268E5;
        style.strokeColor = 0xFF1268E5;
        if (Float.isInfinite(1.0F) || Float.isNaN(1.0F) || 1.0F < 0.0F) {
            throw new IllegalArgumentException("Invalid width");
        }
        style.strokeWidth = 1.0F;
        controller.style = style;
        // Turning the default style off makes the custom accuracy circle and dot colours above
        // take effect once refreshMyLocation runs.
        controller.locationStyleApplied = false;
        controller.updateLocationMarker();
        map.setActive(true);
        locationTracker.start(); showStatus("正在获取真实位置…");
    }

    public final void stopLocating() {
        // The serial advances even when nothing was running, and the status message appears only
        // if tracking had been active.
        boolean wasLocating = locating; requestSerial++;
        if (locationTracker != null) { locationTracker.stop(); }
        locating = false; if (wasLocating) { showStatus("定位已停止"); }
    }

    /** Starts one route request from origin to destination. */
    public final void planRoute(boolean walking) {
        if (destination == null) { showStatus("先点击地图，再点击“设为终点”，或选择搜索结果。"); return; }
        // Both modes build the endpoints from origin and destination, converted to LatLng2.
        NavigationHelper endpoints = new NavigationHelper(toRoutePoint(origin), toRoutePoint(destination));
        if (walking) {
            // Walking uses only the two endpoints; route mode, waypoint, avoid polygons and filter
            // are ignored.
            routePlanner.fetchRouteAsync(new RouteQuery(3, endpoints));
        } else {
            RouteService service = routePlanner;
            RouteRequest query = new RouteRequest(endpoints, routeMode,
                    waypoint == null ? null : Collections.singletonList(waypoint), avoidPolygons, routeFilter);
            service.execute(new RequestHandler(service, 12, query), new CallbackAdapter(service, 0));
        }
        showStatus("正在规划" + (walking ? "步行" : "驾车") + "路线…");
    }

    public final void updateLocating() {
    }

    public final void clearOverlays() {
        // Pending results from every service are cleared before the map is wiped, so none arrives
        // to redraw an overlay.
        if (poiSearch != null) { poiSearch.cancelActive(); }
        if (suggestSearch != null) { suggestSearch.cancelActive(); }
        routePlanner.cancelActive();
        geocoder.cancelActive();
        if (pendingTask != null) { pendingTask.clear(); }
        // map.clear removes all overlays, so the marker and route handles are dropped instead of
        // being removed one by one; origin, destination and selectedPoint stay.
        map.clear();
        selectedMarker = null;
        routeLine = null;
        showStatus("覆盖物和待处理请求已清理；起终点保留。");
    }

    public final int dpToPx(int value) {
        // Rounds to the nearest pixel; for example 16 dp at density 2.75 gives 44.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final void showServiceError(ServiceException error) {
        // A null error still produces a generic message; otherwise the code, message and request
        // id are shown on two lines.
        showStatus(error == null ? "服务请求失败"
                : error.statusCode + "：" + error.getMessage() + "\nrequestId=" + error.requestId);
    }

    @Override public final void onLowMemory() {
        super.onLowMemory();
        ManagedMapView view = mapView;
        if (view != null) {
            // Each forwarder calls checkMainThread before touching view.mapView, so the map view
            // is the one the constructor built.
            view.checkMainThread();
            view.mapView.onLowMemory();
        }
    }

    @Override public final void onStart() {
        super.onStart();
        ManagedMapView view = mapView;
        if (view != null) {
            view.checkMainThread();
            view.mapView.onStart();
        }
    }

    @Override public final void onStop() {
        // Tracking stops before the map stops, so continuous location runs only while this screen
        // is in the foreground.
        stopLocating();
        ManagedMapView view = mapView;
        if (view != null) {
            view.checkMainThread();
            view.mapView.onStop();
        }
        super.onStop();
    }

    @Override public final void onDestroy() {
        // Set first, so any callback that fires during teardown finds showStatus already silenced.
        destroyed = true;
        // The serial is advanced so location listeners created before teardown no longer carry the
        // current value.
        requestSerial++;
        if (pendingTask != null) { pendingTask.clear(); }
        if (locationTracker != null) { locationTracker.destroy(); }
        if (poiSearch != null) { poiSearch.cancelActive(); }
        if (suggestSearch != null) { suggestSearch.cancelActive(); }
        if (geocoder != null) { geocoder.cancelActive(); }
        if (routePlanner != null) { routePlanner.cancelActive(); }
        if (mapView != null) { mapView.destroy(); }
        MapServiceClient client = this.mapDataClient;
        // The shared client is closed last, after the map view and every search or route service
        // that uses it have been cancelled or destroyed.
        if (client != null) { client.close(); }
        super.onDestroy();
    }

    @Override public final void onPause() {
        if (mapView != null) { mapView.pause(); }
        super.onPause();
    }

    @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 41) {
            return;
        }
        // The check re-reads the current permission state rather than grantResults; either
        // permission counts as granted.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            showStatus("未获得定位权限；仍可手动选点和搜索。");
        } else {
            // Re-enters startLocating with the stored mode; consent is already given, so it goes
            // straight to the start.
            startLocating(continuousLocate);
        }
    }

    @Override public final void onResume() {
        super.onResume();
        if (mapView != null) { mapView.resume(); }
    }

    @Override public final void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        savePoint(state, "selected", selectedPoint);
        savePoint(state, "origin", origin);
        // A null destination writes nothing, which onCreate then restores as null.
        savePoint(state, "destination", destination);
        state.putBoolean("consent", locationConsent);
        // The map view's own state is saved only if the view exists.
        if (mapView != null) { mapView.saveState(state); }
    }

}
