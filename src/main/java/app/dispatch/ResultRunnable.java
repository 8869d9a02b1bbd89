package app.dispatch;

import android.graphics.Typeface;

import fonts.TypefaceCallback;

/**
 * A result posted to its callback's handler, picked by kind. Kind 3 hands a loaded typeface to the
 * font callback (NavigationHelper.dispatchMessage on success). The clustering result (kind 2) is
 * app.navigation2.MapTask kind 2.
 */
public final class ResultRunnable implements Runnable {
    public final Object target;
    public final int kind;
    public final Object payload;

    public ResultRunnable(Object target, int kind, Object payload) {
        this.target = target;
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void run() {
        ((TypefaceCallback) target).onTypefaceReady((Typeface) payload);
    }
}
