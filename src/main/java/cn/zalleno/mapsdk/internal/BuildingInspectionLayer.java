/*
 * Shows building inspection records on a MapLibre map and lets the user select and edit them. The
 * constructor adds three GeoJSON sources with their layers, attaches a camera-idle listener and
 * schedules the first refresh. scheduleRefresh debounces refreshTask on the main thread, and that
 * task submits the region query to the single-thread executor along with the current
 * requestGeneration. Loaded features live in the features map keyed by building id. refreshLayers
 * rebuilds the shape and label sources from that map, and hit tests resolve rendered features back
 * to its entries.
 */
package cn.zalleno.mapsdk.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Point;
import org.maplibre.geojson.Polygon;
import app.navigation2.RouteMath;

public final class BuildingInspectionLayer implements AutoCloseable {
    private static final String BUILDING_ICON = "building";
    private static final String FILL = "inspection-fill";
    private static final String ICON = "inspection-icon";
    private static final String LABELS = "inspection-labels";
    private static final String NAME = "inspection-name";
    private static final String SELECTED = "inspection-selected";
    /**
     * Source ids: SHAPES holds the loaded building features, LABELS one point per building at its
     * bounding-box center, and SELECTED at most the one selected feature.
     */
    private static final String SHAPES = "inspection-shapes";
    public final Context context;
    public final String token;
    public final app.navigation2.CameraIdleDispatcher cameraIdleListener;
    /**
     * A single mode-0 instance is reused so that removeCallbacks in scheduleRefresh can drop the
     * earlier posting.
     */
    public final InspectionTask refreshTask;
    public final LongConsumer selectionCallback;
    public final Consumer messageSink;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final String appName;
    /**
     * Loaded features keyed by building id, in insertion order. SHAPES is rebuilt from its values,
     * and findFeatureAt returns entries from it rather than rendered copies.
     */
    public final LinkedHashMap<Long, Feature> features = new LinkedHashMap<>();
    /**
     * Per building id, the name|marker-key signature of the name image now in the style, so
     * refreshLayers renders a label again only when that signature changes.
     */
    public final HashMap<Long, String> iconKeys = new HashMap<>();
    public volatile long requestGeneration;
    public volatile boolean closed;
    public final MapLibreMap map;
    /**
     * Future of the last submitted query; scheduleRefresh and close cancel it with interruption.
     */
    public Future pendingQuery;
    public PoiStyleRegistry theme = new PoiStyleRegistry(null);
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The edit dialog last opened. showEditDialog won't open another while this one is showing,
     * and close dismisses it.
     */
    public AlertDialog dialog;

    public BuildingInspectionLayer(Context context, String serverAddress, MapLibreMap map, Consumer messageSink, String token, LongConsumer selectionCallback) {
        this.refreshTask = new InspectionTask(this, 0);
        this.cameraIdleListener = new app.navigation2.CameraIdleDispatcher(6, this);
        this.token = token;
        this.selectionCallback = selectionCallback;
        this.context = context;
        this.appName = serverAddress;
        this.map = map;
        this.messageSink = messageSink;
        // The style must already be loaded, because getStyle() is used here without a null check.
        Style style = map.getStyle();
        for (String sourceId : new String[]{SHAPES, LABELS, SELECTED}) {
            style.addSource(new GeoJsonSource(sourceId, FeatureCollection.fromFeatures(new Feature[0])));
        }
        // Layers added without a position stack in the order added, so the selection outline ends
        // up above the badge, names, icons, points, outline and fill.
        style.addLayer(new FillLayer(FILL, SHAPES).withProperties(
            PropertyFactory.fillColor(Expression.get("color")), 
            PropertyFactory.fillOpacity((Float) 0.22f)));
        style.addLayer(new LineLayer("inspection-outline", SHAPES).withProperties(
            PropertyFactory.lineColor(Expression.get("color")), 
            PropertyFactory.lineWidth((Float) 1.0f)));
        // Draws circles only for Point geometries, which buildFeature produces for buildings with
        // a single coordinate.
        style.addLayer(new CircleLayer("inspection-point", SHAPES).withFilter(
            Expression.eq(Expression.geometryType(), Expression.literal("Point"))).withProperties(
            PropertyFactory.circleColor(Expression.get("color")), 
            PropertyFactory.circleRadius((Float) 7.0f), 
            PropertyFactory.circleStrokeColor((String) "#fff"), 
            PropertyFactory.circleStrokeWidth((Float) 2.0f)));
        String[] types = MapUtils.buildingTypes;
        // Registers one icon per building type under "inspection-type-<type>", the ids that
        // buildFeature writes into the icon property. The label comes from the normalized type's
        // index and the color from the type's display category.
        for (int i = 0; i < 26; i++) {
            String buildingType = types[i];
            String imageId = RouteMath.concatStrings("inspection-type-", buildingType);
            float pxRatio = context.getResources().getDisplayMetrics().density;
            style.addImage(imageId, MapUtils.createLabelIcon(MapUtils.buildingTypeLabels[Arrays.asList(types).indexOf(MapUtils.normalizeBuildingType(buildingType))], Color.parseColor(app.compat2.CategoryArt.getCategoryColor(MapUtils.toDisplayCategory(buildingType))), pxRatio));
        }
        // Overlap is disabled, so colliding icons are dropped, and the sortKey property decides
        // which icons are placed first.
        style.addLayer(new SymbolLayer(ICON, LABELS).withProperties(
            PropertyFactory.iconImage(Expression.get("icon")), 
            PropertyFactory.iconAllowOverlap(Boolean.FALSE), 
            PropertyFactory.iconIgnorePlacement(Boolean.FALSE), 
            PropertyFactory.iconPadding((Float) 4.0f), 
            PropertyFactory.symbolSortKey(Expression.get("sortKey")), 
            PropertyFactory.iconSize((Float) 0.72f)));
        style.addLayer(new SymbolLayer(NAME, LABELS).withProperties(
            PropertyFactory.iconImage(Expression.get("label")), 
            PropertyFactory.iconAllowOverlap(Boolean.FALSE), 
            PropertyFactory.iconOffset((Float[]) new Float[]{-12f, 0f}), 
            PropertyFactory.iconAnchor((String) "left"), 
            PropertyFactory.symbolSortKey(Expression.get("sortKey"))));
        // Red badge with a white "!" marking buildings with an open report
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(1);
        paint.setColor(-1);
        canvas.drawCircle(16f, 16f, 15f, paint);
        paint.setColor(-2349530);
        canvas.drawCircle(16f, 16f, 13f, paint);
        paint.setColor(-1);
        paint.setTextSize(23f);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("!", 16f, 24f, paint);
        style.addImage("inspection-error", bitmap);
        // Only features whose state is OPEN get the badge. Allowing overlap and ignoring placement
        // keeps the badge visible over other symbols without blocking their placement.
        style.addLayer(new SymbolLayer("inspection-error-icon", LABELS).withFilter(
            Expression.eq(Expression.get("state"), Expression.literal("OPEN"))).withProperties(
            PropertyFactory.iconImage((String) "inspection-error"), 
            PropertyFactory.iconAllowOverlap(Boolean.TRUE), 
            PropertyFactory.iconIgnorePlacement(Boolean.TRUE), 
            PropertyFactory.iconSize((Float) 0.8f)));
        style.addLayer(new LineLayer("inspection-selection", SELECTED).withProperties(
            PropertyFactory.lineColor("#1268e5"), 
            PropertyFactory.lineWidth((Float) 1.5f)));
        // Empties a source named "buildings" if the style has one.
        GeoJsonSource source = (GeoJsonSource) style.getSourceAs("buildings");
        if (source != null) {
            source.setGeoJson(FeatureCollection.fromFeatures(new Feature[0]));
        }
        map.addOnCameraIdleListener(this.cameraIdleListener);
        scheduleRefresh();
    }

    /**
     * Converts one item holding "building" and "inspection" objects into a feature for the layers.
     * Throws JSONException when a required key such as building.id or points is missing, or when
     * the points array is empty.
     */
    public static Feature buildFeature(JSONObject item) throws JSONException {
        JSONObject building = item.getJSONObject("building");
        JSONObject inspection = item.getJSONObject("inspection");
        JSONArray points = building.getJSONArray("points");
        ArrayList<Point> coordinates = new ArrayList<>();
        for (int i = 0; i < points.length(); i++) {
            JSONObject point = points.getJSONObject(i);
            coordinates.add(Point.fromLngLat(point.getDouble("longitude"), point.getDouble("latitude")));
        }
        if (coordinates.isEmpty()) {
            throw new JSONException("建筑没有坐标");
        }
        // Close the outline ring
        if (coordinates.size() > 1 && !((Point) coordinates.get(0)).equals(coordinates.get(coordinates.size() - 1))) {
            coordinates.add(coordinates.get(0));
        }
        Feature feature = Feature.fromGeometry(coordinates.size() == 1 ? coordinates.get(0) : Polygon.fromLngLats(Collections.singletonList(coordinates)));
        String state = inspection.optString("state", "UNCHECKED");
        feature.addNumberProperty("id", building.getLong("id"));
        feature.addStringProperty("name", MapUtils.getBuildingName(building.getLong("id"), building.optString("name")));
        feature.addStringProperty("icon", "inspection-type-" + MapUtils.normalizeBuildingType(building.optString("buildingClass")));
        ArrayList<ZallenoLatLng> shape = new ArrayList<>();
        for (Point point : coordinates) {
            shape.add(new ZallenoLatLng(point.latitude(), point.longitude()));
        }
        // Receives the shape as latitude/longitude pairs plus whether the state is VERIFIED. This
        // method adds no zoom or sortKey properties directly, although refreshLayers reads them.
        MapUtils.applyBuildingProperties(feature, building.optString("buildingClass"), building.optString("name"), shape, "VERIFIED".equals(state));
        feature.addStringProperty("class", building.optString("buildingClass", "yes"));
        feature.addStringProperty("state", state);
        // OPEN gives #dc2626, VERIFIED or RESOLVED gives #15803d, and UNCHECKED or any other state
        // gives #a16207. The fill, outline and point layers read this property.
        feature.addStringProperty("color", state.equals("OPEN") ? "#dc2626" : (state.equals("VERIFIED") || state.equals("RESOLVED")) ? "#15803d" : "#a16207");
        return feature;
    }

    /**
     * When nothing is hit, returns false and keeps any earlier selection. Otherwise it puts the
     * stored feature into SELECTED to draw the selection outline and posts a message containing
     * the building's name.
     */
    public final boolean selectFeatureAt(LatLng point) {
        Feature feature = findFeatureAt(point);
        if (feature == null) {
            return false;
        }
        GeoJsonSource source = (GeoJsonSource) this.map.getStyle().getSource(SELECTED);
        source.setGeoJson(FeatureCollection.fromFeatures(new Feature[]{feature}));
        this.messageSink.accept(MapRouteUtils.localize(this.context, "已选择 ") + feature.getStringProperty("name") + MapRouteUtils.localize(this.context, " · 长按可修改信息或标记有错"));
        return true;
    }

    /**
     * Clearing iconKeys makes the refreshLayers call below re-render every name label with the new
     * theme's markers. Theme images are added only when a style is loaded.
     */
    public final void applyTheme(PoiStyleRegistry theme) {
        this.theme = theme;
        this.iconKeys.clear();
        if (this.map.getStyle() != null) {
            theme.addImages(this.map.getStyle(), this.context.getResources().getDisplayMetrics().density);
        }
        refreshLayers();
    }

    /**
     * Does nothing after close or while a dialog is showing. A miss posts a hint. A hit first
     * selects the building and then opens the dialog for its id with a mode-1 InspectionTask.
     */
    public final void showEditDialog(LatLng coordinate) {
        if (this.closed || (this.dialog != null && this.dialog.isShowing())) {
            return;
        }
        Feature feature = findFeatureAt(coordinate);
        if (feature == null) {
            this.messageSink.accept(MapRouteUtils.localize(this.context, "请长按已显示的建筑轮廓或名称；空白处单击可采集新建筑"));
            return;
        }
        selectFeatureAt(coordinate);
        Context context = this.context;
        this.dialog = new BuildingInspectionDialog(context, this.appName, feature.getNumberProperty("id").longValue(), new InspectionTask(this, 1), this.token, new app.offline2.DispatchRunnable(this, 16, feature)).dialog;
    }

    /**
     * Queries the badge, icon, name, point and fill layers at the coordinate's screen position and
     * returns the first hit whose id is loaded. The stored feature is returned because label hits
     * lack the name property that selectFeatureAt shows.
     */
    public final Feature findFeatureAt(LatLng coordinate) {
        PointF point = this.map.getProjection().toScreenLocation(coordinate);
        for (Feature feature : this.map.queryRenderedFeatures(point, "inspection-error-icon", ICON, NAME, "inspection-point", FILL)) {
            if (feature.hasProperty("id")) {
                Feature source = (Feature) this.features.get(feature.getNumberProperty("id").longValue());
                if (source != null) {
                    return source;
                }
            }
        }
        return null;
    }

    /**
     * Returns early without a style. The zoom filters use the camera zoom at the time of this
     * call: the icon shows when buildingIconMinZoom <= zoom < buildingNameMinZoom, and the name
     * when buildingNameMinZoom <= zoom. For example, with values 16 and 18, zoom 17 shows only the
     * icon and zoom 18 only the name.
     */
    public final void refreshLayers() {
        MapLibreMap map = this.map;
        Style style = map.getStyle();
        if (style == null) {
            return;
        }
        ArrayList<Feature> labels = new ArrayList<>();
        ((SymbolLayer) style.getLayer(ICON)).setFilter(Expression.all(
            Expression.lte(Expression.get("buildingIconMinZoom"), Expression.literal(map.getCameraPosition().zoom)), 
            Expression.gt(Expression.get("buildingNameMinZoom"), Expression.literal(map.getCameraPosition().zoom))));
        ((SymbolLayer) style.getLayer(NAME)).setFilter(Expression.lte(Expression.get("buildingNameMinZoom"), Expression.literal(map.getCameraPosition().zoom)));
        for (Feature feature : this.features.values()) {
            long id = feature.getNumberProperty("id").longValue();
            String name = feature.getStringProperty("name");
            String labelId = RouteMath.appendLong(id, "inspection-name-");
            String buildingClass = feature.getStringProperty("class");
            BuildingIcon marker = this.theme.buildMarker(this.context, BUILDING_ICON, buildingClass);
            String signature = name + "|" + marker.key;
            // Render the name label only when it is shown at all and has changed
            if (feature.getNumberProperty("buildingNameMinZoom").doubleValue() < 99d && !signature.equals(this.iconKeys.get(Long.valueOf(id)))) {
                float pxRatio = this.context.getResources().getDisplayMetrics().density;
                Bitmap rendered = marker.toBitmap(pxRatio);
                // The marker bitmap is recycled in finally after renderLabelBitmap has used it,
                // and iconKeys records the signature only after addImage succeeds.
                try {
                    style.addImage(labelId, MapUtils.renderLabelBitmap(name, pxRatio, false, rendered, marker.color));
                    this.iconKeys.put(Long.valueOf(id), signature);
                } finally {
                    rendered.recycle();
                }
            }
            // The box comes from the outer ring only; its repeated closing point doesn't change
            // it, and a Point gives a zero-size box at itself.
            List<Point> corners = feature.geometry() instanceof Point
                    ? Collections.singletonList((Point) feature.geometry())
                    : ((Polygon) feature.geometry()).coordinates().get(0);
            double minimumLng = 180d;
            double maximumLng = -180d;
            double minimumLat = 90d;
            double maximumLat = -90d;
            // For example, corners spanning longitude 116.000–116.002 and latitude 39.000–39.001
            // put the label at (116.001, 39.0005). The starting extremes are replaced by the first
            // point.
            Iterator<Point> it = corners.iterator();
            while (it.hasNext()) {
                Point point = it.next();
                minimumLng = Math.min(minimumLng, point.longitude());
                maximumLng = Math.max(maximumLng, point.longitude());
                minimumLat = Math.min(minimumLat, point.latitude());
                maximumLat = Math.max(maximumLat, point.latitude());
            }
            // Labels sit at the center of the bounding box
            Feature label = Feature.fromGeometry(Point.fromLngLat((minimumLng + maximumLng) / 2d, (minimumLat + maximumLat) / 2d));
            label.addNumberProperty("buildingIconMinZoom", feature.getNumberProperty("buildingIconMinZoom"));
            label.addNumberProperty("buildingNameMinZoom", feature.getNumberProperty("buildingNameMinZoom"));
            label.addNumberProperty("sortKey", feature.getNumberProperty("sortKey"));
            // Uses the theme's image when its key starts with "category-", and otherwise the
            // per-type icon registered in the constructor.
            String markerId = this.theme.getImageKey(BUILDING_ICON, buildingClass);
            if (!markerId.startsWith("category-")) {
                markerId = feature.getStringProperty("icon");
            }
            label.addStringProperty("icon", markerId);
            label.addNumberProperty("id", id);
            label.addStringProperty("label", labelId);
            label.addStringProperty("state", feature.getStringProperty("state"));
            labels.add(label);
        }
        // The key set is copied first because entries are removed inside the loop. Name images of
        // buildings no longer in features are dropped from the style.
        for (Long id : new ArrayList<>(this.iconKeys.keySet())) {
            if (!this.features.containsKey(id)) {
                style.removeImage("inspection-name-" + id);
                this.iconKeys.remove(id);
            }
        }
        ((GeoJsonSource) style.getSource(SHAPES)).setGeoJson(FeatureCollection.fromFeatures(new ArrayList<>(this.features.values())));
        ((GeoJsonSource) style.getSource(LABELS)).setGeoJson(FeatureCollection.fromFeatures(labels));
    }

    /**
     * Does nothing after close. Removing and then reposting the task debounces it: for example,
     * calls made 100 ms apart collapse into one run 250 ms after the last call.
     */
    public final void scheduleRefresh() {
        if (this.closed) {
            return;
        }
        // Invalidate the running query and debounce a new one
        this.requestGeneration++;
        Future future = this.pendingQuery;
        if (future != null) {
            future.cancel(true);
        }
        this.mainHandler.removeCallbacks(this.refreshTask);
        this.mainHandler.postDelayed(this.refreshTask, 250L);
    }

    /**
     * Sets closed first so scheduleRefresh and InspectionTask stop acting, then increments the
     * generation and drops every pending main-handler post, including the debounced refresh. It
     * also detaches the listener, dismisses any dialog, cancels the query and shuts the executor
     * down with interruption.
     */
    @Override
    public final void close() {
        this.closed = true;
        this.requestGeneration++;
        this.mainHandler.removeCallbacksAndMessages(null);
        this.map.removeOnCameraIdleListener(this.cameraIdleListener);
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        if (this.pendingQuery != null) {
            this.pendingQuery.cancel(true);
        }
        this.executor.shutdownNow();
    }
}
