package app.geo2;

import j$.util.Objects;

public final class PointAnchor {
    public final LatLng2 position;
    public final float offsetX, offsetY, rotation;

    public PointAnchor(LatLng2 position, float offsetX, float offsetY, float rotation) {
        // A null position fails here rather than on later use.
        this.position = Objects.requireNonNull(position);
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.rotation = rotation;
    }
}
