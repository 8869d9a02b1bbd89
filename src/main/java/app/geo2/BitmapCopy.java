/*
 * Keeps its own immutable ARGB_8888 copy of a bitmap, rejecting null or recycled sources.
 */
package app.geo2;

import android.graphics.Bitmap;

public final class BitmapCopy {
    public final Bitmap bitmap;

    public BitmapCopy(Bitmap copy) {
        if (copy == null || copy.isRecycled()) throw new IllegalArgumentException("Usable bitmap required");
        this.bitmap = copy.copy(Bitmap.Config.ARGB_8888, false);
    }
}
