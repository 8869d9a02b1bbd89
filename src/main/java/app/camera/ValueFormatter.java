package app.camera;

import app.geo2.PointAnchor;

/**
 * A camera request, read by MapController.toCameraUpdate: the first non-null of target, the
 * screen offset (offsetX with offsetY, in pixels from the view centre), bounds (a NavigationHelper
 * corner pair, fitted with padding pixels), zoom and the full position wins.
 */
public final class ValueFormatter {
    public Object target;
    public Object offsetX, offsetY;
    public Object bounds;
    public int padding;
    public Object zoom;
    public Object position;

    /**
     * first is a PointAnchor position or a NavigationHelper bounds pair; second is a Float zoom
     * or an Integer padding. Either may be null.
     */
    public ValueFormatter(Object first, Object second) {
        if (first instanceof PointAnchor) position = first;
        else bounds = first;
        if (second instanceof Integer) padding = (Integer) second;
        else zoom = second;
    }
}
