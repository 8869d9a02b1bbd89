/*
 * Handles long presses on the map. It picks the nearest draggable marker within the touch radius
 * on screen and starts a drag on it. With no marker in reach, it reports the pressed coordinate
 * through the controller's markerStyle dispatcher. After every long press, pendingMarker holds the
 * picked marker or null.
 */
package app.map;

import android.graphics.PointF;

import app.input.CallbackDispatcher;
import app.offline.ClusterLog;

import java.util.Collection;
import java.util.function.Consumer;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;

public final class MapLongClickHandler implements MapLibreMap.OnMapLongClickListener {
    public final MapController map;
    public final MapLibreMap mapLibre;
    public final float touchRadius;

    public MapLongClickHandler(MapController mapController, MapLibreMap mapLibreMap, float touchRadius) {
        this.map = mapController;
        this.mapLibre = mapLibreMap;
        this.touchRadius = touchRadius;
    }

    @Override 
    public final boolean onMapLongClick(LatLng latLng) {
        MapController mapController = this.map;
        MapLibreMap mapLibreMap = this.mapLibre;
        PointF pointF = mapLibreMap.getProjection().toScreenLocation(latLng);
        // The search radius starts at touchRadius times 28 screen pixels and shrinks to each
        // closer hit, so the nearest qualifying marker wins. With touchRadius 2, only markers
        // under 56 px away count.
        double d = this.touchRadius * 28.0f;
        MapMarker mapMarker = null;
        for (MapMarker candidate : (Collection<MapMarker>) mapController.markersById.values()) {
            // Only draggable markers that are not removed and are shown on the map are candidates.
            if (candidate.draggable && !candidate.removed && candidate.onMap) {
                PointF markerPoint = mapLibreMap.getProjection().toScreenLocation(candidate.marker.getPosition());
                double distance = Math.hypot(markerPoint.x - pointF.x, markerPoint.y - pointF.y);
                if (distance < d) {
                    d = distance;
                    mapMarker = candidate;
                }
            }
        }
        // This is assigned even when null, which clears a marker picked by an earlier long press.
        mapController.pendingMarker = mapMarker;
        if (mapMarker != null) {
            mapController.onMarkerDrag(mapMarker, 0);
        }
        if (mapMarker == null) {
            CallbackDispatcher callbackDispatcher = mapController.markerStyle;
            if (callbackDispatcher != null) {
                double latitude = latLng.getLatitude();
                double longitude = latLng.getLongitude();
                // Non-finite or out-of-range WGS84 values throw an exception instead of being
                // reported.
                if (Double.isNaN(latitude) || Double.isInfinite(latitude) || Double.isNaN(longitude) || Double.isInfinite(longitude) || Math.abs(latitude) > 90.0d || Math.abs(longitude) > 180.0d) {
                    throw new IllegalArgumentException("Invalid WGS84 coordinate");
                }
                ClusterLog clusterLog = (ClusterLog) callbackDispatcher.target;
                ((Consumer) clusterLog.messageSink).accept("长按：" + latitude + ", " + longitude);
            }
        }
        // True means the press was consumed, either by starting a drag or by the dispatcher being
        // present.
        return mapMarker != null || mapController.markerStyle != null;
    }
}
