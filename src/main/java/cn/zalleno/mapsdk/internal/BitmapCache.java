/*
 * An LruCache of bitmaps keyed by string whose size limit counts bytes, because each entry weighs
 * its getByteCount().
 */
package cn.zalleno.mapsdk.internal;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache extends LruCache<String, Bitmap> {
    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public final int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }
}
