/*
 * Pairs a target object, a MapController or a ZallenoLatLng, with a float value.
 */
package app.map;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

public final class CameraTarget {
    public final float bearing;
    public final Object target;

    public CameraTarget(MapController mapController, float bearing) {
        this.target = mapController;
        this.bearing = bearing;
    }

    public CameraTarget(ZallenoLatLng zallenoLatLng, double degrees) {
        this.target = zallenoLatLng;
        // Wraps degrees into [0, 360): -90 gives (-90 + 360) % 360 = 270, and 725 gives 5.
        this.bearing = (float) ((degrees % 360.0d + 360.0d) % 360.0d);
    }
}
