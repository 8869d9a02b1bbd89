/*
 * Caps the ScrollView's height from the host panel's current height, leaving room for pending
 * insets and fixed chrome. The result is kept between 56 dp and 340 dp.
 */
package cn.zalleno.mapsdk.internal;

import android.widget.ScrollView;

public final class PanelScrollView extends ScrollView {
    public final CollectionPageView host;
    public final MapLayerType panelMode;

    public PanelScrollView(CollectionPageView host, ScopedContext context, MapLayerType mode) {
        super(context);
        this.host = host;
        this.panelMode = mode;
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        CollectionPageView panel = this.host;

        // 获取当前面板的可用高度
        int availableHeight = panel.getHeight() > 0 ? panel.getHeight() : getResources().getDisplayMetrics().heightPixels;
        // 计算内部滚动区域最大可用高度
        int maxAvailableHeight = Math.max(panel.dp(160), availableHeight - panel.pendingCount - panel.pendingBottom - panel.dp(panelMode == MapLayerType.PLAN ? 70 : 150));

        // 强制调整最终测量高度在 [56dp, 340dp] 范围内
        int finalHeight = Math.max(panel.dp(56), Math.min(panel.dp(340), maxAvailableHeight - panel.dp(170)));

        // 使用明确的 AT_MOST 模式开启纵向滚动限高
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.AT_MOST));
    }
}
