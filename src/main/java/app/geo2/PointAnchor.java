package app.geo2;

import java.util.Objects;

public final class PointAnchor {
    public final LatLng2 target;
    public final float zoom, tilt, bearing;

    public PointAnchor(LatLng2 target, float zoom, float tilt, float bearing) {
        // A null target fails here rather than on later use.
        this.target = Objects.requireNonNull(target);
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }
}
