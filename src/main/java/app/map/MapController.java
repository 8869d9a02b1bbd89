/*
 * Wraps a MapLibre map and its view, turning app-level requests into MapLibre calls. It owns the
 * annotation wrappers (markers keyed by MapLibre id, polylines, polygons, circles), the user's
 * location dot with its accuracy circle, zoom-based layer filters and day/night theming of style
 * layers and overlay controls. Most mutators call checkMainThread first, so they must run on the
 * main looper and before the map is destroyed. A location fix flows through onLocationChanged, a
 * throttled updateTheme, updateLocationMarker and, when following, moveCamera. updateNavigation
 * starts or stops the navigation session's location client from the active, tracking and
 * navigationSession state, and navigationToken is bumped on each start and cancel.
 */
package app.map;

import app.navigation2.CameraIdleDispatcher;
import app.navigation2.MapClickHandler;
import app.navigation2.PoiRequest;

import app.map2.CopyrightView;
import app.map2.ScaleBarView;
import app.map2.RoadStyles;
import app.map2.CollisionSolver;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.examples.menu.CameraListener;
import app.examples.menu.ClickActionHandler;
import app.delivery.ui.WindowInsetsListener;
import app.offline.FillLayer2;
import app.offline.ClusterLog;
import app.navigation.NavigationHelper;
import app.location.LocationClient;
import app.compat2.CompatUtil;
import app.compat2.MapUtils;
import app.maps.core.GeoCoordSystem;
import app.maps.core.GeoPoint;
import app.geo2.ShapeStyle;
import app.geo2.CircleOptions;
import app.geo2.MarkerOptions2;
import app.geo2.BitmapCopy;
import app.geo2.LatLng2;
import app.geo2.PointAnchor;
import app.geo2.PolylineOptions2;
import app.refresh.RefreshTask;
import app.content.MarkerContent;
import app.input.CallbackDispatcher;
import app.camera.ValueFormatter;

import cn.zalleno.examples.general.NavigationExamplesActivity;
import cn.zalleno.mapsdk.internal.LocalRecordStore;
import cn.zalleno.mapsdk.internal.BoundaryLayers;
import cn.zalleno.mapsdk.internal.MarkerArt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.maplibre.android.annotations.Icon;
import org.maplibre.android.annotations.IconFactory;
import org.maplibre.android.annotations.Marker;
import org.maplibre.android.annotations.MarkerOptions;
import org.maplibre.android.annotations.Polygon;
import org.maplibre.android.annotations.PolygonOptions;
import org.maplibre.android.annotations.Polyline;
import org.maplibre.android.annotations.PolylineOptions;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.PropertyValue;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.Point;

public final class MapController {
    /**
     * Set when a location fix moves the camera. While style.zIndex is 1, this stops further fixes
     * from recentering until setActive flips the active state.
     */
    public boolean cameraFollowing;
    /**
     * Forces the next accepted fix to recenter whatever the follow mode. Cleared by that move, or
     * when the controller is deactivated.
     */
    public boolean recenterPending;
    /**
     * Incremented on every start, cancel and failed start. The value current at start is given to
     * the PoiRequest listener.
     */
    public long navigationToken;
    public FillLayer2 navigationSession;
    /**
     * Private copy of the last accepted fix. It is null until the first fix, and
     * updateLocationMarker draws nothing while it is null.
     */
    public Location lastLocation;
    /**
     * Rebuilt on each updateLocationMarker call. These are registered in markersById and circles
     * like any other annotation, so clear() removes them too.
     */
    public MapMarker locationMarker;
    public CircleOverlay locationCircle;
    public MapMarker pendingMarker;
    /**
     * Cleared by every moveCamera and animateCamera call.
     */
    public Float zoomOverride;
    public CameraListener dragListener;
    /**
     * Checked by checkMainThread, which then throws, and by updateTheme, which then returns
     * quietly.
     */
    public boolean destroyed;
    public Object primaryHook;
    public Object eventHandler;
    public Object stateHandler;
    public Object secondaryHook;
    /**
     * Last applied theme. It is null until the first updateTheme, and while it is null the
     * one-second throttle does not apply.
     */
    public ThemeMode themeMode;
    /**
     * SystemClock.elapsedRealtime() in ms at the last check that got past the throttle.
     */
    public long lastThemeUpdate;
    public WindowInsetsListener themeListener;
    /**
     * When non-null, updateTheme runs this instead of re-rendering the label images itself.
     */
    public Runnable themeRunnable;
    public String styleId;
    public boolean autoEnableLocation;
    public boolean coordinateAllowed;
    public boolean active;
    public boolean tracking;
    public boolean updatingNavigation;
    /**
     * Converts device fixes (WGS84 latitude/longitude) into map coordinates in toLatLng.
     * setCoordinateMode allows it to change only while no annotations exist.
     */
    public LocalRecordStore coordinateSystem = new LocalRecordStore(GeoCoordSystem.WGS84);
    public ThemeMode themePreference = ThemeMode.AUTO;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Removed and rerun by setTracking.
     */
    public final RefreshTask recenterRunnable = new RefreshTask(5, this);
    /**
     * Both scales are 1.0. updateTheme multiplies them into the icon, building and POI opacities.
     */
    public final float markerBaseScale = 1.0F;
    public final float fillOpacityScale = 1.0F;
    /**
     * AnnotationListener instances. onMarkerDrag asks them in order, and clear() destroys them.
     */
    public final ArrayList markerDragListeners = new ArrayList();
    public final HashMap markersById = new HashMap();
    public final ArrayList polylines = new ArrayList();
    public final ArrayList polygons = new ArrayList();
    public final ArrayList circles = new ArrayList();
    /**
     * TileLoader instances that clear() tears down and unregisters.
     */
    public final ArrayList cameraTrackers = new ArrayList();
    /**
     * Supplies the location overlay colors, the visible flag and zIndex. zIndex selects the follow
     * mode: 2 recenters on every fix, 1 recenters once.
     */
    public ShapeStyle style = new ShapeStyle();
    /**
     * These match the zoom preferences set in the constructor.
     */
    public final float minZoom = 8.0F;
    public final float maxZoom = 22.0F;
    /**
     * Starts as NaN. updateFilters replaces it with the stepped zoom that the buildings filter
     * uses.
     */
    public double currentZoom = Double.NaN;
    public final MapLibreMap map;
    public final MapView mapView;
    /**
     * Its busy flag holds the night state the label images were last rendered for, and iconCache
     * maps label text to style image ids.
     */
    public final PlaceLabelManager themeIcons;
    /**
     * A full-size, non-clickable layer added on top of the controls frame.
     */
    public final FrameLayout overlayLayout;
    public final MapControls controls;
    // Set by the host screens: the tap target, the camera listener (camera move and idle), the
    // demo's log dispatchers for marker clicks and long presses, and the style flag they clear.
    public PointSelectListener pointSelectListener;
    public PolygonListener cameraMoveListener;
    public CallbackDispatcher pendingCircle;
    public CallbackDispatcher markerStyle;
    public boolean locationStyleApplied;
    // pendingRefresh: data has been painted once; pendingAnimate: a load asked for a camera move.
    public boolean pendingRefresh;
    public boolean pendingAnimate;
    // Reset when the map view is destroyed: ready, the selected feature and the info window tap listener.
    public boolean ready;
    public Feature selectedFeature;
    public MapLibreMap.OnInfoWindowClickListener infoWindowClickListener;

    /**
     * A mode with the same target system is always accepted. A different one is accepted only
     * while markersById, polylines, polygons and circles are all empty. A shown location marker
     * and circle therefore block the change.
     */
    public final void setCoordinateMode(LocalRecordStore mode) {
        checkMainThread();
        if ((GeoCoordSystem) mode.target != (GeoCoordSystem) coordinateSystem.target && (!markersById.isEmpty() || !polylines.isEmpty() || !polygons.isEmpty() || !circles.isEmpty())) {
            throw new IllegalStateException("Recreate the map to change coordinate mode");
        }
        coordinateSystem = mode;
    }

    /**
     * Has no thread check. updateNavigation runs first so the session starts or stops with the new
     * flag. Any queued recenterRunnable is then removed, and when tracking is on it runs once
     * immediately on the calling thread.
     */
    public final void setTracking(boolean tracking) {
        this.tracking = tracking;
        updateNavigation();
        Handler handler = this.mainHandler;
        RefreshTask task = this.recenterRunnable;
        handler.removeCallbacks(task);
        if (tracking) {
            task.run();
        }
    }

    /**
     * Static and stateless, so it can be called before the map exists. The text limit is 8388608 =
     * 8 × 1024 × 1024 characters. A null text, a missing features list or more than 20000 features
     * each throw IllegalArgumentException.
     */
    public static FeatureCollection parseFeatures(String value) {
        if (value == null || value.length() > 8388608) throw new IllegalArgumentException("Map data must be at most 8M characters");

        FeatureCollection collection = FeatureCollection.fromJson(value);
        if (collection.features() == null || collection.features().size() > 20000)
            throw new IllegalArgumentException("Map data must contain at most 20000 features");

        // Default visibility zooms for features that don't set their own
        for (Feature feature : collection.features()) {
            // A feature with kind "poi" and no minZoom gets 17. Any other feature, including ones
            // without a kind, gets 14. Features that already carry the property keep their own
            // value.
            if (!feature.hasProperty("minZoom"))
                feature.addNumberProperty("minZoom",
                    feature.hasProperty("kind") && "poi".equals(feature.getStringProperty("kind")) ? 17 : 14);
            if (!feature.hasProperty("labelMinZoom"))
                feature.addNumberProperty("labelMinZoom", 18);
        }

        int zeroIndex = CollisionSolver.ZERO_INDEX;
        final ArrayList roads = new ArrayList();
        final ArrayList coordsList = new ArrayList();
        for (Feature feature : collection.features()) {
            // Only features with kind "road" and LineString geometry go to the solver. Each is
            // flattened to [longitude, latitude] pairs, and roads and coordsList stay
            // index-aligned.
            if (!feature.hasProperty("kind") || !"road".equals(feature.getStringProperty("kind"))) continue;
            if (!(feature.geometry() instanceof LineString)) continue;

            LineString lineString = (LineString) feature.geometry();
            List<Point> pts = lineString.coordinates();
            double[][] coords = new double[pts.size()][2];
            for (int j = 0; j < pts.size(); j++) {
                coords[j][0] = pts.get(j).longitude();
                coords[j][1] = pts.get(j).latitude();
            }
            roads.add(feature);
            coordsList.add(coords);
        }

        // offsets[j] belongs to roads.get(j). Any old renderMaxWidthZ0 is always removed, and it
        // is re-added only when the solver's value is finite. A NaN or infinite offset therefore
        // leaves the road without the property.
        double[] offsets = CollisionSolver.resolveOffsets(coordsList);
        for (int j = 0; j < roads.size(); j++) {
            Feature feature = (Feature) roads.get(j);
            feature.removeProperty("renderMaxWidthZ0");
            if (!Double.isInfinite(offsets[j]) && !Double.isNaN(offsets[j])) {
                feature.addNumberProperty("renderMaxWidthZ0", offsets[j]);
            }
        }

        return collection;
    }

    /** Animates over MapLibre's default 300 ms. */
    public final void animateCamera(ValueFormatter request) {
        animateCamera(request, 300L, null);
    }

    /**
     * The duration must be 1–60000 ms inclusive, so the int cast cannot overflow. The check runs
     * before zoomOverride is touched, so a rejected request changes nothing. CameraCallback wraps
     * the caller's callback, which may be null.
     */
    public final void animateCamera(ValueFormatter request, long durationMs, CameraTarget callback) {
        checkMainThread();
        if (durationMs <= 0L || durationMs > 60000L) throw new IllegalArgumentException("Duration 1–60000 ms");
        zoomOverride = null;
        CameraUpdate update = toCameraUpdate(request);
        CameraCallback mlCallback = new CameraCallback(this, callback);
        map.animateCamera(update, (int) durationMs, mlCallback);
    }

    /**
     * Copies latitude and longitude straight across without any coordinate-system conversion.
     * Every element must be a LatLng2, or the cast throws ClassCastException.
     */
    public static ArrayList toLatLngList(List list) {
        ArrayList result = new ArrayList();
        for (Object item : list) {
            final LatLng2 source = (LatLng2) item;
            final LatLng target = new LatLng(source.latitude, source.longitude);
            result.add(target);
        }

        return result;
    }

    /**
     * Unlike toLatLngList, this routes the fix through coordinateSystem, so the location dot and
     * the follow camera use converted coordinates.
     */
    public final LatLng2 toLatLng(Location location) {
        GeoPoint point = coordinateSystem.toGeoPoint(location.getLatitude(), location.getLongitude());
        return new LatLng2(point.latitude, point.longitude);
    }

    /**
     * Does nothing until a style is loaded. Each layer is looked up by id and skipped if absent.
     * The cast throws if that id holds a layer of another type.
     */
    public final void updateFilters() {
        MapLibreMap ml = this.map;
        Style style = ml.getStyle();
        if (style == null) return;

        // Every filter except buildings compares against this raw camera zoom.
        double zoom = ml.getCameraPosition().zoom;
        // currentZoom starts as NaN and is carried between calls, so clampZoomDelta sees the
        // previous stepped value.
        currentZoom = CompatUtil.clampZoomDelta(currentZoom, zoom);

        FillLayer bl = (FillLayer) style.getLayer("buildings");
        if (bl != null) {
            // Buildings appear once the stepped zoom reaches footprintMinZoom, or 15 when it is
            // unset.
            bl.setFilter(Expression.all(Expression.eq(Expression.get("kind"), Expression.literal("building")), Expression.lte(Expression.coalesce(Expression.get("footprintMinZoom"), Expression.literal(15)), Expression.literal(currentZoom))));
        }

        CircleLayer pl = (CircleLayer) style.getLayer("pois");
        if (pl != null) {
            pl.setFilter(Expression.all(Expression.eq(Expression.get("kind"), Expression.literal("poi")), Expression.lte(Expression.get("minZoom"), Expression.literal(zoom))));
        }

        SymbolLayer piL = (SymbolLayer) style.getLayer("place-icons");
        if (piL != null) {
            // An icon shows when its minZoom is reached, and only while the feature has no label
            // or the zoom is still below labelMinZoom. With the parsed defaults, a labeled POI at
            // zoom 17.5 shows here. At 18 it leaves this layer and appears in poi-labels, so the
            // two layers never show the same label at once.
            piL.setFilter(Expression.all(Expression.has("zallenoIcon"), Expression.lte(Expression.get("minZoom"), Expression.literal(zoom)), Expression.any(Expression.not(Expression.has("zallenoLabel")), Expression.lt(Expression.literal(zoom), Expression.get("labelMinZoom")))));
        }

        for (String id : new String[]{"roads", "roads-casing"}) {
            LineLayer rl = (LineLayer) style.getLayer(id);
            if (rl != null) {
                rl.setFilter(Expression.all(Expression.eq(Expression.get("kind"), Expression.literal("road")), Expression.lte(Expression.get("minZoom"), Expression.literal(zoom))));
            }
        }

        SymbolLayer plL = (SymbolLayer) style.getLayer("poi-labels");
        if (plL != null) {
            plL.setFilter(Expression.all(Expression.has("zallenoLabel"), Expression.lte(Expression.get("labelMinZoom"), Expression.literal(zoom))));
        }
    }

    /**
     * Applies the update instantly with no animation and no callback.
     */
    public final void moveCamera(ValueFormatter request) {
        checkMainThread();
        zoomOverride = null;
        map.moveCamera(toCameraUpdate(request));
    }

    /**
     * The thread is checked before the destroyed flag, so an off-thread call on a destroyed map
     * reports the thread.
     */
    public final void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Call on the main thread");
        if (destroyed) throw new IllegalStateException("Map destroyed");
    }

    /**
     * Listeners are iterated over a copy, so one may register or unregister during dispatch. The
     * first listener that returns true consumes the event and skips the demo logging.
     */
    public final void onMarkerDrag(MapMarker marker, int event) {
        for (final AnnotationListener controller : new ArrayList<AnnotationListener>(markerDragListeners)) {
            if (controller.handleAction(marker, event)) return;
        }

        CameraListener listener = dragListener;
        if (listener == null) return;
        ClusterLog log = listener.m_host;
        // Event 0 logs the start-of-drag message and event 1 logs nothing. Any other value logs
        // the end message with the position, after checkNotRemoved.
        if (event == 0) ((Consumer) log.messageSink).accept("开始拖动标记");
        else if (event != 1) {
            Consumer consumer = (Consumer) log.messageSink;
            marker.checkNotRemoved();
            consumer.accept("拖动结束：" + marker.position);
        }
    }

    /**
     * Always removes the previous dot and circle first. Calling this while inactive, hidden or
     * without a fix therefore only clears them.
     */
    public final void updateLocationMarker() {
        MapMarker lm = this.locationMarker;
        if (lm != null) {
            lm.remove();
            this.locationMarker = null;
        }
        CircleOverlay lc = this.locationCircle;
        if (lc != null) {
            lc.remove();
            this.locationCircle = null;
        }
        if (!this.active || !this.style.visible || this.lastLocation == null) return;

        LatLng2 latLng = toLatLng(this.lastLocation);

        CircleOptions co = new CircleOptions();
        co.center = latLng;
        // The radius is floored at 0.1, so an accuracy of 0 still gives a positive circle.
        co.setRadius(Math.max(0.1, this.lastLocation.getAccuracy()));
        co.fillColor = this.style.fillColor;
        co.strokeColor = this.style.pressedColor;
        co.setStrokeWidth(this.style.strokeWidth);
        locationCircle = addCircle(co);

        float density = mapView.getResources().getDisplayMetrics().density;
        // On a density of 2.75 this gives round(55.0) = 55 px: a white disc of radius 27.5 with a
        // style.strokeColor disc of radius 19.25 on top. Paint flag 3 is ANTI_ALIAS_FLAG |
        // FILTER_BITMAP_FLAG.
        int sizePx = Math.round(20.0F * density);
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(3);

        paint.setColor(Color.WHITE);
        canvas.drawCircle(sizePx / 2.0F, sizePx / 2.0F, sizePx / 2.0F, paint);

        paint.setColor(this.style.strokeColor);
        canvas.drawCircle(sizePx / 2.0F, sizePx / 2.0F, sizePx * 0.35F, paint);

        MarkerOptions2 mo = new MarkerOptions2();
        mo.position = latLng;
        mo.icon = new BitmapCopy(bitmap);
        this.locationMarker = addMarker(mo);
        // toIcon hands MapLibre its own copy of this bitmap, so the original can be recycled once
        // addMarker returns.
        bitmap.recycle();
    }

    /**
     * Any change of state clears cameraFollowing, so in follow-once mode the next fix may recenter
     * again. Disabling also drops a pending recenter. The navigation session and the location
     * overlay are then brought in line.
     */
    public final void setActive(boolean enabled) {
        checkMainThread();
        if (active != enabled) {
            cameraFollowing = false;
        }
        this.active = enabled;
        if (!enabled) this.recenterPending = false;
        updateNavigation();
        updateLocationMarker();
    }

    /**
     * The token is bumped even when no session is running, so a PoiRequest holding an older token
     * no longer matches. The listener is detached before the client is stopped.
     */
    public final void cancelNavigation() {
        navigationToken += 1L;
        if (updatingNavigation) {
            updatingNavigation = false;
            FillLayer2 session = navigationSession;
            session.listener = null;
            ((LocationClient) session.client).stop();
        }
    }

    /**
     * Rejects NaN or infinite coordinates, latitudes beyond ±90 and longitudes beyond ±180. It
     * also rejects fixes without accuracy or with accuracy outside 0–1000000. A rejected fix
     * leaves lastLocation unchanged.
     */
    public final void onLocationChanged(Location location) {
        checkMainThread();

        if (Double.isNaN(location.getLatitude()) || Double.isInfinite(location.getLatitude()) || Double.isNaN(location.getLongitude()) || Double.isInfinite(location.getLongitude()) || Math.abs(location.getLatitude()) > 90.0 || Math.abs(location.getLongitude()) > 180.0) {
            throw new IllegalArgumentException("Invalid WGS84 coordinate");
        }
        if (!location.hasAccuracy() || Float.isInfinite(location.getAccuracy()) || Float.isNaN(location.getAccuracy()) || location.getAccuracy() < 0.0F || location.getAccuracy() > 1000000.0F) {
            throw new IllegalArgumentException("Invalid accuracy");
        }
        // Copied so later changes to the caller's Location object do not move the dot.
        this.lastLocation = new Location(location);

        // The unforced theme check here runs at most once per second.
        this.updateTheme(false);
        updateLocationMarker();

        if (active) {
            int zIndex = style.zIndex;
            // Example: with tracking on and zIndex 1, the first fix recenters and sets
            // cameraFollowing. Later fixes leave the camera alone until setActive flips or
            // recenterPending is set. With zIndex 2, every fix recenters.
            if (tracking && (recenterPending || zIndex == 2 || (zIndex == 1 && !cameraFollowing))) {
                cameraFollowing = true;
                recenterPending = false;
                LatLng2 position = toLatLng(location);
                ValueFormatter proj = new ValueFormatter(null, null);
                proj.target = position;
                moveCamera(proj);
            }
        }
    }

    /**
     * The style layer colors, label images, control themes, layer opacities and themeListener are
     * all updated only when the resolved mode differs from themeMode. force only skips the
     * one-second throttle, so a forced call with the same mode still returns early.
     */
    public final void updateTheme(boolean force) {
        if (destroyed) return;
        long nowKernel = SystemClock.elapsedRealtime();
        // Unforced checks run at most once per second after a theme has been applied
        if (!force && nowKernel - lastThemeUpdate < 1000L && themeMode != null) return;
        lastThemeUpdate = nowKernel;
        ThemeMode pref = themePreference;
        if (pref == ThemeMode.AUTO) {
            // AUTO resolves to NIGHT when MapUtils.isLightTheme returns true, and to DAY
            // otherwise.
            pref =
                MapUtils.isLightTheme(mapView.getContext()) ? ThemeMode.NIGHT : ThemeMode.DAY;
        }
        if (pref == themeMode) return;
        themeMode = pref;
        boolean night = pref == ThemeMode.NIGHT;

        MapLibreMap ml = map;
        Style style = ml.getStyle();
        if (style != null) {
            // Each layer is set only if the loaded style has it. Before a style is loaded, this
            // whole block is skipped while themeMode still records the new mode.
            final PropertyValue bgColor = PropertyFactory.backgroundColor(night ? "#18232d" : "#f1f3f4");
            Layer bgLayer = style.getLayer("background");
            if (bgLayer != null) bgLayer.setProperties(bgColor);

            final PropertyValue buildingFill = PropertyFactory.fillColor(night ? "#2b3742" : "#e5e8ec");
            final PropertyValue buildingOutline = PropertyFactory.fillOutlineColor(night ? "#384550" : "#d4d9df");
            Layer buildingLayer = style.getLayer("buildings");
            if (buildingLayer != null) buildingLayer.setProperties(buildingFill, buildingOutline);

            final PropertyValue casingColor = PropertyFactory.lineColor(night ? "#52606c" : "#ccd4da");
            // The casing and road layers get the same round caps and joins. They differ only in
            // color and in the width that RoadStyles.lineWidth returns for the casing (true) or
            // the road (false).
            final PropertyValue casingWidth = PropertyFactory.lineWidth(RoadStyles.lineWidth(true));
            final PropertyValue casingCap = PropertyFactory.lineCap("round");
            final PropertyValue casingJoin = PropertyFactory.lineJoin("round");
            final PropertyValue casingRoundLimit = PropertyFactory.lineRoundLimit(1.0F);
            Layer casing = style.getLayer("roads-casing");
            if (casing != null) casing.setProperties(casingColor, casingWidth, casingCap, casingJoin, casingRoundLimit);

            final PropertyValue lineColor = PropertyFactory.lineColor(RoadStyles.roadColor(night));
            final PropertyValue lineWidth = PropertyFactory.lineWidth(RoadStyles.lineWidth(false));
            final PropertyValue lineCap = PropertyFactory.lineCap("round");
            final PropertyValue lineJoin = PropertyFactory.lineJoin("round");
            final PropertyValue lineRoundLimit = PropertyFactory.lineRoundLimit(1.0F);
            Layer line = style.getLayer("roads");
            if (line != null) line.setProperties(lineColor, lineWidth, lineCap, lineJoin, lineRoundLimit);

            final PropertyValue poiFill = PropertyFactory.circleColor(night ? "#b0c5d5" : "#91a5ba");
            final PropertyValue poiStroke = PropertyFactory.circleStrokeColor(night ? "#101f2d" : "#ffffff");
            Layer poi = style.getLayer("pois");
            if (poi != null) poi.setProperties(poiFill, poiStroke);
        }

        Runnable runnable = themeRunnable;
        PlaceLabelManager manager = themeIcons;

        if (runnable != null) {
            // When the night state flips, cancelled is set before busy is updated, and only then
            // does the runnable run.
            if (manager.busy != night) manager.cancelled = true;
            manager.busy = night;
            runnable.run();
        } else {
            Style style2 = ml.getStyle();
            // Without a runnable, images are re-rendered when the night state changed or an
            // earlier pass was marked cancelled, provided a style exists. Each cached label is
            // redrawn for the new mode and replaces the style image under the same id. Each bitmap
            // is recycled right after addImage.
            if ((manager.busy != night || manager.cancelled) && style2 != null) {
                manager.busy = night;
                MarkerArt art = MarkerArt.loadEmbeddedArt(manager.context);
                for (Map.Entry entry : manager.iconCache.entrySet()) {
                    Bitmap bitmap = PlaceLabelManager.renderLabel((String) entry.getKey(), manager.busy, art);
                    style2.addImage((String) entry.getValue(), bitmap);
                    bitmap.recycle();
                }
                manager.cancelled = false;
            }
        }

        MapControls controls = this.controls;
        View scaleBar = (View) controls.scaleBar;
        if (scaleBar instanceof ScaleBarView) ((ScaleBarView) scaleBar).setNight(night);
        ((CopyrightView) controls.copyright).applyTheme(night);
        MapControls.applyNightTheme((View) controls.textContainer, night);
        MapControls.applyNightTheme((View) controls.navButton, night);
        Style applyStyle = map.getStyle();
        if (applyStyle != null) {
            for (String id : new String[]{"place-icons", "poi-labels"}) {
                Layer l = applyStyle.getLayer(id);
                if (l instanceof SymbolLayer) {
                    // Icon opacity = markerBaseScale × (feature displayOpacity, or 1 when unset).
                    // With the 1.0 scale, a feature with displayOpacity 0.4 draws at 0.4.
                    l.setProperties(PropertyFactory.iconOpacity(Expression.product(Expression.literal(this.markerBaseScale), Expression.coalesce(Expression.get("displayOpacity"), Expression.literal(1)))));
                }
            }
            Layer b = applyStyle.getLayer("buildings");
            if (b instanceof FillLayer) {
                b.setProperties(PropertyFactory.fillOpacity(this.fillOpacityScale));
            }
            Layer p = applyStyle.getLayer("pois");
            if (p instanceof CircleLayer) {
                p.setProperties(PropertyFactory.circleOpacity(this.markerBaseScale), PropertyFactory.circleStrokeOpacity(this.markerBaseScale));
            }
        }
        WindowInsetsListener listener = themeListener;
        // Receives the resolved mode, so AUTO never reaches the listener.
        if (listener != null) listener.applyMapTheme(pref);
    }

    /**
     * Runs a session only while active, tracking and navigationSession are all set, and cancels it
     * otherwise. An already running session is left as is, so repeated calls do not restart the
     * client.
     */
    public final void updateNavigation() {
        MapController controller = this;
        boolean valid = controller.active && controller.tracking && controller.navigationSession != null;
        if (!valid) {
            controller.cancelNavigation();
            return;
        }
        if (controller.updatingNavigation) return;
        controller.updatingNavigation = true;
        // Example: with the token at 4, this start uses 5. If start throws, the token moves to 6,
        // so the listener created with 5 no longer matches.
        long token = ++controller.navigationToken;
        try {
            FillLayer2 session = controller.navigationSession;
            session.listener = new PoiRequest(token, controller);
            NavigationExamplesActivity example = (NavigationExamplesActivity) session.activity;
            boolean consent = example.consentGiven;
            LocationClient client = (LocationClient) session.client;
            client.setConsent(consent);
            client.start();
        } catch (RuntimeException e) {
            controller.updatingNavigation = false;
            controller.navigationToken += 1L;
            try {
                FillLayer2 session2 = controller.navigationSession;
                session2.listener = null;
                ((LocationClient) session2.client).stop();
            } catch (RuntimeException ignored) {
            }
            throw e;
        }
    }

    /**
     * Reads MapLibre's doubles straight into floats with no coordinate-system conversion.
     */
    public final PointAnchor getCameraPosition() {
        checkMainThread();
        CameraPosition position = map.getCameraPosition();
        return new PointAnchor(new LatLng2(position.target.getLatitude(), position.target.getLongitude()), (float) position.zoom, (float) position.tilt, (float) position.bearing);
    }

    /**
     * Registered in circles so that clear() and setCoordinateMode can see it.
     */
    public final CircleOverlay addCircle(CircleOptions circleOptions) {
        checkMainThread();
        CircleOverlay circleLayer = new CircleOverlay(this, circleOptions);
        circles.add(circleLayer);
        return circleLayer;
    }

    /**
     * A position is required. An infoView, when present, replaces icon with a rendered bitmap.
     * When both are null, toIcon is not called and MapLibre uses its own default marker.
     */
    public final MapMarker addMarker(MarkerOptions2 markerOptions2) {
        checkMainThread();
        LatLng2 position = markerOptions2.position;
        if (position == null) throw new NullPointerException("Marker position required");

        BitmapCopy icon = markerOptions2.infoView == null ? markerOptions2.icon : CompatUtil.createMarkerBitmap(markerOptions2.infoView);
        MarkerOptions mo = new MarkerOptions().position(new LatLng(position.latitude, position.longitude)).title(markerOptions2.title).snippet(markerOptions2.snippet);
        if (icon != null) mo.icon(toIcon(icon));
        Marker marker = this.map.addMarker(mo);
        MapMarker annotation = new MapMarker(this, marker, markerOptions2, icon);
        // Registered by MapLibre id before the content is applied. If setContent throws, remove()
        // undoes the registration and the marker, and the exception is rethrown.
        this.markersById.put(marker.getId(), annotation);
        try {
            MarkerContent content = markerOptions2.infoContent;
            annotation.setContent(content == null ? null : new MarkerContent(content));
        } catch (RuntimeException e) {
            annotation.remove();
            throw e;
        }
        return annotation;
    }

    /**
     * The points are copied before the size check, so later changes to polygonData do not affect
     * the shape. Fewer than three points throws. Coordinates are passed without conversion.
     */
    public final PolygonHandle addPolygon(app.shapes.PolygonOptions polygonData) {
        checkMainThread();
        ArrayList points = new ArrayList(polygonData.points);
        if (points.size() < 3) throw new IllegalArgumentException("Polygon needs three points");

        PolygonOptions polygonOptions = new PolygonOptions().addAll(toLatLngList(new ArrayList(points)))
                .fillColor(polygonData.fillColor).strokeColor(polygonData.strokeColor);
        Polygon polygon = this.map.addPolygon(polygonOptions);
        PolygonHandle polygonWrapper = new PolygonHandle(this, polygon);
        this.polygons.add(polygonWrapper);
        return polygonWrapper;
    }

    /**
     * Same pattern as addPolygon, with a minimum of two points.
     */
    public final PolylineHandle addPolyline(PolylineOptions2 polylineOptions2) {
        checkMainThread();
        ArrayList points = new ArrayList(polylineOptions2.points);
        if (points.size() < 2) throw new IllegalArgumentException("Polyline needs two points");

        PolylineOptions options = new PolylineOptions().addAll(toLatLngList(new ArrayList(points))).color(polylineOptions2.color).width(polylineOptions2.width);
        Polyline polyline = this.map.addPolyline(options);
        PolylineHandle wrapper = new PolylineHandle(this, polyline);
        this.polylines.add(wrapper);
        return wrapper;
    }

    /**
     * Returns a fresh wrapper around MapLibre's current projection on every call.
     */
    public final NavigationHelper getProjection() {
        checkMainThread();
        return new NavigationHelper(this, 7, this.map.getProjection());
    }

    /**
     * The first non-null field wins, in this order: target, offsetX, bounds, zoom, position. When
     * all are null, position must be set, or the unboxing throws NullPointerException.
     */
    public final CameraUpdate toCameraUpdate(ValueFormatter request) {
        if ((LatLng2) request.target != null) {
            return CameraUpdateFactory.newLatLng(new LatLng(((LatLng2) request.target).latitude, ((LatLng2) request.target).longitude));
        }

        if ((Float) request.offsetX != null) {
            MapLibreMap ml = this.map;
            // Pans by a screen offset from the view center. On a 1080×1920 view, offsetX 100 and
            // offsetY -50 give the screen point (640, 910), whose map location becomes the new
            // target. offsetY must be non-null whenever offsetX is set.
            PointF screenPoint = new PointF(this.mapView.getWidth() / 2.0F + (Float) request.offsetX, this.mapView.getHeight() / 2.0F + (Float) request.offsetY);
            LatLng target = ml.getProjection().fromScreenLocation(screenPoint);
            return CameraUpdateFactory.newLatLng(target);
        }

        NavigationHelper databaseCursor = (NavigationHelper) request.bounds;
        if (databaseCursor != null) {
            // The bounds are built from the two corner points in target and data, then fitted with
            // request.padding.
            LatLngBounds bounds = new LatLngBounds.Builder().include(new LatLng(((LatLng2) databaseCursor.target).latitude, ((LatLng2) databaseCursor.target).longitude)).include(new LatLng(((LatLng2) databaseCursor.data).latitude, ((LatLng2) databaseCursor.data).longitude)).build();
            return CameraUpdateFactory.newLatLngBounds(bounds, request.padding);
        }

        Float zoomObj = (Float) request.zoom;
        if (zoomObj != null) {
            return CameraUpdateFactory.zoomTo(zoomObj.floatValue());
        }

        final PointAnchor anchor = (PointAnchor) request.position;
        CameraPosition callback = new CameraPosition.Builder().target(new LatLng(anchor.target.latitude, anchor.target.longitude)).zoom(anchor.zoom).tilt(anchor.tilt).bearing(anchor.bearing).build();
        return CameraUpdateFactory.newCameraPosition(callback);
    }

    /**
     * Empties the selected area, destroys annotation listeners, shuts down trackers, and removes
     * every circle, marker, polyline and polygon. Each collection is iterated through a copy, so
     * removals can change it mid-loop.
     */
    public final void clear() {
        MapController controller = this;
        controller.checkMainThread();
        controller.checkMainThread();
        Style style = controller.map.getStyle();
        if (style != null) {
            GeoJsonSource source = (GeoJsonSource) style.getSource("selected-map-area");
            if (source != null) {
                source.setGeoJson(BoundaryLayers.emptyFeatures);
            }
        }
        Iterator listenerIterator = (new ArrayList(controller.markerDragListeners)).iterator();
        while (listenerIterator.hasNext()) {
            AnnotationListener ann = (AnnotationListener) listenerIterator.next();
            ann.destroy();
        }
        Iterator trackerIterator = (new ArrayList(controller.cameraTrackers)).iterator();
        while (trackerIterator.hasNext()) {
            TileLoader tracker = (TileLoader) trackerIterator.next();
            MapController owner = tracker.controller;
            owner.checkMainThread();
            // A tracker whose loading flag is already set is skipped. Otherwise the flag is set,
            // its idle listener and pending work are stopped, its cached tiles are removed, and it
            // is taken out of cameraTrackers.
            if (tracker.loading) {
                continue;
            }
            tracker.loading = true;
            tracker.requestId += 1L;
            CameraIdleDispatcher idleListener = tracker.cameraIdleListener;
            tracker.mapLibreMap.removeOnCameraIdleListener(idleListener);
            Future pending = tracker.pendingTask;
            if (pending != null) {
                pending.cancel(true);
            }
            tracker.executor.shutdownNow();
            Iterator layerIterator = (new ArrayList(tracker.tileCache.keySet())).iterator();
            while (layerIterator.hasNext()) {
                String layerId = (String) layerIterator.next();
                tracker.removeTile(layerId);
            }
            tracker.loadingTiles.clear();
            owner.cameraTrackers.remove(tracker);
        }
        Iterator iterator = (new ArrayList(controller.circles)).iterator();
        while (iterator.hasNext()) {
            CircleOverlay circle = (CircleOverlay) iterator.next();
            circle.remove();
        }
        iterator = (new ArrayList(controller.markersById.values())).iterator();

        while (iterator.hasNext()) {
            MapMarker marker = (MapMarker) iterator.next();
            marker.remove();
        }
        iterator = (new ArrayList(controller.polylines)).iterator();

        while (iterator.hasNext()) {
            PolylineHandle line = (PolylineHandle) iterator.next();
            line.remove();
        }

        iterator = (new ArrayList(controller.polygons)).iterator();

        while (iterator.hasNext()) {
            PolygonHandle polygon = (PolygonHandle) iterator.next();
            polygon.remove();
        }

        // The location dot and circle were already removed through markersById and circles. These
        // references are cleared so updateLocationMarker does not remove them a second time.
        controller.locationMarker = null;
        controller.locationCircle = null;
        controller.pendingMarker = null;
    }

    /** Empties the selected map area. */
    public final void clearSelection() {
        Style style = map.getStyle();
        GeoJsonSource source = style == null ? null : (GeoJsonSource) style.getSource("selected-map-area");
        if (source != null) source.setGeoJson(BoundaryLayers.emptyFeatures);
    }

    /**
     * A null bitmap yields MapLibre's default marker. Otherwise MapLibre receives an immutable
     * ARGB_8888 copy, so the caller's bitmap can be recycled afterwards.
     */
    public final Icon toIcon(BitmapCopy bitmapCopy) {
        View view = this.mapView;
        IconFactory factory = IconFactory.getInstance(view.getContext());
        Icon icon;
        if (bitmapCopy == null) {
            icon = factory.defaultMarker();
        } else {
            IconFactory bitmapFactory = IconFactory.getInstance(view.getContext());
            Bitmap.Config config = Bitmap.Config.ARGB_8888;
            icon = bitmapFactory.fromBitmap(bitmapCopy.bitmap.copy(config, false));
        }
        return icon;
    }

    /**
     * Builds the overlay controls inside the given frame and registers the map listeners last,
     * after controls exists. The scale bar, zoom buttons and locate button all start hidden. The
     * zoom preferences match minZoom and maxZoom.
     */
    public MapController(MapLibreMap map, MapView mapView, FrameLayout controls, CopyrightView nativeLibLoadBlock) {
        this.map = map;
        this.mapView = mapView;
        this.themeIcons = new PlaceLabelManager(mapView.getContext());
        overlayLayout = new FrameLayout(controls.getContext());
        overlayLayout.setClipChildren(false);
        overlayLayout.setClickable(false);
        controls.addView(overlayLayout, new FrameLayout.LayoutParams(-1, -1));
        mapView.addOnLayoutChangeListener(new LayoutChangeHandler(1, this));
        map.setMinZoomPreference(8.0F);
        map.setMaxZoomPreference(22.0F);

        Resources res = controls.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        float density = dm.density;
        ScaleBarView scaleBar = new ScaleBarView(controls.getContext());
        scaleBar.map = map;
        scaleBar.mapView = mapView;
        scaleBar.lastDistance = Double.NaN;
        scaleBar.invalidate();
        // Sizes are cast, which truncates. On density 3 the scale bar is 312×84 px with 36 px
        // margins.
        int scaleW = (int) (104.0F * density);
        int scaleH = (int) (28.0F * density);
        FrameLayout.LayoutParams scaleParams = new FrameLayout.LayoutParams(scaleW, scaleH, 83); // Gravity.BOTTOM | Gravity.LEFT
        int scaleMargin = (int) (12.0F * density);
        scaleParams.setMargins(scaleMargin, 0, 0, scaleMargin);
        controls.addView(scaleBar, scaleParams);
        scaleBar.setVisibility(View.GONE);
        // The scale bar gets its own camera-move listener, separate from the controller's
        // registered below.
        map.addOnCameraMoveListener(new CameraMoveListener(2, scaleBar));

        LinearLayout zoomControls = new LinearLayout(controls.getContext());
        zoomControls.setOrientation(LinearLayout.VERTICAL);
        // The minus label is a U+2212 minus sign. Only the "+" button gets the zoom-in
        // description, and the other gets zoom-out. Both labels are passed to the click handler.
        String[] labels = {"+", "−"};
        for (int i = 0; i < 2; i++) {
            String label = labels[i];
            Button button = new Button(controls.getContext());
            button.setText(label);
            button.setContentDescription(label.equals("+") ? "放大地图" : "缩小地图");
            button.setOnClickListener(new ClickActionHandler(this, 5, label));
            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams((int) (48.0F * density), (int) (48.0F * density));
            zoomControls.addView(button, btnParams);
        }
        FrameLayout.LayoutParams ctrlParams = new FrameLayout.LayoutParams(-2, -2, 85); // Gravity.BOTTOM | Gravity.RIGHT
        ctrlParams.setMargins(0, 0, (int) (12.0F * density), (int) (40.0F * density));
        controls.addView(zoomControls, ctrlParams);
        zoomControls.setVisibility(View.GONE);

        Button locateBtn = new Button(controls.getContext());
        locateBtn.setText("◎");
        locateBtn.setTextColor(-14255890);
        locateBtn.setTextSize(24.0F);
        locateBtn.setContentDescription("定位到当前位置");
        locateBtn.setOnClickListener(new ViewClickHandler(0, this));
        FrameLayout.LayoutParams locParams = new FrameLayout.LayoutParams((int) (48.0F * density), (int) (48.0F * density), 53); // Gravity.TOP | Gravity.RIGHT
        locParams.setMargins(0, (int) (76.0F * density), (int) (12.0F * density), 0);
        controls.addView(locateBtn, locParams);
        locateBtn.setVisibility(View.GONE);

        this.controls = new MapControls(this, map.getUiSettings(), scaleBar, zoomControls, locateBtn, nativeLibLoadBlock);
        map.addOnMapLongClickListener(new MapLongClickHandler(this, map, density));
        map.addOnMapClickListener(new MapClickHandler(1, this));
        map.setOnInfoWindowClickListener(new MarkerClickHandler(this));
        map.setOnMarkerClickListener(new MarkerClickHandler(this));
        map.addOnCameraMoveListener(new CameraMoveListener(1, this));
        map.addOnCameraIdleListener(new CameraIdleDispatcher(4, this));
    }
}
