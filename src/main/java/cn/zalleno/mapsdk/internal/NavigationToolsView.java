/*
 * Builds a vertical column of three round image buttons for zooming in, zooming out and locating,
 * with labels translated for the given language and tags for lookup. setNight repaints their
 * ripple backgrounds and icon tints for day or night.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.storage.NavInstructions;

public final class NavigationToolsView extends LinearLayout {
    public final ImageButton zoomInButton;
    public final ImageButton zoomOutButton;
    public final ImageButton locateButton;

    public NavigationToolsView(Context context, String language) {
        super(context);
        setOrientation(VERTICAL);
        setTag("zx-navigation-tools");
        zoomInButton = createButton(2131165287, NavInstructions.lookupTranslation(language, "放大地图"), "zx-navigation-zoom-in");
        zoomOutButton = createButton(2131165288, NavInstructions.lookupTranslation(language, "缩小地图"), "zx-navigation-zoom-out");
        locateButton = createButton(2131165281, NavInstructions.lookupTranslation(language, "当前位置"), "zx-navigation-locate");
        // Runs last because setNight iterates the three button fields, which stay null until each
        // createButton call returns.
        setNight(false);
    }

    public final ImageButton createButton(int drawableId, String label, String tag) {
        ImageButton button = new ImageButton(getContext());
        MapRouteUtils.setTintedDrawable(button, drawableId);
        button.setContentDescription(label);
        button.setTag(tag);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setElevation(dp(3));
        LayoutParams params = new LayoutParams(dp(48), dp(48));
        // Only buttons after the first get a top margin, so the creation order in the constructor
        // sets the spacing.
        if (getChildCount() > 0) {
            params.topMargin = dp(8);
        }
        addView(button, params);
        return button;
    }

    public void setNight(boolean night) {
        ImageButton[] buttons = { zoomInButton, zoomOutButton, locateButton };
        for (ImageButton button : buttons) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(night ? 0xFA182A3B : 0xFAFFFFFF);
            background.setShape(GradientDrawable.OVAL);
            button.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(0x331268E5), background, null));
            MapRouteUtils.tintImage(button, night ? 0xFF91C3FF : 0xFF1268E5);
        }
    }

    public final int dp(int value) {
        // Converts density-independent pixels to pixels, rounding to nearest. At density 2.75, 48
        // becomes 132 and 12 becomes 33.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
