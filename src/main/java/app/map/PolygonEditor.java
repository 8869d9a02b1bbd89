/*
 * Adapts a polygon handle to PointEditor: vertex reads, writes and removal checks go to the
 * handle, and 3 is passed as the minimum vertex count.
 */
package app.map;

import app.geo2.LatLng2;

import java.util.ArrayList;
import java.util.List;

/** 多边形顶点编辑器；闭合多边形至少保留三个顶点。 */
public final class PolygonEditor extends PointEditor {
    public final PolygonHandle polygon;

    public PolygonEditor(MapController mapController, PolygonHandle polygonHandle) {
        // As in PolylineAnnotation, the check sits inside the super argument. kind is the minimum
        // vertex count.
        super(requireActive(mapController, polygonHandle), 3);
        this.polygon = polygonHandle;
    }

    /**
     * Runs before PointEditor's constructor, so a handle from another map or one already removed
     * fails with IllegalArgumentException and no editor is built.
     */
    private static MapController requireActive(MapController mapController, PolygonHandle polygonHandle) {
        if (polygonHandle.host != mapController || polygonHandle.removed) {
            throw new IllegalArgumentException("Polygon must belong to this map and be active");
        }
        return mapController;
    }

    @Override
    public final ArrayList<LatLng2> points() { return polygon.toPoints(); }

    @Override
    public final boolean isTargetRemoved() { return polygon.removed; }

    @Override
    public final void setPoints(List<? extends LatLng2> list) { polygon.setPoints(list); }
}
