/*
 * Horizontal list row built entirely in the constructor. A 34 dp square badge sits on the left,
 * followed by a column holding a title, a subtitle and a bottom divider. The badge and subtitle
 * text start empty and use accentColor, while the title uses titleColor. The divider color depends
 * on selected.
 */
package cn.zalleno.mapsdk.internal;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ItemRowView extends LinearLayout {
    /**
     * Rounded 12 dp background set on the badge; its fill color is not set here.
     */
    public final GradientDrawable badgeBackground = new GradientDrawable();
    public final boolean selected;
    public final int accentColor;
    public final TextView badgeView;
    public final TextView titleView;
    public final TextView subtitleView;

    public ItemRowView(ScopedContext context, boolean selected, int titleColor, int accentColor) {
        super(context);
        this.selected = selected;
        this.accentColor = accentColor;
        // Top gravity aligns the badge with the first title line instead of centering it against
        // the taller text column.
        setGravity(Gravity.TOP);
        setPadding(0, MapRouteUtils.dp(context, 10), 0, MapRouteUtils.dp(context, 12));
        badgeView = MapRouteUtils.createLabelView(context, "", 13, accentColor);
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setTypeface(null, Typeface.BOLD);
        badgeBackground.setCornerRadius(MapRouteUtils.dp(context, 12));
        badgeView.setBackground(badgeBackground);
        addView(badgeView, new LayoutParams(MapRouteUtils.dp(context, 34), MapRouteUtils.dp(context, 34)));

        LinearLayout textColumn = new LinearLayout(context);
        textColumn.setOrientation(VERTICAL);
        // Width 0 with weight 1 lets the column take all width left after the badge and its 12 dp
        // margin.
        LayoutParams columnParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        columnParams.leftMargin = MapRouteUtils.dp(context, 12);
        addView(textColumn, columnParams);

        titleView = MapRouteUtils.createLabelView(context, "", 15, titleColor);
        textColumn.addView(titleView);
        subtitleView = MapRouteUtils.createLabelView(context, "", 13, accentColor);
        subtitleView.setPadding(0, MapRouteUtils.dp(context, 5), 0, 0);
        textColumn.addView(subtitleView);

        View divider = new View(context);
        divider.setBackgroundColor(selected ? 0xff2b3c50 : 0xffedf1f5);
        LayoutParams dividerParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, MapRouteUtils.dp(context, 1));
        dividerParams.topMargin = MapRouteUtils.dp(context, 14);
        textColumn.addView(divider, dividerParams);
    }
}
