/*
 * Callback notified with a PointAnchor when a shape is added or removed.
 */
package app.map;

import app.geo2.PointAnchor;

public interface PolygonListener {
    void onShapeAdded(PointAnchor pointAnchor);

    void onShapeRemoved(PointAnchor pointAnchor);
}
