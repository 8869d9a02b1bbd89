/*
 * Runs one style-image update in steps. Each getAsBoolean call does one piece of work and returns
 * true once the update is finished or no longer matches the controller, and false while steps
 * remain. A call may first publish an interim feature set that uses only images already in the
 * style. Queued bitmaps are then added in bounded chunks, and finally the pending features, source
 * and layers are committed to the controller. ids tracks image names added to the style and grows
 * with each chunk.
 */
package cn.zalleno.mapsdk.internal;

import android.graphics.Bitmap;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.maplibre.android.maps.Style;

public final class StyleImageUpdater implements BooleanSupplier {
    public final Style style;
    public final CartographicLabelView controller;
    public final MarkerArt state;
    public final Set ids;
    public final Map pendingImages;
    public final long generation;
    public final List queue;
    public final Map sourceMap;
    public final boolean night;
    public int nextIndex;

    public StyleImageUpdater(CartographicLabelView controller, long generation, Style style, LinkedHashMap pendingImages, boolean night, Set ids, MarkerArt state, ArrayList queue, LinkedHashMap sourceMap) {
        this.controller = controller;
        this.generation = generation;
        this.style = style;
        this.pendingImages = pendingImages;
        this.night = night;
        this.ids = ids;
        this.state = state;
        this.queue = queue;
        this.sourceMap = sourceMap;
    }

    @Override
    public boolean getAsBoolean() {
        // A newer generation, a missing map or a replaced style ends the work at once.
        if (generation != controller.generation || controller.map == null || controller.map.getStyle() != style) {
            return true;
        }
        long updateStart = System.nanoTime();
        // True only for a non-empty pending set whose style has no other night flag recorded. A
        // style with nothing recorded counts as matching.
        boolean pendingUsesDarkMode = !pendingImages.isEmpty()
                && (((Boolean) controller.darkModeByStyle.getOrDefault(
                style, night)) == night);
        // The interim step runs at most once per 64 ms after the controller's last style update,
        // and only while the pending set differs from what is shown.
        if (pendingUsesDarkMode && !pendingImages.equals(controller.featureIndex)
                && SystemClock.uptimeMillis() - controller.lastStyleUpdateTime >= 64) {
            Map removed = controller.featureIndex;
            LinkedHashMap<String, BitmapEntry> visible = new LinkedHashMap<>();
            // Up to eight entries not already shown may appear per interim step, in the pending
            // map's order, and entries already shown don't use the budget. With twenty new entries
            // whose images are loaded, the first eight are shown.
            int iconBudget = 8;
            for (Map.Entry<String, BitmapEntry> entry :
                    ((Map<String, BitmapEntry>) pendingImages).entrySet()) {
                String id = entry.getKey();
                BitmapEntry next = entry.getValue();
                BitmapEntry previous = (BitmapEntry) removed.get(id);
                if (ids.contains(next.imageId)) {
                    if (previous != null || iconBudget > 0) {
                        visible.put(id, next);
                        if (previous == null) {
                            iconBudget--;
                        }
                    }
                } else if (previous != null && ids.contains(previous.imageId)) {
                    // An entry whose new image is not yet loaded keeps its previous feature if
                    // that image is loaded, and is left out otherwise.
                    visible.put(id, previous);
                }
            }
            // The interim set is published only if it is non-empty and updateAnchorSource reports
            // success. Otherwise the call goes on to chunk loading.
            if (!visible.isEmpty() && controller.updateAnchorSource(style,
                    MapRouteUtils.toGeoJson(visible))) {

                controller.iconFactory = state;
                controller.featureIndex = visible;
                controller.darkModeByStyle.put(style, night);
                controller.updateStyleLayers();
                return false;
            }
        }
        HashMap<String, Bitmap> chunk = new HashMap<>();
        long chunkBytes = 0;
        while (nextIndex < queue.size()) {
            Map.Entry entry = (Map.Entry) queue.get(nextIndex);
            long bytes = ((Bitmap) entry.getValue()).getByteCount();
            // A chunk stops before a ninth bitmap or before it would exceed iconState.cacheSize
            // bytes, but it always takes at least one bitmap. With a budget of 1,000,000 bytes and
            // 400,000-byte bitmaps, each chunk holds two.
            if (!chunk.isEmpty() && (chunk.size() + 1 > 8
                    || chunkBytes + bytes > controller.iconState.cacheSize)) {
                break;
            }
            nextIndex++;
            chunkBytes += bytes;
            chunk.put((String) entry.getKey(), (Bitmap) entry.getValue());
        }
        if (!chunk.isEmpty()) {
            long addStart = System.nanoTime();
            style.addImages(chunk);
            // The byte count and the elapsed nanoseconds of the addImages call are reported to
            // iconState.
            controller.iconState.adjust(chunkBytes, System.nanoTime() - addStart);
            ids.addAll((java.util.Collection<String>) chunk.keySet());
            return false;
        }
        if (nextIndex < queue.size()) {
            return false;
        }
        // The final commit happens when no interim step applies, when the pending set is already
        // shown, or when the style's last GeoJSON already equals state.categories. Otherwise false
        // is returned and a later call tries the interim step again.
        if (!pendingUsesDarkMode || pendingImages.equals(controller.featureIndex)
                || state.categories.equals(controller.lastGeoJsonByStyle.get(style))) {
            controller.currentStyle = null;
            controller.activeKey = null;
            controller.iconFactory = state;
            controller.currentKeys = (Set<String>) sourceMap.keySet();
            controller.featureIndex = pendingImages;
            controller.updateAnchorSource(style, (String) state.categories);
            controller.darkModeByStyle.put(style, night);
            controller.updateStyleLayers();
            updateStart = System.nanoTime() - updateStart;
            SystemClock.uptimeMillis();
            controller.flushPendingLayers();
            return true;
        }
        return false;
    }
}
