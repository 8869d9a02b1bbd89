/*
 * Routes MapLibre marker clicks through the controller's state. A click is resolved to the
 * MapMarker registered under the marker's id and offered to the registered listeners in order. It
 * is then either logged and shown through the pendingCircle dispatcher or left to MapLibre's
 * default handling.
 */
package app.map;

import app.input.CallbackDispatcher;
import app.offline.ClusterLog;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.maplibre.android.annotations.Marker;
import org.maplibre.android.maps.MapLibreMap;

public final class MarkerClickHandler implements MapLibreMap.OnInfoWindowClickListener, MapLibreMap.OnMarkerClickListener {
    public final MapController map;

    public MarkerClickHandler(MapController mapController) {
        this.map = mapController;
    }

    @Override 
    public boolean onInfoWindowClick(Marker marker) {
        MapController mapController = this.map;
        MapMarker mapMarker = (MapMarker) mapController.markersById.get(marker.getId());
        // Info-window clicks are never consumed.
        return false;
    }

    @Override 
    public boolean onMarkerClick(Marker marker) {
        MapController mapController = this.map;
        MapMarker mapMarker = (MapMarker) mapController.markersById.get(marker.getId());
        if (mapMarker != null) {
            // Iterates a copy so a listener may change the listener list during the click. The
            // first listener that returns true ends the handling.
            for (AnnotationListener annotationListener : new ArrayList<AnnotationListener>(mapController.markerDragListeners)) {
                if (annotationListener.handleMarkerClick(mapMarker)) {
                    return true;
                }
            }
            // With a dispatcher set, the click is logged with the marker title and the info window
            // is opened here.
            CallbackDispatcher callbackDispatcher = mapController.pendingCircle;
            if (callbackDispatcher != null) {
                ClusterLog clusterLog = (ClusterLog) callbackDispatcher.target;
                mapMarker.checkNotRemoved();
                ((Consumer) clusterLog.messageSink).accept("标记点击：" + mapMarker.title);
                mapMarker.showInfo();
                return true;
            }
            // Returning true for markers with the info window disabled keeps MapLibre from opening
            // one; returning false lets MapLibre apply its default.
            if (!mapMarker.infoWindowEnabled) {
                return true;
            }
        }
        // Clicks on markers that are not in markersById fall through unhandled.
        return false;
    }
}
