/*
 * Holds a circle's centre, radius and style. The setters reject non-finite values, a radius
 * outside (0, 1000000] and a negative stroke width, but the public fields themselves can be
 * assigned unchecked.
 */
package app.geo2;

public final class CircleOptions {
    public LatLng2 center;
    public double radius;

    public int fillColor = 0x221268e5;
    public int strokeColor = 0xff1268e5;
    public float strokeWidth = 2;

    public final void setRadius(double r) {
        if (Double.isInfinite(r) || Double.isNaN(r) || r <= 0 || r > 1_000_000) throw new IllegalArgumentException("Radius must be 0–1000000 metres");
        radius = r;
    }

    public final void setStrokeWidth(float v) {
        if (Float.isInfinite(v) || Float.isNaN(v) || v < 0) throw new IllegalArgumentException("Invalid stroke width");
        strokeWidth = v;
    }
}
