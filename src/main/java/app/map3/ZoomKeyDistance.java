/*
 * Scores a key by how far its zoom prefix lies from a target zoom.
 */
package app.map3;

import java.util.function.ToIntFunction;

public final class ZoomKeyDistance implements ToIntFunction {
    public final int zoom;

    @Override
    public int applyAsInt(Object areaKey) {
        String string = (String) areaKey;
        // 58 is the colon character, so "14:x" against a target of 16 scores 2; a key without a
        // colon throws.
        String zoomKeyName = string.substring(0, string.indexOf(58));
        int storedZoom = Integer.parseInt(zoomKeyName);
        return Math.abs(zoom - storedZoom);
    }

    public ZoomKeyDistance(int zoom) {
        this.zoom = zoom;
    }
}
