/*
 * Wraps one map polygon for main-thread access. Points are read out as LatLng2 copies and written
 * back only while the polygon is not removed and has at least three points, and remove takes it
 * off the map and out of the host's list.
 */
package app.map;

import java.util.ArrayList;
import java.util.List;

import app.geo2.LatLng2;
import org.maplibre.android.annotations.Polygon;
import org.maplibre.android.geometry.LatLng;

/** 地图多边形句柄，移除后不再允许读写顶点。 */
public final class PolygonHandle {
    public final MapController host;
    public final Polygon polygon;
    public boolean removed;

    public PolygonHandle(MapController host, Polygon polygon) { this.host = host; this.polygon = polygon; polygon.getFillColor(); polygon.getStrokeColor(); }

    public final ArrayList<LatLng2> toPoints() { host.checkMainThread(); if (removed) throw new IllegalStateException("Polygon removed"); ArrayList<LatLng2> out = new ArrayList<>(); for (LatLng p : polygon.getPoints()) out.add(new LatLng2(p.getLatitude(), p.getLongitude())); return out; }

    /**
     * The removed flag turns repeat calls into no-ops, so the map and host.polygons are touched
     * once.
     */
    public final void remove() { host.checkMainThread(); if (removed) return; removed = true; host.map.removePolygon(polygon); host.polygons.remove(this); }

    /**
     * The points pass through MapController.toLatLngList before they reach the polygon.
     */
    public final void setPoints(List<? extends LatLng2> points) { host.checkMainThread(); if (removed) throw new IllegalStateException("Polygon removed"); if (points.size() < 3) throw new IllegalArgumentException("Polygon needs three points"); polygon.setPoints(MapController.toLatLngList(points)); }
}
