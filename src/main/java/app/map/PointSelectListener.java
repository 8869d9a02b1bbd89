/*
 * Callback that receives a selected point as a LatLng2.
 */
package app.map;

import app.geo2.LatLng2;

public interface PointSelectListener {
    void onPointSelected(LatLng2 point);
}
