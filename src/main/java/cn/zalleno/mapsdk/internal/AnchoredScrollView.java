/*
 * Limits a ScrollView's height to the room between its own top and the bottom of the visible
 * window frame, or of an anchor view below it, less a margin and clamped to a dp range. Each
 * onMeasure recomputes this cap and narrows the parent's height spec to it. The global layout
 * listener is registered on the view tree only while the view is attached.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.ScrollView;

// 最大高度受窗口可见区域与锚点视图限制的 ScrollView。
public final class AnchoredScrollView extends ScrollView {
    /**
     * Holds the last cap from computeMaxHeight, not the final measured height, and stays -1 until
     * the first measure pass.
     */
    public int measuredHeight = -1;
    public final View anchorView;

    public AnchoredScrollView(Context context, View anchorView) {
        super(context);
        this.anchorView = anchorView;
        setFillViewport(false);
        setVerticalScrollBarEnabled(true);
        setClipToPadding(false);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = computeMaxHeight();
        measuredHeight = maxHeight;

        // The spec always becomes AT_MOST, even for an EXACTLY parent, so short content yields a
        // shorter view: a cap of 600 with EXACTLY 800 passes AT_MOST 600.
        int heightSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? maxHeight
                : Math.min(maxHeight, MeasureSpec.getSize(heightMeasureSpec));

        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSpec, MeasureSpec.AT_MOST));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void onDetachedFromWindow() {
        // Pairs with the add in onAttachedToWindow so the listener does not stay on the observer
        // after detach.
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDetachedFromWindow();
    }

    public int computeMaxHeight() {
        float density = getResources().getDisplayMetrics().density;
        Rect windowBounds = new Rect();
        getWindowVisibleDisplayFrame(windowBounds);
        int[] localLocation = new int[2];
        getLocationOnScreen(localLocation);

        // 锚点视图可见且位于本视图下方时，以其顶部作为可用区域的下边界。
        if (anchorView != null && anchorView.isShown()) {
            int[] anchorLocation = new int[2];
            anchorView.getLocationOnScreen(anchorLocation);
            if (anchorLocation[1] > localLocation[1]) {
                windowBounds.bottom = Math.min(windowBounds.bottom, anchorLocation[1]);
            }
        }

        int usableWindow = Math.max(windowBounds.top, localLocation[1]);
        // Example at density 2: frame bottom 1900, view top 300 and anchor top 1500 give 1500 -
        // 300 - 32 = 1168, then capped to 840. When less than 72dp fits, 72dp is still returned,
        // so the view can reach past the anchor.
        int maxHeight = windowBounds.bottom - usableWindow - (int) (16f * density);
        // 预留 16dp 边距，并把高度限制在 72dp 到 420dp 之间。
        maxHeight = Math.max((int) (72f * density), maxHeight);
        maxHeight = Math.min((int) (420f * density), maxHeight);
        return maxHeight;
    }

    public final GlobalLayoutDispatcher layoutListener = new GlobalLayoutDispatcher(1, this);
}
