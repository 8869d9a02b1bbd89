/*
 * Callbacks for map annotations: marker actions, long presses and marker clicks each report
 * whether they were handled, and there are refresh and teardown hooks.
 */
package app.map;

import app.geo2.LatLng2;

public interface AnnotationListener {
    boolean handleAction(MapMarker mapMarker, int action);

    boolean handleLongPress(LatLng2 point);

    boolean handleMarkerClick(MapMarker mapMarker);

    void refresh();

    void destroy();
}
