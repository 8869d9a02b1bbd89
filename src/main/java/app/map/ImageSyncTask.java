/*
 * Registers a snapshot's label bitmaps with a map Style in small slices, rescheduling itself
 * through the owner between slices, then removes cached images the snapshot no longer uses. Each
 * run first checks that the owner still holds this snapshot and that the owner's busy flag still
 * equals the snapshot's simplify flag. When every image is added and all ids match, the JSON goes
 * to the callback, and the listing phase drops stale cache entries before closing the snapshot and
 * resetting the owner.
 */
package app.map;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

import org.maplibre.android.maps.Style;

/** 每次只处理少量图片注册和删除，保持交互有界。 */
public final class ImageSyncTask implements Runnable {
    public final PlaceLabelManager owner;
    public final FeatureSnapshot snapshot;
    public final Runnable onComplete;
    public final Style style;
    /**
     * Consumed across runs, so each run resumes where the previous slice stopped.
     */
    public final Iterator<Map.Entry<String, Bitmap>> pendingImages;
    public final Consumer callback;
    public Iterator<String> pendingIds;
    public boolean listing;

    public ImageSyncTask(PlaceLabelManager owner, FeatureSnapshot snapshot, Runnable onComplete, Style style, Iterator<Map.Entry<String, Bitmap>> images, Consumer callback) {
        this.owner = owner; this.snapshot = snapshot; this.onComplete = onComplete; this.style = style; pendingImages = images; this.callback = callback;
    }

    @Override public final void run() {
        if (owner.snapshot != snapshot) return; // 快照已被替换，不再访问旧 Style
        if (owner.busy != snapshot.simplify) { snapshot.close(); owner.reset(); onComplete.run(); return; } // 状态已变化：释放快照并重新开始
        if (listing) {
            int removed = 0;
            // The hasNext check comes first, and removed++ < 4 compares before incrementing, so at
            // most four ids go per run. With six stale ids, the runs take four and then two.
            while (pendingIds.hasNext() && removed++ < 4) {
                String old = owner.iconCache.remove(pendingIds.next());
                if (old != null) style.removeImage(old);
            }
            if (!pendingIds.hasNext()) { snapshot.close(); owner.reset(); } else owner.scheduleTask();
            return;
        }
        long start = System.nanoTime(), bytes = 0;
        int count = 0;
        // The do-while always adds at least one image, then stops after four images, 65,536 bytes
        // or 2 ms (2,000,000 ns), whichever comes first. A single bitmap reporting 160,000 bytes
        // ends the slice on its own.
        do {
            if (!pendingImages.hasNext()) break;
            Map.Entry<String, Bitmap> image = pendingImages.next();
            Bitmap bitmap = image.getValue();
            style.addImage(snapshot.iconMap.get(image.getKey()), bitmap);
            owner.iconCache.put(image.getKey(), snapshot.iconMap.get(image.getKey()));
            // Each bitmap is recycled right after addImage, so it cannot be drawn again from this
            // iterator.
            bytes += bitmap.getByteCount(); bitmap.recycle();
        } while (++count < 4 && bytes < 65_536L && System.nanoTime() - start < 2_000_000L);
        if (pendingImages.hasNext()) { owner.scheduleTask(); return; }
        // Every snapshot key must now map to the same id in the cache. Any mismatch drops the
        // snapshot, clears the owner and restarts through onComplete.
        for (Map.Entry<String, String> current : snapshot.iconMap.entrySet()) if (!current.getValue().equals(owner.iconCache.get(current.getKey()))) { snapshot.close(); owner.reset(); onComplete.run(); return; }
        // cancelled is cleared before the callback receives the JSON.
        owner.cancelled = false; callback.accept(snapshot.json);
        if (owner.snapshot != snapshot) return; // 回调可能已替换快照，此时不再续排旧清单
        ArrayList<String> stale = new ArrayList<>();
        // Stale keys are copied into a list first, because removing them from iconCache while
        // iterating its keySet would break that iterator.
        for (String key : owner.iconCache.keySet()) if (!snapshot.iconMap.containsKey(key)) stale.add(key);
        pendingIds = stale.iterator(); listing = true;
        if (pendingIds.hasNext()) owner.scheduleTask();
        else { snapshot.close(); owner.reset(); }
    }
}
