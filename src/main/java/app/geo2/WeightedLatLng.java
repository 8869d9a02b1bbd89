/*
 * Pairs a required non-null point with an intensity, which this constructor always sets to 1.
 */
package app.geo2;

import java.util.Objects;

public final class WeightedLatLng {
    public final LatLng2 point;
    public final double intensity;

    public WeightedLatLng(LatLng2 point) {
        this.point = Objects.requireNonNull(point);
        double val = 1;
        if (Double.isInfinite(val) || Double.isNaN(val)) throw new IllegalArgumentException("Nonnegative intensity required");
        this.intensity = val;
    }
}
