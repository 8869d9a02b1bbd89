/*
 * Turns long presses on the map into annotations held in memory: a marker, polyline, polygon,
 * circle or rectangle, depending on mode. Each accepted press appends a point. The first point of
 * a non-marker shape gets a hidden anchor marker, and later points create or update the shape
 * through commitShape. Markers finish on the first press and circles and rectangles on the second,
 * while polylines and polygons keep growing until finishShape is called. Finishing moves the shape
 * to finished, resets mode to NONE and reports to the listener's log.
 */
package app.map;

import app.compat2.MapUtils;
import app.geo2.CircleOptions;
import app.geo2.LatLng2;
import app.geo2.MarkerOptions2;
import app.geo2.PolylineOptions2;
import app.input.CallbackDispatcher;
import app.offline.ClusterLog;
import java.util.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

import org.maplibre.android.annotations.Polygon;
import org.maplibre.android.annotations.PolygonOptions;

/** 示例层轻量标注绘制工具，点坐标只在本页内存中。 */
public final class ShapeDrawTool implements AnnotationListener {
    /**
     * A press at this cap throws even if it repeats the last point, because the size check runs
     * first.
     */
    private static final int MAX_POINTS = 2000;
    /**
     * Compared against the haversine distance after it is cast to float.
     */
    private static final float MAX_CIRCLE_RADIUS_METERS = 1_000_000f;

    public final MapController host;
    public final ArrayList<LatLng2> points = new ArrayList<>();
    /**
     * destroy clears this list, but clearShapes removes only the in-progress shape and the anchor
     * from the map.
     */
    public final ArrayList<Object> finished = new ArrayList<>();
    public AnnotationType mode = AnnotationType.NONE;
    /**
     * In-progress shape: a MapMarker, PolylineHandle, PolygonHandle or whatever addCircle returns.
     * It stays null until there are enough points.
     */
    public Object drawing;
    /**
     * Hidden marker at the first point. handleMarkerClick consumes clicks on it.
     */
    public MapMarker firstMarker;
    public CallbackDispatcher listener;
    public int strokeColor = 0xff2678ee, fillColor = 0x402678ee;
    public float strokeWidth = 5f;
    public boolean destroyed;

    public ShapeDrawTool(MapController host) { this.host = Objects.requireNonNull(host); host.checkMainThread(); host.checkMainThread(); host.markerDragListeners.add(this); }

    @Override
    public final boolean handleMarkerClick(MapMarker marker) { return marker == firstMarker; }

    @Override
    public final void refresh() {}

    @Override
    public final boolean handleLongPress(LatLng2 point) {
        // Returns false, leaving the press unhandled, when the tool is destroyed or no mode is
        // set.
        if (destroyed || mode == AnnotationType.NONE) return false;
        checkAlive();
        if (mode == AnnotationType.NONE) throw new IllegalStateException("Choose a drawing mode first");
        if (points.size() >= MAX_POINTS) throw new IllegalArgumentException("Drawing exceeds 2000 points");
        // A press equal to the last point is ignored but still consumed.
        if (points.isEmpty() || !point.equals(points.get(points.size() - 1))) {
            // Corners that share a latitude or longitude would give a zero-area rectangle, so the
            // second press is rejected before it is stored.
            if (points.size() == 1 && mode == AnnotationType.RECTANGLE && (points.get(0).latitude == point.latitude || points.get(0).longitude == point.longitude))
                throw new IllegalArgumentException("Rectangle needs two distinct corners");
            // For example, a second point 1,200 km from the centre is rejected and not added.
            if (points.size() == 1 && mode == AnnotationType.CIRCLE && (float) MapUtils.haversineDistance(points.get(0), point) > MAX_CIRCLE_RADIUS_METERS)
                throw new IllegalArgumentException("Circle exceeds 1000000 metres");
            points.add(point);
            if (mode == AnnotationType.MARKER) {
                MarkerOptions2 options = new MarkerOptions2();
                options.position = point;
                drawing = host.addMarker(options);
            } else if (points.size() == 1) {
                MarkerOptions2 options = new MarkerOptions2();
                options.position = point;
                options.visible = false;
                firstMarker = host.addMarker(options);
                return true;
            } else {
                // A circle or rectangle is created at two points. A polyline is created at two and
                // updated afterwards, and a polygon is created at three. Below those counts,
                // drawing stays null.
                commitShape();
                // 只有圆和矩形在第二个点后自动完成
                if (mode != AnnotationType.CIRCLE && mode != AnnotationType.RECTANGLE) return true;
            }
            // Reached for a marker after one press, or for a circle or rectangle after two.
            finishShape();
        }
        return true;
    }

    @Override
    public final boolean handleAction(MapMarker marker, int actionMode) { return false; }

    @Override
    public final void destroy() {
        if (destroyed) return;
        host.checkMainThread();
        clearShapes();
        mode = AnnotationType.NONE;
        destroyed = true;
        finished.clear();
        listener = null;
        // Leaves the listener list that the constructor joined.
        host.markerDragListeners.remove(this);
    }

    public final void checkAlive() {
        host.checkMainThread();
        if (destroyed) throw new IllegalStateException("Drawing tool destroyed");
    }

    /**
     * Disposes of the unfinished shape and the anchor and drops the collected points. mode is left
     * as it is.
     */
    public final void clearShapes() { disposeShape(drawing); drawing = null; disposeShape(firstMarker); firstMarker = null; points.clear(); }

    public final void finishShape() {
        checkAlive();
        if (mode == AnnotationType.NONE || drawing == null) throw new IllegalStateException("Not enough drawing points");
        // The shape moves to finished and stays on the map, while the anchor is disposed of. With
        // mode back to NONE, later presses are ignored until a mode is chosen again.
        Object shape = drawing; drawing = null; finished.add(shape); disposeShape(firstMarker); firstMarker = null; points.clear(); mode = AnnotationType.NONE;
        if (listener != null) {
            // The listener's target is cast to ClusterLog. A PolygonHandle, which rectangles
            // produce, becomes its current polygon, and a fixed message ending in the shape's
            // class name goes to its message sink.
            ClusterLog log = (ClusterLog) listener.target;
            if (shape instanceof PolygonHandle) log.currentPolygon = (PolygonHandle) shape;
            String message = "\u7ed8\u5236\u5b8c\u6210\uff0c\u4ec5\u4fdd\u7559\u5728\u793a\u4f8b\u9875\uff1a".concat(shape.getClass().getSimpleName());
            ((Consumer) log.messageSink).accept(message);
        }
    }

    public final void commitShape() {
        Object next;
        if (mode == AnnotationType.POLYLINE && points.size() >= 2) {
            // Later points replace the existing polyline's whole point list instead of adding a
            // new line.
            if (drawing != null) { PolylineHandle line = (PolylineHandle) drawing; line.checkNotRemoved(); if (points.size() < 2) throw new IllegalArgumentException("Polyline needs two points"); line.polyline.setPoints(MapController.toLatLngList(points)); return; }
            PolylineOptions2 options = new PolylineOptions2();
            options.addPoints(points);
            options.color = strokeColor;
            options.setWidth(strokeWidth);
            next = host.addPolyline(options);
        } else if (mode == AnnotationType.POLYGON && points.size() >= 3) {
            // An existing polygon is rewritten in place through PolygonHandle.setPoints.
            if (drawing != null) { ((PolygonHandle) drawing).setPoints(points); return; }
            app.shapes.PolygonOptions options = new app.shapes.PolygonOptions(1);
            options.addPoints(points);
            options.strokeColor = strokeColor;
            options.fillColor = fillColor;
            next = host.addPolygon(options);
        } else if (mode == AnnotationType.CIRCLE && points.size() == 2) {
            CircleOptions options = new CircleOptions();
            LatLng2 center = points.get(0);
            Objects.requireNonNull(center);
            options.center = center;
            // The radius is the haversine distance from the centre to the second point.
            options.setRadius((float) MapUtils.haversineDistance(points.get(0), points.get(1)));
            options.strokeColor = strokeColor;
            options.fillColor = fillColor;
            options.setStrokeWidth(strokeWidth);
            next = host.addCircle(options);
        } else if (mode == AnnotationType.RECTANGLE && points.size() == 2) {
            LatLng2 a = points.get(0), b = points.get(1);
            if (a.latitude == b.latitude || a.longitude == b.longitude) throw new IllegalArgumentException("Rectangle needs two distinct corners");
            // Corners are in ring order. a = (10, 20) and b = (12, 25) give (10, 20), (10, 25),
            // (12, 25), (12, 20).
            ArrayList<LatLng2> rectangle = new ArrayList<>(Arrays.asList(a, new LatLng2(a.latitude, b.longitude), b, new LatLng2(b.latitude, a.longitude)));
            host.checkMainThread();
            if (new ArrayList<>(rectangle).size() < 3) throw new IllegalArgumentException("Polygon needs three points");
            PolygonOptions options = new PolygonOptions().addAll(MapController.toLatLngList(new ArrayList<>(rectangle))).fillColor(fillColor).strokeColor(strokeColor);
            // Added straight on host.map, then wrapped and listed in host.polygons so that
            // PolygonHandle.remove can take it out again.
            Polygon polygon = host.map.addPolygon(options);
            PolygonHandle handle = new PolygonHandle(host, polygon);
            host.polygons.add(handle);
            next = handle;
        } else return;
        // Reached only when a new shape was created. Any other mode or point count has already
        // returned, leaving drawing unchanged.
        drawing = next;
    }

    public static void disposeShape(Object shape) {
        // Dispatches on the runtime type. Null or any other object is ignored.
        if (shape instanceof MapMarker) ((MapMarker) shape).remove();
        else if (shape instanceof PolylineHandle) ((PolylineHandle) shape).remove();
        else if (shape instanceof PolygonHandle) ((PolygonHandle) shape).remove();
        else if (shape instanceof CircleOverlay) ((CircleOverlay) shape).remove();
    }
}
