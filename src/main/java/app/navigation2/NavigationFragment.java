/*
 * Runs the SDK map screen as an AndroidX Fragment: the view tree is built in code, the service
 * client, offline database and viewport loader are wired up once the view exists, and the
 * fragment's own sources and layers are added to each style the map loads. Taps and gestures reach
 * it through small listener objects that carry an action id. Background work runs on single-thread
 * executors and comes back through uiHandler. Route planning goes through planRoute, walking in a
 * WalkingNavigator session and driving as a RoutePersistTask; live driving guidance runs in the
 * bound navigation service, whose updates arrive in onServiceUpdate.
 */
package app.navigation2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.LruCache;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.guidance.WeightMode;
import app.location.RouteMatcher;
import app.map.CameraTarget;
import app.map2.PlainMapView;
import app.map2.ScaleBarView;
import app.map3.RouteBand;
import app.map3.ViewportLoader;
import app.maps.core.CancelToken;
import app.maps.core.MapServiceClient;
import app.maps.core.ResultCallback;
import app.navigation.NavigationHelper;
import app.navigation4.SavedNavigationState;
import app.navigation4.WalkingNavigator;
import app.route.NavigationHub;

import cn.zalleno.mapsdk.api.CollectionMode;
import cn.zalleno.mapsdk.api.ZallenoBuilding;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoMapConfig;
import cn.zalleno.mapsdk.api.ZallenoNavigationListener;
import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.api.ZallenoPoi;
import cn.zalleno.mapsdk.api.ZallenoRoad;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;
import cn.zalleno.mapsdk.internal.BuildingOverlay;
import cn.zalleno.mapsdk.internal.CartographicLabelView;
import cn.zalleno.mapsdk.internal.RouteModeSwitcher;
import cn.zalleno.mapsdk.internal.CollectionPageView;
import cn.zalleno.mapsdk.internal.Debouncer;
import cn.zalleno.mapsdk.internal.DwellDetector;
import cn.zalleno.mapsdk.internal.FeatureIndex;
import cn.zalleno.mapsdk.internal.LabelState;
import cn.zalleno.mapsdk.internal.MapLayerType;
import cn.zalleno.mapsdk.internal.MapDataDatabase;
import cn.zalleno.mapsdk.internal.MapRouteUtils;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;
import cn.zalleno.mapsdk.internal.OverviewManifest;
import cn.zalleno.mapsdk.internal.PoiStyleRegistry;
import cn.zalleno.mapsdk.internal.RouteTracker;
import cn.zalleno.mapsdk.internal.RouteTracker2;
import cn.zalleno.mapsdk.internal.ScopedContext;
import cn.zalleno.mapsdk.internal.ThrottleController;
import cn.zalleno.mapsdk.internal.ValueHolder;
import cn.zalleno.mapsdk.internal.VoiceGuidance;

import org.json.JSONArray;
import org.json.JSONObject;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * The SDK map screen. OfflineMapActivity adds it with a ZallenoMapConfig (argument
 * "cn.zalleno.mapsdk.mapConfig"); the callbacks of this package carry out its jobs and call back
 * into the fields and methods below. Work results come back through uiHandler; counters
 * (mapStateVersion, requestCounter, pendingRequestCount, currentStepIndex, cancelCount) mark
 * results that a newer request has made stale.
 */
public class NavigationFragment extends Fragment implements android.content.ComponentCallbacks {

    /**
     * The POI categories labels are drawn for, by the keys MapRouteUtils.mapPoiCategory gives;
     * "place", the catch-all, stays last.
     */
    public static final NavigationHelper[] POI_CATEGORIES = categories("airport", "attraction", "bakery",
            "bank", "bar", "beauty", "cafe", "carwash", "charging", "cinema", "company", "dessert",
            "entertainment", "factory", "fire", "fuel", "government", "gym", "hair", "hospital", "hotel", "ktv",
            "laundry", "library", "night_market", "nightclub", "parcel", "park", "parking", "pharmacy", "police",
            "repair", "residential", "restaurant", "school", "shop", "shopping", "sport", "temple", "toilet",
            "train", "transit", "village", "wellness", "worship", "place");

    /**
     * Each key is wrapped in a NavigationHelper in argument order, so a category's array index is
     * its position in the key list. With POI_CATEGORIES, "place" therefore has the highest index,
     * length minus one. Duplicate keys would give two separate helpers, because nothing here
     * checks for them.
     */
    static NavigationHelper[] categories(String... keys) {
        NavigationHelper[] categories = new NavigationHelper[keys.length];
        for (int i = 0; i < keys.length; i++) categories[i] = new NavigationHelper(keys[i]);
        return categories;
    }

    // Threads and futures.
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Every executor here has exactly one thread, so tasks submitted to the same executor run one
     * at a time in submission order. Tasks on different executors (background, route, load,
     * geocode) can run at the same time. All four are final and are shut down with shutdownNow in
     * onDestroy, after which this instance can start no more work on them.
     */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService routeExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService geocodeExecutor = Executors.newSingleThreadExecutor();
    /**
     * The corridor download or cache count that loadRoute started. loadRoute cancels it with
     * interruption before starting a new one, and cancelPending cancels it and clears the field,
     * so at most one such future is tracked at a time.
     */
    public Future mapDownloadTask;
    /**
     * The future of the driving RoutePersistTask. cancelRouteRequest cancels it with interruption
     * and nulls it. Walking plans do not use this field; they live in activeSession.
     */
    public Future routeTask;
    /**
     * Handle of the running text or area search. search, requestSearch, scheduleSearch with an
     * empty query, clearSearchState and cancelAll each cancel it before anything else happens, so
     * no more than one search is left running.
     */
    public CancelToken searchTask;

    // Staleness counters.
    public final AtomicLong mapStateVersion = new AtomicLong();
    /**
     * Bumped whenever the data drawn into the current style must be discarded: in setupStyle,
     * clearCaches, reloadState and onDestroyView. isStyleCurrent accepts a version only while it
     * still equals this value, so a task given an older value fails that check.
     */
    public final AtomicLong requestCounter = new AtomicLong();
    /**
     * Each counter belongs to one kind of request, and a task receives a copy of its current value
     * so the result can be matched against the live value later. pendingRequestCount goes with
     * route requests, currentStepIndex with text searches, pendingCountdown with area searches,
     * cancelCount with map downloads, routePlanRevision with RoutePlanTask, and configVersion with
     * the navigation corridor task.
     */
    public int pendingRequestCount, activeRequestId, currentStepIndex, cancelCount, routePlanRevision,
            pendingCountdown, retryCount, pendingWaitCount, poiSearchGeneration, dataVersion, configVersion;
    /**
     * lastRecalcTime holds the wall-clock time of the last user pan, written by
     * suppressRecalculation.
     */
    public long lastRouteTime, catalogVersion, lastRouteTimestamp, lastAnimationTime, lastGpsTime, lastGpsTime2,
            lastProgressTime, lastRecalcTime;

    // Map, data and service.
    public ZallenoMapConfig mapConfig;
    public Consumer resultCallback;
    /**
     * Null after onDestroyView and whenever the map has not been set yet. Most map methods below
     * check it first and return quietly when it is null, so calls that arrive early or late do
     * nothing rather than throw.
     */
    public MapLibreMap mapLibreMap;
    public PlainMapView mapView;
    public Style nightStyle;
    public Object mapInstance;
    /**
     * buildingLayer and mapLayer hold the same CartographicLabelView instance; onCreateView
     * assigns both, so a change through either name affects the one overlay.
     */
    public CartographicLabelView buildingLayer;
    public CartographicLabelView mapLayer;
    public BuildingOverlay featureFactory;
    /**
     * Starts from an empty catalog (null JSON). applyCategoryCatalog replaces it when a catalog
     * with a new version arrives. buildPoiFeatures and buildBuildingFeatureCollection read icon
     * keys and colours from whichever instance is current when they run.
     */
    public PoiStyleRegistry buildingLayerRenderer = new PoiStyleRegistry((JSONObject) null);
    /** Map areas: highlights the selected area and applies the area zoom filters. */
    public final NavigationHelper defaultPoiType = new NavigationHelper(1);
    public OverviewManifest geofenceTracker;
    /**
     * The per-dataset offline database. It is opened in onViewCreated and closed and nulled in
     * onDestroyView, and the methods that read it check for null first.
     */
    public MapDataDatabase mapDatabase;
    /**
     * mapController and serviceClient refer to the same client, built in onViewCreated for the
     * configured server and dataset. Its publication and language also decide whether a cached
     * search is still valid.
     */
    public MapServiceClient mapController;
    public MapServiceClient serviceClient;
    /**
     * The viewport loader that restartRefresh feeds with the visible bounds. It is suspended in
     * onPause, resumed in onResume, given the route corridor filter while navigating (cleared to
     * null when navigation stops), and closed and nulled in onDestroyView.
     */
    public ViewportLoader activeRouteSession;
    public ViewportLoader cameraListener;
    public RouteBand routeBand;
    public RouteBand mapTileProvider;
    public Object locationPermissionHelper;
    public Object mapState;
    public Object poiOverlay;

    // Helpers.
    public ThrottleController lifecycleHelper;
    public Debouncer cameraAnimator;
    /**
     * Receives each position, heading and route from the navigation service's progress in
     * onServiceUpdate, with an uptime timestamp.
     */
    public final RouteTracker cameraFocusHelper = new RouteTracker();
    public final ArrowState arrowState = new ArrowState();
    public final LabelState arrivalState = new LabelState();
    public final RouteMatcher cameraState = new RouteMatcher();
    public final DwellDetector deviceLocationManager = new DwellDetector();
    /**
     * Rebuilt each time a route becomes current. The boolean argument is true only for a route
     * adopted from the navigation service in onServiceUpdate.
     */
    public RouteTracker2 navigator;
    public NavigationHelper cameraController;
    public NavigationHelper alertController;
    public VoiceGuidance guidanceController;
    /**
     * activeSession is the walking session that plans a route. guidanceSession is set to the same
     * object once walking guidance starts, and deviceFixes forwards device fixes only while both
     * fields hold that one session.
     */
    public WalkingNavigator activeSession;
    public WalkingNavigator guidanceSession;
    public NavigationForegroundService foregroundService;
    public app.route2.RouteService routeService;
    /** Collected items (saveItem, searchItems, buildCaptureFeatures, exportItems). */
    public final NavigationHelper collectionStore = new NavigationHelper(12);
    /** The file the collection receipts are written to (kind 13: context and file). */
    public NavigationHelper recentCollectionStore;
    public NavigationHelper collectionReceipt;
    public ValueHolder receiptFile;
    /**
     * An LRU cache of at most 32 search results keyed by the trimmed query. getCachedSearch
     * ignores an entry whose dataset publication or language no longer matches the client's.
     */
    public final LruCache<String, TimestampedEntry> poiSearchCache = new LruCache<>(32);

    // Listeners.
    /** The SDK's event hub (navigation, collection and sync events); callers read it under all five names. */
    public final NavigationHub navigationHub = new NavigationHub(0);
    public NavigationHub onArrivalListener = navigationHub, onStepListener = navigationHub, routeHub = navigationHub,
            onRouteChangedListener = navigationHub;
    public ZallenoNavigationListener navigationListener, navigationListener2;
    /**
     * Kept so onDestroyView can unbind the same connection object that onViewCreated bound.
     */
    public NavServiceConnection serviceConnection;
    /**
     * backCallback is registered once per view, and updateBackCallback recomputes whether it is
     * enabled. collectionBackCallback exists only while a collection page is open; release removes
     * it.
     */
    public BackPressCallback backCallback, collectionBackCallback;
    public GestureDetector gestureDetector;
    /** Compass heading for the location arrow while not navigating (ZoomConsumer). */
    public cn.zalleno.mapsdk.internal.HeadingSensorListener headingListener;
    /** The photo picker of the collection pages (DispatchRunnable 17 launches it with the mime types). */
    public androidx.activity.result.ActivityResultLauncher locationPermissionLauncher;

    // Runnables.
    public final Runnable navigationTicker = new DeferredUiTask(this, 8);
    /**
     * Re-posted on every onResume after any queued copy is removed, so resuming twice in quick
     * succession leaves only one copy from onResume in the queue.
     */
    public Runnable backPressListener = new NavigationTicker(this, 0);
    public Runnable clearRouteRunnable;
    public Runnable refreshTask;
    public Runnable delayedAction = new DeferredUiTask(this, 6);
    public Runnable lastAnimationRunnable = new DeferredUiTask(this, 9);
    public Runnable pendingDismissAction;
    public Runnable mapClickHandler;
    public final ServiceListener locationEventHandler = new ServiceListener(0, this);
    /**
     * Replaced by startNavigationLoop. It is taken off uiHandler in onPause and whenever
     * navigation becomes inactive, so the loop runs only while the fragment is resumed and
     * navigating.
     */
    public Runnable navigationLoop;
    /**
     * The frame-rendered listener tied to the current style. setupStyle removes the old listener
     * before adding a new one, so a single listener is registered on the map view at a time.
     */
    public RenderFinishListener dataSource;

    // Collection (survey) pages.
    public CollectionPageView collectionPage;
    public CollectionPageView photoCollection;
    /**
     * Decides what the next map taps collect. Every setCollectionMode call also empties poiList,
     * clears buildPoiSubtitle and empties the draft line, so switching modes never carries points
     * over.
     */
    public CollectionMode collectionMode = CollectionMode.NONE;
    public final ArrayList poiList = new ArrayList();

    // Views.
    public TouchInterceptLayout containerLayout;
    public EditText searchInput;
    public LinearLayout bottomPanel2, bottomPanel3, bottomSheet, bottomBar, destinationPanel, routeOptions;
    public ScaleBarView compassView;
    /**
     * compassView2 is the search row, hidden while navigating. confirmButton is startButton, and
     * distanceLabel is distanceText; they are second names for the same views, assigned in
     * onCreateView.
     */
    public View compassView2, confirmButton, locationProvider2, distanceLabel, connectionBanner;
    public TextView instructionText, instructionText2, maneuverSubtitle, distanceText, connectingText,
            durationView, statusText, cacheText, destinationText, voiceButton, etaText;
    public Button startButton;
    public Dialog errorDialog;
    public Dialog confirmDialog;

    // Route and search state.
    public ZallenoRoute currentRoute, pendingRoute, lastRoute2, mainRoute;
    /**
     * The routes drawn on the map. refreshMapOverlays2 draws each of them except currentRoute
     * unselected, and updateRouteOptions lists a weighting's route only while it is still in this
     * list.
     */
    public final ArrayList<ZallenoRoute> waypoints = new ArrayList<>();
    /**
     * Routes keyed by weighting. An EnumMap iterates in WeightMode declaration order, which fixes
     * the row order in updateRouteOptions.
     */
    public final Map<WeightMode, ZallenoRoute> cacheByMode = new EnumMap<>(WeightMode.class);
    public WeightMode sortMode = WeightMode.TIME;
    public TravelMode travelMode = TravelMode.DRIVING;
    public RouteModeSwitcher routeModes;
    /**
     * destinationPoint is the current target. destination3 is passed as the origin by the planning
     * callers, and routeOrigin falls back from it to the last fix. lastLocation and
     * destinationLatLng both take each new position.
     */
    public ZallenoLatLng destination, destination2, destination3, destinationPoint, destinationLatLng,
            currentLocation, lastLocation, buildPoiSubtitle;
    public Float initialZoom;
    public ZallenoLocationSample lastSample;
    public ZallenoNavigationProgress lastProgress;
    public Object routeStore;
    public Long cachedLocationTime;
    /**
     * currentRoadName holds the destination's display name: a POI name, a picked name, or the
     * navigation service's region. It is shown by updateDestinationLabel.
     */
    public String currentRoadName, lastRequestKey, lastSearchQuery, currentSessionId = "";
    public String styleKey = "", cacheLabel = "";
    public final ArrayList<ZallenoLatLng> cachedPois = new ArrayList<>();
    public final ArrayList<String> historyList = new ArrayList<>();
    public final ArrayList<String> attributionTexts = new ArrayList<>();
    public ZallenoBuilding building;
    public Object selectedBuilding;
    /**
     * A non-null value keeps the back callback enabled; resetNavigation clears it.
     */
    public LatLngBounds cameraBounds;
    public CameraPosition browsingCamera;
    /**
     * viewportBounds, and boundsArray as the same array object, hold west, south, east, north from
     * refreshCameraState. buildCameraPosition reads headingHistory in the same order when it has
     * exactly four values.
     */
    public double[] boundsA, boundsArray, viewportBounds, headingHistory;
    /**
     * lastZoomValue starts as NaN, which compares unequal to every zoom, itself included.
     */
    public double fallbackZoom = 16.0, bearingValue, lastZoomValue = Double.NaN;
    /** Zoom of the loaded data area (boundsA) and of the camera area (boundsArray). */
    public int mapZoomA = -1, currentZoom;
    public float zoomLevel, bearing, lastBearing;
    public int counter, cameraPadding, padding, bottomPadding;
    /**
     * Keyed weakly by Style, so these caches do not keep a replaced style reachable. clearCaches
     * empties both.
     */
    public final Map<Style, Map> pendingLabels = new WeakHashMap<>();
    public final Map<Style, Map> buildingImageCache = new WeakHashMap<>();
    public Object activePreparation;
    /**
     * The RoutePlanTask future. requestRoutePlan cancels it before submitting a new one,
     * resetNavigationState cancels and nulls it, and onRouteResult nulls it when an accepted
     * result arrives.
     */
    public Future pendingTask;
    /** The travel mode the pending RoutePlanTask plans for; its result goes to travelPreviews. */
    public TravelMode plannedMode;
    /**
     * At most one route per travel mode for the current destination. planRoute clears it, and
     * onRouteResult and setTravelMode fill it.
     */
    public final Map<TravelMode, ZallenoRoute> travelPreviews = new EnumMap<>(TravelMode.class);

    // Flags.
    private boolean mapShown, serviceConnected;
    /**
     * paused starts true, so restartRefresh does nothing and label details stay deferred until the
     * first onResume. cameraFollowEnabled and mapClicksEnabled start true; every other flag starts
     * false.
     */
    public boolean isNavigating, paused = true, serviceBound2, isServiceBound, catalogReady, arrivalNotified,
            arrivalNotified2, arrivalNotified3, followingUser, followingUser2, downloadPaused, downloading,
            following, alertsEnabled, autoRecenter, awaitingLocation, cancelRequested, browsingMode,
            cameraBusy, cameraFollowEnabled = true, cameraLocked, flatCamera, followCompass, guidanceActive,
            isCameraAnimating, isDebugOverlayEnabled, isDetailVisible, isNavigationActive, isRecalculating,
            isSpeaking, loadSuspended, mapClicksEnabled = true, navigationStarted, regionFocused,
            rerouteRequested, zoomFilterEnabled, destinationSelected;

    /** Which style the navigation arrow was drawn into, and its bearing. */
    public static final class ArrowState {
        /**
         * updateNavigationArrow writes both fields each time it draws the arrow, so they describe
         * the last style and bearing actually drawn.
         */
        public Style target;
        /**
         * NaN until the first draw, so no real bearing compares equal to it.
         */
        public float bearing = Float.NaN;
    }

    // ---------------------------------------------------------------- lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A config already set on the instance wins. Otherwise the bundle under the mapConfig key
        // is decoded, and with neither present the builder's defaults are used, so mapConfig is
        // never null after onCreate.
        if (mapConfig == null && args != null && args.getBundle("cn.zalleno.mapsdk.mapConfig") != null) {
            mapConfig = fromBundle(requireContext(), args.getBundle("cn.zalleno.mapsdk.mapConfig"));
        }
        if (mapConfig == null) {
            mapConfig = new ZallenoMapConfig.Builder(requireContext()).build();
        }
        // Both camera helpers are built before any view exists and are given an uptime clock and a
        // poster bound to this fragment. updatePreviewState later reads lifecycleHelper.active to
        // decide whether the camera is busy.
        cameraAnimator = new Debouncer(new UptimeSupplier(), new DelayedPoster(0, this),
                new ScreenStateConsumer(this, 1), new ScreenStateSupplier(this, 1), new ScreenStateSupplier(this, 2));
        lifecycleHelper = new ThrottleController(new UptimeSupplier(), new DelayedPoster(1, this),
                new ScreenStateConsumer(this, 3), new ScreenStateConsumer(this, 2));
        // The launcher is registered in onCreate because the Activity Result API requires
        // registration before the fragment reaches STARTED; registering later throws
        // IllegalStateException.
        locationPermissionLauncher = registerForActivityResult(
                new androidx.activity.result.contract.ActivityResultContracts.OpenMultipleDocuments(),
                new PhotoPickCallback(this));
    }

    /** Rebuilds the config that OfflineMapActivity stored with ConfigBundleFactory.toBundle. */
    static ZallenoMapConfig fromBundle(Context context, Bundle b) {
        // Missing boolean keys read as false, and a missing latitude, longitude or zoom reads as
        // 0.0, so a partial bundle gives a centre at 0,0 and zoom 0 rather than an error. Only
        // viewportDisplayVersion has an explicit default, the empty string.
        ZallenoMapConfig.Builder builder = new ZallenoMapConfig.Builder(context)
                .builtInControls(b.getBoolean("controls"))
                .hostControlsMapChrome(b.getBoolean("hostControlsMapChrome"))
                .silentOfflinePreparation(b.getBoolean("silentOfflinePreparation"))
                .offlineMap(b.getBoolean("offlineMap"))
                .language(b.getString("language"))
                .voiceLanguage(b.getString("voiceLanguage"))
                .initialCenter(new ZallenoLatLng(b.getDouble("latitude"), b.getDouble("longitude")))
                .initialZoom(b.getDouble("zoom"))
                .voiceGuidanceEnabled(b.getBoolean("voice"))
                .serverBaseUrl(b.getString("server"))
                .viewportDisplayVersion(b.getString("viewportDisplayVersion", ""));
        // The coordinate system is optional. A stored name must match a GeoCoordSystem constant
        // exactly, or valueOf throws IllegalArgumentException.
        String system = b.getString("coordinateSystem");
        if (system != null) builder.coordinateSystem(app.maps.core.GeoCoordSystem.valueOf(system));
        return builder.build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = requireContext();
        // The container gets the map first, then the label overlay, then the top, left, right and
        // bottom panels. A FrameLayout draws its children in that order, so the panels sit above
        // the map and the overlay.
        containerLayout = new TouchInterceptLayout(this, ctx);
        mapView = new PlainMapView(ctx, false);
        mapView.setOnTouchListener(new MapTouchListener(this));
        gestureDetector = new GestureDetector(ctx, new MapGestureListener(this));
        containerLayout.addView(mapView, new FrameLayout.LayoutParams(-1, -1));
        // The label overlay covers the whole map. It reads its viewport and obstacle rectangles
        // from OverlayBoundsSupplier kinds 0 and 1.
        buildingLayer = new CartographicLabelView(ctx);
        mapLayer = buildingLayer;
        buildingLayer.setViewport(new OverlayBoundsSupplier(this, 0));
        buildingLayer.setObstacles(new OverlayBoundsSupplier(this, 1));
        containerLayout.addView(buildingLayer, new FrameLayout.LayoutParams(-1, -1));

        // Top: search bar with its clear button, and the result / history panel below it.
        LinearLayout top = new LinearLayout(ctx);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), 0);
        LinearLayout searchRow = new LinearLayout(ctx);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.setBackground(MapRouteUtils.createRoundedBackground(new ScopedContext(ctx, languageTag()), Color.WHITE, 22));
        searchInput = new EditText(ctx);
        searchInput.setSingleLine(true);
        searchInput.setHint(localize("搜索地点或建筑"));
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        searchInput.setBackground(null);
        ImageView clear = new ImageView(ctx);
        clear.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        // The clear button starts hidden and is handed to SearchTextWatcher together with the
        // fragment.
        clear.setVisibility(View.GONE);
        clear.setOnClickListener(new RouteActionClickListener(this, 11));
        searchInput.addTextChangedListener(new SearchTextWatcher(this, clear));
        searchInput.setOnFocusChangeListener(new SearchFocusListener(this));
        searchInput.setOnEditorActionListener(new EditorActionListener(0, this));
        searchRow.addView(searchInput, new LinearLayout.LayoutParams(0, -2, 1f));
        searchRow.addView(clear, new LinearLayout.LayoutParams(dpToPx(40), dpToPx(40)));
        // The whole search row is kept as compassView2, which updateNavigationState hides while
        // navigating so the navigation banner takes its place.
        compassView2 = searchRow;
        top.addView(searchRow, new LinearLayout.LayoutParams(-1, -2));
        // The result and history list under the search row, filled by showSearchHistory and
        // showSearchResults. Its visibility also counts in updateBackCallback.
        bottomPanel3 = new LinearLayout(ctx);
        bottomPanel3.setOrientation(LinearLayout.VERTICAL);
        bottomPanel3.setVisibility(View.GONE);
        bottomPanel3.setBackgroundColor(Color.WHITE);
        top.addView(bottomPanel3, new LinearLayout.LayoutParams(-1, -2));
        // Filled by showStatusMessage and hidden again by clearStatus.
        statusText = label(ctx, 13, Color.WHITE);
        statusText.setBackgroundColor(0xCC333333);
        statusText.setVisibility(View.GONE);
        top.addView(statusText);
        // Connection banner: what failed and what happens next.
        LinearLayout banner = new LinearLayout(ctx);
        banner.setOrientation(LinearLayout.VERTICAL);
        banner.setBackgroundColor(0xCCB00020);
        banner.setVisibility(View.GONE);
        connectingText = label(ctx, 14, Color.WHITE);
        durationView = label(ctx, 12, Color.WHITE);
        banner.addView(connectingText);
        banner.addView(durationView);
        connectionBanner = banner;
        top.addView(banner);
        // Navigation banner: the next manoeuvre while navigating.
        bottomPanel2 = new LinearLayout(ctx);
        bottomPanel2.setOrientation(LinearLayout.VERTICAL);
        bottomPanel2.setBackgroundColor(0xEE1E6B52);
        bottomPanel2.setVisibility(View.GONE);
        instructionText = label(ctx, 28, Color.WHITE);
        maneuverSubtitle = label(ctx, 17, Color.WHITE);
        distanceText = label(ctx, 15, Color.WHITE);
        distanceLabel = distanceText;
        etaText = label(ctx, 13, Color.WHITE);
        bottomPanel2.addView(instructionText);
        bottomPanel2.addView(distanceText);
        bottomPanel2.addView(maneuverSubtitle);
        bottomPanel2.addView(etaText);
        // The stop control while navigating (the destination panel is hidden then).
        TextView exit = button(ctx, localize("退出"), 5);
        exit.setTextColor(Color.WHITE);
        bottomPanel2.addView(exit);
        top.addView(bottomPanel2);
        containerLayout.addView(top, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        // Left: travel mode and route actions, shown with a route.
        bottomBar = new LinearLayout(ctx);
        bottomBar.setOrientation(LinearLayout.VERTICAL);
        bottomBar.setBackgroundColor(Color.WHITE);
        bottomBar.setVisibility(View.GONE);
        // Built with the current travel mode and night state. setTravelMode and forced theme
        // updates refresh its selection.
        routeModes = new RouteModeSwitcher(new ScopedContext(ctx, languageTag()), new DeferredUiTask(this, 10), new DeferredUiTask(this, 11));
        routeModes.updateSelection(travelMode == TravelMode.WALKING, isNightMode());
        bottomBar.addView(routeModes);
        bottomBar.addView(button(ctx, localize("路线"), 22));
        bottomBar.addView(button(ctx, localize("离线"), 15));
        bottomBar.addView(button(ctx, localize("准备离线重算路网"), 16));
        containerLayout.addView(bottomBar, new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.CENTER_VERTICAL));

        // Right: map controls.
        bottomSheet = new LinearLayout(ctx);
        bottomSheet.setOrientation(LinearLayout.VERTICAL);
        bottomSheet.setBackgroundColor(Color.WHITE);
        bottomSheet.addView(button(ctx, "+", 2));
        bottomSheet.addView(button(ctx, "−", 3));
        bottomSheet.addView(button(ctx, "⇧", 0));
        // The label is set again by updateVoiceButton from the guidance switch; a long press goes
        // to LongClickAction kind 1.
        voiceButton = button(ctx, "🔊", 20);
        voiceButton.setOnLongClickListener(new LongClickAction(this, 1));
        bottomSheet.addView(voiceButton);
        bottomSheet.addView(button(ctx, "ⓘ", 10));
        bottomSheet.addView(button(ctx, localize("轨迹"), 21));
        containerLayout.addView(bottomSheet, new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.CENTER_VERTICAL));
        // The locate button and the scale bar both sit 180 dp above the bottom edge.
        locationProvider2 = button(ctx, "◎", 19);
        FrameLayout.LayoutParams locateParams = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.BOTTOM);
        locateParams.bottomMargin = dpToPx(180);
        containerLayout.addView(locationProvider2, locateParams);
        compassView = new ScaleBarView(ctx);
        FrameLayout.LayoutParams scaleParams = new FrameLayout.LayoutParams(dpToPx(140), dpToPx(36), Gravity.START | Gravity.BOTTOM);
        scaleParams.bottomMargin = dpToPx(180);
        containerLayout.addView(compassView, scaleParams);

        // Bottom: destination, route options and the start button.
        destinationPanel = new LinearLayout(ctx);
        destinationPanel.setOrientation(LinearLayout.VERTICAL);
        destinationPanel.setBackgroundColor(Color.WHITE);
        destinationPanel.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
        destinationPanel.setVisibility(View.GONE);
        destinationText = label(ctx, 17, Color.BLACK);
        destinationText.setTypeface(null, Typeface.BOLD);
        instructionText2 = label(ctx, 14, Color.DKGRAY);
        destinationPanel.addView(destinationText);
        destinationPanel.addView(instructionText2);
        // Filled by updateRouteOptions with one row per route.
        routeOptions = new LinearLayout(ctx);
        routeOptions.setOrientation(LinearLayout.VERTICAL);
        destinationPanel.addView(routeOptions);
        LinearLayout actions = new LinearLayout(ctx);
        startButton = new Button(ctx);
        startButton.setText(localize("开始导航"));
        startButton.setOnClickListener(new RouteActionClickListener(this, 14));
        confirmButton = startButton;
        actions.addView(startButton);
        actions.addView(button(ctx, localize("路线"), 9));
        actions.addView(button(ctx, localize("退出"), 5));
        actions.addView(button(ctx, localize("取消"), 12));
        // Shares its action id with the offline button in the left column. It stays hidden until
        // showCacheStatus sets a non-empty message; a long press goes to LongClickAction kind 0.
        cacheText = button(ctx, "", 15);
        cacheText.setOnLongClickListener(new LongClickAction(this, 0));
        cacheText.setVisibility(View.GONE);
        actions.addView(cacheText);
        destinationPanel.addView(actions);
        containerLayout.addView(destinationPanel, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        // Window insets go to RequestHandler kind 0 for the container. The listener returns the
        // insets it received, and because they are not consumed the framework still passes them on
        // to the container's children.
        RequestHandler insetsHandler = new RequestHandler(this, 0, containerLayout);
        containerLayout.setOnApplyWindowInsetsListener((v, insets) -> {
            insetsHandler.applyInsets(v, new app.data.InsetsState(insets));
            return insets;
        });
        return containerLayout;
    }

    /**
     * Every text view built here, labels and buttons alike, gets 8 dp horizontal and 4 dp vertical
     * padding. setTextSize(float) takes scaled pixels.
     */
    private TextView label(Context ctx, int sp, int color) {
        TextView view = new TextView(ctx);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));
        return view;
    }

    /**
     * Buttons are TextViews with a 44 dp minimum width and height. The tap goes to
     * RouteActionClickListener with actionId, and that listener decides what the tap does.
     */
    private TextView button(Context ctx, String text, int actionId) {
        TextView view = label(ctx, 16, Color.BLACK);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setMinWidth(dpToPx(44));
        view.setMinHeight(dpToPx(44));
        view.setOnClickListener(new RouteActionClickListener(this, actionId));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Long-lived objects get the application context rather than the fragment's activity.
        Context appContext = requireContext().getApplicationContext();
        String server = mapConfig.getServerBaseUrl();
        String dataset = getDatasetId();
        mapController = new MapServiceClient(server, dataset,
                app.maps.core.BaseSingleton.createTokenProvider(appContext, server, dataset), languageTag(),
                mapConfig.getCoordinateSystem());
        serviceClient = mapController;
        // The collection store is keyed by server and dataset joined with '|'; the default dataset
        // "town" gives the key server followed by "|town".
        recentCollectionStore = new NavigationHelper(appContext, server + "|" + dataset);
        // One database file per dataset; the default dataset "town" opens "zalleno-map-town.db".
        mapDatabase = new MapDataDatabase(appContext, "zalleno-map-" + dataset + ".db", null, 9);
        // Online viewport data: the loader fetches the roads around the camera, RouteLoader
        // renders them.
        activeRouteSession = new ViewportLoader(appContext, mapController, app.map3.LoadMode.REGION,
                new RouteLoader(this, mapDatabase, mapController), mapConfig.isOfflineMapEnabled(),
                mapConfig.getViewportDisplayVersion());
        // Non-null while the map of this view lives; posted tasks check them.
        mapInstance = mapView;
        mapState = mapView;
        guidanceController = new VoiceGuidance(appContext, mapConfig.isVoiceGuidanceEnabled(), new PhotoPickCallback(this));
        // The overview tiles' versioned path on the service: StyleLoadHandler loads its manifest.
        styleKey = server + "/overview/v1";
        // MapView requires onCreate before getMapAsync and before the lifecycle calls forwarded
        // from onStart, onResume, onPause, onStop and onDestroyView.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new MapReadyCallback(this));
        mapView.addOnStyleImageMissingListener(new StyleImageMissingListener(this));
        routeService = new app.route2.RouteService(mapController);
        headingListener = new cn.zalleno.mapsdk.internal.HeadingSensorListener(appContext, new ZoomConsumer(this));
        // The null check registers the back callback once per view. onDestroyView removes it and
        // nulls the field, so a recreated view registers a fresh one.
        if (backCallback == null) {
            backCallback = new BackPressCallback(this, 1);
            requireActivity().a().a(getViewLifecycleOwner(), backCallback);
        }
        // With offline maps on, RouteLoadTask starts with no saved state. requestRoute later runs
        // the same task with a state to restore.
        if (mapConfig.isOfflineMapEnabled()) {
            backgroundExecutor.execute(new RouteLoadTask(this, null, appContext, server, dataset, 0));
        }
        // The navigation service is bound while the view lives: NavServiceConnection offers to resume
        // a navigation still running in it, and driving navigation runs in it. MapNavigationService
        // also records each journey for the track upload.
        serviceConnection = new NavServiceConnection(0, this);
        // bindService reports whether binding started. Only then does onDestroyView unbind, since
        // unbinding a connection that was never bound throws IllegalArgumentException.
        serviceConnected = requireContext().bindService(new Intent(requireContext(), cn.zalleno.mapsdk.internal.MapNavigationService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
        uiHandler.post(navigationTicker);
        showSearchHistory();
        updateVoiceButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        // paused is cleared first so that restartRefresh, the last step, and any label update see
        // the fragment as resumed.
        paused = false;
        if (mapView != null) mapView.onResume();
        if (foregroundService != null) foregroundService.setAppInFront(true);
        // Removing before posting leaves at most one copy from onResume queued.
        uiHandler.removeCallbacks(backPressListener);
        uiHandler.post(backPressListener);
        // onPause removed the navigation loop, so it is started again when navigation is still on.
        if (isNavigating) startNavigationLoop();
        if (activeRouteSession != null) activeRouteSession.setSuspended(false);
        startHeadingUpdates();
        startLocationUpdates();
        restartRefresh();
    }

    @Override
    public void onPause() {
        // paused is set first so that syncBackgroundState turns the service's live updates off.
        paused = true;
        if (mapView != null) mapView.onPause();
        if (foregroundService != null) foregroundService.setAppInFront(false);
        if (navigationLoop != null) uiHandler.removeCallbacks(navigationLoop);
        if (activeRouteSession != null) activeRouteSession.setSuspended(true);
        if (headingListener != null) headingListener.stop();
        android.location.LocationManager manager =
                (android.location.LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
        // Removing the listener stops every provider that startLocationUpdates requested with it.
        if (manager != null) manager.removeUpdates(deviceFixes);
        syncBackgroundState();
        super.onPause();
    }

    /** Device fixes while resumed: the user's position, and the walking navigation's input. */
    private final android.location.LocationListener deviceFixes = location -> {
        // Each fix replaces lastLocation and destinationLatLng with one shared object. Walking
        // guidance receives the raw fix only when the planning session is also the guiding one.
        lastLocation = new ZallenoLatLng(location.getLatitude(), location.getLongitude());
        destinationLatLng = lastLocation;
        if (activeSession != null && activeSession == guidanceSession) activeSession.onLocationChanged(location);
    };

    private void startLocationUpdates() {
        android.location.LocationManager manager =
                (android.location.LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return;
        try {
            // Only providers present on the device are requested, every 1000 ms with no minimum
            // distance. Fixes are delivered on the main looper, so the listener can touch fields
            // and views directly.
            for (String provider : new String[]{android.location.LocationManager.GPS_PROVIDER,
                    android.location.LocationManager.NETWORK_PROVIDER}) {
                if (manager.getAllProviders().contains(provider)) {
                    manager.requestLocationUpdates(provider, 1000L, 0f, deviceFixes, Looper.getMainLooper());
                }
            }
        } catch (SecurityException noPermission) {
            // Without the location permission the map shows no position of its own.
        }
    }

    private void startHeadingUpdates() {
        android.hardware.SensorManager sensors = headingListener == null ? null : headingListener.sensorManager;
        if (sensors == null) return;
        android.hardware.Sensor sensor = sensors.getDefaultSensor(android.hardware.Sensor.TYPE_ROTATION_VECTOR);
        // The rotation vector sensor is preferred. Without it, the game rotation vector is tried,
        // which works without the magnetometer. active is set only when registration succeeds.
        if (sensor == null) sensor = sensors.getDefaultSensor(android.hardware.Sensor.TYPE_GAME_ROTATION_VECTOR);
        if (sensor != null && sensors.registerListener(headingListener, sensor, android.hardware.SensorManager.SENSOR_DELAY_UI)) {
            headingListener.active = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapView != null) mapView.onStart();
    }

    @Override
    public void onStop() {
        if (mapView != null) mapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Requests are cancelled first, then every queued callback and message on uiHandler is
        // dropped, including clearStatus, the navigation ticker and the navigation loop.
        cancelAll();
        uiHandler.removeCallbacksAndMessages(null);
        if (foregroundService != null) foregroundService.removeObserver(locationEventHandler);
        if (serviceConnection != null && serviceConnected) requireContext().unbindService(serviceConnection);
        serviceConnected = false;
        foregroundService = null;
        if (routeService != null) routeService.destroy();
        routeService = null;
        if (activeSession != null) activeSession.close();
        activeSession = null;
        guidanceSession = null;
        // release only runs when a collection page is open; it also removes the page's back
        // callback and resets the collection mode.
        if (collectionPage != null) release();
        if (guidanceController != null) guidanceController.release();
        guidanceController = null;
        if (backCallback != null) backCallback.remove();
        backCallback = null;
        if (activeRouteSession != null) activeRouteSession.close();
        activeRouteSession = null;
        if (mapDatabase != null) mapDatabase.close();
        mapDatabase = null;
        if (cameraListener != null) cameraListener.close();
        // The map view is destroyed after the loaders and the database are closed, and every map
        // reference is nulled afterwards so later calls find nothing to act on.
        if (mapView != null) mapView.onDestroy();
        mapLibreMap = null;
        mapInstance = null;
        mapState = null;
        mapView = null;
        mapShown = false;
        containerLayout = null;
        searchInput = null;
        bottomPanel3 = null;
        // The two counters are bumped last. Any version taken from this view then fails
        // isStyleCurrent.
        mapStateVersion.incrementAndGet();
        requestCounter.incrementAndGet();
        super.onDestroyView();
    }

    /** A night-mode switch redraws the map theme. */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A forced update also restyles the system bars and the travel-mode switcher, which
        // camera-idle updates leave unchanged.
        updateMapTheme(true);
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts running tasks and drops queued ones. The executors are final, so
        // this instance can run no background work afterwards; further submissions are rejected.
        backgroundExecutor.shutdownNow();
        routeExecutor.shutdownNow();
        loadExecutor.shutdownNow();
        geocodeExecutor.shutdownNow();
        super.onDestroy();
    }

    // ---------------------------------------------------------------- queries

    public String localize(String text) {
        // Without a context, before attach or after detach, the text comes back untranslated
        // instead of throwing.
        Context ctx = getContext();
        return ctx == null ? text : MapRouteUtils.localize(new ScopedContext(ctx, languageTag()), text);
    }

    public int dpToPx(int dp) {
        // For example, 12 dp at density 2.75 is Math.round(33.0) = 33 px. requireContext throws
        // when the fragment has no context.
        return Math.round(dp * requireContext().getResources().getDisplayMetrics().density);
    }

    public String languageTag() {
        String language = mapConfig == null ? null : mapConfig.getLanguage();
        // A null or empty configured language falls back to the device's default locale tag.
        return language == null || language.isEmpty() ? Locale.getDefault().toLanguageTag() : language;
    }

    /** The map data set, from the manifest as the demo screens read it. */
    public String getDatasetId() {
        // Read from the manifest metadata key; "town" is used when the key is absent.
        return app.maps.core.BaseSingleton.getMetaDataString(requireContext(), "cn.zalleno.maps.DATASET_ID", "town");
    }

    public String getVoiceLanguage() {
        return mapConfig.getEffectiveVoiceLanguage();
    }

    public boolean isSilentPreparation() {
        return mapConfig != null && mapConfig.isSilentOfflinePreparation();
    }

    public boolean isNightMode() {
        // Only the night bits of uiMode are compared, so other uiMode flags do not affect the
        // result.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * isDarkMode, isDarkTheme, buildingHighlight and buildingHighlightState all return the same
     * night-mode test as isNightMode.
     */
    public boolean isDarkMode() { return isNightMode(); }

    public boolean isDarkTheme() { return isNightMode(); }

    /** Building labels are drawn dark in night mode. */
    public boolean buildingHighlight() { return isNightMode(); }

    public boolean buildingHighlightState() { return isNightMode(); }

    public boolean isStyleCurrent(Style style, long version) {
        // Both conditions must hold: the map still shows that exact style object, and
        // requestCounter has not been bumped since the version was taken. A new style,
        // clearCaches, reloadState or onDestroyView each make it false.
        return mapLibreMap != null && mapLibreMap.getStyle() == style && version == requestCounter.get();
    }

    public boolean isMapReady() {
        // isAdded also excludes a detached fragment, whose map may still be referenced.
        return isAdded() && mapLibreMap != null && mapLibreMap.getStyle() != null;
    }

    public void checkMapReady() {
        if (!isMapReady()) throw new IllegalStateException(localize("地图尚未加载"));
    }

    public RectF getVisibleRect() {
        if (mapView == null) return new RectF();
        // The map view minus four paddings: cameraPadding on the left, counter on top, padding on
        // the right and bottomPadding at the bottom. A 1080×1920 view with 0, 100, 0 and 300 gives
        // RectF(0, 100, 1080, 1620). Without a map view the rectangle is empty.
        return new RectF(cameraPadding, counter, mapView.getWidth() - padding, mapView.getHeight() - bottomPadding);
    }

    public List<ZallenoPoi> getNavigationPoints() {
        // Without an open database the list is empty, never null.
        return mapDatabase == null ? Collections.emptyList() : mapDatabase.queryPois();
    }

    public String getPoiLabel(ZallenoPoi poi) {
        String category = poi.getCategory();
        return MapRouteUtils.mapPoiCategory(category);
    }

    public static String trimOrDefault(String value, String fallback) {
        // "  cafe " gives "cafe", while null, "" and "   " all give the fallback.
        if (value == null) return fallback;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? fallback : trimmed;
    }

    public static boolean isPointInsideView(View view, MotionEvent event) {
        // A null or hidden view never contains the touch. Raw screen coordinates are compared with
        // the view's on-screen position, and the right and bottom edges are excluded: a view at x
        // 100 with width 50 accepts x from 100 up to, but not including, 150.
        if (view == null || !view.isShown()) return false;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = event.getRawX();
        float y = event.getRawY();
        return x >= location[0] && x < location[0] + view.getWidth()
                && y >= location[1] && y < location[1] + view.getHeight();
    }

    public static LatLng toMapLibreLatLng(ZallenoLatLng point) {
        // The map's LatLng takes latitude first.
        return new LatLng(point.getLatitude(), point.getLongitude());
    }

    public static Point toMapLibrePoint(ZallenoLatLng point) {
        // A GeoJSON Point takes longitude first, the opposite order to LatLng.
        return Point.fromLngLat(point.getLongitude(), point.getLatitude());
    }

    /** A gesture ended: one fewer pending wait; the refresh resumes once none is left. */
    public static void decrementPendingCount(NavigationFragment fragment) {
        // The count never drops below zero. The update and refresh run whenever the count is zero
        // after the call, including when it was already zero.
        if (fragment.pendingWaitCount > 0) fragment.pendingWaitCount--;
        if (fragment.pendingWaitCount == 0) {
            fragment.updatePreviewState();
            fragment.restartRefresh();
        }
    }

    /** The first route of a walking result as an SDK route. */
    public static ZallenoRoute buildZallenoRoute(app.route2.RouteResult result) {
        // Only the first route is converted, so result.routes must hold at least one route. Each
        // path point is cast to LatLng2.
        app.route2.RouteSummary summary = result.routes.get(0).summary;
        ArrayList<ZallenoLatLng> geometry = new ArrayList<>();
        for (Object point : summary.path) {
            app.geo2.LatLng2 p = (app.geo2.LatLng2) point;
            geometry.add(new ZallenoLatLng(p.latitude, p.longitude));
        }
        ArrayList<ZallenoRouteStep> steps = new ArrayList<>();
        for (app.route2.RouteStep step : summary.steps) {
            steps.add(new ZallenoRouteStep(step.instruction, step.distance, step.startIndex));
        }
        return new ZallenoRoute(geometry, steps, summary.distance, summary.time);
    }

    public static FeatureCollection buildBuildingFeatureCollection(List buildings, PoiStyleRegistry registry) {
        ArrayList<Feature> features = new ArrayList<>();
        for (Object item : buildings) {
            // Each item is cast to ZallenoBuilding. A building whose feature is null is dropped,
            // and without a registry the features carry no icon or colour properties.
            ZallenoBuilding building = (ZallenoBuilding) item;
            Feature feature = BuildingOverlay.toFeature(building);
            if (feature == null) continue;
            if (registry != null) {
                feature.addStringProperty("icon", registry.getImageKey("building", building.getBuildingClass()));
                feature.addNumberProperty("iconColor", registry.getIconColor("building", building.getBuildingClass()));
            }
            features.add(feature);
        }
        return FeatureCollection.fromFeatures(features);
    }

    public FeatureCollection buildRoadFeatures(List roads) {
        ArrayList<Feature> features = new ArrayList<>();
        for (Object item : roads) {
            ZallenoRoad road = (ZallenoRoad) item;
            ArrayList<Point> points = new ArrayList<>();
            for (ZallenoLatLng p : road.getPoints()) points.add(toMapLibrePoint(p));
            // A LineString needs at least two points, so shorter roads are skipped.
            if (points.size() < 2) continue;
            Feature feature = Feature.fromGeometry(LineString.fromLngLats(points));
            feature.addNumberProperty("id", road.getId());
            feature.addStringProperty("name", road.getName() == null ? "" : road.getName());
            feature.addStringProperty("roadClass", road.getRoadClass() == null ? "" : road.getRoadClass());
            // RoadLabels draws the name images by "roadLabel", the major roads (low sortKey) first.
            int rank = java.util.Arrays.asList("motorway", "trunk", "primary", "secondary", "tertiary").indexOf(road.getRoadClass());
            feature.addNumberProperty("sortKey", rank < 0 ? 5 : rank);
            // An unnamed road gets no roadLabel property, so it has no name image.
            if (road.getName() != null && !road.getName().isEmpty()) feature.addStringProperty("roadLabel", road.getName());
            features.add(feature);
        }
        return FeatureCollection.fromFeatures(features);
    }

    public FeatureCollection buildPoiFeatures(List pois) {
        ArrayList<Feature> features = new ArrayList<>();
        for (Object item : pois) {
            ZallenoPoi poi = (ZallenoPoi) item;
            Feature feature = Feature.fromGeometry(toMapLibrePoint(poi.getLocation()));
            feature.addNumberProperty("id", poi.getId());
            feature.addStringProperty("name", poi.getName() == null ? "" : poi.getName());
            // "category" holds the mapped label, while the icon key is looked up with the raw
            // category in the current registry.
            feature.addStringProperty("category", getPoiLabel(poi));
            feature.addStringProperty("icon", buildingLayerRenderer.getImageKey("poi", poi.getCategory()));
            features.add(feature);
        }
        return FeatureCollection.fromFeatures(features);
    }

    /** The start camera: the last fix, else the centre of the data region, else the configured centre. */
    public CameraPosition buildCameraPosition() {
        // The fallback order is the last fix, then the centre of a four-value headingHistory in
        // west, south, east, north order, then the configured centre. {120, 30, 122, 32} gives
        // latitude 31 and longitude 121.
        ZallenoLatLng center = lastLocation != null ? lastLocation
                : headingHistory != null && headingHistory.length == 4
                ? new ZallenoLatLng((headingHistory[1] + headingHistory[3]) / 2, (headingHistory[0] + headingHistory[2]) / 2)
                : mapConfig.getInitialCenter();
        CameraPosition.Builder builder = new CameraPosition.Builder().zoom(mapConfig.getInitialZoom());
        // The configured zoom is always set; the target is left out only when every source of a
        // centre is null.
        if (center != null) builder.target(toMapLibreLatLng(center));
        return builder.build();
    }

    /** The cached route as an offline route, or null when it has no geometry. */
    public ZallenoRoute buildOfflineRoute(ZallenoRoute route) {
        // A route with fewer than two points gives null; otherwise the same route object comes
        // back.
        return route.getGeometry().size() < 2 ? null : route;
    }

    // ---------------------------------------------------------------- search and history

    public RouteData getCachedSearch(String query) {
        // The key is trimmed, so " cafe" and "cafe" share one entry.
        TimestampedEntry entry = poiSearchCache.get(query.trim());
        // Entries of another dataset version or language are stale.
        if (entry == null || mapController == null || !entry.version.equals(mapController.publication)
                || !entry.label.equals(mapController.language)) return null;
        return entry.searchResult;
    }

    public RouteData mergeSearchResults(RouteData result, ArrayList localMatches) {
        // Local matches come first, then remote POIs not already present by equals. Local [A] and
        // remote [A, B] give [A, B].
        ArrayList merged = new ArrayList();
        if (localMatches != null) merged.addAll(localMatches);
        if (result != null) {
            for (Object poi : result.pois) if (!merged.contains(poi)) merged.add(poi);
        }
        // A null result gives an empty name-match list and parentUnmatched false.
        return new RouteData(merged, result == null ? new ArrayList() : result.nameMatches, result != null && result.parentUnmatched);
    }

    /** The recent queries, newest first, kept as a JSON array under "recent". */
    public ArrayList<String> getSearchHistory() {
        // Mode 0 is MODE_PRIVATE.
        String stored = requireContext().getSharedPreferences("zalleno-search-history", 0).getString("recent", "[]");
        ArrayList<String> history = new ArrayList<>();
        try {
            JSONArray items = new JSONArray(stored);
            // Empty strings are skipped, so they never show as history rows.
            for (int i = 0; i < items.length(); i++) if (!items.optString(i).isEmpty()) history.add(items.optString(i));
        } catch (org.json.JSONException ignored) {
            // A damaged list reads as empty and is replaced on the next save.
        }
        return history;
    }

    public void saveSearchHistory(String query) {
        String text = query == null ? "" : query.trim();
        if (text.isEmpty()) return;
        ArrayList<String> history = getSearchHistory();
        // A repeated query moves to the front rather than appearing twice, and at most 10 are
        // kept. Saving "b" to [a, b, c] gives [b, a, c]; an eleventh query drops the oldest.
        history.remove(text);
        history.add(0, text);
        while (history.size() > 10) history.remove(history.size() - 1);
        requireContext().getSharedPreferences("zalleno-search-history", 0).edit()
                .putString("recent", new JSONArray(history).toString()).apply();
    }

    public void rememberPlace(ZallenoPoi poi) {
        // Besides the history entry, the POI id is stored under "place:" followed by the trimmed
        // name.
        if (poi == null || poi.getName() == null) return;
        saveSearchHistory(poi.getName());
        requireContext().getSharedPreferences("zalleno-search-history", 0).edit()
                .putLong("place:" + poi.getName().trim(), poi.getId()).apply();
    }

    /** Runs a text search after delayMillis; an empty query shows the history instead. */
    public void scheduleSearch(long delayMillis, String query) {
        // A search still waiting to fire is removed first, so only the latest query runs.
        if (pendingDismissAction != null) uiHandler.removeCallbacks(pendingDismissAction);
        String text = query == null ? "" : query.trim();
        if (text.isEmpty()) {
            // The bump outdates any search already sent before the history is shown.
            ++currentStepIndex;
            if (searchTask != null) searchTask.cancel();
            showSearchHistory();
            return;
        }
        int requestId = ++currentStepIndex;
        // Both SearchTask constructors get the text and the new id; the argument order picks one
        // by whether a delay was asked for.
        pendingDismissAction = delayMillis > 0 ? new SearchTask(this, requestId, text) : new SearchTask(this, text, requestId);
        uiHandler.postDelayed(pendingDismissAction, delayMillis);
    }

    public void search(String query, ResultCallback callback) {
        // The previous search is cancelled first. Without a client, the callback gets two nulls at
        // once, on the calling thread.
        if (searchTask != null) searchTask.cancel();
        if (mapController == null) {
            callback.onResult(null, null);
            return;
        }
        String key = query.trim();
        // The callback is given the trimmed key, poiSearchGeneration as it is at submission, and
        // the client.
        searchTask = mapController.submitAsync(new PoiSearchCall(this, mapController, key, mapController.language),
                new PoiSearchCallback(this, callback, key, poiSearchGeneration, mapController));
    }

    public void requestSearch(String areaId) {
        if (mapController == null || areaId == null) return;
        // Area searches use pendingCountdown as their id. The id gets an "area-" prefix once: "12"
        // becomes "area-12", and "area-12" stays as it is.
        int requestId = ++pendingCountdown;
        if (searchTask != null) searchTask.cancel();
        searchTask = mapController.submitAsync(new RequestHandler(new app.poi.PoiSearch(mapController), 11,
                        areaId.startsWith("area-") ? areaId : "area-" + areaId),
                new SearchResultHandler(this, requestId, areaId, 2));
    }

    public void showSearchHistory() {
        if (bottomPanel3 == null || !isAdded()) return;
        bottomPanel3.removeAllViews();
        ArrayList<String> history = getSearchHistory();
        // historyList is refreshed even when the panel ends up hidden.
        historyList.clear();
        historyList.addAll(history);
        // The panel stays hidden when there is no history or the search input does not have focus.
        if (history.isEmpty() || searchInput == null || !searchInput.hasFocus()) {
            bottomPanel3.setVisibility(View.GONE);
            return;
        }
        for (String item : history) {
            TextView row = label(requireContext(), 15, Color.BLACK);
            row.setText(item);
            row.setOnClickListener(new SearchHistoryClickListener(this, item, 0));
            bottomPanel3.addView(row);
        }
        TextView clearAll = label(requireContext(), 13, Color.GRAY);
        clearAll.setText(localize("清除历史"));
        clearAll.setOnClickListener(new RouteActionClickListener(this, 7));
        bottomPanel3.addView(clearAll);
        // Going through setPanelVisibility also updates the back callback.
        setPanelVisibility(View.VISIBLE);
    }

    public void showSearchResults(RouteData result) {
        if (bottomPanel3 == null || !isAdded()) return;
        bottomPanel3.removeAllViews();
        // A null result is handled like an empty one: a single placeholder row is shown.
        List items = result == null ? Collections.emptyList() : result.pois;
        if (items.isEmpty()) {
            TextView empty = label(requireContext(), 14, Color.GRAY);
            empty.setText(localize("没有找到相关地点"));
            bottomPanel3.addView(empty);
        }
        for (Object item : items) {
            ZallenoPoi poi = (ZallenoPoi) item;
            TextView row = label(requireContext(), 15, Color.BLACK);
            row.setText(poi.getName());
            row.setOnClickListener(new app.examples.menu.ClickActionHandler(this, 4, poi));
            bottomPanel3.addView(row);
        }
        setPanelVisibility(View.VISIBLE);
    }

    /**
     * Every panel visibility change goes through here, so the back callback's enabled state
     * follows the panel.
     */
    public void setPanelVisibility(int visibility) {
        if (bottomPanel3 != null) bottomPanel3.setVisibility(visibility);
        updateBackCallback();
    }

    /** Shows or hides the search result / history panel. */
    public void setSearchVisible(boolean visible) {
        setPanelVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void clearSearchState() {
        // The bump outdates any search in flight. Focus is cleared and the soft keyboard hidden,
        // so the panel does not reopen from a focus change.
        ++currentStepIndex;
        if (pendingDismissAction != null) uiHandler.removeCallbacks(pendingDismissAction);
        if (searchTask != null) searchTask.cancel();
        searchTask = null;
        lastSearchQuery = null;
        setPanelVisibility(View.GONE);
        if (searchInput != null) {
            searchInput.clearFocus();
            InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
    }

    // ---------------------------------------------------------------- places

    public void showPlace(ZallenoPoi poi) {
        // The search state is cleared even when poi is null, so the panel and keyboard close
        // either way.
        clearSearchState();
        if (poi == null) return;
        selectPoi(poi);
        moveCamera(poi.getLocation(), 17.0);
    }

    public void showPoi(ZallenoPoi poi) { showPlace(poi); }

    /** Shows a place as the destination card, without planning yet (the card's 路线 plans). */
    public void selectPoi(ZallenoPoi poi) {
        if (poi == null) return;
        // When not navigating, the old route and plans are dropped; while navigating, the route
        // stays and only the card changes.
        if (!isNavigating) resetNavigationState();
        destinationPoint = poi.getLocation();
        currentRoadName = poi.getName();
        updateDestinationLabel();
        if (destinationPanel != null) destinationPanel.setVisibility(View.VISIBLE);
        // The POI is highlighted by its id in the "pois" source.
        highlightFeature("pois", String.valueOf(poi.getId()), true);
    }

    /** SDK call: plans a route to the place and starts navigating once it is ready. */
    public void navigateTo(ZallenoPoi poi) {
        if (poi == null) return;
        destinationSelected(poi.getLocation(), poi.getName(), poi, true);
    }

    /** A destination was picked: plan a route to it, and start navigating when asked. */
    public void destinationSelected(ZallenoLatLng point, String name, ZallenoPoi poi, boolean navigate) {
        // Ignored while navigating. awaitingLocation records whether navigation should start once
        // the route is ready, and the plan uses destination3 as the origin, with routeOrigin's
        // fallbacks.
        if (isNavigating) return;
        destinationPoint = point;
        currentRoadName = name;
        updateDestinationLabel();
        if (destinationPanel != null) destinationPanel.setVisibility(View.VISIBLE);
        awaitingLocation = navigate;
        planRoute(destination3, point, null, navigationListener, navigate);
    }

    public void initMapOverlay(MapLayerType layerType) {
        // Only one collection page at a time, and only once the map exists.
        if (collectionPage != null || mapLibreMap == null) return;
        ScopedContext ctx = new ScopedContext(requireContext(), languageTag());
        // The page centres its map on this point and hands the host back on map ready and back.
        org.maplibre.android.geometry.LatLng target = mapLibreMap.getCameraPosition().target;
        // The page starts at the last fix, or at the camera target when there is none.
        ZallenoLatLng start = lastLocation != null ? lastLocation
                : new ZallenoLatLng(target.getLatitude(), target.getLongitude());
        collectionPage = new CollectionPageView(ctx, layerType, mapConfig.getServerBaseUrl(), start,
                new BridgeCallback(this, layerType));
        containerLayout.addView(collectionPage, new FrameLayout.LayoutParams(-1, -1));
        // A second back callback belongs to the page; release removes it.
        collectionBackCallback = new BackPressCallback(this, 0);
        requireActivity().a().a(getViewLifecycleOwner(), collectionBackCallback);
    }

    // ---------------------------------------------------------------- status and labels

    public void showStatusMessage(String message, boolean persistent) {
        if (statusText == null) return;
        // A pending clear from an earlier message is dropped first. An empty message hides the
        // text, and a non-persistent one hides itself after 4 s.
        uiHandler.removeCallbacks(clearStatus);
        statusText.setText(message);
        statusText.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
        if (!persistent) uiHandler.postDelayed(clearStatus, 4000L);
    }

    private final Runnable clearStatus = () -> {
        if (statusText != null) statusText.setVisibility(View.GONE);
    };

    public void showCacheStatus(String message) {
        if (cacheText == null) return;
        cacheText.setText(message);
        cacheText.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** A corridor download ended (RouteDownloadTask): the map is drawn again from the cache. */
    public void refreshCacheLabel() {
        // The flag is cleared before the redraw, so the overlays see no download running.
        downloading = false;
        refreshMapOverlays();
    }

    /** cacheLabel was reset: the overlays are drawn again. */
    public void updateCacheLabel() {
        refreshMapOverlays();
    }

    public void showInstruction(String text) {
        if (instructionText2 != null) instructionText2.setText(text);
        if (destinationPanel != null) destinationPanel.setVisibility(View.VISIBLE);
    }

    public void showOfflineError(String message, boolean tokenRejected) {
        // A rejected token marks the catalog not ready and drops route requests; after that,
        // restartRefresh loads nothing unless the camera follows the user.
        if (tokenRejected) {
            catalogReady = false;
            cancelRouteRequest();
        }
        if (connectionBanner != null) {
            connectingText.setText(message);
            durationView.setText("");
            connectionBanner.setAlpha(1f);
            connectionBanner.setVisibility(View.VISIBLE);
        }
    }

    public void updateDestinationLabel() {
        if (destinationText == null) return;
        destinationText.setText(currentRoadName == null ? localize("目的地") : currentRoadName);
    }

    /**
     * Lists the routes on the map, the current travel mode's, each a row that chooses it
     * (ClickActionListener kind 0), then the other travel mode's estimate.
     */
    public void updateRouteOptions() {
        if (routeOptions == null) return;
        routeOptions.removeAllViews();
        if (currentRoute == null) return;
        instructionText2.setText("");
        // Routes come in WeightMode declaration order, and only those still drawn (in waypoints)
        // are listed. When none are, the current route alone is listed under sortMode.
        for (Map.Entry<WeightMode, ZallenoRoute> entry : cacheByMode.entrySet()) {
            if (waypoints.contains(entry.getValue())) routeOption(entry.getValue(), entry.getKey());
        }
        if (routeOptions.getChildCount() == 0) routeOption(currentRoute, sortMode);
        // Estimates of other travel modes are plain rows without a click listener; the current
        // mode is skipped.
        for (Map.Entry<TravelMode, ZallenoRoute> entry : travelPreviews.entrySet()) {
            if (entry.getKey() == travelMode) continue;
            TextView row = label(routeOptions.getContext(), 14, Color.DKGRAY);
            row.setText(localize(entry.getKey() == TravelMode.WALKING ? "步行 " : "驾车 ") + routeLine(entry.getValue()));
            routeOptions.addView(row);
        }
    }

    private void routeOption(ZallenoRoute route, WeightMode mode) {
        TextView row = label(routeOptions.getContext(), 14, Color.DKGRAY);
        // A filled dot marks the current route and an open dot the others.
        row.setText((route == currentRoute ? "● " : "○ ") + routeLine(route));
        row.setOnClickListener(new ClickActionListener(this, route, mode, 0));
        routeOptions.addView(row);
    }

    private String routeLine(ZallenoRoute route) {
        // 4321 m and 29 s give 4.3 km and 1 minute, because Math.max raises the rounded 0 to 1.
        return formatDistanceMeters(route.getDistanceMeters()) + " · "
                + Math.max(1L, Math.round(route.getDurationSeconds() / 60.0)) + localize(" 分钟");
    }

    /** Remaining distance and time of the navigation. */
    public void updateRouteSummary(double remainingMeters, long remainingSeconds) {
        if (etaText == null) return;
        // The arrival time is now plus the remaining seconds, formatted as HH:mm; 1500 s remaining
        // at 10:00 shows 25 minutes and 10:25.
        long arrival = System.currentTimeMillis() + remainingSeconds * 1000L;
        etaText.setText(formatDistanceMeters(remainingMeters) + " · "
                + Math.max(1L, Math.round(remainingSeconds / 60.0)) + localize(" 分钟") + " · "
                + android.text.format.DateFormat.format("HH:mm", arrival));
    }

    /** Refreshes the arrival time from the last progress. */
    public void updateEta(long now) {
        // Recomputed from the stored progress, so the arrival clock moves on with the current time
        // even without new progress.
        if (lastProgress != null) updateRouteSummary(lastProgress.getRemainingMeters(), lastProgress.getRemainingSeconds());
    }

    public String formatDistanceMeters(double meters) {
        // Below 1000 m it shows whole metres, so 999.6 shows as 1000 m. Above that it shows
        // kilometres with one decimal: 1234 gives 1.2, and 1250 gives Math.round(12.5) = 13, so
        // 1.3.
        if (meters < 1000) return Math.round(meters) + localize(" 米");
        return (Math.round(meters / 100.0) / 10.0) + localize(" 公里");
    }

    public void updateVoiceButton() {
        if (voiceButton == null) return;
        // Without a guidance controller, voice counts as enabled.
        boolean enabled = guidanceController == null || guidanceController.enabled;
        voiceButton.setText(enabled ? "🔊" : "🔇");
    }

    public void updateAttribution() { renderAttributions(); }

    public void showAttribution() {
        // With no collected credit, a single default line is shown.
        new AlertDialog.Builder(requireContext()).setTitle(localize("数据来源"))
                .setMessage(attributionTexts.isEmpty() ? "© Zalleno" : String.join("\n", attributionTexts))
                .setPositiveButton(localize("知道了"), null).show();
    }

    public void renderAttributions() {
        // Each credit is added once, however often this runs.
        String credit = geofenceTracker == null ? null : geofenceTracker.terrainCredit;
        if (credit != null && !credit.isEmpty() && !attributionTexts.contains(credit)) attributionTexts.add(credit);
    }

    public void applySystemBarStyle() {
        if (getActivity() == null) return;
        android.view.Window window = getActivity().getWindow();
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        // At night the light-status-bar flag is cleared so the icons are light; by day it is set
        // so they are dark.
        flags = isNightMode() ? flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decor.setSystemUiVisibility(flags);
    }

    public void updateCompassPosition() {
        if (mapLibreMap == null) return;
        // The compass sits counter + 72 dp from the top and cameraPadding + padding + 12 dp from
        // the right.
        mapLibreMap.getUiSettings().setCompassMargins(0, counter + dpToPx(72), cameraPadding + padding + dpToPx(12), 0);
    }

    public void updateBackCallback() {
        // Enabled while any of these holds: an area's bounds, navigation, a route, or a visible
        // result panel.
        if (backCallback != null) backCallback.setEnabled(cameraBounds != null || isNavigating || currentRoute != null
                || (bottomPanel3 != null && bottomPanel3.getVisibility() == View.VISIBLE));
    }

    public void updatePreviewState() {
        updatePreviewState(false);
    }

    /**
     * cameraBusy: a gesture or camera move is under way; label details wait for it to end.
     * force applies the state even when it has not changed.
     */
    public void updatePreviewState(boolean force) {
        // Busy while gestures are pending or the throttle is active. Nothing happens when the
        // state is unchanged and not forced. Label details are also deferred while paused.
        boolean busy = pendingWaitCount > 0 || (lifecycleHelper != null && lifecycleHelper.active);
        if (busy == cameraBusy && !force) return;
        cameraBusy = busy;
        if (buildingLayer != null) buildingLayer.setDetailsDeferred(busy || paused);
        updateBackCallback();
    }

    public void updateMapTheme(boolean force) {
        if (mapLibreMap == null) return;
        boolean dark = isNightMode();
        // The label display mode is set on every call; the system bars and the switcher change
        // only when forced.
        if (buildingLayer != null) buildingLayer.setDisplayMode(dark, isNavigating);
        if (force) applySystemBarStyle();
        // The night mode changes only with the configuration (a forced update), not on camera idle.
        if (force && routeModes != null) routeModes.updateSelection(travelMode == TravelMode.WALKING, dark);
    }

    public void updateMapStyle() {
        Style style = mapLibreMap == null ? null : mapLibreMap.getStyle();
        if (style == null) return;
        // Zoom filters are applied for the current zoom and navigation state before the theme
        // update.
        PoiStyleRegistry.applyZoomFilters(style, mapLibreMap.getCameraPosition().zoom, isNavigating);
        updateMapTheme(false);
    }

    public void updateNavigationState(boolean navigating) {
        isNavigating = navigating;
        // Navigation shows the banner and hides the destination panel, the left column and the
        // search row; stopping shows the destination panel and the column only when a destination
        // or a route exists.
        if (bottomPanel2 != null) bottomPanel2.setVisibility(navigating ? View.VISIBLE : View.GONE);
        if (destinationPanel != null) {
            destinationPanel.setVisibility(!navigating && destinationPoint != null ? View.VISIBLE : View.GONE);
        }
        if (bottomBar != null) bottomBar.setVisibility(!navigating && currentRoute != null ? View.VISIBLE : View.GONE);
        // The search bar gives way to the navigation banner.
        if (compassView2 != null) compassView2.setVisibility(navigating ? View.GONE : View.VISIBLE);
        if (navigating) setPanelVisibility(View.GONE);
        updateBackCallback();
    }

    // ---------------------------------------------------------------- camera

    public void zoomBy(double delta) {
        if (mapLibreMap != null) mapLibreMap.animateCamera(CameraUpdateFactory.zoomBy(delta));
    }

    public void moveCamera(ZallenoLatLng target, double zoom) {
        if (mapLibreMap == null || target == null) return;
        mapLibreMap.animateCamera(CameraUpdateFactory.newLatLngZoom(toMapLibreLatLng(target), zoom));
    }

    public void animateToLocation(ZallenoLatLng target, double bearing, boolean animate) {
        if (mapLibreMap == null || target == null) return;
        // lastBearing keeps the requested bearing even when flatCamera forces 0, so
        // startFollowing(false) can reuse it. The camera animates over 600 ms or jumps.
        lastBearing = (float) bearing;
        CameraPosition position = new CameraPosition.Builder(mapLibreMap.getCameraPosition())
                .target(toMapLibreLatLng(target)).bearing(flatCamera ? 0 : bearing).build();
        if (animate) mapLibreMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 600);
        else mapLibreMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    public void fitCameraToRoute() {
        // Skipped while navigating. The fit is posted to the map view, so it runs later on the UI
        // thread rather than inside this call.
        if (mapLibreMap == null || mapView == null || currentRoute == null || isNavigating) return;
        mapView.post(new RouteCameraFitter(this, mapLibreMap, mapView, currentRoute, isNavigating));
    }

    public void startFollowing(boolean flat) {
        flatCamera = flat;
        cameraFollowEnabled = true;
        setFollowingMode(true);
        // A flat camera follows with bearing 0, otherwise with the last bearing; without a fix
        // only the flags change.
        if (lastLocation != null) animateToLocation(lastLocation, flat ? 0 : lastBearing, true);
    }

    public void setFollowingMode(boolean follow) {
        followingUser = follow;
        cameraFollowEnabled = follow;
    }

    public void setCameraLocked(boolean locked) {
        cameraLocked = locked;
        // Locking turns off scroll gestures only; zoom and the other gestures stay on.
        if (mapLibreMap != null) mapLibreMap.getUiSettings().setScrollGesturesEnabled(!locked);
    }

    /** The user moved the map: stop following for now. */
    public void suppressRecalculation() {
        // The camera at the moment of panning is kept. lastRecalcTime uses wall-clock time.
        if (mapLibreMap != null) browsingCamera = mapLibreMap.getCameraPosition();
        cameraFollowEnabled = false;
        followingUser = false;
        lastRecalcTime = System.currentTimeMillis();
    }

    /** Hands the camera viewport to the viewport loader once the map may load data. */
    public void restartRefresh() {
        if (paused || mapLibreMap == null || activeRouteSession == null) return;
        // Loading waits for the catalog unless the camera follows the user.
        if (!catalogReady && !followingUser) return;
        activeRouteSession.start();
        LatLngBounds bounds = mapLibreMap.getProjection().getVisibleRegion().latLngBounds;
        try {
            // The bounds are clamped to valid ranges, so a west edge of -190 becomes -180. The
            // zoom is rounded: 14.6 gives 15.
            activeRouteSession.setViewport(Math.max(-180, bounds.getLonWest()), Math.max(-90, bounds.getLatSouth()),
                    Math.min(180, bounds.getLonEast()), Math.min(90, bounds.getLatNorth()),
                    (int) Math.round(mapLibreMap.getCameraPosition().zoom));
        } catch (IllegalArgumentException ignored) {
            // An empty or wrapped viewport (before the first layout) loads nothing.
        }
    }

    public void refreshCameraState() {
        if (mapLibreMap == null) return;
        // The zoom is floored here, so 14.6 gives currentZoom 14, while restartRefresh passes 15
        // for the same camera.
        currentZoom = (int) Math.floor(mapLibreMap.getCameraPosition().zoom);
        LatLngBounds bounds = mapLibreMap.getProjection().getVisibleRegion().latLngBounds;
        viewportBounds = new double[]{bounds.getLonWest(), bounds.getLatSouth(), bounds.getLonEast(), bounds.getLatNorth()};
        boundsArray = viewportBounds;
    }

    /** The map data changed: the camera state is read again and the labels are redrawn. */
    public void scheduleRedraw(boolean force) {
        refreshCameraState();
        if (buildingLayer != null) buildingLayer.scheduleRedraw();
    }

    public double snapBearingToRoute(ZallenoLatLng position, float heading, float speed, boolean moving) {
        ZallenoRoute route = currentRoute;
        // Without a route of at least two points, the heading passes through unchanged.
        if (route == null || route.getGeometry().size() < 2) return heading;
        List<ZallenoLatLng> line = route.getGeometry();
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        // The last vertex is excluded so best + 1 is valid. The nearest vertex, not the nearest
        // segment, picks the segment.
        for (int i = 0; i < line.size() - 1; i++) {
            double d = cn.zalleno.mapsdk.internal.GeoMath.haversineDistance(position, line.get(i));
            if (d < bestDistance) { bestDistance = d; best = i; }
        }
        ZallenoLatLng a = line.get(best), b = line.get(best + 1);
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double lat1 = Math.toRadians(a.getLatitude()), lat2 = Math.toRadians(b.getLatitude());
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        // Initial great-circle bearing of the segment: from (0, 0) to (0, 1) in latitude,
        // longitude, y = sin 1° and x = 0, giving 90°, due east. Adding 360 and taking the
        // remainder turns -90 into 270.
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }

    // ---------------------------------------------------------------- layers

    /** Adds the fragment's own sources and layers to a freshly loaded style. */
    public void setupStyle(Style style, BuildingOverlay overlay) {
        // The main map's building footprints come from the overlay's custom geometry source.
        if (overlay != null && style.getSource("buildings") == null) style.addSource(overlay.source);
        // Empty GeoJSON sources are added only when absent, so a second call on the same style
        // adds nothing.
        for (String id : new String[]{"roads", "buildings", "pois", "draft", "route", "navigation", "public-map-areas"}) {
            if (style.getSource(id) == null) style.addSource(new GeoJsonSource(id, FeatureCollection.fromFeatures(new Feature[0])));
        }
        // The water layers (WaterLayers) are placed below building-fill and road-name.
        if (style.getLayer("building-fill") == null) {
            // building-fill is added before the area layers, which are placed below it by id and
            // need it to exist.
            style.addLayer(new org.maplibre.android.style.layers.FillLayer("building-fill", "buildings")
                    .withProperties(PropertyFactory.fillColor("#d9d0c9")));
        }
        // The region's areas (MapStyleUpdater fills public-map-areas; NavigationHelper filters them).
        if (style.getLayer("map-area-line") == null) {
            // Both area layers go below building-fill, so buildings draw above the areas.
            style.addLayerBelow(new org.maplibre.android.style.layers.FillLayer("map-area-fill", "public-map-areas"), "building-fill");
            style.addLayerBelow(new LineLayer("map-area-line", "public-map-areas"), "building-fill");
        }
        if (style.getLayer("road-line") == null) {
            style.addLayer(new LineLayer("road-line", "roads").withProperties(
                    PropertyFactory.lineColor("#ffffff"), PropertyFactory.lineWidth(4f)));
        }
        if (style.getLayer("road-name") == null) {
            style.addLayer(new SymbolLayer("road-name", "roads"));
        }
        if (style.getLayer("route-line") == null) {
            style.addLayer(new LineLayer("route-line", "route").withProperties(
                    PropertyFactory.lineColor("#2f7cf6"), PropertyFactory.lineWidth(6f),
                    PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round")));
        }
        if (style.getLayer("draft-line") == null) {
            style.addLayer(new LineLayer("draft-line", "draft").withProperties(
                    PropertyFactory.lineColor("#e23b3b"), PropertyFactory.lineWidth(3f)));
        }
        if (style.getLayer("poi-dot") == null) {
            style.addLayer(new CircleLayer("poi-dot", "pois").withProperties(
                    PropertyFactory.circleColor("#ef6c00"), PropertyFactory.circleRadius(4f)));
        }
        if (style.getLayer("navigation-arrow") == null) {
            style.addLayer(new CircleLayer("navigation-arrow", "navigation").withProperties(
                    PropertyFactory.circleColor("#2f7cf6"), PropertyFactory.circleRadius(8f),
                    PropertyFactory.circleStrokeColor("#ffffff"), PropertyFactory.circleStrokeWidth(3f)));
        }
        // Without a map the overlay gets zoom 0.
        if (overlay != null) overlay.onZoomChanged(mapLibreMap == null ? 0 : mapLibreMap.getCameraPosition().zoom);
        // A route kept from before the style loaded (restored from the cache) is drawn into it.
        refreshMapOverlays2();
        // The bump makes every version taken for an older style fail isStyleCurrent.
        requestCounter.incrementAndGet();
        // The old frame listener is removed before the new one is bound to this style.
        if (dataSource != null && mapView != null) mapView.removeOnDidFinishRenderingFrameListener(dataSource);
        dataSource = new RenderFinishListener(this, style);
        if (mapView != null) mapView.addOnDidFinishRenderingFrameListener(dataSource);
        // The first style of this view: the map is shown, the host hears of it.
        if (!mapShown && containerLayout != null) {
            // The first style shown on this view triggers the host notice once; onDestroyView
            // resets mapShown for the next view.
            mapShown = true;
            containerLayout.post(new ViewRefreshTask(this, containerLayout, true, 1));
        }
    }

    /** Reloads the road, POI and building layers from the offline database. */
    public void refreshRoadLayers() {
        Style style = mapLibreMap == null ? null : mapLibreMap.getStyle();
        // Only in offline mode, with a style and a database.
        if (style == null || mapDatabase == null || !mapConfig.isOfflineMapEnabled()) return;
        // The task gets the current requestCounter value, the style, two empty maps and the screen
        // density.
        routeExecutor.execute(new MapItemBuilder(this, requestCounter.get(), mapDatabase, style,
                new HashMap<>(), new HashMap<>(), getResources().getDisplayMetrics().density));
    }

    public void submitGeoJson(String sourceId, String json, boolean force) {
        Style style = mapLibreMap == null ? null : mapLibreMap.getStyle();
        if (style == null) return;
        org.maplibre.android.style.sources.Source source = style.getSource(sourceId);
        // An absent source is created with the JSON. A GeoJSON source gets its data replaced. Any
        // other kind of source is left as it is.
        if (source == null) style.addSource(new GeoJsonSource(sourceId, json));
        // The main map's "buildings" is the overlay's custom geometry source: the overlay fills it.
        else if (source instanceof GeoJsonSource) ((GeoJsonSource) source).setGeoJson(json);
    }

    public void updateSource(String sourceId, List features) {
        // Every element must be a Feature; the list is cast as a whole.
        submitGeoJson(sourceId, FeatureCollection.fromFeatures((List<Feature>) features).toJson(), false);
    }

    /** Sets a source's GeoJSON, as submitGeoJson (LayerLoadTask refreshes the POIs with it). */
    public void updateSourceHighlight(String sourceId, String json, boolean force) {
        submitGeoJson(sourceId, json, force);
    }

    /** Draws the feature with the given id of a source enlarged, or clears that highlight. */
    public void highlightFeature(String sourceId, String selectedId, boolean selected) {
        Style style = mapLibreMap == null ? null : mapLibreMap.getStyle();
        if (style == null || style.getSource(sourceId) == null) return;
        // The highlight is a red circle layer named after the source with "-selected", created
        // once per style.
        String layerId = sourceId + "-selected";
        CircleLayer layer = (CircleLayer) style.getLayer(layerId);
        if (layer == null) {
            layer = new CircleLayer(layerId, sourceId);
            layer.setProperties(PropertyFactory.circleRadius(7f), PropertyFactory.circleColor("#d32f2f"));
            style.addLayer(layer);
        }
        org.maplibre.android.style.expressions.Expression none = org.maplibre.android.style.expressions.Expression.literal(false);
        if (!selected || selectedId == null) {
            // The literal false filter shows no feature.
            layer.setFilter(none);
            return;
        }
        Object id;
        try {
            // Numeric ids become Long to match the numeric "id" property: "42" becomes 42L, while
            // "a1" stays a string.
            id = Long.parseLong(selectedId);
        } catch (NumberFormatException e) {
            id = selectedId;
        }
        layer.setFilter(org.maplibre.android.style.expressions.Expression.eq(
                org.maplibre.android.style.expressions.Expression.get("id"),
                org.maplibre.android.style.expressions.Expression.literal(id)));
    }

    public void addOverlay(FeatureIndex index) {
        // Both the overlay and the index are needed; the update is planned and applied in one
        // step.
        if (featureFactory != null && index != null) featureFactory.applyUpdate(featureFactory.planUpdate(index));
    }

    public void updatePoiLabels(Style style, List pois) {
        GeoJsonSource source = (GeoJsonSource) style.getSourceAs("pois");
        // A missing "pois" source is skipped.
        if (source != null) source.setGeoJson(buildPoiFeatures(pois));
    }

    public void updateBuildingLayers(Style style, List buildings) {
        // Only a GeoJSON "buildings" (the collection page's map) takes the list; the main map's
        // custom geometry source is filled by its overlay.
        org.maplibre.android.style.sources.Source source = style.getSource("buildings");
        if (source instanceof GeoJsonSource) {
            ((GeoJsonSource) source).setGeoJson(buildBuildingFeatureCollection(buildings, buildingLayerRenderer));
        }
    }

    /**
     * The first call adds the source and its dot layer; later calls only replace the data.
     */
    public void refreshRecentCollections(Style style) {
        if (style == null || collectionStore == null || mapDatabase == null) return;
        GeoJsonSource source = (GeoJsonSource) style.getSourceAs("recent-collection");
        FeatureCollection features = collectionStore.buildCaptureFeatures(mapDatabase.queryPois(), mapDatabase.queryBuildings());
        if (source != null) source.setGeoJson(features);
        else {
            style.addSource(new GeoJsonSource("recent-collection", features));
            style.addLayer(new CircleLayer("recent-collection-dot", "recent-collection").withProperties(
                    PropertyFactory.circleColor("#7b1fa2"), PropertyFactory.circleRadius(5f)));
        }
    }

    public void refreshReceiptLayers(Style style) { refreshRecentCollections(style); }

    public void updateWorldData(Style style) {
        if (style != null) PoiStyleRegistry.applyZoomFilters(style, mapLibreMap.getCameraPosition().zoom, isNavigating);
    }

    public void refreshMapOverlays() {
        Style style = mapLibreMap == null ? null : mapLibreMap.getStyle();
        if (style == null) return;
        // The road layers reload asynchronously, while the collections and routes are drawn at
        // once.
        refreshRoadLayers();
        refreshRecentCollections(style);
        refreshMapOverlays2();
    }

    /** Redraws the route line(s): the current route, and the others dimmed. */
    public void refreshMapOverlays2() {
        ArrayList<Feature> features = new ArrayList<>();
        // Unselected routes come first, then pendingRoute, and the current route last with
        // selected true.
        for (ZallenoRoute route : waypoints) {
            if (route == currentRoute) continue;
            features.add(routeFeature(route, false));
        }
        if (pendingRoute != null) features.add(routeFeature(pendingRoute, false));
        if (currentRoute != null) features.add(routeFeature(currentRoute, true));
        updateSource("route", features);
    }

    private Feature routeFeature(ZallenoRoute route, boolean selected) {
        ArrayList<Point> points = new ArrayList<>();
        for (ZallenoLatLng p : route.getGeometry()) points.add(toMapLibrePoint(p));
        Feature feature = Feature.fromGeometry(LineString.fromLngLats(points));
        feature.addBooleanProperty("selected", selected);
        return feature;
    }

    public void refreshRouteOverlay() { refreshMapOverlays2(); }

    public void updateRouteLayers() { refreshMapOverlays2(); }

    public void drawRoutePreview(ZallenoRoute route) {
        if (route == null) return;
        // A route is added only once; then the line is drawn, the camera fitted and the panels
        // shown when not navigating.
        if (!waypoints.contains(route)) waypoints.add(route);
        refreshMapOverlays2();
        fitCameraToRoute();
        if (destinationPanel != null && !isNavigating) destinationPanel.setVisibility(View.VISIBLE);
        if (bottomBar != null && !isNavigating) bottomBar.setVisibility(View.VISIBLE);
    }

    public void updateNavigationArrow(ZallenoLatLng position, float heading) {
        Style style = mapLibreMap == null ? null : mapLibreMap.getStyle();
        if (style == null || position == null) return;
        GeoJsonSource source = (GeoJsonSource) style.getSourceAs("navigation");
        if (source == null) return;
        // The arrow is one point carrying a bearing property. The style and bearing are recorded
        // in arrowState.
        Feature feature = Feature.fromGeometry(toMapLibrePoint(position));
        feature.addNumberProperty("bearing", heading);
        source.setGeoJson(FeatureCollection.fromFeature(feature));
        arrowState.target = style;
        arrowState.bearing = heading;
    }

    public void applyCatalog(JSONObject catalog, boolean fromBootstrap) {
        // The catalog is applied before catalogReady is set, so restartRefresh may start loading
        // afterwards.
        applyCategoryCatalog(catalog, fromBootstrap);
        catalogReady = true;
        if (connectionBanner != null) connectionBanner.setVisibility(View.GONE);
    }

    public void applyCategoryCatalog(JSONObject catalog, boolean fromBootstrap) {
        if (catalog == null) return;
        // A missing version reads as the current one. Version 7 again while ready is skipped;
        // before the first catalog, catalogReady is false, so an equal version is still applied.
        long version = catalog.optLong("version", catalogVersion);
        if (version == catalogVersion && catalogReady) return;
        catalogVersion = version;
        buildingLayerRenderer = new PoiStyleRegistry(catalog);
        if (mapLibreMap != null && mapLibreMap.getStyle() != null) refreshRoadLayers();
    }

    public void closeRouteSession() {
        // The route loader is closed and nulled, so a second call does nothing.
        if (cameraListener != null) {
            cameraListener.close();
            cameraListener = null;
        }
    }

    /** Drops the drawn map data (labels, tiles) so it is loaded and drawn again. */
    public void clearCaches() {
        // Label caches are cleared and both counters bumped, tiles are refreshed, layers reload,
        // and the viewport is handed over again.
        pendingLabels.clear();
        buildingImageCache.clear();
        mapStateVersion.incrementAndGet();
        requestCounter.incrementAndGet();
        if (activeRouteSession != null && activeRouteSession.regionLoader != null) {
            activeRouteSession.regionLoader.refreshTiles();
        }
        refreshRoadLayers();
        restartRefresh();
    }

    public void reloadState() {
        // Like clearCaches, but the label caches and tiles are kept.
        mapStateVersion.incrementAndGet();
        requestCounter.incrementAndGet();
        refreshRoadLayers();
        refreshMapOverlays();
    }

    public void release() {
        if (collectionPage != null) {
            // The page is removed, then closed; the collection mode is reset by beforePageSwitch.
            containerLayout.removeView(collectionPage);
            collectionPage.close();
            collectionPage = null;
        }
        if (collectionBackCallback != null) collectionBackCallback.remove();
        collectionBackCallback = null;
        beforePageSwitch();
    }

    /** A collection page closes or gives way to another: the screen's own collection ends. */
    public void beforePageSwitch() {
        setCollectionMode(CollectionMode.NONE);
    }

    /** SDK call: what the next map taps collect; each mode starts with no road points and no route start. */
    public void setCollectionMode(CollectionMode mode) {
        // Each new mode starts empty: collected points, subtitle point and the draft line.
        collectionMode = mode;
        poiList.clear();
        buildPoiSubtitle = null;
        updateSource("draft", Collections.emptyList());
    }

    // ---------------------------------------------------------------- routes

    /** SDK call: plans a route from origin (or the last fix) to destination in the travel mode. */
    public void planRoute(ZallenoLatLng origin, ZallenoLatLng destination, ZallenoNavigationListener listener) {
        // Every public plan starts without auto-start; only navigateTo and startNavigation request
        // it.
        startRouteRequest(origin, destination, null, listener);
    }

    /** Plans a route to destination, via a point when one is given, and keeps it as the preview. */
    public void startRouteRequest(ZallenoLatLng origin, ZallenoLatLng destination, ZallenoLatLng via,
                                  ZallenoNavigationListener listener) {
        planRoute(origin, destination, via, listener, false);
    }

    private ZallenoLatLng routeOrigin(ZallenoLatLng origin) {
        // The origin falls back to the last fix, then destination3, then the configured centre.
        return origin != null ? origin : lastLocation != null ? lastLocation
                : destination3 != null ? destination3 : mapConfig.getInitialCenter();
    }

    private void planRoute(ZallenoLatLng origin, ZallenoLatLng destination, ZallenoLatLng via,
                           ZallenoNavigationListener listener, boolean startWhenReady) {
        ZallenoLatLng start = routeOrigin(origin);
        // With no origin, destination or client, nothing happens and the listener is not called.
        if (start == null || destination == null || mapController == null) return;
        // Without a listener, the screen's navigationListener is used, else the event hub.
        if (listener == null) listener = navigationListener != null ? navigationListener : navigationHub;
        destinationPoint = destination;
        // cancelRouteRequest bumps pendingRequestCount first, so the id read next is the new
        // value: from 4, cancelling gives 5, the new request carries 5, and older ones carry 4 or
        // less.
        cancelRouteRequest();
        travelPreviews.clear();
        int requestId = pendingRequestCount;
        if (travelMode == TravelMode.WALKING) {
            // Walking routes come from a WalkingNavigator session; RouteCallbacks applies them.
            if (activeSession != null) activeSession.close();
            activeSession = new WalkingNavigator(requireContext().getApplicationContext(), mapController);
            activeRequestId = requestId;
            activeSession.listener = new RouteCallbacks(this, activeSession, listener, startWhenReady);
            activeSession.planRoute(new app.geo2.LatLng2(start.getLatitude(), start.getLongitude()),
                    new app.geo2.LatLng2(destination.getLatitude(), destination.getLongitude()));
            return;
        }
        // The driving plan runs on routeExecutor, so driving plans run one at a time.
        routeTask = routeExecutor.submit(new RoutePersistTask(this, mapController, start, destination, initialZoom,
                sortMode, via, null, false, false, startWhenReady, requireContext().getApplicationContext(),
                mapConfig.getServerBaseUrl(), getDatasetId(), currentRoadName, mapDatabase, requestId,
                false, listener, SystemClock.elapsedRealtime()));
    }

    /**
     * Plans the destination in the travel mode the current route is not in, so the route options
     * can offer both; with no route yet, in the current mode. reportErrors shows a failure.
     */
    public void requestRoutePlan(boolean reportErrors) {
        // The same origin fallbacks apply as in planRoute.
        ZallenoLatLng start = routeOrigin(destination3);
        if (start == null || destinationPoint == null || mapController == null) return;
        // With a route, the other travel mode is planned: walking gives driving, driving gives
        // walking. Without a route, the current mode is planned. reportErrors is kept in
        // arrivalNotified2.
        plannedMode = currentRoute == null ? travelMode
                : travelMode == TravelMode.WALKING ? TravelMode.DRIVING : TravelMode.WALKING;
        arrivalNotified2 = reportErrors;
        if (pendingTask != null) pendingTask.cancel(true);
        // A new revision outdates the cancelled task's result.
        pendingTask = backgroundExecutor.submit(new RoutePlanTask(this, plannedMode, start, destinationPoint,
                mapController, ++routePlanRevision, initialZoom, sortMode.name()));
    }

    /** Restores a saved navigation, or (with null) plans the current destination again. */
    public void requestRoute(SavedNavigationState state) {
        // With null, the current destination is planned again through the normal path.
        if (state == null) {
            if (destinationPoint != null) startRouteRequest(destination3, destinationPoint, null, navigationListener);
            return;
        }
        // Pending route requests are dropped before the saved state loads.
        cancelRouteRequest();
        backgroundExecutor.execute(new RouteLoadTask(this, state, requireContext().getApplicationContext(),
                mapConfig.getServerBaseUrl(), getDatasetId(), pendingRequestCount));
    }

    /** A RoutePlanTask result: the route of plannedMode. */
    public void onRouteResult(int revision, ZallenoRoute route, app.route2.RouteResult result) {
        // An outdated revision or a null route is ignored.
        if (revision != routePlanRevision || route == null) return;
        pendingTask = null;
        TravelMode mode = plannedMode == null ? travelMode : plannedMode;
        travelPreviews.put(mode, route);
        // The result becomes the current route only for the current mode and only when not
        // navigating on another route.
        if (mode == travelMode && (currentRoute == null || !isNavigating)) {
            currentRoute = route;
            navigator = new RouteTracker2(route, false);
            waypoints.clear();
            waypoints.add(route);
            drawRoutePreview(route);
            updateDestinationLabel();
        }
        updateRouteOptions();
    }

    public void startRouteWhenReady() {
        // With no route, the start waits for one; otherwise navigation starts now.
        awaitingLocation = currentRoute == null;
        if (!awaitingLocation) onNavigateClicked();
    }

    /** Starts navigation on the current route, or plans one first and starts when it is ready. */
    public void startNavigation(boolean planFirst) {
        // Without a route, planning happens only when asked and a destination exists.
        if (currentRoute == null) {
            if (planFirst && destinationPoint != null) {
                awaitingLocation = true;
                planRoute(destination3, destinationPoint, null, navigationListener, true);
            }
            return;
        }
        onNavigateClicked();
    }

    /** Starts live navigation along currentRoute: walking in-process, driving in the service. */
    public void onNavigateClicked() {
        if (currentRoute == null) return;
        // Cleared so a later route result does not start navigation again.
        awaitingLocation = false;
        if (travelMode == TravelMode.WALKING) {
            startWalkingNavigation();
            return;
        }
        NavigationForegroundService service = foregroundService;
        // Driving guidance needs the bound service; without it a short message is shown.
        if (service == null) {
            showStatusMessage(localize("导航服务尚未连接，请稍后重试"), false);
            return;
        }
        // Without a fix, the route's first point is the start, and the sample has NaN accuracy,
        // speed and bearing.
        ZallenoLatLng start = lastLocation != null ? lastLocation : currentRoute.getGeometry().get(0);
        ZallenoLocationSample sample = lastSample != null ? lastSample
                : new ZallenoLocationSample(start, Float.NaN, Float.NaN, Float.NaN, System.currentTimeMillis());
        try {
            // Journey, reroute network, voice and start happen in order; any RuntimeException
            // shows its message and leaves navigation off.
            service.startJourney(mapConfig.getServerBaseUrl(), getDatasetId(), currentRoute, destinationPoint,
                    currentRoadName, sample, new app.input.CallbackDispatcher(0,
                            new cn.zalleno.mapsdk.internal.LocalRecordStore(mapController)));
            // The offline reroute network: OfflineRouteCalculator becomes the navigator's route provider.
            service.prepareRoute(mapConfig.getServerBaseUrl(), getDatasetId(), currentRoute, currentRoadName,
                    "TIME", null, mapController.publication);
            service.setGuidanceEnabled(guidanceController == null || guidanceController.enabled);
            service.requestStart();
        } catch (RuntimeException e) {
            showStatusMessage(e.getMessage(), false);
            return;
        }
        // The flags are set only after the service accepted every step.
        serviceBound2 = true;
        isNavigating = true;
        setNavigationActive(true);
    }

    public void startWalkingNavigation() {
        if (currentRoute == null) return;
        // No walking plan yet (none asked for, or still on its way): plan one that starts when ready.
        if (activeSession == null || activeSession.plan == null) {
            planRoute(destination3, destinationPoint, null, navigationListener, true);
            return;
        }
        // The guiding session is the planning one, so deviceFixes forwards device fixes to it.
        guidanceSession = activeSession;
        activeSession.startNavigation(false);
        isNavigating = true;
        setNavigationActive(true);
    }

    public void setNavigationActive(boolean active) {
        navigationStarted = active;
        setNavigationMode(active);
        // Each toggle bumps configVersion, outdating the corridor task of the previous toggle.
        // Stopping removes the loop, drops the corridor and clears the loader filter.
        ++configVersion;
        if (active) {
            // The corridor of the route filters the map data while navigating.
            backgroundExecutor.execute(new RouteGeometryTask(this, currentRoute, configVersion));
            startNavigationLoop();
        } else {
            if (navigationLoop != null) uiHandler.removeCallbacks(navigationLoop);
            mapTileProvider = null;
            if (activeRouteSession != null) activeRouteSession.setFilter(null);
        }
    }

    public void setNavigationMode(boolean navigating) {
        // The panels update first, then guidance, then the camera follows.
        updateNavigationState(navigating);
        setGuidanceActive(navigating);
        if (navigating) startFollowing(flatCamera);
    }

    /** In-app guidance on or off; the voice switch itself (guidanceController.enabled) is kept. */
    public void setGuidanceActive(boolean active) {
        guidanceActive = active;
        // Voice is reset on stop; the voice switch itself is kept.
        if (!active && guidanceController != null) guidanceController.resetForNewRoute();
    }

    private void startNavigationLoop() {
        // Any running loop is removed before the new one is posted.
        if (navigationLoop != null) uiHandler.removeCallbacks(navigationLoop);
        navigationLoop = new NavigationTicker(this, 2);
        uiHandler.post(navigationLoop);
    }

    /** Switches the travel mode; a route already planned in that mode is shown at once. */
    public void setTravelMode(TravelMode mode) {
        // The same mode or navigation is a no-op. The current route is stored under the old mode,
        // then the new mode's preview is shown, or a plan starts.
        if (travelMode == mode || isNavigating) return;
        if (currentRoute != null) travelPreviews.put(travelMode, currentRoute);
        travelMode = mode;
        routeModes.updateSelection(mode == TravelMode.WALKING, isNightMode());
        ZallenoRoute preview = travelPreviews.get(mode);
        if (preview != null) {
            currentRoute = preview;
            navigator = new RouteTracker2(preview, false);
            waypoints.clear();
            waypoints.add(preview);
            drawRoutePreview(preview);
            updateRouteOptions();
        } else if (destinationPoint != null) {
            currentRoute = null;
            startRouteRequest(destination3, destinationPoint, null, navigationListener);
        }
    }

    /**
     * Downloads the map along route in the background (persist) or only counts what is cached,
     * through a session of its own; RouteDownloadTask reports the result.
     */
    public void loadRoute(ZallenoRoute route, boolean persist) {
        if (route == null || mapController == null) return;
        // The previous download is cancelled and a new id taken.
        if (mapDownloadTask != null) mapDownloadTask.cancel(true);
        int requestId = ++cancelCount;
        Context appContext = requireContext().getApplicationContext();
        String server = mapConfig.getServerBaseUrl();
        String dataset = getDatasetId();
        String publication = mapController.publication;
        // A route restored before bootstrap named the publication has nothing to fetch or count against yet.
        if (publication == null) return;
        try {
            offline.OfflineRouteCache cache = new offline.OfflineRouteCache(appContext, server, dataset, publication, route, 3);
            MapServiceClient session = new MapServiceClient(server, dataset,
                    app.maps.core.BaseSingleton.createTokenProvider(appContext, server, dataset), null);
            session.setPublication(publication);
            app.navigation4.RouteCacheEntry entry = new app.navigation4.RouteCacheEntry(route, server, dataset,
                    publication, currentRoadName, System.currentTimeMillis());
            // downloading follows persist, so a count alone leaves it false.
            downloading = persist;
            mapDownloadTask = app.navigation4.TrafficExecutors.EXECUTOR.submit(new RouteCalculationRunnable(this,
                    persist, cache, session, requestId, route, appContext, entry));
        } catch (java.security.NoSuchAlgorithmException e) {
            showCacheStatus(e.getMessage());
        }
    }

    public void handleProgress(ZallenoNavigationProgress progress) {
        lastProgress = progress;
    }

    public void updateNavigationProgress(ZallenoNavigationListener listener, ZallenoNavigationProgress progress) {
        // Null progress is ignored. Arrival is handled once per route, guarded by arrivalNotified.
        if (progress == null) return;
        lastProgress = progress;
        if (maneuverSubtitle != null) maneuverSubtitle.setText(progress.getInstruction());
        updateRouteSummary(progress.getRemainingMeters(), progress.getRemainingSeconds());
        if (distanceText != null) distanceText.setText(formatDistanceMeters(progress.getDistanceToManeuverMeters()));
        if (listener != null) listener.onProgress(progress);
        if (progress.hasArrived() && !arrivalNotified) onArrived();
    }

    public void updateRoute(ZallenoRoute route, boolean redraw) {
        if (route == null) return;
        // The route is kept; the redraw is optional.
        currentRoute = route;
        if (redraw) refreshMapOverlays2();
    }

    /** Arrival: told once; the navigation ends a few seconds later (TaskRunnable kind 5). */
    public void onArrived() {
        // The flag is set first so repeated progress does not report arrival again; the end is
        // posted 3 s later.
        arrivalNotified = true;
        String message = localize("已到达目的地");
        showStatusMessage(message, false);
        if (navigationListener != null) navigationListener.onArrival();
        uiHandler.postDelayed(new TaskRunnable(this, currentRoute, message, 5), 3000L);
    }

    /** The navigation service changed: adopt its route while it navigates, show its progress. */
    public void onServiceUpdate(NavigationForegroundService service) {
        // Ignored without a view.
        if (service == null || containerLayout == null) return;
        if (!service.navigating) {
            // Only a navigation this screen started, and not one still launching, ends here; the
            // route stays as a preview.
            if (serviceBound2 && !service.launching) {
                // The service finished (arrival or stop): the route stays as a preview.
                serviceBound2 = false;
                isNavigating = false;
                setNavigationActive(false);
            }
            return;
        }
        // The service route is adopted when this screen was not bound yet or the route changed.
        if (service.activeRoute != null && (!serviceBound2 || currentRoute != service.activeRoute)) {
            currentRoute = service.activeRoute;
            destinationPoint = service.destination;
            currentRoadName = service.region;
            navigator = new RouteTracker2(currentRoute, true);
            waypoints.clear();
            waypoints.add(currentRoute);
            refreshMapOverlays2();
            updateDestinationLabel();
            serviceBound2 = true;
            isNavigating = true;
            setNavigationActive(true);
        }
        ZallenoNavigationProgress progress = service.getCurrentProgress();
        if (progress == null) return;
        ZallenoLatLng position = progress.getLocation();
        if (position != null) {
            lastLocation = position;
            destinationLatLng = position;
            // The heading is taken from the route, not from a sensor; zero heading and speed are
            // passed in.
            double heading = snapBearingToRoute(position, 0f, 0f, true);
            // Without a fix, the accuracy is NaN.
            lastSample = new ZallenoLocationSample(position, service.locationProvider.lastFix == null ? Float.NaN : (float) service.locationProvider.lastFix.accuracy, Float.NaN,
                    (float) heading, System.currentTimeMillis());
            cameraFocusHelper.update(lastSample, position, heading, currentRoute, SystemClock.uptimeMillis());
        }
        updateNavigationProgress(navigationListener, progress);
    }

    public void syncBackgroundState() {
        // Live updates stay on only while resumed and navigating.
        if (foregroundService != null) foregroundService.setLiveUpdates(!paused && isNavigating);
    }

    public void stopStartLeg() {
        // The pending route and alerts are dropped, and the lines redrawn without them.
        pendingRoute = null;
        alertController = null;
        refreshMapOverlays2();
    }

    /** Stops live guidance but keeps the route. */
    public void stopNavigation2() {
        // The flags change first, then the service and walking guidance stop.
        isNavigating = false;
        setNavigationActive(false);
        if (serviceBound2 && foregroundService != null) foregroundService.stopNavigation();
        serviceBound2 = false;
        if (guidanceSession != null) guidanceSession.stopNavigation();
        guidanceSession = null;
    }

    /** Stops guidance and drops the route. */
    public void stopNavigation() {
        stopNavigation2();
        resetNavigationState();
    }

    public void resetNavigation() {
        // Beyond stopping, the destination, name, area bounds and panels are cleared.
        stopNavigation();
        destinationPoint = null;
        currentRoadName = null;
        cameraBounds = null;
        // The selected area's highlight and label go with the rest of the selection.
        Style style = mapLibreMap == null ? null : mapLibreMap.getStyle();
        if (style != null && style.getSource("selected-map-area") != null) {
            // The area highlight is cleared with empty values at the current zoom.
            defaultPoiType.showSelectedArea(style, null, null, null, "", mapLibreMap.getZoom());
        }
        if (buildingLayer != null) buildingLayer.setSelectedArea(null);
        if (destinationPanel != null) destinationPanel.setVisibility(View.GONE);
        if (bottomBar != null) bottomBar.setVisibility(View.GONE);
    }

    public void resetNavigationState() {
        // Pending route requests are cancelled, and bumping routePlanRevision outdates
        // RoutePlanTask results.
        cancelRouteRequest();
        ++routePlanRevision;
        if (pendingTask != null) pendingTask.cancel(true);
        pendingTask = null;
        currentRoute = null;
        pendingRoute = null;
        lastProgress = null;
        navigator = null;
        waypoints.clear();
        cacheByMode.clear();
        awaitingLocation = false;
        cancelRequested = false;
        arrivalNotified = false;
        refreshMapOverlays2();
        updateRouteOptions();
        updateBackCallback();
    }

    /** Cancels a map download still running, so at most one map task runs (RouteTask 4). */
    public void cancelRouteFuture() {
        // Unlike cancelPending, the id, field and flag are left unchanged.
        if (mapDownloadTask != null) mapDownloadTask.cancel(true);
    }

    /** Drops the route requests on their way: their results no longer match pendingRequestCount. */
    public void cancelRouteRequest() {
        // The bump outdates route results on their way.
        ++pendingRequestCount;
        if (routeTask != null) routeTask.cancel(true);
        routeTask = null;
    }

    public void cancelPending() {
        // The id is bumped, the download cancelled and nulled, and downloading cleared.
        ++cancelCount;
        if (mapDownloadTask != null) mapDownloadTask.cancel(true);
        mapDownloadTask = null;
        downloading = false;
    }

    public void cancelAll() {
        // Route requests, downloads and the search are cancelled together.
        cancelRouteRequest();
        cancelPending();
        if (searchTask != null) searchTask.cancel();
        searchTask = null;
    }

    /**
     * The offline check of the current route: OfflineRouteTask kind 0 counts what is cached and
     * RouteDialogUpdater fills in the message and the positive button.
     */
    public void showOfflineCheckDialog() {
        ZallenoRoute route = currentRoute;
        // Without a route or when detached, no dialog is shown.
        if (route == null || !isAdded()) return;
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(localize("离线导航检查"))
                .setMessage(localize("正在检查…"))
                .setPositiveButton(localize("开始导航"), null)
                .setNeutralButton(localize(downloading ? "暂停下载" : "重新检查"), null)
                .setNegativeButton(localize("返回"), null)
                .create();
        // Buttons exist only after show(), so they are configured afterwards. The start button
        // stays disabled until the check ends, and setting the neutral listener directly keeps the
        // dialog open when it is tapped.
        dialog.show();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(android.content.DialogInterface.BUTTON_NEUTRAL)
                .setOnClickListener(new app.examples.menu.ClickActionHandler(this, 3, dialog));
        // OfflineRouteTask kind 0 runs on backgroundExecutor for the captured route.
        backgroundExecutor.execute(new OfflineRouteTask(this, requireContext().getApplicationContext(),
                mapConfig.getServerBaseUrl(), getDatasetId(), route, dialog, 0));
    }
}
