/*
 * Routes a global-layout callback by kind: kind 0 runs the target as a Runnable, and any other
 * kind treats it as an AnchoredScrollView and requests layout only when its computed maximum
 * height differs from its recorded measured height.
 */
package cn.zalleno.mapsdk.internal;

import android.view.ViewTreeObserver;

public final class GlobalLayoutDispatcher implements ViewTreeObserver.OnGlobalLayoutListener {
    public final int kind;

    public final Object target;

    public GlobalLayoutDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onGlobalLayout() {
        switch (kind) {
            case 0 -> ((Runnable) target).run();
            default -> {
                AnchoredScrollView scroll = (AnchoredScrollView) target;
                if (scroll.computeMaxHeight() != scroll.measuredHeight) {
                    scroll.requestLayout();
                }
            }
        }
    }
}
