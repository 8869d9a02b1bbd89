// Stands in for MapLibre Android's MapLibreMap (the MapLibre Android SDK needs a native renderer
// that cannot load here, so its classes are replaced as a whole).
package org.maplibre.android.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.maplibre.android.annotations.Annotation;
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
import org.maplibre.android.gestures.MoveGestureDetector;
import org.maplibre.android.gestures.RotateGestureDetector;
import org.maplibre.android.gestures.ShoveGestureDetector;
import org.maplibre.android.gestures.StandardScaleGestureDetector;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.expressions.FeatureFilter;
import org.maplibre.android.style.layers.BackgroundLayer;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.Property;
import org.maplibre.android.style.layers.RasterLayer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.CustomGeometrySource;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.geojson.CoordinateContainer;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Geometry;
import org.maplibre.geojson.GeometryCollection;
import org.maplibre.geojson.Point;

/**
 * The map of a MapView: its camera, style, annotations, listeners and UI settings. Camera changes
 * update the position at once (moveCamera) or after the animation's duration on the main looper
 * (animateCamera), firing the move-started, move and idle listeners and finishing the
 * callback. queryRenderedFeatures hit-tests the features of GeoJSON sources, and of the custom
 * geometry source tile under the query, behind the named visible layers, honouring each layer's
 * filter and zoom range. Nothing is drawn.
 */
public final class MapLibreMap {
  public static final double DEFAULT_MIN_ZOOM = 0.0;
  public static final double DEFAULT_MAX_ZOOM = 25.5;

  /** Half the size, in pixels, of the box a point query looks in for points and lines. */
  private static final float POINT_QUERY_SLOP = 8f;

  private final MapView mapView;
  private final Handler handler;
  private final UiSettings uiSettings;
  private final Projection projection;
  private CameraPosition cameraPosition;
  private double minZoom;
  private double maxZoom;
  private Style style;
  private final List<Style.OnStyleLoaded> styleCallbacks = new ArrayList<>();

  private final List<OnCameraMoveStartedListener> cameraMoveStartedListeners = new CopyOnWriteArrayList<>();
  private final List<OnCameraMoveListener> cameraMoveListeners = new CopyOnWriteArrayList<>();
  private final List<OnCameraIdleListener> cameraIdleListeners = new CopyOnWriteArrayList<>();
  private final List<OnMapClickListener> mapClickListeners = new CopyOnWriteArrayList<>();
  private final List<OnMapLongClickListener> mapLongClickListeners = new CopyOnWriteArrayList<>();
  private final List<OnMoveListener> moveListeners = new CopyOnWriteArrayList<>();
  private final List<OnRotateListener> rotateListeners = new CopyOnWriteArrayList<>();
  private final List<OnScaleListener> scaleListeners = new CopyOnWriteArrayList<>();
  private final List<OnShoveListener> shoveListeners = new CopyOnWriteArrayList<>();
  private OnMarkerClickListener markerClickListener;
  private OnInfoWindowClickListener infoWindowClickListener;
  private InfoWindowAdapter infoWindowAdapter;

  private final Map<Long, Annotation> annotations = new LinkedHashMap<>();
  private long nextAnnotationId = 0;

  /** The running animation: its end step and its callback, until it finishes or is cancelled. */
  private Runnable pendingAnimation;
  private CancelableCallback pendingCallback;

  MapLibreMap(MapView mapView, Handler handler, MapLibreMapOptions options) {
    this.mapView = mapView;
    this.handler = handler;
    this.uiSettings = new UiSettings(options);
    this.projection = new Projection(this, mapView);
    this.minZoom = options.getMinZoomPreference();
    this.maxZoom = options.getMaxZoomPreference();
    this.cameraPosition = CameraPosition.DEFAULT;
    if (options.getCamera() != null) this.cameraPosition = merge(options.getCamera());
  }

  // ---- style ----

  public Style getStyle() {
    return style != null && style.isFullyLoaded() ? style : null;
  }

  /** Builds the style at once and finishes loading it on the main looper, then calls back. */
  public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
    if (style != null) style.clear();
    Style next = builder.build();
    style = next;
    if (callback != null) styleCallbacks.add(callback);
    handler.post(() -> {
      if (style != next || mapView.isDestroyed()) return;
      next.onDidFinishLoadingStyle();
      List<Style.OnStyleLoaded> callbacks = new ArrayList<>(styleCallbacks);
      styleCallbacks.clear();
      for (Style.OnStyleLoaded each : callbacks) each.onStyleLoaded(next);
      mapView.requestFrame();
    });
  }

  // ---- camera ----

  public CameraPosition getCameraPosition() {
    return cameraPosition;
  }

  public void setCameraPosition(CameraPosition cameraPosition) {
    moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), null);
  }

  public double getZoom() {
    return cameraPosition.zoom;
  }

  public void moveCamera(CameraUpdate update) {
    moveCamera(update, null);
  }

  /** Moves the camera at once: move-started, move and idle fire, then the callback finishes. */
  public void moveCamera(CameraUpdate update, CancelableCallback callback) {
    CameraPosition target = update.getCameraPosition(this);
    cancelTransitions();
    jumpTo(target, OnCameraMoveStartedListener.REASON_API_ANIMATION);
    notifyIdle();
    if (callback != null) callback.onFinish();
  }

  public void animateCamera(CameraUpdate update) {
    animateCamera(update, 300, null);
  }

  public void animateCamera(CameraUpdate update, int durationMs) {
    animateCamera(update, durationMs, null);
  }

  /**
   * Starts an animation to the update's camera: move-started fires now; after durationMs on the
   * main looper the camera takes the new position, move and idle fire and the callback finishes.
   * A later camera change or cancelTransitions cancels it (the callback's onCancel).
   */
  public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
    if (durationMs <= 0) throw new IllegalArgumentException("Null duration passed into animateCamera");
    CameraPosition target = update.getCameraPosition(this);
    cancelTransitions();
    for (OnCameraMoveStartedListener listener : cameraMoveStartedListeners) {
      listener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_API_ANIMATION);
    }
    // The camera takes the target in one step when the delay ends, so move listeners fire once;
    // MapLibre moves the camera through in-between positions and fires them throughout the
    // animation.
    Runnable end = new Runnable() {
      @Override public void run() {
        if (pendingAnimation != this) return;
        pendingAnimation = null;
        pendingCallback = null;
        cameraPosition = merge(target);
        onCameraChanged();
        notifyIdle();
        if (callback != null) callback.onFinish();
      }
    };
    pendingAnimation = end;
    pendingCallback = callback;
    handler.postDelayed(end, durationMs);
  }

  /** Cancels a running animation: its callback's onCancel runs and the camera goes idle. */
  public void cancelTransitions() {
    Runnable animation = pendingAnimation;
    if (animation == null) return;
    CancelableCallback callback = pendingCallback;
    pendingAnimation = null;
    pendingCallback = null;
    handler.removeCallbacks(animation);
    if (callback != null) callback.onCancel();
    notifyIdle();
  }

  /** Zooms to the level keeping the ground under the focal point (the view centre if null) in place. */
  public void setZoom(double zoom, PointF focalPoint, long duration) {
    CameraPosition position = zoomAround(zoom, focalPoint);
    if (duration > 0) {
      animateCamera(CameraUpdateFactory.newCameraPosition(position), (int) Math.min(Integer.MAX_VALUE, duration));
    } else {
      moveCamera(CameraUpdateFactory.newCameraPosition(position));
    }
  }

  private CameraPosition zoomAround(double zoom, PointF focalPoint) {
    double clamped = Math.max(minZoom, Math.min(maxZoom, zoom));
    if (focalPoint == null) return new CameraPosition.Builder(cameraPosition).zoom(clamped).build();
    LatLng anchor = projection.unproject(focalPoint.x, focalPoint.y);
    CameraPosition old = cameraPosition;
    cameraPosition = new CameraPosition.Builder(old).zoom(clamped).build();
    PointF now = projection.toScreenLocation(anchor);
    PointF center = projection.center();
    LatLng target = projection.unproject(center.x + now.x - focalPoint.x, center.y + now.y - focalPoint.y).wrap();
    cameraPosition = old;
    return new CameraPosition.Builder(old).zoom(clamped).target(target).build();
  }

  /** Moves the map content by (x, y) pixels, as a drag does. */
  public void scrollBy(float x, float y) {
    scrollBy(x, y, 0);
  }

  public void scrollBy(float x, float y, long duration) {
    PointF center = projection.center();
    LatLng target = projection.unproject(center.x - x, center.y - y).wrap();
    CameraUpdate update = CameraUpdateFactory.newLatLng(target);
    if (duration > 0) {
      animateCamera(update, (int) Math.min(Integer.MAX_VALUE, duration));
    } else {
      moveCamera(update);
    }
  }

  /** The camera that shows the bounds inside the view less the padding (left, top, right, bottom). */
  public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding, double bearing, double tilt) {
    int[] pad = padding != null && padding.length == 4 ? padding : new int[4];
    double width = Math.max(1, mapView.getWidth() - pad[0] - pad[2]);
    double height = Math.max(1, mapView.getHeight() - pad[1] - pad[3]);
    double unit = Projection.TILE_SIZE;
    double west = Projection.lonToX(bounds.getLonWest(), unit);
    double east = Projection.lonToX(bounds.getLonEast(), unit);
    double north = Projection.latToY(bounds.getLatNorth(), unit);
    double south = Projection.latToY(bounds.getLatSouth(), unit);
    double b = Math.toRadians(bearing);
    double cos = Math.abs(Math.cos(b));
    double sin = Math.abs(Math.sin(b));
    double spanX = (east - west) * cos + (south - north) * sin;
    double spanY = (east - west) * sin + (south - north) * cos;
    double scale = Math.min(width / Math.max(spanX, 1e-9), height / Math.max(spanY, 1e-9));
    double zoom = Math.max(minZoom, Math.min(maxZoom, Math.log(scale) / Math.log(2)));
    LatLng center = new LatLng(Projection.yToLat((north + south) / 2, unit), Projection.xToLon((west + east) / 2, unit));
    // The target sits mid-bounds; moving the padding's centre onto it is done by the padding itself.
    return new CameraPosition.Builder()
        .target(center).zoom(zoom).bearing(bearing).tilt(tilt)
        .padding(pad[0], pad[1], pad[2], pad[3]).build();
  }

  /** Sets the padding the camera target is centred within. */
  public void setPadding(int left, int top, int right, int bottom) {
    moveCamera(CameraUpdateFactory.newCameraPosition(
        new CameraPosition.Builder().padding(left, top, right, bottom).build()));
  }

  public void setMinZoomPreference(double minZoom) {
    this.minZoom = Math.max(DEFAULT_MIN_ZOOM, Math.min(DEFAULT_MAX_ZOOM, minZoom));
    if (maxZoom < this.minZoom) maxZoom = this.minZoom;
    clampZoom();
  }

  public void setMaxZoomPreference(double maxZoom) {
    this.maxZoom = Math.max(DEFAULT_MIN_ZOOM, Math.min(DEFAULT_MAX_ZOOM, maxZoom));
    if (minZoom > this.maxZoom) minZoom = this.maxZoom;
    clampZoom();
  }

  public double getMinZoomLevel() {
    return minZoom;
  }

  public double getMaxZoomLevel() {
    return maxZoom;
  }

  private void clampZoom() {
    double zoom = cameraPosition.zoom;
    if (zoom < minZoom || zoom > maxZoom) {
      moveCamera(CameraUpdateFactory.zoomTo(zoom));
    }
  }

  /** The target camera with unset values (-1, null) taken from the current one and zoom clamped. */
  private CameraPosition merge(CameraPosition target) {
    CameraPosition current = cameraPosition;
    LatLng center = target.target != null ? target.target : current.target;
    double zoom = target.zoom != -1 ? target.zoom : current.zoom;
    zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
    double tilt = target.tilt != -1 ? target.tilt : current.tilt;
    double bearing = target.bearing != -1 ? target.bearing : current.bearing;
    double[] padding = target.padding != null ? target.padding : current.padding;
    double lat = Projection.clampLatitude(center.getLatitude());
    LatLng wrapped = new LatLng(lat, center.getLongitude()).wrap();
    return new CameraPosition(wrapped, zoom, tilt, bearing, padding);
  }

  private void jumpTo(CameraPosition target, int reason) {
    for (OnCameraMoveStartedListener listener : cameraMoveStartedListeners) listener.onCameraMoveStarted(reason);
    cameraPosition = merge(target);
    onCameraChanged();
  }

  private void onCameraChanged() {
    for (OnCameraMoveListener listener : cameraMoveListeners) listener.onCameraMove();
    for (Annotation annotation : annotations.values()) {
      if (annotation instanceof Marker && ((Marker) annotation).isInfoWindowShown()) {
        ((Marker) annotation).getInfoWindow().update();
      }
    }
    mapView.requestFrame();
  }

  void notifyIdle() {
    for (OnCameraIdleListener listener : cameraIdleListeners) listener.onCameraIdle();
  }

  /** A gesture begins: transitions stop and move-started fires with the gesture reason. */
  void gestureStarted() {
    cancelTransitions();
    for (OnCameraMoveStartedListener listener : cameraMoveStartedListeners) {
      listener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_API_GESTURE);
    }
  }

  /** A drag: moves the content by (x, y) pixels. */
  void gestureScroll(float x, float y) {
    PointF center = projection.center();
    LatLng target = projection.unproject(center.x - x, center.y - y).wrap();
    cameraPosition = merge(new CameraPosition.Builder().target(target).build());
    onCameraChanged();
  }

  /** A pinch or double tap: zooms by the levels about the point. */
  void gestureZoom(double levels, PointF focalPoint, boolean started) {
    if (started) gestureStarted();
    cameraPosition = merge(zoomAround(cameraPosition.zoom + levels, focalPoint));
    onCameraChanged();
  }

  /** A rotation: turns the map with the fingers. */
  void gestureRotate(double degrees) {
    double bearing = ((cameraPosition.bearing - degrees) % 360 + 360) % 360;
    cameraPosition = merge(new CameraPosition.Builder().bearing(bearing).build());
    onCameraChanged();
  }

  /** A shove: changes the tilt by the degrees, within 0 to 60. */
  void gestureTilt(double degrees) {
    double tilt = Math.max(0, Math.min(60, cameraPosition.tilt + degrees));
    cameraPosition = merge(new CameraPosition.Builder().tilt(tilt).build());
    onCameraChanged();
  }

  List<OnMoveListener> moveListeners() {
    return moveListeners;
  }

  List<OnScaleListener> scaleListeners() {
    return scaleListeners;
  }

  List<OnRotateListener> rotateListeners() {
    return rotateListeners;
  }

  List<OnShoveListener> shoveListeners() {
    return shoveListeners;
  }

  // ---- projection and settings ----

  public Projection getProjection() {
    return projection;
  }

  public UiSettings getUiSettings() {
    return uiSettings;
  }

  // ---- listeners ----

  public void addOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
    cameraMoveStartedListeners.add(listener);
  }

  public void addOnCameraMoveListener(OnCameraMoveListener listener) {
    cameraMoveListeners.add(listener);
  }

  public void removeOnCameraMoveListener(OnCameraMoveListener listener) {
    cameraMoveListeners.remove(listener);
  }

  public void addOnCameraIdleListener(OnCameraIdleListener listener) {
    cameraIdleListeners.add(listener);
  }

  public void removeOnCameraIdleListener(OnCameraIdleListener listener) {
    cameraIdleListeners.remove(listener);
  }

  public void addOnMapClickListener(OnMapClickListener listener) {
    mapClickListeners.add(listener);
  }

  public void addOnMapLongClickListener(OnMapLongClickListener listener) {
    mapLongClickListeners.add(listener);
  }

  public void addOnMoveListener(OnMoveListener listener) {
    moveListeners.add(listener);
  }

  public void addOnRotateListener(OnRotateListener listener) {
    rotateListeners.add(listener);
  }

  public void addOnScaleListener(OnScaleListener listener) {
    scaleListeners.add(listener);
  }

  public void addOnShoveListener(OnShoveListener listener) {
    shoveListeners.add(listener);
  }

  public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    this.markerClickListener = listener;
  }

  public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    this.infoWindowClickListener = listener;
  }

  public OnInfoWindowClickListener getOnInfoWindowClickListener() {
    return infoWindowClickListener;
  }

  public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    this.infoWindowAdapter = adapter;
  }

  public InfoWindowAdapter getInfoWindowAdapter() {
    return infoWindowAdapter;
  }

  /** A tap from the MapView: a marker under it gets the click, else the map click listeners. */
  void onTap(PointF point) {
    List<Annotation> all = new ArrayList<>(annotations.values());
    Collections.reverse(all);
    for (Annotation annotation : all) {
      if (!(annotation instanceof Marker)) continue;
      Marker marker = (Marker) annotation;
      PointF at = projection.toScreenLocation(marker.getPosition());
      Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
      float halfWidth = icon != null ? icon.getWidth() / 2f : POINT_QUERY_SLOP;
      float height = icon != null ? icon.getHeight() : POINT_QUERY_SLOP;
      if (point.x >= at.x - halfWidth && point.x <= at.x + halfWidth && point.y >= at.y - height && point.y <= at.y) {
        boolean handled = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        if (!handled && (marker.getTitle() != null || infoWindowAdapter != null)) {
          marker.showInfoWindow(this, mapView);
        }
        return;
      }
    }
    for (Annotation annotation : all) {
      if (annotation instanceof Marker) ((Marker) annotation).hideInfoWindow();
    }
    LatLng latLng = projection.fromScreenLocation(point);
    for (OnMapClickListener listener : mapClickListeners) {
      if (listener.onMapClick(latLng)) return;
    }
  }

  /** A long press from the MapView: the long-click listeners, until one handles it. */
  void onLongPress(PointF point) {
    LatLng latLng = projection.fromScreenLocation(point);
    for (OnMapLongClickListener listener : mapLongClickListeners) {
      if (listener.onMapLongClick(latLng)) return;
    }
  }

  // ---- annotations ----

  public Marker addMarker(MarkerOptions markerOptions) {
    Marker marker = markerOptions.getMarker();
    if (marker.getIcon() == null) marker.setIcon(IconFactory.getInstance(mapView.getContext()).defaultMarker());
    add(marker);
    return marker;
  }

  public Polygon addPolygon(PolygonOptions polygonOptions) {
    Polygon polygon = polygonOptions.getPolygon();
    add(polygon);
    return polygon;
  }

  public Polyline addPolyline(PolylineOptions polylineOptions) {
    Polyline polyline = polylineOptions.getPolyline();
    add(polyline);
    return polyline;
  }

  private void add(Annotation annotation) {
    annotation.setId(nextAnnotationId++);
    annotation.setMapLibreMap(this);
    annotation.setMapView(mapView);
    annotations.put(annotation.getId(), annotation);
  }

  public void removeMarker(Marker marker) {
    removeAnnotation(marker);
  }

  public void removePolygon(Polygon polygon) {
    removeAnnotation(polygon);
  }

  public void removePolyline(Polyline polyline) {
    removeAnnotation(polyline);
  }

  public void removeAnnotation(Annotation annotation) {
    if (annotation instanceof Marker) ((Marker) annotation).hideInfoWindow();
    annotations.remove(annotation.getId());
  }

  public List<Marker> getMarkers() {
    return ofType(Marker.class);
  }

  public List<Polygon> getPolygons() {
    return ofType(Polygon.class);
  }

  public List<Polyline> getPolylines() {
    return ofType(Polyline.class);
  }

  private <T> List<T> ofType(Class<T> type) {
    List<T> result = new ArrayList<>();
    for (Annotation annotation : annotations.values()) {
      if (type.isInstance(annotation)) result.add(type.cast(annotation));
    }
    return result;
  }

  // ---- feature queries ----

  public List<Feature> queryRenderedFeatures(PointF coordinates, String... layerIds) {
    return queryRenderedFeatures(coordinates, null, layerIds);
  }

  public List<Feature> queryRenderedFeatures(PointF coordinates, Expression filter, String... layerIds) {
    RectF box = new RectF(coordinates.x, coordinates.y, coordinates.x, coordinates.y);
    return query(box, filter, layerIds);
  }

  public List<Feature> queryRenderedFeatures(RectF coordinates, String... layerIds) {
    return queryRenderedFeatures(coordinates, null, layerIds);
  }

  public List<Feature> queryRenderedFeatures(RectF coordinates, Expression filter, String... layerIds) {
    return query(new RectF(coordinates), filter, layerIds);
  }

  /**
   * The features of the visible layers (all, or those named) whose GeoJSON geometry, or custom
   * geometry tile under the box, falls in the box: points and lines within POINT_QUERY_SLOP pixels of it, polygons holding its centre or
   * reaching into it. Topmost layer first; each feature once.
   */
  private List<Feature> query(RectF box, Expression filter, String... layerIds) {
    List<Feature> result = new ArrayList<>();
    if (style == null) return result;
    Set<String> wanted = layerIds == null || layerIds.length == 0 ? null : new LinkedHashSet<>(java.util.Arrays.asList(layerIds));
    double zoom = cameraPosition.zoom;
    // Points and lines count as hit within this fixed margin, whatever their drawn line width,
    // circle radius or icon size; MapLibre tests against the rendered geometry instead.
    RectF slop = new RectF(box.left - POINT_QUERY_SLOP, box.top - POINT_QUERY_SLOP, box.right + POINT_QUERY_SLOP, box.bottom + POINT_QUERY_SLOP);
    Set<Feature> seen = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    List<Layer> layers = style.getLayers();
    Collections.reverse(layers);
    for (Layer layer : layers) {
      if (wanted != null && !wanted.contains(layer.getId())) continue;
      if (Property.NONE.equals(layer.getVisibility().getValue())) continue;
      if (zoom < layer.getMinZoom() || zoom >= layer.getMaxZoom()) continue;
      Source source = style.getSource(sourceIdOf(layer));
      List<Feature> features;
      // Only GeoJSON and custom geometry sources are searched, so layers on vector tile sources
      // give no features here, while MapLibre returns their rendered features.
      if (source instanceof GeoJsonSource) features = ((GeoJsonSource) source).querySourceFeatures(null);
      else if (source instanceof CustomGeometrySource) features = ((CustomGeometrySource) source).tileFeatures(
          projection.fromScreenLocation(new PointF(box.centerX(), box.centerY())), (int) Math.floor(zoom));
      else continue;
      Expression layerFilter = filterOf(layer);
      for (Feature feature : features) {
        if (seen.contains(feature) || feature.geometry() == null) continue;
        if (!FeatureFilter.matches(layerFilter, feature, zoom) || !FeatureFilter.matches(filter, feature, zoom)) continue;
        if (hits(feature.geometry(), box, slop, layer instanceof FillLayer)) {
          seen.add(feature);
          result.add(feature);
        }
      }
    }
    return result;
  }

  private boolean hits(Geometry geometry, RectF box, RectF slop, boolean fill) {
    if (geometry instanceof GeometryCollection) {
      for (Geometry each : ((GeometryCollection) geometry).geometries()) if (hits(each, box, slop, fill)) return true;
      return false;
    }
    if (!(geometry instanceof CoordinateContainer)) return false;
    List<List<PointF>> rings = new ArrayList<>();
    collect(((CoordinateContainer<?>) geometry).coordinates(), rings, null);
    String type = geometry.type();
    boolean polygon = type.endsWith("Polygon");
    for (List<PointF> ring : rings) {
      for (int i = 0; i < ring.size(); i++) {
        PointF p = ring.get(i);
        if (slop.contains(p.x, p.y)) return true;
        if (i > 0 && !type.endsWith("Point") && segmentNear(ring.get(i - 1), p, slop)) return true;
      }
    }
    if (polygon && fill) {
      float cx = box.centerX();
      float cy = box.centerY();
      boolean inside = false;
      for (List<PointF> ring : rings) if (contains(ring, cx, cy)) inside = !inside;
      return inside;
    }
    return false;
  }

  /** Flattens nested coordinate lists into screen-point lists, one per innermost list. */
  private void collect(Object coordinates, List<List<PointF>> out, List<PointF> current) {
    if (coordinates instanceof Point) {
      Point point = (Point) coordinates;
      PointF screen = projection.toScreenLocation(new LatLng(Projection.clampLatitude(point.latitude()), point.longitude()));
      if (current != null) {
        current.add(screen);
      } else {
        List<PointF> single = new ArrayList<>();
        single.add(screen);
        out.add(single);
      }
    } else if (coordinates instanceof List && !((List<?>) coordinates).isEmpty()) {
      List<?> list = (List<?>) coordinates;
      if (list.get(0) instanceof Point) {
        List<PointF> ring = new ArrayList<>();
        for (Object each : list) collect(each, out, ring);
        out.add(ring);
      } else if (list.get(0) instanceof Double) {
        List<PointF> single = new ArrayList<>();
        single.add(projection.toScreenLocation(new LatLng(Projection.clampLatitude((Double) list.get(1)), (Double) list.get(0))));
        out.add(single);
      } else {
        for (Object each : list) collect(each, out, null);
      }
    }
  }

  private static boolean segmentNear(PointF a, PointF b, RectF box) {
    float minX = Math.min(a.x, b.x), maxX = Math.max(a.x, b.x), minY = Math.min(a.y, b.y), maxY = Math.max(a.y, b.y);
    if (maxX < box.left || minX > box.right || maxY < box.top || minY > box.bottom) return false;
    // Sample along the segment: enough for hit-testing a box a few pixels wide.
    float length = (float) Math.hypot(b.x - a.x, b.y - a.y);
    int steps = Math.max(1, (int) Math.ceil(length / Math.max(1f, Math.min(box.width(), box.height()) / 2f)));
    for (int i = 0; i <= steps; i++) {
      float t = (float) i / steps;
      if (box.contains(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)) return true;
    }
    return false;
  }

  private static boolean contains(List<PointF> ring, float x, float y) {
    boolean inside = false;
    for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
      PointF a = ring.get(i), b = ring.get(j);
      if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) inside = !inside;
    }
    return inside;
  }

  /** The icon images that the visible symbol layers ask for (per GeoJSON feature) and the style lacks. */
  Set<String> missingImages() {
    Set<String> missing = new LinkedHashSet<>();
    if (getStyle() == null) return missing;
    double zoom = cameraPosition.zoom;
    for (Layer layer : style.getLayers()) {
      if (!(layer instanceof SymbolLayer) || Property.NONE.equals(layer.getVisibility().getValue())) continue;
      if (zoom < layer.getMinZoom() || zoom >= layer.getMaxZoom()) continue;
      Object image = ((SymbolLayer) layer).getIconImage().value;
      if (image == null || "".equals(image)) continue;
      if (image instanceof String && !((String) image).contains("{")) {
        if (style.getImage((String) image) == null) missing.add((String) image);
        continue;
      }
      Source source = style.getSource(sourceIdOf(layer));
      if (!(source instanceof GeoJsonSource)) continue;
      for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(null)) {
        if (!FeatureFilter.matches(filterOf(layer), feature, zoom)) continue;
        Object name = image instanceof Expression
            ? FeatureFilter.evaluate(((Expression) image).toArray(), feature, zoom)
            : replaceTokens((String) image, feature);
        if (name instanceof String && !((String) name).isEmpty() && style.getImage((String) name) == null) missing.add((String) name);
      }
    }
    return missing;
  }

  /** Replaces each {field} with the feature's property (empty if absent). */
  private static String replaceTokens(String text, Feature feature) {
    StringBuilder out = new StringBuilder();
    int i = 0;
    while (i < text.length()) {
      int open = text.indexOf('{', i);
      int close = open < 0 ? -1 : text.indexOf('}', open);
      if (close < 0) {
        out.append(text.substring(i));
        break;
      }
      out.append(text, i, open);
      com.google.gson.JsonElement value = feature.getProperty(text.substring(open + 1, close));
      if (value != null && !value.isJsonNull()) out.append(value.isJsonPrimitive() ? value.getAsString() : value.toString());
      i = close + 1;
    }
    return out.toString();
  }

  static String sourceIdOf(Layer layer) {
    if (layer instanceof FillLayer) return ((FillLayer) layer).getSourceId();
    if (layer instanceof LineLayer) return ((LineLayer) layer).getSourceId();
    if (layer instanceof SymbolLayer) return ((SymbolLayer) layer).getSourceId();
    if (layer instanceof CircleLayer) return ((CircleLayer) layer).getSourceId();
    if (layer instanceof RasterLayer) return ((RasterLayer) layer).getSourceId();
    return null;
  }

  private static Expression filterOf(Layer layer) {
    if (layer instanceof FillLayer) return ((FillLayer) layer).getFilter();
    if (layer instanceof LineLayer) return ((LineLayer) layer).getFilter();
    if (layer instanceof SymbolLayer) return ((SymbolLayer) layer).getFilter();
    if (layer instanceof CircleLayer) return ((CircleLayer) layer).getFilter();
    return null;
  }

  // ---- snapshot ----

  /**
   * Delivers, on the main looper, a bitmap of the view's size: the background layer's colour with
   * the view's children (such as info windows) drawn over it.
   */
  public void snapshot(SnapshotReadyCallback callback) {
    handler.post(() -> {
      int width = Math.max(1, mapView.getWidth());
      int height = Math.max(1, mapView.getHeight());
      // The bitmap holds only the background colour and the view's children, not the map's layers,
      // which MapLibre renders into its snapshot.
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(backgroundColor());
      if (mapView.getWidth() > 0 && mapView.getHeight() > 0) mapView.draw(new Canvas(bitmap));
      callback.onSnapshotReady(bitmap);
    });
  }

  private int backgroundColor() {
    if (style != null) {
      for (Layer layer : style.getLayers()) {
        if (!(layer instanceof BackgroundLayer)) continue;
        Object color = ((BackgroundLayer) layer).getBackgroundColor().getValue();
        if (color instanceof String) {
          try {
            return Color.parseColor((String) color);
          } catch (IllegalArgumentException e) {
            return Color.WHITE;
          }
        }
      }
    }
    return Color.WHITE;
  }

  void onDestroy() {
    if (pendingAnimation != null) handler.removeCallbacks(pendingAnimation);
    pendingAnimation = null;
    pendingCallback = null;
    if (style != null) style.clear();
    styleCallbacks.clear();
  }

  // ---- interfaces ----

  public interface CancelableCallback {
    void onCancel();

    void onFinish();
  }

  public interface OnCameraMoveStartedListener {
    int REASON_API_GESTURE = 1;
    int REASON_API_ANIMATION = 3;

    void onCameraMoveStarted(int reason);
  }

  public interface OnCameraMoveListener {
    void onCameraMove();
  }

  public interface OnCameraIdleListener {
    void onCameraIdle();
  }

  public interface OnMapClickListener {
    boolean onMapClick(LatLng point);
  }

  public interface OnMapLongClickListener {
    boolean onMapLongClick(LatLng point);
  }

  public interface OnMarkerClickListener {
    boolean onMarkerClick(Marker marker);
  }

  public interface OnInfoWindowClickListener {
    boolean onInfoWindowClick(Marker marker);
  }

  public interface InfoWindowAdapter {
    View getInfoWindow(Marker marker);
  }

  public interface SnapshotReadyCallback {
    void onSnapshotReady(Bitmap snapshot);
  }

  public interface OnMoveListener {
    void onMoveBegin(MoveGestureDetector detector);

    void onMove(MoveGestureDetector detector);

    void onMoveEnd(MoveGestureDetector detector);
  }

  public interface OnRotateListener {
    void onRotateBegin(RotateGestureDetector detector);

    void onRotate(RotateGestureDetector detector);

    void onRotateEnd(RotateGestureDetector detector);
  }

  public interface OnScaleListener {
    void onScaleBegin(StandardScaleGestureDetector detector);

    void onScale(StandardScaleGestureDetector detector);

    void onScaleEnd(StandardScaleGestureDetector detector);
  }

  public interface OnShoveListener {
    void onShoveBegin(ShoveGestureDetector detector);

    void onShove(ShoveGestureDetector detector);

    void onShoveEnd(ShoveGestureDetector detector);
  }
}
