package offline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Theme colour lookups for MapControls' tint code: the colour or colour list a theme attribute
 * resolves to, its disabled variant (the theme's disabledAlpha applied), and the state sets the
 * lists are built from.
 */
public final class ColorResources {
    public static final int[] DISABLED_STATE_SET = {-android.R.attr.state_enabled};
    public static final int[] FOCUSED_STATE_SET = {android.R.attr.state_focused};
    public static final int[] PRESSED_STATE_SET = {android.R.attr.state_pressed};
    public static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    public static final int[] EMPTY_STATE_SET = new int[0];

    private ColorResources() {}

    public static int getThemeAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(null, new int[]{attr});
        try { return a.getColor(0, 0); } finally { a.recycle(); }
    }

    public static ColorStateList getThemeAttrColorStateList(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(null, new int[]{attr});
        try { return a.hasValue(0) ? a.getColorStateList(0) : null; } finally { a.recycle(); }
    }

    /**
     * The disabled colour from a stateful list, else the plain colour with disabledAlpha applied.
     */
    public static int getDisabledThemeAttrColor(Context context, int attr) {
        ColorStateList list = getThemeAttrColorStateList(context, attr);
        if (list != null && list.isStateful()) return list.getColorForState(DISABLED_STATE_SET, list.getDefaultColor());
        TypedArray a = context.obtainStyledAttributes(null, new int[]{android.R.attr.disabledAlpha});
        float alpha;
        try { alpha = a.getFloat(0, 0.5f); } finally { a.recycle(); }
        int color = getThemeAttrColor(context, attr);
        return (color & 0x00ffffff) | (Math.round(Color.alpha(color) * alpha) << 24);
    }
}
