/*
 * Builds a vertical tab item with a 22dp icon over a one-line label. applyState recolours both and
 * switches the background between the selected and unselected looks. The item itself is the click
 * and accessibility target: its children are hidden from accessibility, and the text serves as its
 * content description.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Navigation item containing only an icon and a short label. */
public final class TabItemView extends LinearLayout {
  public final ImageView icon;
  public final TextView label;

  /**
   * Converts dp to pixels with this view's context.
   */
  public final int dp(int value) {
    return MapUtils.dpToPx(getContext(), value);
  }

  public TabItemView(Context context, String text, String iconName) {
    super(context);
    setOrientation(VERTICAL);
    setGravity(Gravity.CENTER);
    setClickable(true);
    setFocusable(true);
    setContentDescription(text);

    icon = new ImageView(context);
    icon.setScaleType(ImageView.ScaleType.CENTER);
    // Drawn in the same colour that applyState uses for the unselected state.
    icon.setImageDrawable(MapUtils.createIcon(context, iconName, -9141352, 22));
    icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    addView(icon, new LayoutParams(dp(22), dp(22)));

    label = MapUtils.createLabel(context, text, 11, -9141352, false);
    label.setGravity(Gravity.CENTER);
    label.setSingleLine(true);
    label.setHorizontallyScrolling(false);
    label.setEllipsize(TextUtils.TruncateAt.END);
    label.setPadding(dp(2), 0, dp(2), 0);
    label.setIncludeFontPadding(false);
    label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    // The label shrinks from 11 down to 9 when it does not fit its full-width, 20dp-high slot, and
    // any remaining overflow ends in an ellipsis.
    app.compat.AndroidCompatHelpers.setAutoSizeTextTypeUniform(label, 9, 11);
    LayoutParams labelParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(20));
    labelParams.topMargin = dp(2);
    addView(label, labelParams);
    // Starts unselected, which also installs the first background.
    applyState(false);
  }

  public final void applyState(boolean selected) {
    setSelected(selected);
    int color = selected ? -14389275 : -9141352;
    label.setTextColor(color);
    // The icon drawable is tinted to match the label colour.
    icon.getDrawable().setTint(color);
    // A 12dp-rounded fill inset 12dp at the sides and 4dp top and bottom, transparent when
    // unselected. The ripple uses it as content, with no separate mask.
    InsetDrawable foreground =
        new InsetDrawable(
            MapUtils.roundedBackground(
                getContext(),
                selected ? -1379585 : 0,
                12,
                0),
            dp(12),
            dp(4),
            dp(12),
            dp(4));
    setBackground(new RippleDrawable(ColorStateList.valueOf(405041125), foreground, null));
    // Padding is cleared after setBackground, because setting a background can apply the
    // drawable's padding, and the inset drawable carries padding.
    setPadding(0, 0, 0, 0);
  }
}
