package app.camera;

import app.geo2.LatLng2;
import app.geo2.PointAnchor;

/** Builds camera requests for MapController.moveCamera and animateCamera. */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    /** A full position at target and zoom, with tilt and bearing 0. */
    public static ValueFormatter newLatLngZoom(LatLng2 target, float zoom) {
        return new ValueFormatter(new PointAnchor(target, zoom, 0f, 0f), null);
    }
}
