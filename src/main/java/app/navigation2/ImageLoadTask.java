/*
 * Adds label bitmaps to a map style in time-limited slices so that a large list does not block the
 * handler. Each run first checks with the fragment that the style is still current for startTime.
 * If it is not, the remaining bitmaps are recycled and onDone never runs. If it is, each label is
 * registered under a light and a dark image name and its label data is stored per style. The task
 * then reposts itself until the list is done and calls onDone once at the end.
 */
package app.navigation2;

import android.graphics.Bitmap;

import app.navigation.NavigationHelper;


import java.util.List;
import java.util.Map;

import org.maplibre.android.maps.Style;

public final class ImageLoadTask implements Runnable
{
    public final NavigationFragment owner;
    public final Style style;
    /**
     * Position of the next image; it survives reposts, so each image is handled once across all
     * runs.
     */
    public int index;
    public final long startTime;
    public final List images;
    public final Runnable onDone;

    public ImageLoadTask(final NavigationFragment navigationFragment, final Style style, final long startTime, final List images, final LayerLoadTask onDone) {
        this.owner = navigationFragment;
        this.style = style;
        this.startTime = startTime;
        this.images = images;
        this.onDone = (Runnable)onDone;
    }

    @Override
    public final void run() {
        final NavigationHelper[] h = NavigationFragment.POI_CATEGORIES;
        final long startTime = this.startTime;
        final NavigationFragment owner = this.owner;
        final Style style = this.style;
        boolean b = owner.isStyleCurrent(style, startTime);
        final List images = this.images;
        if (!b) {
            while (this.index < images.size()) {
                final LabelImage m = (LabelImage) images.get(this.index++);
                m.bitmap.recycle();
                m.darkBitmap.recycle();
            }
        }
        else {
            // Adds images in slices of about 4 ms, then reposts itself for the rest.
            final long j = System.nanoTime() + 4000000L;
            do {
                // The check comes before any item is taken, so an empty list runs onDone on the
                // first slice.
                if (this.index >= images.size()) {
                    this.onDone.run();
                    return;
                }
                final LabelImage m = (LabelImage) images.get(this.index++);
                String s;
                if (m.isBuilding) {
                    s = "building-name-";
                }
                else {
                    s = "poi-name-";
                }
                final long a = m.id;
                // A building with id 42 yields "building-name-42" and "building-name-dark-42".
                final String string = s + a;
                final Bitmap d = m.bitmap;
                style.addImage(string, d);
                final String string2 = s + "dark-" + a;
                final Bitmap e = m.darkBitmap;
                style.addImage(string2, e);
                // Label data goes into a map keyed by style and then by id; building labels and
                // other labels use separate maps.
                final Map map = m.isBuilding ? owner.buildingImageCache : owner.pendingLabels;
                ((Map)map.computeIfAbsent(style, new FunctionMapper(5))).put(a, m.labelData);
                d.recycle();
                e.recycle();
            } while (System.nanoTime() < j);
            // The next slice starts after 16 ms, which gives other handler work a turn.
            owner.uiHandler.postDelayed((Runnable)this, 16L);
        }
    }
}
