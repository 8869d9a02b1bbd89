package app.map;

import org.maplibre.android.annotations.Polyline;

/**
 * 地图折线句柄，移除后不再允许读写顶点。color 与 visible 记住线的主题色和显隐，换肤时据此重新着色。
 */
public final class PolylineHandle {
    public final MapController map;
    public final Polyline polyline;
    public boolean removed;
    public int color;
    public boolean visible = true;

    public PolylineHandle(MapController map, Polyline polyline) { this.map = map; this.polyline = polyline; color = polyline.getColor(); }

    /**
     * Main thread only; throws once the polyline has been removed.
     */
    public final void checkNotRemoved() { map.checkMainThread(); if (removed) throw new IllegalStateException("Polyline removed"); }

    /**
     * Idempotent; also unregisters the handle from map.polylines.
     */
    public final void remove() { map.checkMainThread(); if (removed) return; removed = true; map.map.removePolyline(polyline); map.polylines.remove(this); }
}
