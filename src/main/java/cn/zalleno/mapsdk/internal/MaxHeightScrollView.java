/*
 * Scroll view whose height is capped at the smaller of owner.dp(420) and 52% of the screen height.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.widget.ScrollView;

public final class MaxHeightScrollView extends ScrollView {
    public final CollectionPageView2 owner;

    public MaxHeightScrollView(CollectionPageView2 owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = owner.dp(420);
        int halfScreenHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.52f);
        int targetHeight = Math.min(maxHeight, halfScreenHeight);
        // An unspecified parent gets the cap; otherwise the parent's size also limits it, and
        // AT_MOST lets short content stay smaller. Example: a cap of 1260 against 1040 from a 2000
        // px screen, with a parent limit of 800, gives 800.
        int heightSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? targetHeight
                : Math.min(targetHeight, MeasureSpec.getSize(heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSpec, MeasureSpec.AT_MOST));
    }
}
