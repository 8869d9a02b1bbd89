/*
 * Holds one prepared feature set: the collection serialized to JSON once when built, the simplify
 * flag it was built with, the key-to-image-id map and the bitmaps still to register. Closing it
 * hands a ReleaseTask tagged 14, together with this snapshot, to the executor.
 */
package app.map;

import android.graphics.Bitmap;

import app.examples.menu.ReleaseTask;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.maplibre.geojson.FeatureCollection;

/** 要素快照：JSON 文本、图标 id 与待注册位图；关闭时在执行器上排一次清理任务。 */
public final class FeatureSnapshot implements AutoCloseable {
    public final String json;
    public final boolean simplify;
    public final Map<String, String> iconMap;
    public final Map<String, Bitmap> labelMap;
    public final Executor executor;
    /**
     * Only close reads and sets this, under the object's lock, so repeated close calls return at
     * once.
     */
    public boolean closed;

    public FeatureSnapshot(FeatureCollection collection, boolean simplify, LinkedHashMap<String, String> icons, LinkedHashMap<String, Bitmap> labels, Executor executor) {
        json = collection.toJson(); this.simplify = simplify; iconMap = icons; labelMap = labels; this.executor = executor;
    }

    @Override public final synchronized void close() {
        if (closed) return; closed = true;
        // A rejected submission is swallowed, and the snapshot still counts as closed.
        try { executor.execute(new ReleaseTask(14, this)); }
        catch (RejectedExecutionException ignored) {}
    }
}
