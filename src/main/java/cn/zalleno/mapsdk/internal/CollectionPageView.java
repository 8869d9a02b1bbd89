/*
 * Runs one map-collection page as a FrameLayout: a MapLibre map with overlay sources, a bottom
 * sheet of attribute fields and a mode dock, all built in the constructor for one MapLayerType
 * (POI, BUILDING, ROAD or PLAN). State lives in public fields that numbered listener and task
 * objects read and change, and each change ends in redrawOverlays, updateControls and
 * scheduleRedraw. Map taps arrive through onMapTap, GPS fixes through onLocationUpdate, and in
 * road mode a bound RoadRecordingService feeds onServiceUpdate. A per-layer JSON draft is restored
 * at creation and written by saveDraftSnapshot; submit hands pendingSubmission to an executor
 * task, and close releases map, service and executors.
 */
package cn.zalleno.mapsdk.internal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.TextUtils;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.examples.menu.ValueSupplier;
import app.examples.menu.MultiTextWatcher;
import app.examples.menu.ClickActionHandler;
import app.navigation2.ViewAction;
import app.map.MapReadyCallback;
import app.location.LocationClient;
import app.offline2.DispatchRunnable;
import app.navigation2.BridgeCallback;
import app.navigation2.NavigationFragment;
import app.compat.AndroidCompatHelpers;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.Point;
import org.maplibre.geojson.Polygon;
import app.navigation2.RouteMath;

/**
 * Final FrameLayout whose fields are public so that the helper listener, runnable and callback
 * classes built with a reference to this page can read and change its state directly. Most of
 * those helpers take an int that picks their action, so one helper class serves several buttons or
 * tasks.
 */
public final class CollectionPageView extends FrameLayout {
    // Keys of the draft JSON written by buildDraftJson and read by restoreDraft.
    private static final String DK_SHEET_EXPANDED = "sheetExpanded";
    private static final String DK_LOCAL_PHOTOS = "localPhotos";
    private static final String DK_REQUEST_ID = "requestId";
    private static final String DK_NAME = "name";
    private static final String DK_NAMES = "names";
    private static final String DK_DEFAULT_LANGUAGE = "defaultLanguage";
    private static final String DK_INPUT_LANGUAGE = "inputLanguage";
    private static final String DK_BUILDING_DRAW_MODE = "buildingDrawMode";
    private static final String DK_DRAWING_BUILDING = "drawingBuilding";
    private static final String DK_PUBLIC_ACCESS_CONFIRMED = "publicAccessConfirmed";
    private static final String DK_TRAVEL_MODE = "travelMode";
    private static final String DK_UPLOAD_SERVER = "uploadServer";
    private static final String DK_PROVENANCE = "provenance";
    private static final String DK_ONE_WAY = "oneWay";
    private static final String DK_ISOLATED = "isolated";
    private static final String DK_SPEED_KPH = "speedKph";
    private static final String DK_LEVELS = "levels";
    private static final String DK_CONFIDENTIAL = "confidential";
    private static final String DK_SELECTED_CATEGORY = "selectedCategory";
    private static final String DK_MANUALLY_ADJUSTED = "manuallyAdjusted";
    private static final String DK_CONFIRMED = "confirmed";
    private static final String DK_RECORDING_GROUP_ID = "recordingGroupId";
    private static final String DK_RECORDING_SEGMENT = "recordingSegment";
    private static final String DK_RECORDING_GAP_SECONDS = "recordingGapSeconds";
    /**
     * buildDraftJson writes review or recording under this key, so a draft saved in the middle of
     * a recording is restored with review set and opens as a finished track rather than as a live
     * recording.
     */
    private static final String DK_REVIEW = "review";
    private static final String DK_POINTS = "points";
    private static final String DK_FIXES = "fixes";
    private static final String DK_SAMPLES = "samples";
    private static final String DK_PENDING_SUBMISSION = "pendingSubmission";
    private static final String DK_PICKED = "picked";

    /**
     * Stays null until the recording service is connected; onPrimaryAction refuses to start a road
     * recording while it is null, and most readers check it before use.
     */
    public RoadRecordingService recordingService;
    public String recordingGroupId;
    public boolean sheetExpanded;
    /**
     * Seconds missing before the current recording segment, read from the draft or from the
     * service's recording JSON; when greater than zero restoreDraft appends the segment number and
     * the gap to the status text.
     */
    public long recordingGapSeconds;
    /**
     * Fallback category returned by selectedCategory when the spinner position has no entry in
     * categoryValues, for example while only the loading placeholder is shown; setTravelMode and
     * restoreDraft set it.
     */
    public String lastCategory;
    /**
     * Latest accepted position of the device; set by onLocationUpdate for fixes no worse than 100
     * m and by onServiceUpdate from the service's last sample, and drawn by redrawLiveLocation.
     */
    public ZallenoLatLng liveLocation;
    /**
     * The chosen collection point. In building outline mode it mirrors the first outline node;
     * restoreDraft may set it to the centre of an old outline; null means nothing has been picked
     * yet.
     */
    public ZallenoLatLng pickedLatLng;
    public ZallenoLocationSample lastRecordedSample;
    /**
     * Set when the user places the point by tapping or drawing; while it is true incoming GPS
     * fixes no longer replace pickedLatLng automatically.
     */
    public boolean manuallyAdjusted;
    public boolean pickConfirmed;
    /**
     * True once the user has confirmed the picked location; POI and building saving through submit
     * requires it unless a pendingSubmission already exists.
     */
    public boolean confirmed;
    public boolean recording;
    public boolean review;
    public boolean saving;
    /**
     * SystemClock.uptimeMillis of the last camera move made by followSample; moves closer than 450
     * ms apart are skipped, and setting it to 0 lets the next call move at once.
     */
    public long lastCameraUpdate;
    public boolean mapReady;
    public boolean destroyed;
    public boolean mapResumed;
    public boolean initialCameraSet;
    public boolean verifying;
    public boolean exitRequested;
    public ZallenoLocationSample lastLocationSample;
    /**
     * Guards scheduleRedraw so that while it is true further calls post nothing and a burst of
     * changes posts redrawTask only once.
     */
    public boolean redrawScheduled;
    /**
     * Most recent fix rejected because its accuracy was worse than 100 m; startLocating shows its
     * accuracy and moves the camera to it while waiting for a better fix.
     */
    public ZallenoLocationSample pendingLocation;
    /**
     * True while a locate request waits for a usable fix; onLocationUpdate then calls
     * startLocating, and a map tap clears it so a late fix cannot override the tap.
     */
    public boolean awaitingFix;
    public boolean drawingBuilding;
    /**
     * The replaceSelection argument of the last startLocating call that had to wait, passed back
     * in when the awaited fix arrives.
     */
    public boolean pendingExpand;
    /**
     * When true saveDraftSnapshot writes nothing, leaving the draft file as it is.
     */
    public boolean draftPaused;
    public MapLibreMap mapLibreMap;
    public CollectionPageView2 overlayPage;
    public boolean categoriesLoading;
    public BuildingInspectionLayer buildingInspector;
    public AlertDialog loginDialog;
    public PoiEditorController poiSheet;
    /**
     * A built submission waiting to be stored or uploaded; while non-null most editing is locked
     * and the main action retries submit instead of building a new one.
     */
    public JSONObject pendingSubmission;
    public long lastEventTime;
    /**
     * Incremented by every setLocation call and handed to the lookup task with the location it
     * asked about.
     */
    public int searchSeq;
    public boolean recordingStarted;
    public JSONArray categoryNames;
    public int dragStartY;
    public int dragLastY;
    public Dialog categoryDialog;
    public int dragStartOffset;
    public String travelMode = "driving";
    /**
     * Dialogs registered here are dismissed together in close.
     */
    public final ArrayList<Dialog> dialogs = new ArrayList<>();
    /**
     * NaN means no previous value: followSample then takes the bearing from the camera and the
     * zoom from its own target without easing.
     */
    public double lastBearing = Double.NaN;
    public double lastZoom = Double.NaN;
    /**
     * Main-thread handler; it runs the delayed redrawTask, and close removes all its pending
     * callbacks.
     */
    public final Handler handler;
    /**
     * Two single-thread executors, so tasks on each run one at a time in submission order;
     * ioExecutor carries submit, category loading and place lookups, backgroundExecutor carries
     * local saves, data refresh and the photo view's work. Both are shut down in close.
     */
    public final ExecutorService ioExecutor;
    public final ExecutorService backgroundExecutor;
    /**
     * Shared point list whose meaning depends on the layer: building outline nodes, PLAN route
     * points in tap order, or the road track points.
     */
    public final ArrayList<ZallenoLatLng> outlinePoints;
    public final PointPicker pointPicker = new PointPicker();
    /**
     * Raw GPS samples of the road track, kept apart from outlinePoints because only some samples
     * become track points.
     */
    public final ArrayList<ZallenoLocationSample> samples;
    /**
     * Not final because restoreDraft replaces the whole list; in point picking it holds the single
     * location sample that produced pickedLatLng.
     */
    public ArrayList<ZallenoLocationSample> fixes;
    /**
     * Category values indexed by spinner position; selectedCategory maps the selected position
     * into this list.
     */
    public final ArrayList<String> categoryValues;
    public final ArrayList categoryFilters;
    public PoiStyleRegistry styleRegistry;
    public final CacheHolder cacheHolder;
    public final app.navigation2.NavServiceConnection recordingConnection;
    public String requestId;
    public int recordingSegment;
    public String drawMode;
    public final ViewAction redrawTask;
    public final MapLayerType layerType;
    public final String uploadServer;
    public final MarkerInterface collectionController;
    public boolean satelliteMode;
    public final FileDraftStore draftStore;
    public final app.map2.PlainMapView mapView;
    public final LabelOverlayView poiLayer;
    public final FrameLayout contentFrame;
    public final TextView titleView;
    public LinearLayout sheetContainer;
    public Button drivingButton;
    public Button walkingButton;
    public final EditText nameInput;
    public final LanguageNameInputView nameField;
    public final SelectSpinner categorySpinner;
    public PhotoCollectionView photoView;
    public final CheckBox oneWayBox;
    public final CheckBox isolatedBox;
    public final CheckBox confidentialBox;
    public final EditText speedInput;
    public final EditText levelsInput;
    public final TextView statusText;
    public final LinearLayout actionRow;
    public final Button primaryAction;
    public final Button mainAction;
    public final app.navigation2.UiUpdateTask layoutUpdater;
    public final PanelScrollView scrollView;
    public final LinearLayout sheetHandle;
    public final LinearLayout sheetBody;
    public LinearLayout pointPeek;
    public TextView pickedTitle;
    public TextView pickedCoords;
    public Button confirmButton;
    public LinearLayout recordingControls;
    public Button recordedButton;
    public Button uploadButton;
    public CheckBox publicAccessBox;
    public SlideUnlockView unlockSlider;
    public LinearLayout modeDock;
    public TabItemView myTab;
    public final View scrimView;
    public final app.navigation2.TaskRunnable attributionUpdater;
    public final Button layersButton;
    public boolean sheetVisible;
    public TextView selectionCountText;
    public LocationClient locationTracker;
    public boolean serviceBound;
    public boolean mapStarted;
    /** The window insets at the top, left and bottom (MapTaskHandler), in px. */
    public int pendingCount, pendingSlot, pendingBottom;

    /**
     * Builds the whole page for one layer: map view, header, sheet with layer-specific fields,
     * action rows, optional point peek, road recording controls, mode dock, attribution, layers
     * button and building toolbar. It then restores the draft, sets visibility, attaches
     * listeners, starts the map lifecycle and, for roads, binds the recording service. Views that
     * a layer does not use are still created where fields are final, so later code can read them
     * without null checks.
     */
    public CollectionPageView(ScopedContext context, MapLayerType mapLayer, String serverPath, ZallenoLatLng userLocation,
            BridgeCallback controller) {
        super(context);
        // The handler is bound to the main looper so that delayed work such as redrawTask runs on
        // the UI thread even if posted from elsewhere.
        handler = new Handler(Looper.getMainLooper());
        ioExecutor = Executors.newSingleThreadExecutor();
        backgroundExecutor = Executors.newSingleThreadExecutor();
        outlinePoints = new ArrayList<>();
        samples = new ArrayList<>();
        fixes = new ArrayList<>();
        categoryValues = new ArrayList<>();
        categoryFilters = new ArrayList<>();
        styleRegistry = new PoiStyleRegistry(null);
        cacheHolder = new CacheHolder(this);
        recordingConnection = new app.navigation2.NavServiceConnection(2, this);
        // A fresh id for a new collection; restoreDraft replaces it with the draft's id and
        // onServiceUpdate with the id of a recording it adopts.
        requestId = UUID.randomUUID().toString();
        recordingSegment = 1;
        drawMode = "POINT";
        redrawTask = new ViewAction(this, 1);
        CollectionSession.init(context);
        layerType = mapLayer;
        uploadServer = serverPath;
        collectionController = controller;
        setTag("zx-collection-page");
        satelliteMode = false;
        setBackgroundColor(-853764);
        // A clickable root consumes touches that no child handles, so taps on empty areas of this
        // page do not reach views beneath it.
        setClickable(true);
        setElevation(dp(30));
        // One draft file per layer under the app files directory, named from the enum constant, so
        // MapLayerType.ROAD uses collection-ROAD.json and switching layers never overwrites
        // another layer's draft.
        draftStore = new FileDraftStore(new File(context.getFilesDir(), "collection-" + mapLayer.name() + ".json"));
        mapView = new app.map2.PlainMapView(context, true);
        // MapView needs onCreate before onStart and onResume, which the constructor calls near its
        // end.
        mapView.onCreate(null);
        addView(mapView, new FrameLayout.LayoutParams(-1, -1));
        poiLayer = new LabelOverlayView(context);
        addView(poiLayer, new FrameLayout.LayoutParams(-1, -1));
        View overlayBackground = new View(context);
        overlayBackground.setBackgroundColor(-1);
        // This white strip starts zero pixels tall at the top; its params and view are handed to
        // the window-insets listener installed just below.
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(-1, 0, 48);
        addView(overlayBackground, overlayParams);
        contentFrame = new FrameLayout(context);
        addView(contentFrame, new FrameLayout.LayoutParams(-1, -1));
        setOnApplyWindowInsetsListener(new MapTaskHandler(this, overlayParams, overlayBackground, 0));
        // Posted so the action runs on the main thread after construction has returned.
        post(new ViewAction(this, 5));

        LinearLayout mapHeader = new LinearLayout(context);
        mapHeader.setGravity(16);
        mapHeader.setPadding(dp(12), 0, dp(16), 0);
        mapHeader.setBackgroundColor(-1);
        ImageButton back = new ImageButton(context);
        back.setImageDrawable(MapUtils.createIcon(context, "left", -14404021, 22));
        back.setContentDescription(localize("\u8fd4\u56de"));
        back.setPadding(dp(12), dp(12), dp(12), dp(12));
        GradientDrawable backBackground = roundedBackground(-854535, 18);
        back.setBackground(new RippleDrawable(ColorStateList.valueOf(405091914), new InsetDrawable(backBackground, dp(4)), null));
        back.setOnClickListener(new ActionClickListener(this, 8));
        back.setTag("collection-back");
        mapHeader.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        titleView = new TextView(context);
        // Only the PLAN layer gets its own header title; every other layer shares one, which
        // dismissOverlay also restores.
        titleView.setText(localize(mapLayer == MapLayerType.PLAN ? "\u9010\u70b9\u89c4\u5212" : "\u5730\u56fe\u91c7\u96c6"));
        titleView.setTextSize(18.0F);
        titleView.setTypeface(Typeface.create("sans-serif-medium", 0));
        titleView.setTextColor(-14338486);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        AndroidCompatHelpers.setAutoSizeTextTypeUniform(titleView, 13, 18);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
        titleParams.leftMargin = dp(8);
        mapHeader.addView(titleView, titleParams);
        FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(-1, dp(56));
        headerParams.gravity = 48;
        contentFrame.addView(mapHeader, headerParams);

        LinearLayout collectionPanel = new LinearLayout(context);
        sheetContainer = collectionPanel;
        collectionPanel.setOrientation(1);
        collectionPanel.setPadding(dp(16), dp(4), dp(16), dp(4));
        collectionPanel.setBackgroundColor(-1);

        TextView sheetTitle = new TextView(context);
        // The sheet title has one text per layer, with PLAN taking the final branch.
        sheetTitle.setText(localize(mapLayer == MapLayerType.POI ? "\u5730\u70b9\u4fe1\u606f"
                : mapLayer == MapLayerType.ROAD ? "\u9053\u8def\u4fe1\u606f"
                : mapLayer == MapLayerType.BUILDING ? "\u5efa\u7b51\u4fe1\u606f" : "\u89c4\u5212\u7ebf\u8def"));
        sheetTitle.setGravity(16);
        sheetTitle.setTextSize(15.0F);
        sheetTitle.setTypeface(Typeface.create("sans-serif-medium", 0));
        sheetTitle.setTextColor(-14469813);
        // Only roads get the driving and walking buttons; drivingButton and walkingButton stay
        // null elsewhere, which updateRoadModeButtons checks.
        if (mapLayer == MapLayerType.ROAD) {
            LinearLayout modes = new LinearLayout(context);
            modes.setPadding(0, dp(6), 0, dp(8));
            drivingButton = createTextButton(localize("\u9a7e\u8f66\u7ebf\u8def"), new ActionClickListener(this, 9));
            walkingButton = createTextButton(localize("\u6b65\u884c\u7ebf\u8def"), new ActionClickListener(this, 10));
            styleTabButton(drivingButton, 2131165296);
            styleTabButton(walkingButton, 2131165297);
            drivingButton.setTag("collection-mode-driving");
            walkingButton.setTag("collection-mode-walking");
            modes.addView(drivingButton, new LinearLayout.LayoutParams(0, dp(44), 1.0F));
            LinearLayout.LayoutParams walkParams = new LinearLayout.LayoutParams(0, dp(44), 1.0F);
            walkParams.leftMargin = dp(8);
            modes.addView(walkingButton, walkParams);
            collectionPanel.addView(modes);
        }

        nameInput = new EditText(context);
        nameInput.setSingleLine(true);
        nameInput.setTextSize(15.0F);
        nameInput.setTextColor(-14469813);
        nameInput.setHintTextColor(-7168082);
        nameInput.setHint(localize(mapLayer == MapLayerType.POI ? "\u8f93\u5165\u5730\u70b9\u540d\u79f0"
                : mapLayer == MapLayerType.BUILDING ? "\u8f93\u5165\u5efa\u7b51\u540d\u79f0" : "\u8f93\u5165\u9053\u8def\u540d\u79f0"));
        nameInput.setBackgroundColor(0);
        nameInput.setPadding(dp(8), 0, dp(12), 0);
        // IME option 6 is the platform's done action, so the keyboard shows a done key for the
        // single-line name field.
        nameInput.setImeOptions(6);
        // The name input is wrapped in a language-aware field; drafts and submissions take the
        // names from this wrapper rather than from nameInput directly.
        nameField = new LanguageNameInputView(context, nameInput);
        nameField.setLabel(localize(mapLayer == MapLayerType.POI ? "\u5730\u70b9\u540d\u79f0"
                : mapLayer == MapLayerType.BUILDING ? "\u5efa\u7b51\u540d\u79f0" : "\u9053\u8def\u540d\u79f0"));
        LinearLayout.LayoutParams nameFieldParams = new LinearLayout.LayoutParams(-1, dp(80));
        nameFieldParams.topMargin = 0;
        collectionPanel.addView(nameField, nameFieldParams);

        // Starts with a single loading placeholder, so selectedCategory falls back to lastCategory
        // until real values fill categoryValues.
        categorySpinner = new SelectSpinner(this, context, serverPath);
        categorySpinner.setTag("collection-category-select");
        categorySpinner.setBackgroundColor(0);
        categorySpinner.setAdapter(createCategoryAdapter(Collections.singletonList(localize("\u6b63\u5728\u52a0\u8f7d\u7c7b\u578b\u2026"))));
        View categoryPicker = MapUtils.createFilterRow(getContext(),
                localize(mapLayer == MapLayerType.POI ? "\u5730\u70b9\u7c7b\u578b"
                        : mapLayer == MapLayerType.BUILDING ? "\u5efa\u7b51\u7c7b\u578b" : "\u9053\u8def\u7c7b\u578b"),
                categorySpinner);
        LinearLayout.LayoutParams categoryParams = new LinearLayout.LayoutParams(-1, dp(44));
        categoryParams.topMargin = dp(8);
        collectionPanel.addView(categoryPicker, categoryParams);

        // Only POI and building pages get a photo view; for ROAD and PLAN photoView stays null,
        // which every reader of it checks.
        if (mapLayer == MapLayerType.POI || mapLayer == MapLayerType.BUILDING) {
            ValueSupplier photoListener = new ValueSupplier(3, this);
            DispatchRunnable placeNameProvider = new DispatchRunnable(this, controller, context);
            ViewAction addressListener = new ViewAction(this, 6);
            photoView = new PhotoCollectionView(context, serverPath, photoListener, placeNameProvider, addressListener,
                    backgroundExecutor);
            LinearLayout.LayoutParams photoParams = new LinearLayout.LayoutParams(-1, -2);
            photoParams.topMargin = dp(8);
            collectionPanel.addView(photoView, photoParams);
        }

        // The three checkboxes and two number inputs exist for every layer because buildDraftJson
        // and updateControls read them unconditionally, even when they are never added to the
        // layout.
        oneWayBox = new CheckBox(context);
        oneWayBox.setText(localize("\u6cbf\u91c7\u96c6\u65b9\u5411\u5355\u884c"));
        oneWayBox.setContentDescription(localize("\u5355\u884c\u9053\u8def\uff0c\u6309\u91c7\u96c6\u884c\u9a76\u65b9\u5411\u901a\u884c"));
        isolatedBox = new CheckBox(context);
        isolatedBox.setText(localize("\u6709\u9694\u79bb\u680f\uff0c\u7981\u6b62\u5c31\u8fd1\u8de8\u7ebf\u8fde\u63a5"));
        confidentialBox = new CheckBox(context);
        confidentialBox.setText(localize("\u4fdd\u5bc6\u5efa\u7b51\uff08\u9ed8\u8ba4\u516c\u5f00\uff09"));
        speedInput = new EditText(context);
        speedInput.setInputType(2);
        speedInput.setSingleLine(true);
        // A three-character limit on a numeric input keeps speed and levels between 0 and 999;
        // submit then narrows speed to 5 to 120 and levels to 1 to 200.
        speedInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        // The default of 30 matches the value buildDraftJson writes when the field is empty.
        speedInput.setText("30");
        levelsInput = new EditText(context);
        levelsInput.setInputType(2);
        levelsInput.setSingleLine(true);
        levelsInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        levelsInput.setHint(localize("\u9009\u586b"));
        for (CheckBox checkbox : Arrays.asList(oneWayBox, isolatedBox, confidentialBox)) {
            checkbox.setTextSize(13.0F);
            checkbox.setTextColor(-11507840);
            checkbox.setButtonTintList(ColorStateList.valueOf(-15570715));
            checkbox.setMinHeight(dp(48));
        }
        for (EditText input : Arrays.asList(speedInput, levelsInput)) {
            input.setTextSize(15.0F);
            input.setTextColor(-14469813);
            input.setPadding(dp(8), 0, dp(12), 0);
            input.setBackgroundColor(0);
        }

        // Roads and buildings get a hidden advanced section (visibility 8 is GONE); roads place
        // the isolation box and speed there, buildings the levels and confidential box.
        if (mapLayer == MapLayerType.ROAD || mapLayer == MapLayerType.BUILDING) {
            LinearLayout advanced = new LinearLayout(context);
            advanced.setOrientation(1);
            advanced.setVisibility(8);
            if (mapLayer == MapLayerType.ROAD) {
                advanced.addView(isolatedBox);
                LinearLayout speedRow = MapUtils.createFilterRow(getContext(), localize("\u901f\u5ea6 km/h"), speedInput);
                advanced.addView(speedRow, new LinearLayout.LayoutParams(-1, dp(48)));
            } else {
                LinearLayout levelsRow = MapUtils.createFilterRow(getContext(), localize("\u5efa\u7b51\u697c\u5c42"), levelsInput);
                advanced.addView(levelsRow, new LinearLayout.LayoutParams(-1, dp(48)));
                advanced.addView(confidentialBox);
            }

            LinearLayout advancedToggle = new LinearLayout(context);
            advancedToggle.setGravity(16);
            if (mapLayer == MapLayerType.ROAD) {
                advancedToggle.addView(oneWayBox, new LinearLayout.LayoutParams(0, dp(48), 1.0F));
            } else {
                TextView visibilityLabel = new TextView(context);
                visibilityLabel.setText(localize("\u697c\u5c42\u4e0e\u53ef\u89c1\u6027"));
                visibilityLabel.setTextColor(-9141094);
                visibilityLabel.setTextSize(12.0F);
                advancedToggle.addView(visibilityLabel, new LinearLayout.LayoutParams(0, dp(48), 1.0F));
                visibilityLabel.setGravity(16);
            }
            // Created without a listener and given one right after, because that listener needs
            // both the advanced section and this button.
            Button moreAttributes = createTextButton(localize("\u66f4\u591a\u5c5e\u6027 \u02c5"), null);
            moreAttributes.setTextSize(12.0F);
            moreAttributes.setTextColor(-10587248);
            moreAttributes.setContentDescription(localize("\u5c55\u5f00\u66f4\u591a\u91c7\u96c6\u5c5e\u6027"));
            moreAttributes.setOnClickListener(new app.navigation2.ClickActionListener(this, advanced, moreAttributes, 2));
            advancedToggle.addView(moreAttributes, new LinearLayout.LayoutParams(dp(96), dp(48)));
            collectionPanel.addView(advancedToggle);
            collectionPanel.addView(advanced);
        }

        statusText = new TextView(context);
        statusText.setTextSize(11.0F);
        statusText.setTextColor(-10390646);
        statusText.setLineSpacing(dp(1), 1.0F);
        statusText.setPadding(0, dp(2), 0, dp(2));
        statusText.setBackgroundColor(0);
        statusText.setGravity(16);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2);
        statusParams.topMargin = dp(4);
        statusText.setMaxLines(2);

        actionRow = new LinearLayout(context);
        // The secondary action's first label depends on the layer; for POI and building it starts
        // hidden and updateControls shows it once a point is picked.
        primaryAction = createTextButton(
                localize(mapLayer == MapLayerType.POI ? "\u5730\u56fe\u6821\u6b63"
                        : mapLayer == MapLayerType.ROAD ? "\u91cd\u65b0\u91c7\u96c6" : "\u64a4\u9500\u4e0a\u4e00\u70b9"),
                new ActionClickListener(this, 12));
        Button locationAction = createTextButton(localize("\u5b9a\u4f4d\u5230\u6211"), new ActionClickListener(this, 13));
        styleTabButton(primaryAction, 2131165291);
        styleTabButton(locationAction, 2131165290);
        primaryAction.setSingleLine(true);
        primaryAction.setTextSize(12.0F);
        primaryAction.setCompoundDrawables(null, null, null, null);
        primaryAction.setPadding(dp(6), 0, dp(6), 0);
        actionRow.addView(primaryAction, new LinearLayout.LayoutParams(0, dp(44), 1.0F));
        if (mapLayer == MapLayerType.POI || mapLayer == MapLayerType.BUILDING) {
            primaryAction.setVisibility(8);
        }

        // The locate button shows no text; its icon is drawn by a layered background with a 13 dp
        // inset over a rounded fill.
        locationAction.setText("");
        locationAction.setContentDescription(localize("\u5b9a\u4f4d\u5230\u6211"));
        locationAction.setCompoundDrawables(null, null, null, null);
        Drawable locationIcon = MapRouteUtils.getTintedDrawable(context, 2131165281).mutate();
        locationIcon.setTint(-9731426);
        locationAction.setBackground(new LayerDrawable(new Drawable[]{
                roundedBackground(-657414, 14),
                new InsetDrawable(locationIcon, dp(13))
        }));
        LinearLayout.LayoutParams locationParams = new LinearLayout.LayoutParams(dp(48), dp(48));
        locationParams.leftMargin = dp(6);
        LinearLayout mapControls = new LinearLayout(context);
        mapControls.setOrientation(1);
        mapControls.setBackground(roundedBackground(-1, 13));
        mapControls.setElevation(dp(2));
        mapControls.setPadding(0, 0, 0, 0);
        mapControls.addView(locationAction, new LinearLayout.LayoutParams(dp(44), dp(44)));
        Button zoomIn = createTextButton("+", new ActionClickListener(this, 14));
        zoomIn.setContentDescription(localize("\u653e\u5927\u5730\u56fe"));
        zoomIn.setTextSize(25.0F);
        mapControls.addView(zoomIn, new LinearLayout.LayoutParams(dp(44), dp(44)));
        Button zoomOut = createTextButton("\u2212", new ActionClickListener(this, 15));
        zoomOut.setContentDescription(localize("\u7f29\u5c0f\u5730\u56fe"));
        zoomOut.setTextSize(25.0F);
        mapControls.addView(zoomOut, new LinearLayout.LayoutParams(dp(44), dp(44)));
        // Gravity 21 is right combined with vertical centre, so the zoom and locate column sits on
        // the map's right edge, 12 dp in.
        FrameLayout.LayoutParams controlParams = new FrameLayout.LayoutParams(dp(44), -2, 21);
        controlParams.rightMargin = dp(12);
        contentFrame.addView(mapControls, controlParams);
        LinearLayout.LayoutParams primaryParams = new LinearLayout.LayoutParams(-1, dp(44));
        primaryParams.topMargin = dp(6);
        mainAction = createTextButton("", new ActionClickListener(this, 0));
        MapUtils.styleButton(mainAction, true);
        mainAction.setTextSize(14.0F);
        mainAction.setTypeface(Typeface.create("sans-serif-medium", 0));
        // StateListDrawable uses the first matching state set, so the disabled entry must come
        // before the empty set, which matches every state.
        StateListDrawable mainActionBackground = new StateListDrawable();
        mainActionBackground.addState(new int[]{-android.R.attr.state_enabled}, roundedBackground(-1511690, 12));
        mainActionBackground.addState(new int[0], roundedBackground(-14389275, 12));
        mainAction.setBackground(mainActionBackground);
        mainAction.setBackgroundTintList(null);
        // Same ordering rule as the background: the disabled colour is listed first and the empty
        // state set catches all others.
        mainAction.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, new int[0]},
                new int[]{-7627856, -1}));
        mainAction.setSingleLine(true);
        mainAction.setPadding(dp(6), 0, dp(6), 0);
        // Weight 1.35 against the secondary button's 1.0 gives the main action a little more than
        // half of the row.
        LinearLayout.LayoutParams mainActionParams = new LinearLayout.LayoutParams(0, dp(44), 1.35F);
        mainActionParams.leftMargin = dp(6);
        actionRow.addView(mainAction, mainActionParams);

        LinearLayout collectionSheet = new LinearLayout(context);
        collectionSheet.setOrientation(1);
        collectionSheet.setBackground(MapUtils.topRoundedBackground(context, -1));
        collectionSheet.setClipToOutline(true);
        collectionSheet.setElevation(0.0F);

        // The scroll view is told the layer, and layoutUpdater gets the sheet and map controls so
        // that it can place them when updateSheet posts it.
        scrollView = new PanelScrollView(this, context, mapLayer);
        layoutUpdater = new app.navigation2.UiUpdateTask(this, collectionSheet, zoomIn, zoomOut, mapControls, controlParams, 2);
        collectionSheet.addOnLayoutChangeListener(new LayoutChangeListener(this, 0));
        contentFrame.addOnLayoutChangeListener(new LayoutChangeListener(this, 1));
        scrollView.setFillViewport(false);
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.addView(collectionPanel);
        // From here sheetContainer refers to the whole bottom sheet; updateSheet, followSample and
        // fitRouteBounds use its visibility and height.
        sheetContainer = collectionSheet;

        sheetHandle = new LinearLayout(context);
        sheetHandle.setGravity(16);
        sheetHandle.setPadding(dp(16), 0, dp(8), 0);
        sheetHandle.setTag("collection-sheet-handle");
        // The handle and, in point mode, the peek row share one touch listener type bound to this
        // page.
        sheetHandle.setOnTouchListener(new MapSheetTouchListener(this));
        sheetHandle.addView(sheetTitle, new LinearLayout.LayoutParams(0, dp(44), 1.0F));
        View collapseButton = MapUtils.createIconButton(context, "down", localize("\u6536\u8d77\u4fe1\u606f  \u02c5"));
        collapseButton.setOnClickListener(new ActionClickListener(this, 1));
        sheetHandle.addView(collapseButton, new LinearLayout.LayoutParams(dp(44), dp(44)));
        collectionSheet.addView(sheetHandle);
        collectionSheet.addView(scrollView, new LinearLayout.LayoutParams(-1, -2));

        // Status text and action row sit below the scroll view, so they stay visible however far
        // the attribute fields are scrolled.
        LinearLayout fixedCollectionPanel = new LinearLayout(context);
        fixedCollectionPanel.setOrientation(1);
        fixedCollectionPanel.setPadding(dp(16), 0, dp(16), dp(10));
        fixedCollectionPanel.addView(statusText, statusParams);
        fixedCollectionPanel.addView(actionRow, primaryParams);
        collectionSheet.addView(fixedCollectionPanel);
        sheetBody = fixedCollectionPanel;

        // Point layers get a compact peek row inserted at index 0, above the handle; updateSheet
        // shows either this peek or the expanded sheet.
        if (isPointMode()) {
            pointPeek = new LinearLayout(context);
            pointPeek.setOrientation(1);
            pointPeek.setPadding(dp(14), dp(6), dp(14), dp(10));
            pointPeek.setTag("collection-point-peek");
            pointPeek.setOnTouchListener(new MapSheetTouchListener(this));

            View handle = new View(context);
            handle.setBackground(roundedBackground(-2760723, 2));
            LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dp(34), dp(4));
            handleParams.gravity = 1;
            handleParams.bottomMargin = dp(8);
            pointPeek.addView(handle, handleParams);

            LinearLayout peekRow = new LinearLayout(context);
            peekRow.setGravity(16);
            ImageView pin = new ImageView(context);
            pin.setImageDrawable(MapUtils.createIcon(context, "pin", -14389275, 22));
            peekRow.addView(pin, new LinearLayout.LayoutParams(dp(28), dp(28)));

            LinearLayout placeText = new LinearLayout(context);
            placeText.setOrientation(1);
            pickedTitle = MapUtils.createLabel(context, localize("\u5df2\u9009\u62e9\u4f4d\u7f6e"), 14, -14404021, true);
            pickedCoords = MapUtils.createLabel(context, "", 11, -9141352, false);
            placeText.addView(pickedTitle);
            LinearLayout.LayoutParams coordinateParams = new LinearLayout.LayoutParams(-1, -2);
            coordinateParams.topMargin = dp(4);
            placeText.addView(pickedCoords, coordinateParams);
            LinearLayout.LayoutParams placeTextParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
            placeTextParams.leftMargin = dp(8);
            peekRow.addView(placeText, placeTextParams);

            confirmButton = createTextButton(localize("\u786e\u8ba4"), new ActionClickListener(this, 2));
            MapUtils.styleButton(confirmButton, true);
            confirmButton.setTag("collection-confirm-point");
            LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(dp(96), dp(42));
            confirmParams.leftMargin = dp(8);
            peekRow.addView(confirmButton, confirmParams);
            pointPeek.addView(peekRow, new LinearLayout.LayoutParams(-1, dp(52)));
            // Index 0 places the peek at the top of the sheet, ahead of the handle and scroll view
            // already added.
            collectionSheet.addView(pointPeek, 0);
        }

        // Road pages add recording controls and the slide-to-unlock bar to the fixed bottom part,
        // and the auto-upload and public-access boxes to the scrolling fields.
        if (mapLayer == MapLayerType.ROAD) {
            LinearLayout actionButtons = new LinearLayout(context);
            recordingControls = new LinearLayout(context);
            recordingControls.setOrientation(1);
            sheetBody.addView(recordingControls);
            recordedButton = createTextButton(localize("\u5df2\u5f55\u7ebf\u8def"), new ActionClickListener(this, 3));
            uploadButton = createTextButton(localize("\u8054\u7f51\u540e\u4e0a\u4f20"), new ActionClickListener(this, 4));
            actionButtons.addView(recordedButton, new LinearLayout.LayoutParams(0, dp(44), 1.0F));
            actionButtons.addView(uploadButton, new LinearLayout.LayoutParams(0, dp(44), 1.0F));
            recordingControls.addView(actionButtons);

            CheckBox autoUpload = new CheckBox(context);
            autoUpload.setText(localize("\u4fdd\u5b58\u540e\u81ea\u52a8\u4e0a\u4f20"));
            autoUpload.setTextSize(12.0F);
            autoUpload.setChecked(MapUtils.isRoadUploadEnabled(context));
            autoUpload.setOnCheckedChangeListener(new CheckChangeListener(1, context));
            collectionPanel.addView(autoUpload);

            publicAccessBox = new CheckBox(context);
            publicAccessBox.setText(localize("\u5df2\u786e\u8ba4\u8f66\u8f86\u53ef\u516c\u5f00\u901a\u884c"));
            publicAccessBox.setTextSize(12.0F);
            publicAccessBox.setOnCheckedChangeListener(new CheckedChangeListener(this, 0));
            publicAccessBox.setMinHeight(dp(44));
            publicAccessBox.setMaxLines(3);
            collectionPanel.addView(publicAccessBox);

            ViewAction unlockAction = new ViewAction(this, 3);
            // The slider is shown only while a recording is running and locked; updateControls
            // switches it together with the scrim.
            unlockSlider = new SlideUnlockView(context, unlockAction);
            unlockSlider.setTag("recording-slide-unlock");
            LinearLayout.LayoutParams unlockParams = new LinearLayout.LayoutParams(-1, dp(52));
            unlockParams.topMargin = dp(8);
            sheetBody.addView(unlockSlider, unlockParams);
        }

        FrameLayout.LayoutParams sheetParams = new FrameLayout.LayoutParams(-1, -2);
        sheetParams.gravity = 80;
        // Every layer except PLAN lifts the sheet by 56 dp, the height of the mode dock added
        // below at the bottom.
        sheetParams.setMargins(0, 0, 0, dp(mapLayer == MapLayerType.PLAN ? 0 : 56));
        contentFrame.addView(collectionSheet, sheetParams);

        // The dock offers three layer tabs plus a MY tab; each layer tab is tagged with its enum
        // name, for example collection-tab-ROAD, which updateTabs matches against layerType.
        if (mapLayer != MapLayerType.PLAN) {
            modeDock = new LinearLayout(context);
            modeDock.setTag("collection-mode-dock");
            modeDock.setGravity(17);
            modeDock.setBackground(MapUtils.roundedBackground(context, -1, 0, -1380106));
            modeDock.setElevation(0.0F);
            modeDock.setPadding(dp(4), 0, dp(4), 0);
            MapLayerType[] modes = {MapLayerType.POI, MapLayerType.BUILDING, MapLayerType.ROAD};
            String[] labels = {"\u5730\u70b9", "\u5efa\u7b51", "\u7ebf\u8def"};
            int[] icons = {2131165290, 2131165289, 2131165292};
            for (int index = 0; index < modes.length; index++) {
                MapLayerType mode = modes[index];
                String label = labels[index];
                TabItemView tab = createTab(icons[index], label);
                tab.setTag("collection-tab-" + mode.name());
                // Only the tab of the page's own layer starts active.
                tab.applyState(mode == mapLayer);
                tab.setOnClickListener(new app.navigation2.ClickActionListener(this, mode, mapLayer, 1));
                modeDock.addView(tab, new LinearLayout.LayoutParams(0, dp(56), 1.0F));
            }
            myTab = createTab(2131165280, "\u6211\u7684");
            myTab.setTag("collection-tab-MY");
            myTab.setOnClickListener(new ActionClickListener(this, 5));
            modeDock.addView(myTab, new LinearLayout.LayoutParams(0, dp(56), 1.0F));
            contentFrame.addView(modeDock, new FrameLayout.LayoutParams(-1, dp(56), 80));
            updateTabs(false);
        }

        // A clickable full-size scrim, hidden by default; updateControls shows it while a
        // recording is locked so taps on the page below are swallowed.
        scrimView = new View(context);
        scrimView.setClickable(true);
        scrimView.setVisibility(8);
        contentFrame.addView(scrimView, new FrameLayout.LayoutParams(-1, -1));

        // Moving the sheet to the end of contentFrame's children draws it above the dock, scrim
        // and other views added before this point.
        collectionSheet.bringToFront();
        // PLAN hides name and category and shows its own instruction; buildings get their own
        // hint; POI and road text varies by one word per layer.
        if (mapLayer == MapLayerType.PLAN) {
            nameField.setVisibility(8);
            categoryPicker.setVisibility(8);
            statusText.setText(localize("\u6309\u901a\u884c\u65b9\u5411\u9010\u70b9\u70b9\u51fb\u5730\u56fe\uff0c\u6309\u987a\u5e8f\u8fde\u7ebf\uff1b\u786e\u8ba4\u524d\u8bf7\u68c0\u67e5\u8fde\u7ebf\u662f\u5426\u53ef\u901a\u884c"));
        } else if (mapLayer != MapLayerType.BUILDING) {
            statusText.setText(localize("\u6b63\u5728\u83b7\u53d6\u5f53\u524d\u4f4d\u7f6e\uff0c\u4e5f\u53ef\u76f4\u63a5\u70b9\u51fb\u5730\u56fe\u9009\u62e9")
                    + localize(mapLayer == MapLayerType.ROAD ? "\u8d77\u70b9" : "\u4f4d\u7f6e"));
        } else {
            statusText.setText(localize("\u957f\u6309\u5efa\u7b51\u7f16\u8f91\u540d\u79f0\u3001\u7c7b\u578b\u6216\u6807\u9519\uff1b\u70b9\u51fb\u753b\u5efa\u7b51\u53ef\u7ed8\u5236\u77e9\u5f62\u6216\u591a\u8fb9\u5f62\u3002"));
        }
        TextView attributionText = new TextView(context);
        attributionText.setTextSize(11.0F);
        attributionText.setTextColor(-12164773);
        attributionText.setGravity(17);
        attributionText.setPadding(dp(8), dp(5), dp(8), dp(5));
        attributionText.setBackground(roundedBackground(-570425345, 12));
        attributionText.setElevation(dp(3));
        attributionText.setContentDescription(localize("\u5730\u56fe\u6765\u6e90\u4e0e\u8bb8\u53ef"));
        // The attribution updater runs at once to fill the text and is run again by switchMode
        // after the replacement page copies the satellite flag.
        attributionUpdater = new app.navigation2.TaskRunnable(this, controller, attributionText, 10);
        attributionUpdater.run();
        attributionText.setOnClickListener(new ClickActionHandler(this, 8, controller));
        FrameLayout.LayoutParams attributionParams = new FrameLayout.LayoutParams(-2, -2, 53);
        attributionParams.topMargin = dp(116);
        attributionParams.leftMargin = dp(12);
        attributionParams.rightMargin = dp(12);
        contentFrame.addView(attributionText, attributionParams);
        layersButton = createTextButton("", new ClickActionHandler(this, 9, attributionUpdater));
        MapUtils.styleButton(layersButton, false);
        updateLayersButton();
        layersButton.setElevation(dp(2));
        FrameLayout.LayoutParams layersParams = new FrameLayout.LayoutParams(dp(44), dp(40), 53);
        layersParams.topMargin = dp(70);
        layersParams.rightMargin = dp(12);
        contentFrame.addView(layersButton, layersParams);
        // The draft is restored before setLocation and before the sheet visibility rule, because
        // both read restored fields such as the name, manuallyAdjusted, confirmed, review,
        // drawingBuilding and pendingSubmission.
        restoreDraft();
        // setLocation starts a lookup only when the restored name is still empty.
        setLocation(userLocation);
        // Hidden while drawing a building; otherwise roads and PLAN always show the sheet and
        // point layers show it only with prior work. A fresh POI page starts hidden; a restored
        // POI draft with confirmed true starts shown.
        sheetVisible = !drawingBuilding && (mapLayer == MapLayerType.ROAD
                || mapLayer == MapLayerType.PLAN
                || manuallyAdjusted
                || confirmed
                || review
                || pendingSubmission != null);
        updateControls();

        // Buildings get a floating toolbar to start drawing, undo the last node and finish; below
        // it a count label shown only while drawing.
        if (mapLayer == MapLayerType.BUILDING) {
            LinearLayout toolbar = new LinearLayout(context);
            toolbar.setBackground(roundedBackground(-1, 16));
            toolbar.setElevation(dp(3));
            toolbar.addView(createTextButton(localize("\u753b\u5efa\u7b51"), new ClickActionHandler(this, 10, context)));
            toolbar.addView(createTextButton(localize("\u64a4\u9500\u70b9"), new ActionClickListener(this, 6)));
            toolbar.addView(createTextButton(localize("\u7ed3\u675f\u7ed8\u5236"), new ActionClickListener(this, 7)));
            FrameLayout.LayoutParams toolbarParams = new FrameLayout.LayoutParams(-2, dp(44), 51);
            toolbarParams.topMargin = dp(152);
            toolbarParams.leftMargin = dp(12);
            contentFrame.addView(toolbar, toolbarParams);
            selectionCountText = new TextView(context);
            selectionCountText.setTextSize(12.0F);
            selectionCountText.setTextColor(-13216136);
            selectionCountText.setPadding(dp(10), dp(6), dp(10), dp(6));
            selectionCountText.setBackground(roundedBackground(-285212673, 10));
            selectionCountText.setVisibility(8);
            FrameLayout.LayoutParams selectionParams = new FrameLayout.LayoutParams(-2, -2, 51);
            selectionParams.topMargin = dp(202);
            selectionParams.leftMargin = dp(12);
            selectionParams.rightMargin = dp(12);
            contentFrame.addView(selectionCountText, selectionParams);
        }

        // Map setup is asynchronous; until the map is stored and ready redrawOverlays only updates
        // the count label.
        mapView.getMapAsync(new MapInitializer(this, userLocation, controller, mapLayer, serverPath));
        // Listeners are attached after restoreDraft, so setting the restored checkboxes, texts and
        // selection does not fire them.
        categorySpinner.setOnItemSelectedListener(new ItemSelectionHandler(0, this));
        for (CheckBox box : Arrays.asList(oneWayBox, isolatedBox, confidentialBox)) {
            box.setOnCheckedChangeListener(new CheckedChangeListener(this, 1));
        }
        // One watcher instance listens to the name, speed and levels inputs.
        MultiTextWatcher inputWatcher = new MultiTextWatcher(3, this);
        nameInput.addTextChangedListener(inputWatcher);
        speedInput.addTextChangedListener(inputWatcher);
        levelsInput.addTextChangedListener(inputWatcher);

        // Road pages create the location client and bind the recording service through the
        // application context with BIND_AUTO_CREATE; serviceBound records whether binding
        // succeeded so close unbinds only a bound service.
        if (mapLayer == MapLayerType.ROAD) {
            locationTracker = new LocationClient(context);
            locationTracker.setCallback(new HostEventRelay(this));
            serviceBound = context.getApplicationContext().bindService(new Intent(context,
                    RoadRecordingService.class), recordingConnection, Context.BIND_AUTO_CREATE);
        }
        // mapStarted keeps onStart to a single call until close calls onStop.
        if (!mapStarted) {
            mapView.onStart();
            mapStarted = true;
        }
        // Resuming here starts the map and, when not recording, the location client, without
        // waiting for the host to resume.
        onResume();
        if (mapLayer != MapLayerType.PLAN) {
            // Every layer except PLAN posts this follow-up task to run after construction.
            post(new app.navigation2.TaskRunnable(this, mapLayer, serverPath, 11));
        }
    }

    /**
     * Reads the array written by samplesToJson; a null array gives an empty list, a missing
     * required key throws JSONException, and speed and bearing accuracy are restored as NaN
     * because they are never stored. An absent or null mock field becomes null rather than false.
     */
    public static ArrayList<ZallenoLocationSample> parseSamples(JSONArray array) throws JSONException {
        ArrayList<ZallenoLocationSample> result = new ArrayList<>();
        if (array != null) {
            for (int index = 0; index < array.length(); index++) {
                JSONObject item = array.getJSONObject(index);
                result.add(new ZallenoLocationSample(
                        new ZallenoLatLng(item.getDouble("latitude"), item.getDouble("longitude")),
                        (float) item.getDouble("accuracyMeters"),
                        (float) item.getDouble("speedMetersPerSecond"),
                        (float) item.getDouble("bearingDegrees"),
                        item.getLong("recordedAtMillis"), Float.NaN, Float.NaN,
                        item.has("mock") && !item.isNull("mock") ? Boolean.valueOf(item.getBoolean("mock")) : null));
            }
        }
        return result;
    }

    /**
     * Writes only position, accuracy, speed, bearing, time and mock; a null mock is written as
     * JSONObject.NULL so the key is present and parseSamples reads it back as null.
     */
    public static JSONArray samplesToJson(List<ZallenoLocationSample> samples) throws JSONException {
        JSONArray result = new JSONArray();
        for (ZallenoLocationSample sample : samples) {
            result.put(new JSONObject().put("latitude", sample.getLocation().getLatitude())
                    .put("longitude", sample.getLocation().getLongitude())
                    .put("accuracyMeters", sample.getAccuracyMeters())
                    .put("speedMetersPerSecond", sample.getSpeedMetersPerSecond())
                    .put("bearingDegrees", sample.getBearingDegrees())
                    .put("recordedAtMillis", sample.getRecordedAtMillis())
                    .put("mock", sample.getMock() == null ? JSONObject.NULL : sample.getMock()));
        }
        return result;
    }

    /**
     * Switches building drawing: 0 selects POLYGON, 1 RECTANGLE, 2 POINT with drawing turned off.
     * Any switch clears the outline and pick, marks the point as manually adjusted, drops
     * confirmation and hides the sheet before updating the hint and redrawing.
     */
    public static void applyDrawMode(CollectionPageView controller, int modeValue) {
        controller.drawMode = modeValue == 0 ? "POLYGON" : modeValue == 1 ? "RECTANGLE" : "POINT";
        controller.drawingBuilding = modeValue != 2;
        controller.outlinePoints.clear();
        controller.pickedLatLng = null;
        controller.manuallyAdjusted = true;
        controller.confirmed = false;
        controller.setSelectionSheet(false);
        controller.statusText.setText(controller.localize(modeValue == 0
                ? "\u4f9d\u6b21\u70b9\u51fb\u5efa\u7b51\u62d0\u89d2\uff0c\u5b8c\u6210\u540e\u70b9\u7ed3\u675f\u7ed8\u5236"
                : modeValue == 1
                ? "\u70b9\u51fb\u5efa\u7b51\u4e24\u4e2a\u5bf9\u89d2\uff0c\u5b8c\u6210\u540e\u70b9\u7ed3\u675f\u7ed8\u5236"
                : "\u70b9\u51fb\u5730\u56fe\u6807\u8bb0\u5efa\u7b51\u4f4d\u7f6e"));
        controller.redrawOverlays();
        controller.updateControls();
        controller.scheduleRedraw();
    }

    /**
     * Closes any overlay first. Tapping another layer's tab switches page; tapping the current one
     * reopens the sheet when there is something to show, which for non-road layers means a manual
     * pick or a confirmed one, and otherwise shows a short toast.
     */
    public static void onModeSelected(CollectionPageView controller, MapLayerType mode, MapLayerType currentMode) {
        controller.dismissOverlay();
        if (mode == currentMode) {
            if (currentMode != MapLayerType.ROAD && !controller.manuallyAdjusted && !controller.confirmed) {
                Toast.makeText(controller.getContext(),
                        controller.localize("\u70b9\u51fb\u5730\u56fe\u9009\u62e9\u5730\u70b9\u6216\u5efa\u7b51"), 0).show();
            } else {
                controller.setSelectionSheet(true);
            }
        } else {
            controller.switchMode(mode, false);
        }
    }

    /**
     * Ignored while saving or when a submission is pending. buildPolygon validates the outline and
     * throws IllegalArgumentException, for example when a rectangle does not have exactly two
     * corners; the message then goes to the status and count labels and drawing continues
     * unchanged.
     */
    public static void finishDrawing(CollectionPageView controller) {
        TextView instruction = controller.statusText;
        if (!controller.saving && controller.pendingSubmission == null) {
            try {
                controller.buildPolygon();
                controller.drawingBuilding = false;
                controller.setSelectionSheet(true);
                instruction.setText(controller.localize("\u8f6e\u5ed3\u5df2\u7ed8\u5236\uff0c\u8bf7\u586b\u5199\u5efa\u7b51\u540d\u79f0\u548c\u7c7b\u578b\u5e76\u786e\u8ba4\u4fdd\u5b58"));
                controller.redrawOverlays();
                controller.updateControls();
                controller.scheduleRedraw();
            } catch (IllegalArgumentException exception) {
                instruction.setText(MapRouteUtils.errorMessage(controller.getContext(), exception));
                TextView countText = controller.selectionCountText;
                if (countText != null) {
                    countText.setText(MapRouteUtils.errorMessage(controller.getContext(), exception));
                }
            }
        }
    }

    /**
     * Handles a tap for the given layer and finishes every path that changes the selection by
     * showing the sheet and redrawing. POI taps near existing places only show a hint, building
     * taps either add outline nodes or pick a point, PLAN taps append route points, and road taps
     * move the start before recording.
     */
    public static void onMapTap(CollectionPageView controller, MapLayerType mode, LatLng latLng) {
        if (controller.saving) {
            return;
        }
        // A POI tap is ignored while the editor's pendingSince time, on the uptime clock, is still
        // ahead, or while its dialog is showing; a tap that finds nearby places sends a hint to
        // the editor and leaves the pick unchanged.
        if (mode == MapLayerType.POI) {
            PoiEditorController editor = controller.poiSheet;
            if (editor != null) {
                if (SystemClock.uptimeMillis() < editor.pendingSince) {
                    return;
                }
                Dialog visibleDialog = editor.dialog;
                if (visibleDialog != null && visibleDialog.isShowing()) {
                    return;
                }
                if (!editor.findPoisNear(latLng).isEmpty()) {
                    String message = MapRouteUtils.localize(editor.context,
                            "\u957f\u6309\u5730\u70b9\u53ef\u7f16\u8f91\u540d\u79f0\u3001\u5206\u7c7b\u6216\u5220\u9664\uff1b\u7a7a\u767d\u5904\u5355\u51fb\u53ef\u65b0\u589e\u5730\u70b9");
                    editor.onSelect.accept(message);
                    return;
                }
            }
        }
        // A tap replaces any pending wait for GPS, so a fix arriving later does not call
        // startLocating and override the tapped point.
        controller.awaitingFix = false;
        ZallenoLatLng tappedPoint = new ZallenoLatLng(latLng.getLatitude(), latLng.getLongitude());
        TextView instruction = controller.statusText;
        ArrayList<ZallenoLatLng> selectedPoints = controller.outlinePoints;
        if (mode == MapLayerType.BUILDING) {
            if (controller.pendingSubmission != null) {
                return;
            }
            // While drawing, a tap closer than 0.1 m to the last node is dropped as a duplicate;
            // nothing on this path opens the sheet.
            if (controller.drawingBuilding) {
                if (!controller.saving && (selectedPoints.isEmpty() || !(MapUtils.haversineDistance(
                        (ZallenoLatLng) RouteMath.fromEnd(selectedPoints, 1), tappedPoint) < 0.1))) {
                    // A rectangle keeps its first corner and replaces the second: taps A, B, C
                    // leave the nodes A and C.
                    if ("RECTANGLE".equals(controller.drawMode) && selectedPoints.size() == 2) {
                        selectedPoints.remove(1);
                    }
                    // At 500 nodes the tap is refused and only the count label explains why; the
                    // limit holds because each accepted tap adds one node.
                    if (selectedPoints.size() >= 500) {
                        TextView countText = controller.selectionCountText;
                        if (countText != null) {
                            countText.setText(controller.localize("\u5efa\u7b51\u8f6e\u5ed3\u9700\u8981 3 \u81f3 500 \u4e2a\u8282\u70b9"));
                        }
                        return;
                    }
                    selectedPoints.add(tappedPoint);
                    // The first node stands for the building's position in pickedLatLng and in the
                    // point-mode fallback.
                    controller.pickedLatLng = selectedPoints.get(0);
                    controller.confirmed = false;
                    controller.manuallyAdjusted = true;
                    controller.awaitingFix = false;
                    controller.redrawOverlays();
                    controller.updateControls();
                    controller.scheduleRedraw();
                }
                return;
            }
            // With a finished outline outside drawing mode, a tap only reopens the sheet and never
            // starts a new pick.
            if (!"POINT".equals(controller.drawMode) && !selectedPoints.isEmpty()) {
                controller.setSelectionSheet(true);
                return;
            }
            // A tap on an existing building hands off to the inspector's edit dialog and hides the
            // collection sheet.
            BuildingInspectionLayer inspector = controller.buildingInspector;
            if (inspector != null && inspector.selectFeatureAt(latLng)) {
                controller.setSelectionSheet(false);
                controller.buildingInspector.showEditDialog(latLng);
                return;
            }
            controller.pickedLatLng = tappedPoint;
            selectedPoints.clear();
            controller.confirmed = false;
            controller.manuallyAdjusted = true;
            instruction.setText(controller.localize("\u5df2\u6807\u8bb0\u5efa\u7b51\u4f4d\u7f6e\uff0c\u8bf7\u786e\u8ba4\u540e\u4fdd\u5b58\uff1b\u8f6e\u5ed3\u7531\u540e\u53f0\u8865\u753b"));
        } else if (mode == MapLayerType.PLAN) {
            if (selectedPoints.isEmpty() || MapUtils.haversineDistance(
                    (ZallenoLatLng) RouteMath.fromEnd(selectedPoints, 1), tappedPoint) > 1.0) {
                selectedPoints.add(tappedPoint);
            }
            instruction.setText(controller.localize("\u5df2\u9009 ") + selectedPoints.size()
                    + controller.localize(" \u4e2a\u8def\u7ebf\u70b9 \u00b7 ") + Math.round(pathLength(selectedPoints))
                    + controller.localize(" \u7c73\n\u8fde\u7ebf\u4e25\u683c\u6309\u9009\u70b9\u987a\u5e8f\u751f\u6210\uff0c\u8bf7\u786e\u8ba4\u53ef\u901a\u884c"));
        } else if (mode == MapLayerType.POI && controller.pendingSubmission == null) {
            controller.pickedLatLng = tappedPoint;
            controller.manuallyAdjusted = true;
            controller.confirmed = false;
            instruction.setText(controller.localize("\u5df2\u624b\u52a8\u6821\u6b63\u6807\u8bb0\uff0c\u8bf7\u786e\u8ba4\u4f4d\u7f6e\u540e\u4fdd\u5b58"));
            controller.awaitingFix = false;
        } else if (mode == MapLayerType.ROAD && !controller.recording && !controller.review
                && controller.pendingSubmission == null) {
            controller.pickedLatLng = tappedPoint;
            controller.manuallyAdjusted = true;
            controller.fixes.clear();
            controller.awaitingFix = false;
            instruction.setText(controller.localize("\u5df2\u9009\u62e9\u9053\u8def\u8d77\u70b9\uff0c\u70b9\u51fb\u5f00\u59cb\u91c7\u96c6\u540e\u6cbf\u9053\u8def\u884c\u9a76"));
        }
        // Taps that changed nothing, such as a road tap during recording, still reach this tail
        // and show the sheet.
        controller.setSelectionSheet(true);
        controller.redrawOverlays();
        controller.updateControls();
        controller.scheduleRedraw();
    }

    public static JSONArray latLngsToJson(List<ZallenoLatLng> points) throws JSONException {
        JSONArray result = new JSONArray();
        for (ZallenoLatLng point : points) {
            result.put(new JSONObject().put("latitude", point.getLatitude()).put("longitude", point.getLongitude()));
        }
        return result;
    }

    /**
     * GeoJSON points take longitude first, so the order is swapped from ZallenoLatLng.
     */
    public static Feature toPointFeature(ZallenoLatLng point) {
        return Feature.fromGeometry(Point.fromLngLat(point.getLongitude(), point.getLatitude()));
    }

    /**
     * Sums the distances between consecutive points; an empty or one-point list gives 0, and three
     * points 100 m and 50 m apart give 150.
     */
    public static double pathLength(List<ZallenoLatLng> path) {
        double total = 0.0;
        for (int index = 1; index < path.size(); index++) {
            total += MapUtils.haversineDistance(path.get(index - 1), path.get(index));
        }
        return total;
    }

    public final DropdownAdapter createCategoryAdapter(List<String> labels) {
        return new DropdownAdapter(this, getContext(), labels);
    }

    /**
     * Lets asynchronous callbacks confirm that the map they hold is still this page's map and that
     * the page has not been closed.
     */
    public final boolean isCurrentMap(MapLibreMap map) {
        return !destroyed && mapLibreMap == map;
    }

    /**
     * Writes the draft first, then stops location updates and pauses the map once; mapResumed
     * stops a second pause from reaching the MapView.
     */
    public final void onPause() {
        saveDraftSnapshot();
        LocationClient tracker = locationTracker;
        if (tracker != null) {
            tracker.stop();
        }
        if (mapResumed) {
            mapView.onPause();
            mapResumed = false;
        }
    }

    /**
     * Serialises every editable field and the geometry into one JSON object used for draft files,
     * recording starts and submissions. Layer-specific keys are written only where they apply, for
     * example building draw mode only for BUILDING and provenance only for ROAD.
     */
    public final JSONObject buildDraftJson() throws JSONException {
        JSONObject draft = new JSONObject();
        draft.put(DK_SHEET_EXPANDED, sheetExpanded);
        PhotoCollectionView photos = photoView;
        if (photos != null) {
            // The photo list is copied into a new JSON array, so later changes to photoPaths do
            // not alter the built draft.
            draft.put(DK_LOCAL_PHOTOS, new JSONArray(photos.photoPaths));
        }
        draft.put(DK_REQUEST_ID, requestId);
        LanguageNameInputView field = nameField;
        // name holds the text in the default language taken from the full names object, which is
        // also stored together with the default and current input languages.
        draft.put(DK_NAME, field.toJson().optString(field.pickDefaultLanguage()));
        draft.put(DK_NAMES, field.toJson())
                .put(DK_DEFAULT_LANGUAGE, field.pickDefaultLanguage())
                .put(DK_INPUT_LANGUAGE, field.currentLanguage);
        if (layerType == MapLayerType.BUILDING) {
            draft.put(DK_BUILDING_DRAW_MODE, drawMode).put(DK_DRAWING_BUILDING, drawingBuilding);
        }
        if (publicAccessBox != null) {
            draft.put(DK_PUBLIC_ACCESS_CONFIRMED, publicAccessBox.isChecked());
        }
        if (layerType == MapLayerType.ROAD) {
            draft.put(DK_TRAVEL_MODE, travelMode);
            draft.put(DK_UPLOAD_SERVER, uploadServer);
            // Provenance is built from the raw samples with a walking or driving survey label; any
            // failure is rethrown as JSONException so callers handle one exception type.
            try {
                draft.put(DK_PROVENANCE, NavigationTrackRecorder.buildProvenance(getContext(),
                        travelMode.equals("walking") ? "survey-walking" : "survey", samples));
            } catch (Exception exception) {
                throw new JSONException(MapRouteUtils.errorMessage(getContext(), exception));
            }
        }
        draft.put(DK_ONE_WAY, oneWayBox.isChecked());
        draft.put(DK_ISOLATED, isolatedBox.isChecked());
        // An empty speed is written as 30; otherwise the text is parsed as an int, and a
        // NumberFormatException propagates out of this method.
        draft.put(DK_SPEED_KPH, speedInput.getText().length() == 0 ? 30
                : Integer.parseInt(speedInput.getText().toString()));
        // Empty levels are stored as JSON null, which submit uses to skip the 1 to 200 range
        // check.
        draft.put(DK_LEVELS, levelsInput.getText().length() == 0 ? JSONObject.NULL
                : Integer.valueOf(Integer.parseInt(levelsInput.getText().toString())));
        draft.put(DK_CONFIDENTIAL, confidentialBox.isChecked());
        // A walking road always gets footway; otherwise the selected category is used, and with
        // none a road falls back to residential and other layers to an empty string.
        draft.put(DK_SELECTED_CATEGORY,
                layerType == MapLayerType.ROAD && travelMode.equals("walking") ? "footway"
                        : selectedCategory() != null && !selectedCategory().isEmpty() ? selectedCategory()
                        : layerType == MapLayerType.ROAD ? "residential" : "");
        draft.put(DK_MANUALLY_ADJUSTED, manuallyAdjusted);
        draft.put(DK_CONFIRMED, confirmed);
        // Segment details are written only for road drafts that belong to a recording group.
        if (layerType == MapLayerType.ROAD && recordingGroupId != null) {
            draft.put(DK_RECORDING_GROUP_ID, recordingGroupId)
                    .put(DK_RECORDING_SEGMENT, recordingSegment)
                    .put(DK_RECORDING_GAP_SECONDS, recordingGapSeconds);
        }
        draft.put(DK_REVIEW, review || recording);
        draft.put(DK_POINTS, latLngsToJson(outlinePoints));
        draft.put(DK_FIXES, samplesToJson(fixes));
        draft.put(DK_SAMPLES, samplesToJson(samples));
        if (pendingSubmission != null) {
            draft.put(DK_PENDING_SUBMISSION, pendingSubmission);
        }
        if (pickedLatLng != null) {
            // The picked point is stored as a single object, taken from a one-element array built
            // by latLngsToJson.
            draft.put(DK_PICKED, latLngsToJson(Collections.singletonList(pickedLatLng)).getJSONObject(0));
        }
        return draft;
    }

    /**
     * Posts redrawTask 500 ms ahead on the main handler.
     */
    public final void scheduleRedraw() {
        if (redrawScheduled) {
            return;
        }
        redrawScheduled = true;
        handler.postDelayed(redrawTask, 500L);
    }

    public final boolean isPhotoBusy() {
        PhotoCollectionView photos = photoView;
        return photos != null && photos.loading;
    }

    /**
     * Uses the latest fix as the pick and makes it the only entry in fixes; lastLocationSample
     * must be non-null, and both callers call it only after a sample has been stored. Clearing
     * manuallyAdjusted lets later fixes keep replacing the point.
     */
    public final void useCurrentLocation() {
        pickedLatLng = liveLocation;
        manuallyAdjusted = false;
        pickConfirmed = false;
        confirmed = false;
        fixes.clear();
        fixes.add(lastLocationSample);
        statusText.setText(localize("\u5f53\u524d\u4f4d\u7f6e\u7cbe\u5ea6\u7ea6 ")
                + Math.round(lastLocationSample.getAccuracyMeters())
                + localize(" \u7c73 \u00b7 \u53ef\u70b9\u51fb\u5730\u56fe\u8c03\u6574")
                + localize(layerType == MapLayerType.ROAD ? "\u8d77\u70b9" : "\u4f4d\u7f6e"));
        scheduleRedraw();
    }

    public final boolean isPointMode() {
        return layerType == MapLayerType.POI || layerType == MapLayerType.BUILDING;
    }

    /**
     * The main button's action, chosen in priority order: resume a paused road recording, save a
     * reviewed road locally, demand login for POI and building, retry a pending submission,
     * confirm a PLAN route, close a drawn outline, confirm a picked point, start or stop a road
     * recording, and finally validate and save.
     */
    public final void onPrimaryAction() {
        // Nothing happens while saving, verifying, or while a recording is running and locked.
        if (saving || verifying || (recording && recordingStarted)) {
            return;
        }
        TextView status = statusText;
        if (layerType == MapLayerType.ROAD) {
            RoadRecordingService service = recordingService;
            if (service != null && service.canResume()) {
                try {
                    recordingStarted = true;
                    recordingService.resume();
                    onServiceUpdate(recordingService);
                } catch (Exception exception) {
                    status.setText(localize("\u65e0\u6cd5\u5f00\u59cb\u5f55\u5236\uff1a")
                            + MapRouteUtils.errorMessage(getContext(), exception));
                }
                return;
            }
        }
        ArrayList<ZallenoLocationSample> recordedSamples = samples;
        ArrayList<ZallenoLatLng> points = outlinePoints;
        // A reviewed road needs at least two track points and two raw samples; an empty name gets
        // a default built from the word for route and the current month, day, hour and minute.
        if (layerType == MapLayerType.ROAD && review) {
            if (!saving) {
                if (points.size() >= 2 && recordedSamples.size() >= 2) {
                    if (nameField.isNameEmpty()) {
                        nameInput.setText(localize("\u7ebf\u8def ")
                                + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date()));
                    }
                    try {
                        // The payload is built before saving is set, so a JSON failure leaves the
                        // page editable; the local save then runs on backgroundExecutor.
                        JSONObject payload = buildDraftJson();
                        saving = true;
                        saveDraftSnapshot();
                        updateControls();
                        backgroundExecutor.execute(new CaptureSaveTask(this, payload, 1));
                    } catch (Exception exception) {
                        status.setText(localize("\u8bf7\u68c0\u67e5\u7ebf\u8def\u5185\u5bb9\uff1a")
                                + MapRouteUtils.errorMessage(getContext(), exception));
                    }
                } else {
                    status.setText(localize("\u81f3\u5c11\u9700\u8981\u4e24\u4e2a\u6709\u6548GPS\u6837\u672c\uff0c\u5f53\u524d\u8349\u7a3f\u5df2\u4fdd\u7559"));
                    saveDraftSnapshot();
                }
            }
            return;
        }
        // The login check applies only to POI and building pages; roads and PLAN continue without
        // an account.
        if (layerType != MapLayerType.PLAN && layerType != MapLayerType.ROAD && !recording
                && !CollectionSession.hasAuth(uploadServer)) {
            status.setText(localize("\u8bf7\u5148\u767b\u5f55Zalleno \u8d26\u53f7\uff0c\u5f53\u524d\u5185\u5bb9\u4f1a\u4fdd\u7559"));
            showLoginDialog();
            return;
        }
        if (pendingSubmission != null) {
            submit();
            return;
        }
        // PLAN needs two points and asks for confirmation in a dialog showing the count and
        // rounded length before the positive button acts.
        if (layerType == MapLayerType.PLAN) {
            if (points.size() < 2) {
                status.setText(localize("\u8bf7\u5728\u5730\u56fe\u4e0a\u81f3\u5c11\u9009\u62e9\u4e24\u4e2a\u8def\u7ebf\u70b9"));
                return;
            }
            Context context = getContext();
            new ViewDialogBuilder(context, context).setTitle(localize("\u786e\u8ba4\u89c4\u5212\u7ebf\u8def"))
                    .setMessage(localize("\u5171 ") + points.size() + localize(" \u4e2a\u8def\u7ebf\u70b9\uff0c\u7ea6 ")
                            + Math.round(pathLength(points))
                            + localize(" \u7c73\u3002\u5c06\u6309\u8fd9\u4e9b\u70b9\u7684\u987a\u5e8f\u751f\u6210\u5bfc\u822a\u7ebf\u8def\u3002"))
                    .setNegativeButton(localize("\u7ee7\u7eed\u7f16\u8f91"), null)
                    .setPositiveButton(localize("\u751f\u6210\u7ebf\u8def"), new DialogActionListener(this, 3)).show();
            return;
        }
        // An unfinished outline stops here with buildPolygon's message; a valid one ends drawing
        // before the point is confirmed below.
        if (layerType == MapLayerType.BUILDING && !"POINT".equals(drawMode)) {
            try {
                buildPolygon();
            } catch (IllegalArgumentException exception) {
                status.setText(MapRouteUtils.errorMessage(getContext(), exception));
                return;
            }
            drawingBuilding = false;
            redrawOverlays();
        }
        // The first press on a POI or building only confirms the picked point and expands the
        // sheet; a later press, with confirmed set, goes on to validateAndSave.
        if ((layerType == MapLayerType.POI || layerType == MapLayerType.BUILDING) && !confirmed) {
            if (pickedLatLng != null) {
                confirmed = true;
                pickConfirmed = false;
                status.setText(localize("\u4f4d\u7f6e\u5df2\u786e\u8ba4\uff0c\u8bf7\u6838\u5bf9\u540d\u79f0\u3001\u7c7b\u578b\u540e\u4fdd\u5b58\u5165\u5e93"));
                expandSheet();
                updateControls();
                scheduleRedraw();
                return;
            }
            status.setText(localize("\u8bf7\u70b9\u51fb\u5730\u56fe\u9009\u62e9\u4f4d\u7f6e\uff0c\u6216\u70b9\u51fb\u5b9a\u4f4d\u6309\u94ae"));
            return;
        }
        if (layerType == MapLayerType.ROAD && !review) {
            if (!recording) {
                if (pickedLatLng == null) {
                    status.setText(localize("\u8bf7\u70b9\u51fb\u5730\u56fe\u9009\u62e9\u8d77\u70b9\uff0c\u6216\u70b9\u51fb\u5b9a\u4f4d\u6309\u94ae"));
                    return;
                }
                if (recordingService == null) {
                    status.setText(localize("\u5f55\u5236\u670d\u52a1\u6b63\u5728\u51c6\u5907\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"));
                    return;
                }
                // Starting a recording resets the segment state and track, seeds the track with
                // the chosen start point and clears the camera-follow state before asking the
                // service to record.
                recording = true;
                recordingStarted = true;
                recordingGroupId = null;
                recordingSegment = 1;
                recordingGapSeconds = 0L;
                points.clear();
                recordedSamples.clear();
                points.add(pickedLatLng);
                lastRecordedSample = null;
                lastBearing = Double.NaN;
                lastZoom = Double.NaN;
                lastCameraUpdate = 0L;
                followSample(null);
                status.setText(localize("\u5f55\u5236\u5df2\u5f00\u59cb\uff0c\u5730\u56fe\u5c06\u671d\u524d\u8ddf\u968f\u5e76\u81ea\u52a8\u7ed8\u5236\u8f68\u8ff9"));
                // The service receives the current draft; if it throws, the recording flags are
                // rolled back and the error is shown.
                try {
                    recordingService.startRecording(buildDraftJson());
                } catch (Exception exception) {
                    recording = false;
                    recordingStarted = false;
                    status.setText(localize("\u65e0\u6cd5\u5f00\u59cb\u5f55\u5236\uff1a")
                            + MapRouteUtils.errorMessage(getContext(), exception));
                }
            } else {
                // A running but unlocked recording asks for confirmation before its positive
                // button ends it.
                Context context = getContext();
                new ViewDialogBuilder(context, context).setTitle(localize("\u786e\u8ba4\u7ed3\u675f\u672c\u6b21\u5f55\u5236\uff1f"))
                        .setMessage(localize("\u8f68\u8ff9\u4f1a\u4fdd\u7559\u5728\u624b\u673a\uff0c\u786e\u8ba4\u540e\u81ea\u52a8\u52a0\u5165\u4e0a\u4f20\u961f\u5217\u3002"))
                        .setNegativeButton(localize("\u7ee7\u7eed\u5f55\u5236"), null)
                        .setPositiveButton(localize("\u7ed3\u675f\u5f55\u5236"), new DialogActionListener(this, 4)).show();
            }
            updateControls();
            redrawOverlays();
            scheduleRedraw();
            return;
        }
        validateAndSave();
    }

    /**
     * Rebuilds the collection overlay sources from outlinePoints, pickedLatLng and the draw mode,
     * and restyles the point layer for the current mode. The count label is updated even before
     * the map is ready; the sources are changed only when a map with a style exists.
     */
    public final void redrawOverlays() {
        ArrayList<ZallenoLatLng> points = outlinePoints;
        TextView countText = selectionCountText;
        if (countText != null) {
            countText.setVisibility(drawingBuilding ? 0 : 8);
            countText.setText(localize("\u5df2\u9009 ") + points.size()
                    + localize(" \u4e2a\u8f6e\u5ed3\u8282\u70b9") + " \u00b7 "
                    + localize("RECTANGLE".equals(drawMode) ? "\u70b9\u51fb\u4e24\u4e2a\u5bf9\u89d2"
                    : "\u4f9d\u6b21\u70b9\u51fb\u5efa\u7b51\u62d0\u89d2"));
        }
        if (!mapReady) {
            return;
        }
        MapLibreMap map = mapLibreMap;
        if (map == null || map.getStyle() == null) {
            return;
        }
        MapLayerType type = layerType;
        ArrayList<ZallenoLatLng> tracePoints;
        if (type == MapLayerType.ROAD) {
            // Road tracks are drawn simplified, matching the shape submit sends; other layers draw
            // the points as they are.
            tracePoints = MapUtils.simplifyRoute(points);
        } else {
            tracePoints = new ArrayList<>(points);
        }
        ArrayList<Feature> areaFeatures = new ArrayList<>();
        if (type == MapLayerType.BUILDING && !"POINT".equals(drawMode)) {
            try {
                // In outline mode the closed ring from buildPolygon replaces the trace, so the
                // line also draws the closing edge.
                tracePoints = buildPolygon();
                ArrayList<Point> ring = new ArrayList<>();
                for (ZallenoLatLng point : tracePoints) {
                    ring.add(Point.fromLngLat(point.getLongitude(), point.getLatitude()));
                }
                areaFeatures.add(Feature.fromGeometry(Polygon.fromLngLats(Collections.singletonList(ring))));
            } catch (IllegalArgumentException ignored) {
                // An unfinished outline is drawn without its area.
            }
        }
        ArrayList<Feature> traceFeatures = new ArrayList<>();
        ArrayList<Feature> pointFeatures = new ArrayList<>();
        ArrayList<Point> line = new ArrayList<>();
        for (ZallenoLatLng point : tracePoints) {
            line.add(Point.fromLngLat(point.getLongitude(), point.getLatitude()));
        }
        if (line.size() >= 2) {
            traceFeatures.add(Feature.fromGeometry(LineString.fromLngLats(line)));
        }
        // Point markers: building nodes when present, otherwise a POI or building pick, all PLAN
        // points, the road track's first and last points, or the road start before recording.
        if (type == MapLayerType.BUILDING && !points.isEmpty()) {
            for (ZallenoLatLng point : points) {
                pointFeatures.add(toPointFeature(point));
            }
        } else if ((type == MapLayerType.POI || type == MapLayerType.BUILDING) && pickedLatLng != null) {
            pointFeatures.add(toPointFeature(pickedLatLng));
        } else if (type == MapLayerType.PLAN) {
            for (ZallenoLatLng point : points) {
                pointFeatures.add(toPointFeature(point));
            }
        } else if (!points.isEmpty()) {
            pointFeatures.add(toPointFeature(points.get(0)));
            pointFeatures.add(toPointFeature(points.get(points.size() - 1)));
        } else if (pickedLatLng != null) {
            pointFeatures.add(toPointFeature(pickedLatLng));
        }
        setSourceFeatures("collection-trace", traceFeatures);
        setSourceFeatures("collection-points", pointFeatures);
        // Outline mode shows small white node dots with a coloured ring; other modes use larger
        // filled markers, with PLAN points at 4 and single picks at 6.
        boolean outlineMode = type == MapLayerType.BUILDING && !"POINT".equals(drawMode);
        ((CircleLayer) mapLibreMap.getStyle().getLayer("collection-picked")).setProperties(
                PropertyFactory.circleRadius(Float.valueOf(outlineMode ? 3.5F : type == MapLayerType.PLAN ? 4.0F : 6.0F)),
                PropertyFactory.circleColor(outlineMode ? "#ffffff" : "#f15b56"),
                PropertyFactory.circleStrokeColor(outlineMode ? "#1268e5" : "#ffffff"),
                PropertyFactory.circleStrokeWidth(Float.valueOf(outlineMode ? 1.25F : 1.5F)));
        setSourceFeatures("collection-area", areaFeatures);
        // While drawing an outline, the edit source marks the last node placed, so undo and the
        // next tap have a visible reference.
        setSourceFeatures("collection-edit", outlineMode && drawingBuilding && !points.isEmpty()
                ? Collections.singletonList(toPointFeature((ZallenoLatLng) RouteMath.fromEnd(points, 1)))
                : Collections.<Feature>emptyList());
        redrawLiveLocation();
    }

    public final void redrawLiveLocation() {
        if (mapReady) {
            MapLibreMap map = mapLibreMap;
            if (map != null && map.getStyle() != null) {
                ZallenoLatLng location = liveLocation;
                setSourceFeatures("collection-live", location == null ? Collections.<Feature>emptyList()
                        : Collections.singletonList(toPointFeature(location)));
            }
        }
    }

    /**
     * Back closes an open overlay first. Point pages that are saving or verifying keep the draft,
     * mark the exit request and release the page; otherwise an expanded point sheet collapses, and
     * the page is left unless a recording is running and locked, which only shows the unlock hint.
     */
    public final void handleBack() {
        if (overlayPage != null) {
            dismissOverlay();
            return;
        }
        boolean pointMode = isPointMode();
        if (pointMode && (saving || verifying)) {
            saveDraftSnapshot();
            exitRequested = true;
            ((BridgeCallback) collectionController).owner.release();
            return;
        }
        if (!saving && !isPhotoBusy()) {
            if (isPointMode() && sheetExpanded) {
                collapseSheet();
                return;
            }
            boolean wasRecording = recording;
            // An unlocked recording may be left: the draft is saved and a toast says recording
            // continues in the background before the page is released.
            if (!wasRecording || !recordingStarted) {
                saveDraftSnapshot();
                if (wasRecording) {
                    Toast.makeText(getContext(),
                            localize("\u5f55\u5236\u5728\u540e\u53f0\u7ee7\u7eed\uff0c\u53ef\u968f\u65f6\u8fd4\u56de"), 0).show();
                }
                ((BridgeCallback) collectionController).owner.release();
                return;
            }
            statusText.setText(localize("\u5411\u53f3\u6ed1\u52a8\uff0c\u89e3\u9501\u64cd\u4f5c"));
        } else {
            statusText.setText(localize("\u6b63\u5728\u4fdd\u5b58\uff0c\u8bf7\u7a0d\u5019"));
        }
    }

    /**
     * Flattens tilt and bearing, clears map padding and forgets the follow state, so the next
     * followSample starts from the camera's bearing without easing the zoom.
     */
    public final void resetCameraOrientation() {
        MapLibreMap map = mapLibreMap;
        if (map != null) {
            map.cancelTransitions();
            map.setPadding(0, 0, 0, 0);
            map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder(map.getCameraPosition())
                    .tilt(0.0).bearing(0.0).build()));
        }
        lastBearing = Double.NaN;
        lastZoom = Double.NaN;
        lastCameraUpdate = 0L;
    }

    /**
     * Restores the draft in two phases. The first reads scalar fields, names and photos; any
     * failure there, including a missing file or a missing requestId read with getString, ends the
     * restore but keeps fields already assigned. The second rebuilds points, pick and samples,
     * keeping whatever succeeded before an error.
     */
    public final void restoreDraft() {
        JSONObject draft;
        JSONArray savedPoints;
        try {
            draft = new JSONObject(new String(draftStore.readBytes(), StandardCharsets.UTF_8));
            recordingGroupId = draft.optString(DK_RECORDING_GROUP_ID, null);
            recordingSegment = draft.optInt(DK_RECORDING_SEGMENT, 1);
            recordingGapSeconds = draft.optLong(DK_RECORDING_GAP_SECONDS, 0L);
            // Without a stored travel mode, a draft whose category is footway is taken as walking,
            // any other as driving.
            travelMode = draft.optString(DK_TRAVEL_MODE,
                    "footway".equals(draft.optString(DK_SELECTED_CATEGORY)) ? "walking" : "driving");
            requestId = draft.getString(DK_REQUEST_ID);
            PhotoCollectionView photos = photoView;
            if (photos != null) {
                JSONArray savedPhotos = draft.optJSONArray(DK_LOCAL_PHOTOS);
                ArrayList photoPaths = photos.photoPaths;
                photoPaths.clear();
                if (savedPhotos != null) {
                    // At most the first nine saved entries are considered, and only 36-character
                    // strings of lowercase hex digits and dashes that are not yet in the list are
                    // kept.
                    for (int index = 0; index < Math.min(9, savedPhotos.length()); index++) {
                        String photoId = savedPhotos.optString(index);
                        if (photoId.matches("[a-f0-9-]{36}") && !photoPaths.contains(photoId)) {
                            photoPaths.add(photoId);
                        }
                    }
                }
                photos.refreshPhotos();
            }
            // Without a stored flag the sheet starts expanded when the draft was confirmed or has
            // a pending submission.
            sheetExpanded = draft.optBoolean(DK_SHEET_EXPANDED,
                    draft.optBoolean(DK_CONFIRMED) || draft.has(DK_PENDING_SUBMISSION));
            nameField.load(draft.optString(DK_DEFAULT_LANGUAGE, "zh-CN"), draft.optString(DK_INPUT_LANGUAGE, "zh-CN"),
                    draft.optString(DK_NAME), draft.optJSONObject(DK_NAMES));
            lastCategory = draft.optString(DK_SELECTED_CATEGORY, null);
            pendingSubmission = draft.optJSONObject(DK_PENDING_SUBMISSION);
            if (publicAccessBox != null) {
                publicAccessBox.setChecked(draft.optBoolean(DK_PUBLIC_ACCESS_CONFIRMED));
            }
            oneWayBox.setChecked(draft.optBoolean(DK_ONE_WAY));
            isolatedBox.setChecked(draft.optBoolean(DK_ISOLATED));
            speedInput.setText(String.valueOf(draft.optInt(DK_SPEED_KPH, 30)));
            levelsInput.setText(draft.isNull(DK_LEVELS) ? "" : draft.optString(DK_LEVELS, ""));
            confidentialBox.setChecked(draft.optBoolean(DK_CONFIDENTIAL));
            manuallyAdjusted = draft.optBoolean(DK_MANUALLY_ADJUSTED);
            confirmed = draft.optBoolean(DK_CONFIRMED);
            review = draft.optBoolean(DK_REVIEW);
            savedPoints = draft.optJSONArray(DK_POINTS);
        } catch (Exception exception) {
            // No readable draft: the page starts empty.
            return;
        }
        // Points are appended, not replacing the list; onServiceUpdate clears outlinePoints and
        // samples before calling this.
        ArrayList<ZallenoLatLng> points = outlinePoints;
        try {
            if (savedPoints != null) {
                for (int index = 0; index < savedPoints.length(); index++) {
                    JSONObject item = savedPoints.getJSONObject(index);
                    points.add(new ZallenoLatLng(item.getDouble("latitude"), item.getDouble("longitude")));
                }
            }
            JSONObject picked = draft.optJSONObject(DK_PICKED);
            if (picked != null) {
                pickedLatLng = new ZallenoLatLng(picked.getDouble("latitude"), picked.getDouble("longitude"));
            }
            drawMode = draft.optString(DK_BUILDING_DRAW_MODE, "POINT");
            drawingBuilding = draft.optBoolean(DK_DRAWING_BUILDING);
            // A point-mode building draft keeps only the centre of its old outline.
            if (layerType == MapLayerType.BUILDING && "POINT".equals(drawMode) && pendingSubmission == null
                    && !points.isEmpty()) {
                // Averaging the nodes gives the point: nodes at latitudes and longitudes (0,0),
                // (0,2), (2,2), (2,0) give (1,1).
                double latitudeSum = 0.0;
                double longitudeSum = 0.0;
                for (ZallenoLatLng point : points) {
                    latitudeSum += point.getLatitude();
                    longitudeSum += point.getLongitude();
                }
                pickedLatLng = new ZallenoLatLng(latitudeSum / points.size(), longitudeSum / points.size());
                points.clear();
                manuallyAdjusted = true;
                confirmed = false;
            }
            // fixes gets a new list from the draft, while samples keeps its final list and has the
            // restored samples appended.
            fixes = parseSamples(draft.optJSONArray(DK_FIXES));
            samples.addAll(parseSamples(draft.optJSONArray(DK_SAMPLES)));
            statusText.setText(localize("\u5df2\u6062\u590d\u4e0a\u6b21\u8349\u7a3f\uff0c\u8bf7\u6838\u5bf9\u5730\u56fe\u548c\u586b\u5199\u5185\u5bb9\u540e\u7ee7\u7eed")
                    + (recordingGapSeconds > 0L
                    ? localize("\n\u7b2c") + recordingSegment + localize("\u6bb5 \u00b7 \u6b64\u524d\u7f3a\u5931 ")
                    + recordingGapSeconds + localize(" \u79d2\uff0c\u672a\u8fde\u63a5\u7f3a\u53e3")
                    : ""));
        } catch (Exception ignored) {
            // A partly broken draft keeps what was restored so far.
        }
    }

    /**
     * Does its work only when the map is not already resumed. Reopening a page while a recording
     * runs locks it again through recordingStarted, the service state is pulled in, and the
     * location client starts only when not recording.
     */
    public final void onResume() {
        if (!mapResumed) {
            PoiEditorController editor = poiSheet;
            if (editor != null) {
                editor.scheduleRefresh();
            }
            BuildingInspectionLayer inspector = buildingInspector;
            if (inspector != null) {
                inspector.scheduleRefresh();
            }
            mapView.onResume();
            mapResumed = true;
            if (recording) {
                recordingStarted = true;
            }
            RoadRecordingService service = recordingService;
            if (service != null) {
                onServiceUpdate(service);
            }
            LocationClient tracker = locationTracker;
            if (tracker != null && !recording) {
                tracker.start();
            }
        }
    }

    /**
     * The radius is given in dp and converted with dp.
     */
    public final GradientDrawable roundedBackground(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * Builds the submission once, validates it, stores it in pendingSubmission and hands it to
     * ioExecutor with the photo ids and request id. A pending submission is reused as it is, apart
     * from road preparation, so a retry sends the same data.
     */
    public final void submit() {
        if (saving || verifying || isPhotoBusy()) {
            return;
        }
        Exception failure;
        try {
            JSONObject pending = pendingSubmission;
            MapLayerType type = layerType;
            // Without a pending submission, POI and building need a confirmed pick and roads need
            // review; PLAN is not checked here.
            if (pending == null && (type == MapLayerType.POI && (!confirmed || pickedLatLng == null)
                    || type == MapLayerType.BUILDING && (!confirmed || pickedLatLng == null)
                    || type == MapLayerType.ROAD && !review)) {
                throw new IllegalArgumentException(localize("\u8bf7\u5148\u786e\u8ba4\u91c7\u96c6\u7ed3\u679c"));
            }
            if (pending == null) {
                JSONObject submission = buildDraftJson();
                // A road speed of 3 or 150 is rejected; building levels must lie between 1 and 200
                // unless left empty.
                if (type == MapLayerType.ROAD
                        && (submission.optInt(DK_SPEED_KPH) < 5 || submission.optInt(DK_SPEED_KPH) > 120)) {
                    throw new IllegalArgumentException(localize("\u901f\u5ea6\u5e94\u4e3a 5 \u81f3 120 \u516c\u91cc/\u5c0f\u65f6"));
                }
                if (type == MapLayerType.BUILDING && !submission.isNull(DK_LEVELS)
                        && (submission.optInt(DK_LEVELS) < 1 || submission.optInt(DK_LEVELS) > 200)) {
                    throw new IllegalArgumentException(localize("\u697c\u5c42\u5e94\u4e3a 1 \u81f3 200\uff0c\u6216\u7559\u7a7a"));
                }
                submission.put(DK_CONFIRMED, true);
                submission.put("kind", type == MapLayerType.POI ? "poi" : type == MapLayerType.BUILDING ? "building" : "road");
                submission.put("category", selectedCategory());
                submission.put("roadClass", type == MapLayerType.ROAD
                        ? submission.optString(DK_SELECTED_CATEGORY) : selectedCategory());
                // Outline buildings send their closed ring, roads the simplified track, and POI or
                // point-mode buildings the single picked point.
                List<ZallenoLatLng> shape;
                if (type == MapLayerType.BUILDING && !"POINT".equals(drawMode)) {
                    shape = buildPolygon();
                } else if (type != MapLayerType.POI && type != MapLayerType.BUILDING) {
                    shape = MapUtils.simplifyRoute(outlinePoints);
                } else {
                    shape = Collections.singletonList(pickedLatLng);
                }
                // A roundabout must end within 15 m of its start and have at least four points; it
                // is forced one-way.
                if (type == MapLayerType.ROAD && "roundabout".equals(selectedCategory())) {
                    if (MapUtils.haversineDistance(shape.get(0), shape.get(shape.size() - 1)) > 15.0) {
                        throw new IllegalArgumentException(localize("\u73af\u5c9b\u9700\u6cbf\u73af\u7ebf\u5f55\u5236\u4e00\u5708\uff0c\u56de\u5230\u8d77\u70b9\u9644\u8fd1\u518d\u7ed3\u675f"));
                    }
                    if (shape.size() < 4) {
                        throw new IllegalArgumentException(localize("\u73af\u5c9b\u8f6e\u5ed3\u70b9\u4e0d\u8db3\uff0c\u8bf7\u5b8c\u6574\u5f55\u5236\u4e00\u5708"));
                    }
                    // Close the ring exactly on its first point.
                    shape.set(shape.size() - 1, shape.get(0));
                    MapUtils.closeOutlineRing(shape.subList(0, shape.size() - 1));
                    submission.put(DK_ONE_WAY, true);
                }
                submission.put("buildingClass", selectedCategory());
                submission.put(DK_POINTS, latLngsToJson(shape));
                submission.put(DK_FIXES, samplesToJson(fixes));
                submission.put(DK_SAMPLES, samplesToJson(samples));
                pendingSubmission = submission;
            }
            // Road submissions pass through road preparation whether newly built or retried.
            if (type == MapLayerType.ROAD) {
                pendingSubmission = MapUtils.prepareRoadSubmission(getContext(), uploadServer, pendingSubmission);
            }
            JSONObject submission = pendingSubmission;
            // Local-only draft keys are removed; the photo ids travel beside the submission
            // instead.
            submission.remove(DK_LOCAL_PHOTOS);
            submission.remove(DK_SHEET_EXPANDED);
            PhotoCollectionView photos = photoView;
            JSONArray photoIds = photos == null ? new JSONArray() : new JSONArray(photos.photoPaths);
            // The request id is captured now, so the task keeps the id that was current at
            // submission time.
            String submissionRequestId = requestId;
            saving = true;
            saveDraftSnapshot();
            updateControls();
            ioExecutor.execute(new app.examples.menu.TaskRunnable(this, photoIds, submission, submissionRequestId));
            return;
        } catch (Exception exception) {
            failure = exception;
        }
        // Reached only when something above threw, including an executor that refuses the task
        // after shutdown; saving is cleared so the user can correct the data.
        saving = false;
        updateControls();
        statusText.setText(localize("\u8bf7\u68c0\u67e5\u91c7\u96c6\u6570\u636e\uff1a") + MapRouteUtils.errorMessage(getContext(), failure));
    }

    /**
     * Maps the spinner position into categoryValues; a position outside the list, such as -1 for
     * no selection or the loading placeholder while the list is empty, gives lastCategory.
     */
    public final String selectedCategory() {
        int selected = categorySpinner.getSelectedItemPosition();
        if (selected >= 0 && selected < categoryValues.size()) {
            return categoryValues.get(selected);
        }
        return lastCategory;
    }

    /**
     * Opens at most one category dialog at a time, and none after close, while saving or before
     * categories are loaded.
     */
    public final void showCategoryPicker() {
        if (!destroyed && !saving && !categoryValues.isEmpty()) {
            Dialog shown = categoryDialog;
            if (shown == null || !shown.isShowing()) {
                categoryDialog = MapUtils.showCategoryDialog(getContext(), layerType.name(), categoryNames,
                        categoryValues, categoryFilters, selectedCategory(), new HostEventRelay(this));
            }
        }
    }

    /**
     * Shows a bottom-sheet login form. Before the page is attached to a window the call is posted
     * to retry later; a dialog already showing is left as it is.
     */
    public final void showLoginDialog() {
        if (destroyed) {
            return;
        }
        Dialog shown = loginDialog;
        if (shown != null && shown.isShowing()) {
            return;
        }
        if (!isAttachedToWindow()) {
            post(new ViewAction(this, 7));
            return;
        }
        LinearLayout form = new LinearLayout(getContext());
        form.setOrientation(1);
        form.setPadding(dp(16), dp(16), dp(16), dp(12));
        form.setBackground(MapUtils.topRoundedBackground(getContext(), -1));

        TextView titleLabel = new TextView(getContext());
        titleLabel.setText(localize("\u91c7\u96c6\u767b\u5f55"));
        titleLabel.setTextSize(18.0F);
        titleLabel.setTypeface(Typeface.DEFAULT, 1);
        titleLabel.setTextColor(-14338486);
        form.addView(titleLabel);

        TextView hint = new TextView(getContext());
        hint.setText(localize("\u4f7f\u7528\u7ba1\u7406\u5458\u5206\u914d\u7684\u72ec\u7acb\u91c7\u96c6\u8d26\u53f7"));
        hint.setTextColor(-8877668);
        hint.setTextSize(13.0F);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
        hintParams.topMargin = dp(8);
        hintParams.bottomMargin = dp(20);
        form.addView(hint, hintParams);

        // The account field uses input type 144 or 1, visible-password text, and the password
        // field 128 or 1, hidden password text.
        EditText accountInput = createInputField(localize("\u91c7\u96c6\u8d26\u53f7"), false);
        EditText passwordInput = createInputField(localize("\u767b\u5f55\u5bc6\u7801"), true);
        form.addView(accountInput, new LinearLayout.LayoutParams(-1, dp(50)));
        LinearLayout.LayoutParams passwordParams = new LinearLayout.LayoutParams(-1, dp(50));
        passwordParams.topMargin = dp(12);
        form.addView(passwordInput, passwordParams);

        TextView errorText = new TextView(getContext());
        errorText.setTextColor(-2861996);
        errorText.setTextSize(12.0F);
        errorText.setVisibility(8);
        LinearLayout.LayoutParams errorParams = new LinearLayout.LayoutParams(-1, -2);
        errorParams.topMargin = dp(10);
        form.addView(errorText, errorParams);

        LinearLayout actions = new LinearLayout(getContext());
        Button cancelButton = createTextButton(localize("\u6682\u4e0d\u767b\u5f55"), new ActionClickListener(this, 11));
        cancelButton.setBackground(roundedBackground(-920328, 22));
        cancelButton.setTextColor(-10258803);
        Button loginButton = createTextButton(localize("\u767b\u5f55"), null);
        loginButton.setBackground(roundedBackground(-15570715, 22));
        loginButton.setTextColor(-1);
        loginButton.setTypeface(Typeface.DEFAULT, 1);
        actions.addView(cancelButton, new LinearLayout.LayoutParams(0, dp(46), 1.0F));
        LinearLayout.LayoutParams loginParams = new LinearLayout.LayoutParams(0, dp(46), 1.0F);
        loginParams.leftMargin = dp(12);
        actions.addView(loginButton, loginParams);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(-1, -2);
        actionsParams.topMargin = dp(22);
        form.addView(actions, actionsParams);

        ScrollView content = new ScrollView(getContext());
        content.setFillViewport(true);
        content.addView(form);
        Context dialogContext = getContext();
        ViewDialogBuilder builder = new ViewDialogBuilder(dialogContext, dialogContext);
        builder.setView(content);
        // The created dialog is kept in loginDialog, so later calls can see it is showing and
        // close can dismiss it.
        AlertDialog loginScreen = builder.create();
        loginDialog = loginScreen;
        loginScreen.setOnDismissListener(new app.navigation2.DismissHandler(2, this));
        loginButton.setOnClickListener(new app.navigation2.DialogActionListener(this,
                accountInput, passwordInput, loginButton, errorText, loginScreen));
        loginScreen.show();
        // The window is adjusted after show, with a null check; soft input mode 16 resizes the
        // dialog when the keyboard opens.
        if (loginScreen.getWindow() != null) {
            loginScreen.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            MapUtils.setupBottomDialog(loginScreen, -2);
            loginScreen.getWindow().setDimAmount(0.28F);
            loginScreen.getWindow().setSoftInputMode(16);
        }
    }

    /**
     * Refreshing is skipped while saving or recording, so background loads do not run during those
     * phases.
     */
    public final void refreshDataAsync() {
        if (!saving && !recording) {
            backgroundExecutor.execute(new ViewAction(this, 8));
        }
    }

    /**
     * POI pages filter the features before display; other layers show the collection as given, and
     * a POI collection without a feature list is shown unfiltered.
     */
    public final void setPoiCollection(FeatureCollection collection) {
        FeatureCollection shown = layerType == MapLayerType.POI && collection.features() != null
                ? FeatureCollection.fromFeatures((List<Feature>) collection.features().stream()
                .filter(new FeaturePredicate(0)).collect(Collectors.toList()))
                : collection;
        poiLayer.setFeatures(shown);
    }

    /**
     * Callers must ensure the map has a style; a source id that does not exist is ignored.
     */
    public final void setSourceFeatures(String sourceId, List<Feature> features) {
        GeoJsonSource source = mapLibreMap.getStyle().getSourceAs(sourceId);
        if (source != null) {
            source.setGeoJson(FeatureCollection.fromFeatures(features));
        }
    }

    /**
     * Gives a tinted 16 dp icon on the left of a compact text button.
     */
    public final void styleTabButton(Button button, int iconResId) {
        MapUtils.styleButton(button, false);
        button.setTextColor(-11507840);
        button.setTextSize(13.0F);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        Drawable icon = MapRouteUtils.getTintedDrawable(getContext(), iconResId).mutate();
        icon.setTint(-9731426);
        icon.setBounds(0, 0, dp(16), dp(16));
        button.setCompoundDrawables(icon, null, null, null);
        button.setCompoundDrawablePadding(dp(6));
        button.setPadding(dp(18), 0, dp(14), 0);
    }

    /**
     * Replaces this page with a page for another layer. It refuses while saving or with a locked
     * recording, saves the draft, then lets the host remove and close the current page and build
     * the new one. The new page receives the satellite flag and, once its map is ready, the old
     * camera position.
     */
    public final void switchMode(MapLayerType targetLayer, boolean locateCurrentPosition) {
        if (saving || isPhotoBusy()) {
            Toast.makeText(getContext(), localize("\u6b63\u5728\u4fdd\u5b58\uff0c\u8bf7\u7a0d\u5019"), 0).show();
            return;
        }
        if (recording && recordingStarted) {
            Toast.makeText(getContext(), localize("\u5411\u53f3\u6ed1\u52a8\uff0c\u89e3\u9501\u64cd\u4f5c"), 0).show();
            return;
        }
        saveDraftSnapshot();
        MapLibreMap map = mapLibreMap;
        CameraPosition cameraPosition = map == null ? null : map.getCameraPosition();
        boolean currentSatelliteMode = satelliteMode;
        BridgeCallback host = (BridgeCallback) collectionController;
        NavigationFragment homePage = host.owner;
        homePage.beforePageSwitch();
        androidx.activity.OnBackPressedCallback backCallback = homePage.collectionBackCallback;
        if (backCallback != null) {
            backCallback.remove();
            homePage.collectionBackCallback = null;
        }
        // The host's current page is removed and closed before initMapOverlay creates the
        // replacement.
        CollectionPageView previous = homePage.collectionPage;
        homePage.collectionPage = null;
        if (previous != null) {
            homePage.containerLayout.removeView(previous);
            previous.close();
        }
        homePage.initMapOverlay(targetLayer);
        CollectionPageView replacement = homePage.collectionPage;
        if (replacement != null) {
            // The new page keeps the map layer and camera of this one.
            replacement.satelliteMode = currentSatelliteMode;
            app.navigation2.TaskRunnable updater = replacement.attributionUpdater;
            if (updater != null) {
                updater.run();
            }
            replacement.updateLayersButton();
            replacement.mapView.getMapAsync(new MapReadyCallback(replacement, cameraPosition, 2));
            if (locateCurrentPosition) {
                replacement.post(new ViewAction(replacement, 12));
            }
        }
    }

    /**
     * Mirrors the recording service into the page. It ignores updates while closed or paused,
     * without a recording id, or from an idle service holding another id. A different recording
     * first replaces the draft file and reloads it; then track, samples, segment details and
     * recording flags follow the service.
     */
    public final void onServiceUpdate(RoadRecordingService service) {
        if (destroyed || !mapResumed || service.recordingId == null
                || !(service.recording || service.canResume() || service.recordingId.equals(requestId))) {
            return;
        }
        boolean sameRecording = service.recordingId.equals(requestId);
        ArrayList<ZallenoLatLng> points = outlinePoints;
        ArrayList<ZallenoLocationSample> recordedSamples = samples;
        if (!sameRecording) {
            // Adopting another recording clears local geometry, writes the service's JSON as the
            // draft unless the store is dirty, and restores it before taking the new id.
            points.clear();
            recordedSamples.clear();
            try {
                FileDraftStore store = draftStore;
                byte[] data = service.recordingJson.getBytes(StandardCharsets.UTF_8);
                if (!store.dirty) {
                    store.writeBytes(data.clone());
                }
                restoreDraft();
            } catch (Exception ignored) {
                // The service's own track below still applies.
            }
            requestId = service.recordingId;
        }
        try {
            JSONObject recordingDraft = new JSONObject(service.recordingJson);
            recordingGroupId = recordingDraft.optString(DK_RECORDING_GROUP_ID, null);
            recordingSegment = recordingDraft.optInt(DK_RECORDING_SEGMENT, 1);
            recordingGapSeconds = recordingDraft.optLong(DK_RECORDING_GAP_SECONDS, 0L);
        } catch (Exception ignored) {
            // Segment details stay as they were.
        }
        // Local lists are replaced with copies of the service's points and samples, so the page
        // shows exactly the service track.
        points.clear();
        points.addAll(Collections.unmodifiableList(service.routePoints));
        recordedSamples.clear();
        recordedSamples.addAll(Collections.unmodifiableList(service.samples));
        boolean wasRecording = recording;
        boolean serviceRecording = service.recording;
        recording = serviceRecording;
        if (serviceRecording && !wasRecording) {
            recordingStarted = true;
        }
        // A stopped service that cannot resume makes the page reviewable and loads a queued
        // submission stored for this request, if any.
        review = !serviceRecording;
        if (!serviceRecording && !service.canResume()) {
            JSONObject stored = MapUtils.loadQueuedSubmission(getContext(), requestId);
            if (stored != null) {
                pendingSubmission = stored;
            }
        }
        if (!recordedSamples.isEmpty()) {
            lastLocationSample = (ZallenoLocationSample) RouteMath.fromEnd(recordedSamples, 1);
            liveLocation = lastLocationSample.getLocation();
            lastRecordedSample = lastLocationSample;
        }
        // While recording, fixes come from the service, so the page's own location client is
        // stopped.
        LocationClient tracker = locationTracker;
        if (tracker != null && recording) {
            tracker.stop();
        }
        statusText.setText(localize(travelMode.equals("walking") ? "\u6b65\u884c\u7ebf\u8def" : "\u9a7e\u8f66\u7ebf\u8def")
                + " \u00b7 " + Math.round(pathLength(points)) + localize(" \u7c73") + "\n" + service.buildSubtitle()
                + (pendingSubmission != null ? " \u00b7 " + MapUtils.getUploadStatusText(getContext(), requestId) : ""));
        // Recording follows the last sample heading-up; otherwise the camera returns to a flat,
        // north-up view.
        if (recording) {
            followSample(lastRecordedSample);
        } else {
            resetCameraOrientation();
        }
        redrawOverlays();
        updateControls();
        scheduleRedraw();
    }

    public final String localize(String text) {
        return MapRouteUtils.localize(getContext(), text);
    }

    /**
     * Removes the last outline node and returns to drawing; point mode, an empty outline, saving
     * or a pending submission leave everything unchanged. The pick becomes the new first node or
     * null.
     */
    public final void undoPoint() {
        if (saving || pendingSubmission != null) {
            return;
        }
        ArrayList<ZallenoLatLng> points = outlinePoints;
        if (points.isEmpty() || "POINT".equals(drawMode)) {
            return;
        }
        points.remove(points.size() - 1);
        pickedLatLng = points.isEmpty() ? null : points.get(0);
        confirmed = false;
        manuallyAdjusted = true;
        drawingBuilding = true;
        awaitingFix = false;
        setSelectionSheet(false);
        redrawOverlays();
        updateControls();
        scheduleRedraw();
    }

    /**
     * Filters and applies one GPS fix. During a road recording that the service is running, the
     * fix goes to the service and nothing else happens here. Otherwise invalid, stale, older or
     * coarse fixes are dropped, the accepted one becomes the live location and may centre the
     * camera, set the pick or end a locate wait, and a local recording may add it as a track
     * point.
     */
    public final void onLocationUpdate(ZallenoLocationSample update) {
        if (destroyed || saving || update == null || update.getLocation() == null) {
            return;
        }
        MapLayerType type = layerType;
        if (type == MapLayerType.ROAD && recording) {
            RoadRecordingService service = recordingService;
            if (service != null && service.recording) {
                service.acceptSample(update);
                return;
            }
        }
        double latitude = update.getLocation().getLatitude();
        if (Double.isInfinite(latitude) || Double.isNaN(latitude)) {
            return;
        }
        double longitude = update.getLocation().getLongitude();
        // Coordinates must be finite and within latitude 90 and longitude 180 degrees.
        if (Double.isInfinite(longitude) || Double.isNaN(longitude)
                || Math.abs(update.getLocation().getLatitude()) > 90.0
                || Math.abs(update.getLocation().getLongitude()) > 180.0) {
            return;
        }
        float accuracy = update.getAccuracyMeters();
        // Accuracy must be finite and above 0 up to 2000 m; the timestamp must lie within 10 s of
        // the wall clock and be newer than the last accepted fix.
        if (Float.isInfinite(accuracy) || Float.isNaN(accuracy)
                || update.getAccuracyMeters() <= 0.0F || update.getAccuracyMeters() > 2000.0F) {
            return;
        }
        if (Math.abs(System.currentTimeMillis() - update.getRecordedAtMillis()) > 10000L) {
            return;
        }
        if (lastLocationSample != null && update.getRecordedAtMillis() <= lastLocationSample.getRecordedAtMillis()) {
            return;
        }
        TextView status = statusText;
        // Fixes worse than 100 m are only kept as pendingLocation; a waiting locate request shows
        // their accuracy.
        if (update.getAccuracyMeters() > 100.0F) {
            pendingLocation = update;
            if (awaitingFix) {
                status.setText(localize("\u5df2\u6536\u5230\u4f4d\u7f6e\uff0c\u7cbe\u5ea6\u7ea6 ")
                        + Math.round(update.getAccuracyMeters())
                        + localize(" \u7c73\uff0c\u6b63\u5728\u7b49\u5f85\u66f4\u51c6\u786e\u5b9a\u4f4d\uff1b\u4e5f\u53ef\u70b9\u51fb\u5730\u56fe\u9009\u70b9"));
            }
            return;
        }
        float speedMetersPerSecond = update.getSpeedMetersPerSecond();
        float bearingDegrees = update.getBearingDegrees();
        // Non-finite speed or bearing becomes 0 and negative speed is raised to 0 before the
        // sample is stored.
        ZallenoLocationSample sample = new ZallenoLocationSample(update.getLocation(), update.getAccuracyMeters(),
                !Float.isInfinite(speedMetersPerSecond) && !Float.isNaN(speedMetersPerSecond)
                        ? Math.max(0.0F, update.getSpeedMetersPerSecond()) : 0.0F,
                !Float.isInfinite(bearingDegrees) && !Float.isNaN(bearingDegrees)
                        ? update.getBearingDegrees() : 0.0F,
                update.getRecordedAtMillis(), update.getSpeedAccuracyMetersPerSecond(),
                update.getBearingAccuracyDegrees(), update.getMock());
        lastLocationSample = sample;
        liveLocation = sample.getLocation();
        ArrayList<ZallenoLatLng> points = outlinePoints;
        // The camera is centred once, on the first accepted fix after the map exists, and only
        // when nothing has been drawn or chosen by hand.
        if (!initialCameraSet && mapLibreMap != null) {
            initialCameraSet = true;
            if (points.isEmpty() && !manuallyAdjusted && pendingSubmission == null) {
                moveCameraTo(pickedLatLng == null ? liveLocation : pickedLatLng);
            }
        }
        boolean selectionUpdated = false;
        // Without review, recording, a manual or confirmed pick or a pending submission, the first
        // good fix becomes the pick on every layer except PLAN.
        if (type != MapLayerType.PLAN && !review && !recording && !manuallyAdjusted && !confirmed && !pickConfirmed
                && pickedLatLng == null && pendingSubmission == null) {
            useCurrentLocation();
            selectionUpdated = true;
        }
        if (awaitingFix) {
            boolean replaceSelection = pendingExpand;
            awaitingFix = false;
            startLocating(replaceSelection);
            selectionUpdated = true;
        }
        if (recording) {
            ArrayList<ZallenoLocationSample> recordedSamples = samples;
            if (!recordedSamples.isEmpty() && sample.getRecordedAtMillis()
                    <= ((ZallenoLocationSample) RouteMath.fromEnd(recordedSamples, 1)).getRecordedAtMillis()) {
                return;
            }
            long sinceLastSample = recordedSamples.isEmpty() ? 0L
                    : sample.getRecordedAtMillis()
                    - ((ZallenoLocationSample) RouteMath.fromEnd(recordedSamples, 1)).getRecordedAtMillis();
            recordedSamples.add(sample);
            long sinceLastPoint = 0L;
            if (lastRecordedSample != null) {
                sinceLastPoint = sample.getRecordedAtMillis() - lastRecordedSample.getRecordedAtMillis();
            }
            // A gap of more than 30 s between raw samples only shows a signal-loss message; the
            // sample is kept but not turned into a track point.
            if (sinceLastSample > 30000L) {
                status.setText(localize("GPS\u4fe1\u53f7\u4e2d\u65ad \u00b7 \u7b49\u5f85\u53ef\u9760\u5b9a\u4f4d\u81ea\u52a8\u7eed\u5f55"));
                return;
            }
            // Only samples with accuracy up to 20 m can become track points.
            if (sample.getAccuracyMeters() > 0.0F && sample.getAccuracyMeters() <= 20.0F) {
                float sampleAccuracy = sample.getAccuracyMeters();
                if (!Float.isInfinite(sampleAccuracy) && !Float.isNaN(sampleAccuracy)) {
                    double distance = lastRecordedSample == null ? 0.0
                            : MapUtils.haversineDistance(lastRecordedSample.getLocation(), liveLocation);
                    // A new track point needs 0.8 s and 1 m since the last one, at no more than 60 m/s.
                    if (lastRecordedSample != null && (sinceLastPoint < 800L || !(distance >= 1.0)
                            || !(distance / (sinceLastPoint / 1000.0) <= 60.0))) {
                        // Example: the last point was 2 s ago; 50 m away gives 25 m/s and is
                        // added, 150 m gives 75 m/s and is dropped. A sample under 1 m away only
                        // moves the camera.
                        if (distance < 1.0 && sinceLastPoint >= 800L) {
                            followSample(sample);
                        }
                    } else {
                        points.add(liveLocation);
                        lastRecordedSample = sample;
                        followSample(sample);
                        status.setText(localize("\u6b63\u5728\u5f55\u5236 \u00b7 ") + points.size()
                                + localize(" \u4e2a\u6709\u6548\u70b9 \u00b7 ") + Math.round(pathLength(points))
                                + localize(" \u7c73\n\u539f\u59cb\u5b9a\u4f4d ") + recordedSamples.size()
                                + localize(" \u6b21 \u00b7 \u5230\u8fbe\u7ec8\u70b9\u540e\u70b9\u7ed3\u675f\u91c7\u96c6"));
                    }
                }
            }
            scheduleRedraw();
        }
        // Without recording or a selection change only the live dot is redrawn; otherwise all
        // overlays are rebuilt.
        if (!recording && !selectionUpdated) {
            redrawLiveLocation();
        } else {
            redrawOverlays();
        }
        updateControls();
    }

    /**
     * Sets enabled states, visibility and labels from saving, recording, review,
     * pendingSubmission, the picked point and the layer. Several branches return early, so the
     * order matters: a resumable road recording, photo work and saving each decide the main button
     * before the generic labels are reached.
     */
    public final void updateControls() {
        LanguageNameInputView field = nameField;
        if (field != null) {
            field.setInputsEnabled(!(saving || pendingSubmission != null || recording));
        }
        updateSheet(false);
        PhotoCollectionView photos = photoView;
        if (photos != null) {
            boolean readOnly = saving || pendingSubmission != null;
            // The photo view is refreshed only when its read-only state actually changes.
            if (photos.readOnly != readOnly) {
                photos.readOnly = readOnly;
                photos.refreshPhotos();
            }
        }
        if (modeDock != null) {
            modeDock.setVisibility(recording && recordingStarted ? 8 : 0);
        }
        MapLayerType type = layerType;
        // On road pages a locked recording shows slider and scrim and hides the row of actions;
        // any recording hides the fields and recording buttons.
        if (type == MapLayerType.ROAD && unlockSlider != null) {
            boolean locked = recording && recordingStarted;
            unlockSlider.setVisibility(locked ? 0 : 8);
            scrimView.setVisibility(locked ? 0 : 8);
            scrollView.setVisibility(recording ? 8 : 0);
            recordingControls.setVisibility(recording ? 8 : 0);
            actionRow.setVisibility(locked ? 8 : 0);
            updateRoadModeButtons();
        }
        if (recordedButton != null) {
            recordedButton.setEnabled(!saving && !recording);
        }
        if (uploadButton != null) {
            uploadButton.setEnabled(!saving && !recording && review);
        }
        if (type == MapLayerType.ROAD) {
            RoadRecordingService service = recordingService;
            // A paused recording that can resume offers continue and end actions, locks name and
            // category, and returns.
            if (service != null && service.canResume()) {
                mainAction.setText(localize("\u7ee7\u7eed\u5f55\u5236"));
                mainAction.setEnabled(true);
                primaryAction.setText(localize("\u7ed3\u675f\u5f55\u5236"));
                primaryAction.setEnabled(true);
                nameInput.setEnabled(false);
                categorySpinner.setEnabled(false);
                recordedButton.setEnabled(false);
                uploadButton.setEnabled(false);
                updateRoadModeButtons();
                return;
            }
        }
        boolean busy = saving || pendingSubmission != null || recording;
        if (publicAccessBox != null) {
            publicAccessBox.setEnabled(!busy);
        }
        oneWayBox.setEnabled(!busy);
        isolatedBox.setEnabled(!busy);
        speedInput.setEnabled(!busy);
        levelsInput.setEnabled(!busy);
        confidentialBox.setEnabled(!busy);
        // A roundabout road is always one-way, so the box is checked and locked.
        if (type == MapLayerType.ROAD && "roundabout".equals(selectedCategory())) {
            oneWayBox.setChecked(true);
            oneWayBox.setEnabled(false);
        }
        if (isPhotoBusy()) {
            mainAction.setText(localize("\u6b63\u5728\u5904\u7406\u7167\u7247\u2026"));
            mainAction.setEnabled(false);
            return;
        }
        if (saving) {
            mainAction.setText(localize("\u6b63\u5728\u4fdd\u5b58\u2026"));
            mainAction.setEnabled(false);
            primaryAction.setEnabled(false);
            nameInput.setEnabled(false);
            categorySpinner.setEnabled(false);
            return;
        }
        primaryAction.setEnabled(!recordingStarted);
        if (type == MapLayerType.ROAD) {
            primaryAction.setText(localize(recording ? "\u9501\u5b9a\u64cd\u4f5c" : "\u91cd\u65b0\u91c7\u96c6"));
        }
        nameInput.setEnabled(!recording);
        categorySpinner.setEnabled(!recording);
        if (type == MapLayerType.POI || type == MapLayerType.BUILDING) {
            primaryAction.setVisibility(pickedLatLng != null ? 0 : 8);
        }
        if (type == MapLayerType.POI) {
            primaryAction.setText(!pickConfirmed && !manuallyAdjusted
                    ? localize("\u5730\u56fe\u6821\u6b63") : localize("\u4f7f\u7528\u5b9a\u4f4d"));
        }
        if (type == MapLayerType.BUILDING) {
            primaryAction.setText(!"POINT".equals(drawMode) ? localize("\u64a4\u9500\u4e0a\u4e00\u70b9")
                    : !pickConfirmed && !manuallyAdjusted
                    ? localize("\u5730\u56fe\u6821\u6b63") : localize("\u4f7f\u7528\u5b9a\u4f4d"));
        }
        // With a pending submission the main action retries or, for roads, stores it on the phone;
        // it is disabled while the result is being verified.
        if (pendingSubmission != null) {
            mainAction.setText(verifying ? localize("\u6b63\u5728\u6838\u5bf9\u4fdd\u5b58\u7ed3\u679c\u2026")
                    : type == MapLayerType.ROAD ? localize("\u4fdd\u5b58\u5230\u624b\u673a") : localize("\u91cd\u8bd5\u4fdd\u5b58"));
            mainAction.setEnabled(!verifying);
            mainAction.setAlpha(1.0F);
            primaryAction.setText(localize("\u7ee7\u7eed\u7f16\u8f91"));
            primaryAction.setEnabled(isPointMode() && !verifying);
            nameInput.setEnabled(false);
            categorySpinner.setEnabled(false);
            return;
        }
        // Labels by layer: buildings and POI confirm then save, PLAN generates a route, roads show
        // save after review, stop while recording and start otherwise.
        mainAction.setText(localize(type == MapLayerType.BUILDING
                ? (confirmed ? "\u4fdd\u5b58\u5efa\u7b51" : "\u786e\u8ba4\u4f4d\u7f6e")
                : type == MapLayerType.PLAN ? "\u751f\u6210\u8def\u7ebf"
                : type == MapLayerType.POI ? (confirmed ? "\u4fdd\u5b58\u5730\u70b9" : "\u786e\u8ba4\u4f4d\u7f6e")
                : review ? "\u4fdd\u5b58\u5230\u624b\u673a" : recording ? "\u7ed3\u675f\u91c7\u96c6" : "\u5f00\u59cb\u91c7\u96c6"));
        if (type == MapLayerType.ROAD) {
            RoadRecordingService service = recordingService;
            if (service != null && service.canResume()) {
                mainAction.setText(localize("\u7ee7\u7eed\u5f55\u5236"));
            }
        }
        mainAction.setEnabled(true);
        mainAction.setAlpha(1.0F);
    }

    /**
     * Shows or hides the sheet and, for point layers, switches between the peek row and the
     * expanded sheet. When asked to animate, point layers use a 180 ms layout transition and a
     * visible sheet slides up 16 dp.
     */
    public final void updateSheet(boolean animate) {
        LinearLayout sheet = sheetContainer;
        if (sheet == null) {
            return;
        }
        if (animate && isPointMode() && sheet.isLaidOut()) {
            TransitionSet transition = new AutoTransition().setOrdering(0).setDuration(180L);
            TransitionManager.beginDelayedTransition(contentFrame, transition);
        }
        // The sheet is hidden while an overlay page is open, and shown when sheetVisible is set or
        // a recording is running.
        boolean visible = overlayPage == null && (sheetVisible || recording);
        sheet.setVisibility(visible ? 0 : 8);
        if (isPointMode() && pointPeek != null) {
            // A point sheet expands only when expansion was asked for and the point is confirmed
            // or a submission is pending.
            boolean expanded = sheetExpanded && (confirmed || pendingSubmission != null);
            pointPeek.setVisibility(expanded ? 8 : 0);
            scrollView.setVisibility(expanded ? 0 : 8);
            sheetHandle.setVisibility(expanded ? 0 : 8);
            sheetBody.setVisibility(expanded ? 0 : 8);
            pickedTitle.setText(localize(confirmed ? "\u4f4d\u7f6e\u5df2\u786e\u8ba4" : "\u5df2\u9009\u62e9\u4f4d\u7f6e"));
            ZallenoLatLng displayPoint = pickedLatLng;
            if (displayPoint == null) {
                displayPoint = liveLocation;
            }
            // Coordinates use Locale.US with five decimals, so 12.345678 shows as 12.34568
            // whatever the device language.
            pickedCoords.setText(displayPoint == null ? localize("\u70b9\u51fb\u5730\u56fe\u9009\u62e9\u4f4d\u7f6e")
                    : String.format(Locale.US, "%.5f, %.5f", Double.valueOf(displayPoint.getLatitude()),
                    Double.valueOf(displayPoint.getLongitude())));
            confirmButton.setText(localize(confirmed ? "\u586b\u5199\u4fe1\u606f" : "\u786e\u8ba4"));
            confirmButton.setEnabled(!saving && !isPhotoBusy());
        }
        if (animate && visible) {
            sheet.setTranslationY(dp(16));
            sheet.animate().translationY(0.0F).setDuration(180L).start();
        }
        if (layoutUpdater != null) {
            // Posted so the layout updater runs after the visibility changes have been laid out.
            post(layoutUpdater);
        }
    }

    /**
     * Redraws the layers button for the current satelliteMode: its description names the other map
     * type, and the selected state and colours mark satellite mode.
     */
    public final void updateLayersButton() {
        Button button = layersButton;
        if (button == null) {
            return;
        }
        button.setText("");
        button.setContentDescription(localize(satelliteMode ? "\u666e\u901a\u56fe" : "\u536b\u661f\u56fe"));
        button.setSelected(satelliteMode);
        button.setBackground(roundedBackground(satelliteMode ? -1379585 : -1, 12));
        Drawable layersIcon = MapUtils.createIcon(getContext(), "layers", satelliteMode ? -14389275 : -14404021, 20);
        layersIcon.setBounds(0, 0, dp(20), dp(20));
        button.setCompoundDrawables(layersIcon, null, null, null);
        button.setCompoundDrawablePadding(0);
        button.setPadding(dp(12), 0, dp(12), 0);
    }

    /**
     * Returns the building outline as a ring from closeOutlineRing, throwing
     * IllegalArgumentException in point mode or for a rectangle without exactly two corners. A
     * rectangle from corners (lat1, lng1) and (lat2, lng2) becomes (lat1, lng1), (lat1, lng2),
     * (lat2, lng2), (lat2, lng1).
     */
    public final ArrayList<ZallenoLatLng> buildPolygon() {
        if ("POINT".equals(drawMode)) {
            throw new IllegalArgumentException(localize("\u8bf7\u5148\u9009\u62e9\u753b\u5efa\u7b51"));
        }
        ArrayList<ZallenoLatLng> points = outlinePoints;
        List<ZallenoLatLng> ring = new ArrayList<>(points);
        if ("RECTANGLE".equals(drawMode)) {
            if (points.size() != 2) {
                throw new IllegalArgumentException(localize("\u8bf7\u70b9\u51fb\u77e9\u5f62\u7684\u4e24\u4e2a\u5bf9\u89d2"));
            }
            ZallenoLatLng first = points.get(0);
            ZallenoLatLng opposite = points.get(1);
            ring = Arrays.asList(first, new ZallenoLatLng(first.getLatitude(), opposite.getLongitude()), opposite,
                    new ZallenoLatLng(opposite.getLatitude(), first.getLongitude()));
        }
        return MapUtils.closeOutlineRing(ring);
    }

    /**
     * Marks the MY tab alone when onMyTab is set, otherwise the tab tagged with this page's layer
     * name; the instanceof test also returns when the dock is null.
     */
    public final void updateTabs(boolean onMyTab) {
        LinearLayout dock = modeDock;
        if (!(dock instanceof LinearLayout)) {
            return;
        }
        for (int index = 0; index < dock.getChildCount(); index++) {
            TabItemView tab = (TabItemView) dock.getChildAt(index);
            tab.applyState(onMyTab ? tab == myTab : ("collection-tab-" + layerType.name()).equals(tab.getTag()));
        }
    }

    /**
     * Builds a flat, transparent text button without caps, minimum width or press animation.
     */
    public final Button createTextButton(String label, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(-15570715);
        button.setTextSize(14.0F);
        button.setPadding(dp(4), 0, dp(4), 0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setStateListAnimator(null);
        button.setBackgroundColor(0);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * A button is selected when its being the walking button matches the walking mode: in driving
     * mode false equals false marks driving. Both are disabled once recording, review or a pending
     * submission exists.
     */
    public final void updateRoadModeButtons() {
        Button driving = drivingButton;
        if (driving == null) {
            return;
        }
        Button walking = walkingButton;
        for (Button button : new Button[]{driving, walking}) {
            boolean selected = (button == walking) == travelMode.equals("walking");
            button.setBackground(roundedBackground(selected ? -1708033 : -854793, 12));
            button.setTextColor(selected ? -15570715 : -10259061);
            button.setTypeface(Typeface.DEFAULT, selected ? 1 : 0);
            button.setEnabled(!recording && !review && pendingSubmission == null);
        }
        if (publicAccessBox != null) {
            publicAccessBox.setText(localize(travelMode.equals("walking")
                    ? "\u5df2\u786e\u8ba4\u884c\u4eba\u53ef\u516c\u5f00\u901a\u884c"
                    : "\u5df2\u786e\u8ba4\u8f66\u8f86\u53ef\u516c\u5f00\u901a\u884c"));
        }
    }

    /**
     * During a recording with a last point, the throttle is reset and the camera follows that
     * sample; otherwise the map animates to the location at zoom 17.
     */
    public final void moveCameraTo(ZallenoLatLng location) {
        if (recording) {
            ZallenoLocationSample sample = lastRecordedSample;
            if (sample != null) {
                lastCameraUpdate = 0L;
                followSample(sample);
                return;
            }
        }
        MapLibreMap map = mapLibreMap;
        if (map != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(location.getLatitude(), location.getLongitude()), 17.0));
        }
    }

    /**
     * Writes the current draft unless the page is closed or drafts are paused, and only when the
     * store is not marked dirty; failures are logged and never thrown.
     */
    public final void saveDraftSnapshot() {
        if (destroyed || draftPaused) {
            return;
        }
        try {
            FileDraftStore store = draftStore;
            byte[] data = buildDraftJson().toString().getBytes(StandardCharsets.UTF_8);
            if (!store.dirty) {
                store.writeBytes(data.clone());
            }
        } catch (Exception exception) {
            Log.w("GeoCollection", "Draft snapshot failed", exception);
        }
    }

    /**
     * Refused once recording, review or a pending submission exists. Walking sets category footway
     * and speed 5, driving residential and 30, and the one-way box is cleared.
     */
    public final void setTravelMode(String mode) {
        if (recording || review || pendingSubmission != null) {
            return;
        }
        travelMode = mode;
        String category = mode.equals("walking") ? "footway" : "residential";
        lastCategory = category;
        int position = categoryValues.indexOf(category);
        if (position >= 0) {
            categorySpinner.setSelection(position);
        }
        speedInput.setText(mode.equals("walking") ? "5" : "30");
        oneWayBox.setChecked(false);
        updateRoadModeButtons();
        scheduleRedraw();
    }

    /**
     * Non-point layers hide the sheet. Point layers fall back to the peek row, drop input focus
     * and hide the keyboard before animating.
     */
    public final void collapseSheet() {
        if (!isPointMode()) {
            setSelectionSheet(false);
            return;
        }
        sheetExpanded = false;
        sheetVisible = true;
        View focused = findFocus();
        if (focused != null) {
            focused.clearFocus();
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        updateSheet(true);
        scheduleRedraw();
    }

    /**
     * Checks before confirming a save: a road needs two points and two samples, a name is
     * required, empty categories trigger a reload, and a missing category opens the picker. The
     * confirm dialog then shows the default-language name and the selected spinner item.
     */
    public final void validateAndSave() {
        MapLayerType type = layerType;
        TextView status = statusText;
        if (type == MapLayerType.ROAD && (outlinePoints.size() < 2 || samples.size() < 2)) {
            status.setText(localize("\u9053\u8def\u81f3\u5c11\u9700\u8981\u4e24\u4e2a\u6709\u6548\u8f68\u8ff9\u6837\u672c\uff0c\u8bf7\u7ee7\u7eed\u91c7\u96c6\u6216\u91cd\u65b0\u91c7\u96c6"));
            return;
        }
        LanguageNameInputView field = nameField;
        if (field.isNameEmpty()) {
            nameInput.setError(localize("\u8bf7\u586b\u5199\u540d\u79f0"));
            return;
        }
        if (categoryValues.isEmpty()) {
            status.setText(localize("\u6b63\u5728\u91cd\u65b0\u52a0\u8f7d\u5206\u7c7b\uff0c\u8bf7\u7a0d\u5019\u518d\u4fdd\u5b58"));
            loadCategories();
            return;
        }
        if (selectedCategory() == null || selectedCategory().isEmpty()) {
            showCategoryPicker();
            return;
        }
        Context dialogContext = getContext();
        new ViewDialogBuilder(dialogContext, dialogContext)
                .setTitle(localize(type == MapLayerType.POI ? "\u786e\u8ba4\u5f55\u5165\u5730\u70b9"
                        : type == MapLayerType.BUILDING ? "\u786e\u8ba4\u5f55\u5165\u5efa\u7b51"
                        : "\u786e\u8ba4\u5f55\u5165\u9053\u8def"))
                .setMessage(localize("\u540d\u79f0\uff1a") + field.toJson().optString(field.pickDefaultLanguage())
                        + localize("\n\u7c7b\u578b\uff1a") + categorySpinner.getSelectedItem()
                        + localize("\n\u786e\u8ba4\u540e\u4fdd\u5b58\u5230\u5730\u56fe\u540e\u53f0\uff0c\u539f\u59cb\u91c7\u96c6\u8bb0\u5f55\u4f1a\u540c\u65f6\u4fdd\u7559\u3002"))
                .setNegativeButton(localize("\u7ee7\u7eed\u68c0\u67e5"), null)
                .setPositiveButton(localize("\u786e\u8ba4\u4fdd\u5b58"), new DialogActionListener(this, 5)).show();
    }

    /**
     * Releases the page. Photos and any overlay are closed even on a repeated call; everything
     * else runs once, before destroyed is set. The draft is saved, the service listener removed
     * and unbound, location and handler callbacks stopped, and the map taken through pause, stop
     * and destroy before dialogs close and executors shut down.
     */
    public final void close() {
        PhotoCollectionView photos = photoView;
        if (photos != null) {
            photos.close();
        }
        CollectionPageView2 overlay = overlayPage;
        if (overlay != null) {
            overlay.close();
            overlayPage = null;
        }
        if (destroyed) {
            return;
        }
        for (Dialog dialog : dialogs) {
            dialog.dismiss();
        }
        PoiEditorController editor = poiSheet;
        if (editor != null) {
            editor.close();
        }
        BuildingInspectionLayer inspector = buildingInspector;
        if (inspector != null) {
            inspector.close();
        }
        // The snapshot is taken before destroyed becomes true, since saveDraftSnapshot writes
        // nothing afterwards.
        saveDraftSnapshot();
        RoadRecordingService service = recordingService;
        if (service != null) {
            service.listeners.remove(cacheHolder);
        }
        if (serviceBound) {
            getContext().getApplicationContext().unbindService(recordingConnection);
            serviceBound = false;
        }
        LocationClient tracker = locationTracker;
        if (tracker != null) {
            tracker.stop();
        }
        // Removing all callbacks also drops a queued redrawTask.
        handler.removeCallbacksAndMessages(null);
        MapView map = mapView;
        if (mapResumed) {
            map.onPause();
            mapResumed = false;
        }
        if (mapStarted) {
            map.onStop();
            mapStarted = false;
        }
        poiLayer.setMap(null);
        map.onDestroy();
        destroyed = true;
        Dialog login = loginDialog;
        if (login != null) {
            login.dismiss();
        }
        Dialog categories = categoryDialog;
        if (categories != null) {
            categories.dismiss();
        }
        // shutdown stops new tasks but lets tasks already queued finish.
        ioExecutor.shutdown();
        backgroundExecutor.shutdown();
    }

    /**
     * Converts dp to pixels with the display density, rounded: 16 dp at density 2.75 gives 44 px.
     */
    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Non-point layers just show the sheet; point layers expand only after the location is
     * confirmed or a submission is pending, otherwise a toast asks for confirmation.
     */
    public final void expandSheet() {
        if (!isPointMode()) {
            setSelectionSheet(true);
            return;
        }
        if (!confirmed && pendingSubmission == null) {
            Toast.makeText(getContext(), localize("\u8bf7\u5148\u786e\u8ba4\u4f4d\u7f6e"), 0).show();
            return;
        }
        sheetExpanded = true;
        sheetVisible = true;
        updateSheet(true);
        scheduleRedraw();
    }

    /**
     * Fits the camera to the whole track with 35 dp side margins, 85 dp at the top and 25 dp plus
     * the sheet height at the bottom, so the route stays clear of the sheet; fewer than two points
     * do nothing.
     */
    public final void fitRouteBounds() {
        if (mapLibreMap == null || outlinePoints.size() < 2) {
            return;
        }
        ArrayList<LatLng> bounds = new ArrayList<>();
        for (ZallenoLatLng point : outlinePoints) {
            bounds.add(new LatLng(point.getLatitude(), point.getLongitude()));
        }
        int sheetHeight = sheetContainer.getHeight();
        mapLibreMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
                new LatLngBounds.Builder().includes(bounds).build(),
                dp(35), dp(85), dp(35), dp(25) + sheetHeight));
    }

    // Follows the recording heading-up, easing bearing and zoom with the current speed.
    public final void followSample(ZallenoLocationSample sample) {
        if (!recording || mapLibreMap == null || sample == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Skips moves closer than 450 ms apart, so frequent samples do not restart the 420 ms
        // camera animation.
        if (now - lastCameraUpdate < 450L) {
            return;
        }
        lastCameraUpdate = now;
        double speed = Math.max(0.0F, sample.getSpeedMetersPerSecond());
        if (Double.isInfinite(lastBearing) || Double.isNaN(lastBearing)) {
            lastBearing = mapLibreMap.getCameraPosition().bearing;
        }
        if (speed >= 1.2) {
            double heading = sample.getBearingDegrees();
            double current = lastBearing;
            // Turns 42 percent of the way along the shortest arc: camera 350 and heading 10 give a
            // difference of 20, so the new bearing is 358.4; below 1.2 m/s the bearing is kept.
            lastBearing = (((heading - current + 540.0) % 360.0 - 180.0) * 0.42 + current + 360.0) % 360.0;
        }
        // Zoom falls from 19 by speed over 12, at most 2.2: 12 m/s aims for 18, then 25 percent
        // easing from 19 gives 18.75.
        double targetZoom = 19.0 - Math.min(2.2, speed / 12.0);
        if (!Double.isInfinite(lastZoom) && !Double.isNaN(lastZoom)) {
            targetZoom = (targetZoom - lastZoom) * 0.25 + lastZoom;
        }
        lastZoom = targetZoom;
        int bottomPadding = dp(20) + sheetContainer.getHeight();
        int topPadding = dp(70);
        int freeHeight = Math.max(0, mapView.getHeight() - bottomPadding - topPadding);
        // The top padding adds 24 percent of the free height, moving the followed position below
        // the centre of the visible map.
        mapLibreMap.setPadding(dp(16), Math.round(freeHeight * 0.24F) + topPadding, dp(16), bottomPadding);
        mapLibreMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(new LatLng(sample.getLocation().getLatitude(), sample.getLocation().getLongitude()))
                .bearing(lastBearing).zoom(lastZoom).tilt(50.0).build()), 420);
    }

    /**
     * Closes and removes the overlay page, refreshes the editor and inspector, restores the shared
     * header title and reselects the layer tab.
     */
    public final void dismissOverlay() {
        CollectionPageView2 overlay = overlayPage;
        if (overlay == null) {
            return;
        }
        overlay.close();
        contentFrame.removeView(overlayPage);
        overlayPage = null;
        PoiEditorController editor = poiSheet;
        if (editor != null) {
            editor.scheduleRefresh();
        }
        BuildingInspectionLayer inspector = buildingInspector;
        if (inspector != null) {
            inspector.scheduleRefresh();
        }
        titleView.setText(localize("\u5730\u56fe\u91c7\u96c6"));
        updateTabs(false);
    }

    /**
     * Only one load runs at a time; the spinner shows the placeholder until the task on ioExecutor
     * finishes.
     */
    public final void loadCategories() {
        if (destroyed || categoriesLoading) {
            return;
        }
        categoriesLoading = true;
        categorySpinner.setAdapter(createCategoryAdapter(Collections.singletonList(localize("\u6b63\u5728\u52a0\u8f7d\u7c7b\u578b\u2026"))));
        ioExecutor.execute(new ViewAction(this, 2));
    }

    /**
     * Starts a place lookup only while the name is still empty, tagging it with a new sequence
     * number.
     */
    public final void setLocation(ZallenoLatLng location) {
        if (location != null && !destroyed && nameField.isNameEmpty()) {
            int sequence = ++searchSeq;
            ioExecutor.execute(new app.offline2.TaskRunnable(this, location, sequence, 3));
        }
    }

    /**
     * With a fix no older than 10 s, the camera moves there and the pick may be replaced on POI,
     * building in point mode and road when not recording or reviewing, if asked or still unset.
     * Otherwise the page waits for a fix and shows any coarse one from the last 10 s.
     */
    public final void startLocating(boolean replaceSelection) {
        if (saving || pendingSubmission != null) {
            return;
        }
        if (lastLocationSample != null
                && Math.abs(System.currentTimeMillis() - lastLocationSample.getRecordedAtMillis()) <= 10000L) {
            awaitingFix = false;
            moveCameraTo(liveLocation);
            MapLayerType type = layerType;
            if ((type == MapLayerType.POI || type == MapLayerType.BUILDING || type == MapLayerType.ROAD)
                    && !recording && !review && (replaceSelection || pickedLatLng == null)
                    && (type != MapLayerType.BUILDING || "POINT".equals(drawMode))) {
                useCurrentLocation();
            }
            scheduleRedraw();
            redrawOverlays();
            updateControls();
            return;
        }
        awaitingFix = true;
        pendingExpand = replaceSelection;
        ZallenoLocationSample cached = pendingLocation;
        String message;
        if (cached != null && Math.abs(System.currentTimeMillis() - pendingLocation.getRecordedAtMillis()) <= 10000L) {
            moveCameraTo(pendingLocation.getLocation());
            message = localize("\u5df2\u6536\u5230\u4f4d\u7f6e\uff0c\u7cbe\u5ea6\u7ea6 ") + Math.round(pendingLocation.getAccuracyMeters())
                    + localize(" \u7c73\uff0c\u6b63\u5728\u7b49\u5f85\u66f4\u51c6\u786e\u5b9a\u4f4d\uff1b\u4e5f\u53ef\u70b9\u51fb\u5730\u56fe\u9009\u70b9");
        } else {
            message = localize("\u6b63\u5728\u83b7\u53d6\u5f53\u524d\u4f4d\u7f6e\uff0c\u4e5f\u53ef\u76f4\u63a5\u70b9\u51fb\u5730\u56fe\u9009\u70b9");
        }
        statusText.setText(message);
    }

    /**
     * Builds a rounded single-line input; the password flag chooses between hidden and visible
     * password text.
     */
    public final EditText createInputField(String hint, boolean password) {
        EditText input = new EditText(getContext());
        input.setSingleLine(true);
        input.setTextSize(15.0F);
        input.setTextColor(-14338486);
        input.setHintTextColor(-6970960);
        input.setHint(hint);
        input.setPadding(dp(16), 0, dp(16), 0);
        input.setBackground(roundedBackground(-788742, 14));
        input.setInputType((password ? 128 : 144) | 1);
        return input;
    }

    /**
     * Maps each of the three dock icon resource ids to an icon name; any other id, such as the MY
     * tab's, gets the records icon.
     */
    public final TabItemView createTab(int iconResId, String label) {
        String iconName = iconResId == 2131165290 ? "pin"
                : iconResId == 2131165289 ? "building"
                : iconResId == 2131165292 ? "route" : "records";
        return new TabItemView(getContext(), localize(label), iconName);
    }

    /**
     * Shows or hides the sheet; hiding always collapses it, as does showing an unconfirmed point
     * without a pending submission. Showing also starts a place lookup for the pick or, without
     * one, the live location.
     */
    private void setSelectionSheet(boolean visible) {
        sheetVisible = visible;
        if (!visible || isPointMode() && !confirmed && pendingSubmission == null) {
            sheetExpanded = false;
        }
        if (visible) {
            setLocation(pickedLatLng == null ? liveLocation : pickedLatLng);
        }
        updateSheet(true);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // When window focus changes, an action is posted to run on the main thread after the
        // current event.
        if (contentFrame != null) {
            post(new ViewAction(this, 4));
        }
    }
}
