/*
 * Builds a vertical panel with a localized title and a 74dp horizontal scroller. Each well-formed
 * hash gets a 64dp rounded, center-cropped thumbnail, and an ImageLoadTask for it is queued on a
 * background thread. Each task receives this view, the item key, the hash, its ImageView, its
 * index and the whole array. close() dismisses any dialog, empties the row, recycles every bitmap
 * in the list and stops the executor.
 */
package cn.zalleno.mapsdk.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/* Shows the saved photos of an item as a row of thumbnails loaded in the background. */
public final class PhotoCollectionView2 extends LinearLayout implements AutoCloseable {
    /**
     * A single thread, so loads run one at a time in array order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ArrayList bitmaps = new ArrayList();
    public final LinearLayout photoRow;
    public AlertDialog dialog;
    public boolean closed;

    public PhotoCollectionView2(
            Context context,
            String itemKey,
            JSONArray photoHashes) {
        super(context);
        setTag("collection-saved-photos");
        setOrientation(VERTICAL);
        setPadding(0, GeoMath.dpToPx(context, 8), 0, 0);
        addView(
                GeoMath.createLabel(
                        context,
                        MapRouteUtils.localize(context, "现场照片"),
                        13,
                        0xFF748398,
                        true));

        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        photoRow = new LinearLayout(context);
        scroll.addView(photoRow);
        LayoutParams scrollParams =
                new LayoutParams(-1, GeoMath.dpToPx(context, 74));
        addView(scroll, scrollParams);

        for (int i = 0; i < photoHashes.length(); i++) {
            String hash = photoHashes.optString(i);
            // Only 64-character lowercase hex strings get a thumbnail; anything else, including
            // empty strings from optString, is skipped.
            if (!hash.matches("[a-f0-9]{64}")) {
                continue;
            }

            ImageView thumb = new ImageView(context);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setBackground(GeoMath.roundedBackground(context, 0xFFF3F6FA, 10, 0));
            thumb.setClipToOutline(true);
            // Numbering follows the array index, so skipped entries leave gaps: if the first hash
            // is bad, the only thumbnail is labelled 2.
            int photoOrdinal = i + 1;
            thumb.setContentDescription(
                    MapRouteUtils.localize(context, "现场照片") + " " + photoOrdinal);
            LayoutParams imageParams =
                    new LayoutParams(GeoMath.dpToPx(context, 64), GeoMath.dpToPx(context, 64));
            imageParams.topMargin = GeoMath.dpToPx(context, 6);
            imageParams.rightMargin = GeoMath.dpToPx(context, 8);
            photoRow.addView(thumb, imageParams);
            executor.execute(
                    new ImageLoadTask(
                            this, itemKey, hash, thumb, context, i, photoHashes));
        }
    }

    @Override
    public final void close() {
        closed = true;
        if (dialog != null) {
            dialog.dismiss();
        }
        // Views are removed before their bitmaps are recycled.
        photoRow.removeAllViews();
        for (Bitmap bitmap : (ArrayList<Bitmap>) bitmaps) {
            bitmap.recycle();
        }
        bitmaps.clear();
        // shutdownNow drops queued loads and interrupts the running one.
        executor.shutdownNow();
    }
}
