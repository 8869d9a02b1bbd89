/*
 * Collects a polyline's points with its colour and width; setWidth rejects NaN, infinite or
 * non-positive widths.
 */
package app.geo2;

import java.util.ArrayList;
import java.util.Iterator;

public final class PolylineOptions2 {
    public final ArrayList points = new ArrayList();

    public int color = 0xff2678ee;
    public float width = 5;

    public final void addPoints(Iterable v) {
        // Each element is cast to LatLng2, so a foreign element throws ClassCastException after
        // the earlier ones were already added.
        final Iterator iterator = v.iterator();
        while (iterator.hasNext()) points.add((LatLng2) iterator.next());
    }

    public final void setWidth(float v) {
        if (Float.isNaN(v) || Float.isInfinite(v) || v <= 0) throw new IllegalArgumentException("Width must be positive");
        width = v;
    }
}
