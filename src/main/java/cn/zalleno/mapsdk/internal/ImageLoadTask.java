/*
 * Two-phase photo loading in one Runnable class: a state-0 instance fetches bytes through
 * CollectionSession.fetchPhotoBytes, decodes a downsampled bitmap and posts a state-1 instance to
 * the owner's main handler; the state-1 instance binds the bitmap and a click listener to the
 * ImageView unless the owner has closed. A failed fetch or decode posts a TaskRunnable instead.
 * payload and imageBytes change meaning by state: the two Strings in state 0, the Bitmap and raw
 * bytes in state 1, which is why imageBytes is typed Serializable.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.Serializable;

import org.json.JSONArray;

public final class ImageLoadTask implements Runnable {
    /**
     * Fixed by the constructor used: 0 for fetch-and-decode, 1 for binding on the handler's
     * thread.
     */
    public final int state;
    public final PhotoCollectionView2 cache;
    public final Object payload;
    public final ImageView imageView;
    public final Serializable imageBytes;
    public final Context context;
    public final int itemIndex;
    public final JSONArray extras;

    public ImageLoadTask(PhotoCollectionView2 cache, Bitmap bitmap, ImageView imageView, byte[] imageBytes, Context context, int itemIndex, JSONArray extras) {
        this.state = 1;
        this.cache = cache;
        this.payload = bitmap;
        this.imageView = imageView;
        this.imageBytes = imageBytes;
        this.context = context;
        this.itemIndex = itemIndex;
        this.extras = extras;
    }

    public ImageLoadTask(PhotoCollectionView2 cache, String first, String second, ImageView imageView, Context context, int itemIndex, JSONArray extras) {
        this.state = 0;
        this.cache = cache;
        this.payload = first;
        this.imageBytes = second;
        this.imageView = imageView;
        this.context = context;
        this.itemIndex = itemIndex;
        this.extras = extras;
    }

    @Override
    public final void run() {
        switch (this.state) {
            case 0: {
                String first = (String) this.payload;
                String second = (String) this.imageBytes;
                ImageView view = this.imageView;
                Context ctx = this.context;
                int index = this.itemIndex;
                JSONArray items = this.extras;
                PhotoCollectionView2 owner = this.cache;
                Handler handler = owner.mainHandler;
                try {
                    byte[] bytes = CollectionSession.fetchPhotoBytes(first, second);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // This first pass only fills outWidth and outHeight, without allocating
                    // pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                    options.inSampleSize = 1;
                    // Halve the decoded size until the longer side fits into 320 px.
                    while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 320) {
                        // For 1280 by 960 this goes 1, 2, 4: 1280/2 = 640 is still over 320,
                        // 1280/4 = 320 stops. Unreadable bytes leave the dimensions at -1, so the
                        // loop ends at 1.
                        options.inSampleSize = options.inSampleSize * 2;
                    }

                    options.inJustDecodeBounds = false;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                    // The decode may return null; the state-1 task then skips the image but still
                    // installs the click listener.
                    handler.post(new ImageLoadTask(owner, bitmap, view, bytes, ctx, index, items));
                    return;
				} catch (Exception e) {
					handler.post(new app.navigation2.TaskRunnable(owner, view, ctx, 15));
                    return;
                }
            }

            default: {
                PhotoCollectionView2 owner = this.cache;
                boolean closed = owner.closed;
				Bitmap bitmap = (Bitmap) this.payload;
                // If the owner closed while loading, the bitmap is recycled rather than attached
                // to a closed view.
                if (closed) {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                } else {
                    ImageView view = this.imageView;
                    if (bitmap != null) {
						// Recorded in the owner's bitmaps list before display, so the owner holds
						// every bitmap this task shows.
						owner.bitmaps.add(bitmap);
                        view.setImageBitmap(bitmap);
                    }

                    int index = this.itemIndex;
                    JSONArray items = this.extras;
                    byte[] bytes = (byte[]) this.imageBytes;
                    Context ctx = this.context;
                    view.setOnClickListener(new ExecuteOnClickListener(owner, bytes, ctx, index, items));
                }

				return;
            }
        }
    }
}
