/*
 * A dismiss listener that runs one cleanup step, chosen by kind, when a dialog closes. The target
 * and payload fields are cast to different types for each kind.
 */
package cn.zalleno.mapsdk.internal;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

public final class DismissCleanupListener implements DialogInterface.OnDismissListener {

    public final int kind;
    public final Object target;
    public final Object payload;

    public DismissCleanupListener(Object obj, int i, Object obj2) {
        this.kind = i;
        this.target = obj;
        this.payload = obj2;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.kind) {
            // Clears the image view before recycling, so the view no longer refers to the bitmap
            // once it is freed.
            case 0:
                ((ImageView) this.target).setImageDrawable(null);
                ((Bitmap) this.payload).recycle();
                return;
            // Removes only this runnable from the handler, so that pending work does not run after
            // the dialog is gone.
            default:
                Handler handler = (Handler) this.target;
                Runnable runnable = (Runnable) this.payload;
                handler.removeCallbacks(runnable);
                return;
        }
    }
}
