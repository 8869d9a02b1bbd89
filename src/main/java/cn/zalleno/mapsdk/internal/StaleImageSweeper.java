/*
 * Removes unused images from a map style a few at a time, one step per call. getAsBoolean returns
 * true when the sweep is finished or no longer applies because the owner's generation, map or
 * style changed or currentStyle is set. Otherwise each call removes up to four images whose ids
 * are not in the owner's current keys.
 */
package cn.zalleno.mapsdk.internal;

import java.util.Iterator;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.maplibre.android.maps.Style;

public final class StaleImageSweeper implements BooleanSupplier {
    public final CartographicLabelView owner;
    public final long generation;
    public final Style style;
    public final Set<String> imageIds;
    public final Iterator<String> pendingIds;

    public StaleImageSweeper(
        CartographicLabelView owner,
        long generation,
        Style style,
        Set<String> imageIds,
        Iterator<String> pendingIds
    ) {
        this.owner = owner;
        this.generation = generation;
        this.style = style;
        this.imageIds = imageIds;
        this.pendingIds = pendingIds;
    }

    @Override
    public boolean getAsBoolean() {
        if (generation != owner.generation || owner.map == null || owner.map.getStyle() != style || owner.currentStyle != null) {
            return true;
        }
        // Keeps 24 extra images while the viewport moves, e.g. 40 current keys allow 64 images.
        int expectedReusableImages = owner.currentKeys.size() + (owner.viewportMoving ? 24 : 0);
        int removed = 0;
        while (imageIds.size() > expectedReusableImages && pendingIds.hasNext() && removed < 4) {
            String id = pendingIds.next();
            if (!owner.currentKeys.contains(id)) {
                style.removeImage(id);
                imageIds.remove(id);
                removed++;
            }
        }
        // Finished once the count is within budget or no ids remain to inspect.
        return imageIds.size() <= expectedReusableImages || !pendingIds.hasNext();
    }
}
