/*
 * Vertical panel holding a row of two equal-width mode buttons above a hint line. Each button runs
 * the task supplied for it when clicked, and updateSelection restyles both buttons and the hint
 * for the chosen mode and for a light or dark theme.
 */
package cn.zalleno.mapsdk.internal;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class RouteModeSwitcher extends LinearLayout {
    public final TextView driveButton;
    public final TextView walkButton;
    public final TextView hintView;

    public RouteModeSwitcher(ScopedContext context, app.navigation2.DeferredUiTask onDrive,
                app.navigation2.DeferredUiTask onWalk) {
        super(context);
        setOrientation(VERTICAL);
        setTag("zalleno-route-modes");
        setPadding(dp(8), dp(4), dp(8), dp(8));
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER_VERTICAL);
        addView(buttons, new LayoutParams(-1, dp(46)));
        driveButton = createModeButton(R.drawable.ic_route_drive, onDrive, "驾车");
        walkButton = createModeButton(R.drawable.ic_route_walk, onWalk, "步行");
        for (TextView button : new TextView[] {driveButton, walkButton}) {
            // Width 0 with weight 1 splits the row evenly between the two buttons.
            LayoutParams params = new LayoutParams(0, dp(40), 1f);
            params.setMargins(dp(4), 0, dp(4), 0);
            buttons.addView(button, params);
        }
        driveButton.setTag("zalleno-mode-driving");
        walkButton.setTag("zalleno-mode-walking");
        hintView = new TextView(context);
        hintView.setTextSize(11);
        hintView.setGravity(Gravity.CENTER);
        hintView.setPadding(0, dp(4), 0, 0);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        addView(hintView, new LayoutParams(-1, -2));
    }

    public final int dp(int value) {
        // Rounds to the nearest pixel; at density 2.75, dp(8) is 22 and dp(46) is 127, since 126.5
        // rounds up.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final TextView createModeButton(int icon, Runnable action, String label) {
        TextView button = new TextView(getContext());
        button.setText(MapRouteUtils.localize(getContext(), label));
        button.setTextSize(15);
        button.setGravity(Gravity.CENTER);
        button.setCompoundDrawablePadding(dp(7));
        // mutate gives this button its own drawable state, so the tint set in updateSelection does
        // not reach other drawables loaded from the same resource.
        Drawable drawable = MapRouteUtils.getTintedDrawable(getContext(), icon).mutate();
        // setCompoundDrawables uses the drawable's own bounds, so they must be set first or the
        // icon has no size.
        drawable.setBounds(0, 0, dp(21), dp(21));
        button.setCompoundDrawables(drawable, null, null, null);
        button.setPadding(dp(22), 0, dp(18), 0);
        button.setOnClickListener(new RunnableClickListener(action, 1));
        return button;
    }

    public final void updateSelection(boolean walking, boolean darkMode) {
        for (TextView button : new TextView[] {driveButton, walkButton}) {
            // Parsed as (button == walkButton) == walking: the walk button is selected when
            // walking is true, the drive button otherwise.
            boolean selected = button == walkButton == walking;
            int selectedTint = darkMode ? 0xFFA9CDFF : 0xFF1268E5;
            int labelColor = selected ? selectedTint
                    : darkMode ? 0xFFBACBDD : 0xFF52677D;
            button.setSelected(selected);
            button.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            button.setTextColor(labelColor);
            button.getCompoundDrawables()[0].setTint(labelColor);
            // A fresh rounded background is built for each button on every call.
            GradientDrawable background = new GradientDrawable();
            background.setColor(selected ? darkMode ? 0xFF243B56 : 0xFFEDF4FF
                    : Color.TRANSPARENT);
            background.setCornerRadius(dp(20));
            button.setBackground(background);
        }
        // The hint text is chosen by mode and also goes through localize.
        hintView.setText(MapRouteUtils.localize(getContext(),
                walking ? "距离优先 · 可走步道、小路" : "时间优先 · 优选主路"));
        hintView.setTextColor(darkMode ? 0xFF93A8BF : 0xFF8491A2);
    }
}
