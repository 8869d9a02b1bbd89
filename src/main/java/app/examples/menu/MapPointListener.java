/*
 * Passes each point picked on the map to the main activity's setSelectedPoint; MapReadyHandler
 * case 0 registers it as the point selection listener.
 */
package app.examples.menu;

import app.geo2.LatLng2;
import app.map.PointSelectListener;

import cn.zalleno.examples.general.MainActivity;

public final class MapPointListener implements PointSelectListener {
    public final MainActivity activity;

    public MapPointListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // app.map.PointSelectListener
    public void onPointSelected(LatLng2 latLng2) {
        this.activity.setSelectedPoint(latLng2);
    }
}
