/*
 * Edits a point list on the map through draggable handles: one marker per vertex and one per
 * segment midpoint, each mapped to the list index it stands for. Subclasses supply and store the
 * points and report whether the edited target still exists. Dragging a vertex writes its new
 * position back, and clicking or dragging a midpoint inserts a new vertex at its index, with the
 * handles rebuilt or reindexed. The editor joins host.markerDragListeners when built and leaves it
 * in destroy.
 */
package app.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import app.examples.menu.CameraListener;
import app.geo2.BitmapCopy;
import app.geo2.LatLng2;
import app.geo2.MarkerOptions2;
import app.offline.ClusterLog;
import java.util.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** 顶点与中点编辑器，维护可拖拽的顶点和中点标记。 */
public abstract class PointEditor implements AnnotationListener {
    /**
     * actionMode value that, after the position is written back, also rebuilds all markers.
     */
    public static final int VERTEX_ADD = 2;

    public final MapController host;
    public final int kind;
    /**
     * Vertex marker to its index in points(). midMarkers maps each marker to the index a new
     * vertex would take, so segment i's midpoint maps to i + 1.
     */
    public final LinkedHashMap<MapMarker, Integer> vertexMarkers = new LinkedHashMap<>();
    public final LinkedHashMap<MapMarker, Integer> midMarkers = new LinkedHashMap<>();
    public BitmapCopy icon;
    public CameraListener panel;
    public boolean active, destroyed;

    public PointEditor(MapController host, int kind) { this.host = Objects.requireNonNull(host); host.checkMainThread(); this.kind = kind; host.checkMainThread(); host.markerDragListeners.add(this); }

    public abstract boolean isTargetRemoved();

    public abstract ArrayList<LatLng2> points();

    public abstract void setPoints(List<? extends LatLng2> list);

    @Override
    public final boolean handleMarkerClick(MapMarker marker) {
        Integer next = midMarkers.get(marker);
        // Clicking a midpoint inserts its position at the stored index. Clicking a vertex is only
        // consumed.
        if (next != null) { marker.checkNotRemoved(); insertPoint(marker.position, next); return true; }
        return vertexMarkers.containsKey(marker);
    }

    @Override
    public final void refresh() { if (active && isTargetRemoved()) deactivate(); }

    @Override
    public final boolean handleLongPress(LatLng2 point) { return false; }

    @Override
    public final boolean handleAction(MapMarker marker, int actionMode) {
        // A dragged midpoint leaves midMarkers and becomes a vertex marker. Every vertex at or
        // after the insert index shifts up by one so that indices still match points(). With
        // vertices 0, 1, 2 and a mid index of 2, the old 2 becomes 3 and the dragged marker takes
        // 2.
        Integer mid = midMarkers.remove(marker);
        if (mid != null) {
            if (isTargetRemoved()) { deactivate(); return true; }
            ArrayList<LatLng2> next = points();
            marker.checkNotRemoved();
            next.add(mid, marker.position);
            setPoints(next);
            for (Map.Entry<MapMarker, Integer> entry : vertexMarkers.entrySet()) if (entry.getValue() >= mid) entry.setValue(entry.getValue() + 1);
            vertexMarkers.put(marker, mid);
            updateCount();
            // Falls through so the same marker is then handled as a vertex: with actionMode > 0
            // its position is written again, and VERTEX_ADD rebuilds the markers.
            if (destroyed || !active) return true;
        }
        Integer index = vertexMarkers.get(marker);
        if (index == null) return false;
        if (isTargetRemoved()) { deactivate(); return true; }
        if (actionMode > 0) {
            ArrayList<LatLng2> next = points();
            // If the list has shrunk since the markers were built, the editor shuts down instead
            // of writing out of range.
            if (index >= next.size()) { deactivate(); return true; }
            marker.checkNotRemoved();
            next.set(index, marker.position);
            setPoints(next);
            updateCount();
        }
        if (actionMode == VERTEX_ADD && !destroyed && active) showMarkers();
        return true;
    }

    @Override
    public final void destroy() {
        host.checkMainThread();
        if (destroyed) return;
        destroyed = true;
        active = false;
        clearMarkers();
        icon = null;
        panel = null;
        host.markerDragListeners.remove(this);
    }

    public final void insertPoint(LatLng2 point, int index) {
        checkAlive();
        ArrayList<LatLng2> next = points();
        if (index < 0 || index > next.size()) throw new IndexOutOfBoundsException();
        Objects.requireNonNull(point);
        next.add(index, point);
        setPoints(next);
        showMarkers();
        updateCount();
    }

    public final void updateCount() {
        if (panel != null) {
            // The size of a copy of points() is stored on the panel's log, and a fixed message
            // with that count goes to the log's message sink.
            int size = Collections.unmodifiableList(new ArrayList<>(points())).size();
            ClusterLog log = panel.m_host;
            log.vertexCount = size;
            String message = "\u8282\u70b9\u5df2\u66f4\u65b0\uff1a" + log.vertexCount + " \u4e2a\uff1b\u4ec5\u4fdd\u7559\u5728\u6b64\u9875";
            ((Consumer) log.messageSink).accept(message);
        }
    }

    public final void checkAlive() {
        host.checkMainThread();
        if (destroyed) throw new IllegalStateException("Editor destroyed");
    }

    /**
     * Removes every marker from the map before clearing both maps, so no handles are left behind
     * by deactivate, destroy or showMarkers.
     */
    public final void clearMarkers() { for (MapMarker marker : vertexMarkers.keySet()) marker.remove(); vertexMarkers.clear(); for (MapMarker marker : midMarkers.keySet()) marker.remove(); midMarkers.clear(); }

    public final void deactivate() {
        checkAlive();
        // Records the vertex count without posting a message, and skips it if the target is gone.
        if (!active) return; active = false; clearMarkers();
        if (panel != null && !isTargetRemoved()) panel.m_host.vertexCount = Collections.unmodifiableList(new ArrayList<>(points())).size();
    }

    public final BitmapCopy iconBitmap() {
        if (icon == null) {
            // Handle size is 20 dp in pixels, at least 16. A density of 1.5 gives 30, and a
            // density of 0.5 gives 10, which is raised to 16.
            int size = Math.max(16, Math.round(host.mapView.getResources().getDisplayMetrics().density * 20f));
            Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            // out is recycled in finally even when drawing fails. icon is set only once the
            // BitmapCopy is built and is then reused by every marker.
            try { Canvas canvas = new Canvas(out); Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); paint.setColor(0xff1268e5); canvas.drawCircle(size / 2f, size / 2f, size * 0.48f, paint); paint.setColor(Color.WHITE); canvas.drawCircle(size / 2f, size / 2f, size * 0.32f, paint); icon = new BitmapCopy(out); } finally { out.recycle(); }
        }
        return icon;
    }

    public final void showMarkers() {
        clearMarkers();
        if (!active || destroyed) return;
        ArrayList<LatLng2> list = points();
        for (int i = 0; i < list.size(); i++) {
            MarkerOptions2 options = new MarkerOptions2();
            options.position = list.get(i);
            options.icon = iconBitmap();
            options.draggable = true;
            options.visible = false;
            vertexMarkers.put(host.addMarker(options), i);
        }
        // 闭合多边形在首尾之间也有中点
        for (int i = 0, count = this instanceof PolygonEditor ? list.size() : list.size() - 1; i < count; i++) {
            MarkerOptions2 options = new MarkerOptions2();
            // (i + 1) % size wraps the last polygon segment back to point 0. Three points give
            // midpoints at indices 1, 2 and 3, the last lying between points 2 and 0. An empty
            // open list gives a count of -1, so no midpoints are made.
            options.position = midpoint(list.get(i), list.get((i + 1) % list.size()));
            options.icon = iconBitmap();
            options.draggable = true;
            options.visible = false;
            midMarkers.put(host.addMarker(options), i + 1);
        }
    }

    /**
     * The longitude difference is wrapped to [-180, 180) before halving, so the midpoint takes the
     * short way. From 170 to -170: (-340 + 540) % 360 - 180 = 20, half is 10, 170 + 10 = 180,
     * which is wrapped to -180. Latitude is a plain average.
     */
    public static LatLng2 midpoint(LatLng2 a, LatLng2 b) { double lon = ((b.longitude - a.longitude + 540d) % 360d - 180d) / 2d + a.longitude; return new LatLng2((a.latitude + b.latitude) / 2d, ((lon + 540d) % 360d - 180d)); }
}
