package app.navigation2;

import android.graphics.Bitmap;

/**
 * A rendered map label: its light and dark bitmaps, and the key (labelData) the label was drawn
 * from, so an unchanged label is not drawn again. isBuilding picks the image name prefix.
 */
public final class LabelImage {
    public final long id;
    public final boolean isBuilding;
    public final String labelData;
    public final Bitmap bitmap;
    public final Bitmap darkBitmap;

    public LabelImage(long id, boolean isBuilding, String labelData, Bitmap bitmap, Bitmap darkBitmap) {
        this.id = id;
        this.isBuilding = isBuilding;
        this.labelData = labelData;
        this.bitmap = bitmap;
        this.darkBitmap = darkBitmap;
    }
}
