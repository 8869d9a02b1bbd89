/*
 * Holds a line's start, end and centre points and its width, which starts at 5 and which
 * resetWidth sets to 3.
 */
package app.geo2;

public final class LineOptions {
    public LatLng2 startPoint;
    public LatLng2 endPoint;
    public LatLng2 centerPoint;

    public float width = 5;

    public final void resetWidth() {
        if (Float.isInfinite(3f) || Float.isNaN(3f)) throw new IllegalArgumentException("Positive width required");
        width = 3f;
    }
}
