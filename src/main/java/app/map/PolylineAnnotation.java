/*
 * Adapts a live MapLibre polyline to the PointEditor base. It reads the polyline's vertices as
 * LatLng2 values, writes edited lists back, and reports whether the polyline has been removed.
 * Reads and writes both throw once the handle is removed.
 */
package app.map;

import app.geo2.LatLng2;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.geometry.LatLng;

public final class PolylineAnnotation extends PointEditor {
    public final PolylineHandle polyline;

    public PolylineAnnotation(MapController mapController, PolylineHandle polylineHandle) {
        // The check runs inside the super call because Java allows no statements before it, so a
        // foreign or removed polyline fails before the base constructor runs.
        super(requireActive(mapController, polylineHandle), 2);
        this.polyline = polylineHandle;
    }

    // Validates the polyline before the base class is set up
    private static MapController requireActive(MapController mapController, PolylineHandle polylineHandle) {
        if (polylineHandle.map != mapController || polylineHandle.removed) {
            throw new IllegalArgumentException("Polyline must belong to this map and be active");
        }
        return mapController;
    }

    @Override 
    public final ArrayList points() {
        PolylineHandle polylineHandle = this.polyline;
        polylineHandle.checkNotRemoved();
        ArrayList<LatLng2> arrayList = new ArrayList<>();
        for (LatLng latLng : polylineHandle.polyline.getPoints()) {
            arrayList.add(new LatLng2(latLng.getLatitude(), latLng.getLongitude()));
        }
        return arrayList;
    }

    @Override 
    public final boolean isTargetRemoved() {
        return this.polyline.removed;
    }

    @Override 
    public final void setPoints(List list) {
        PolylineHandle polylineHandle = this.polyline;
        polylineHandle.checkNotRemoved();
        // Fewer than two points can't form a line, so such edits throw instead of being applied.
        if (list.size() < 2) {
            throw new IllegalArgumentException("Polyline needs two points");
        }
        polylineHandle.polyline.setPoints(MapController.toLatLngList(list));
    }
}
