package app.shapes;

import app.geo2.LatLng2;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Options for MapController.addPolygon. The int given to the constructor is unused: every field
 * starts at its default.
 */
public final class PolygonOptions {
    public final ArrayList points = new ArrayList();

    public int fillColor = 0x221268e5;
    public int strokeColor = 0xff1268e5;
    public float strokeWidth = 1;

    public PolygonOptions(int flags) {}

    /**
     * Appends in iteration order; a non-LatLng2 element throws, leaving earlier elements added.
     */
    public final void addPoints(Iterable v) {
        final Iterator iterator = v.iterator();
        while (iterator.hasNext()) points.add((LatLng2) iterator.next());
    }
}
