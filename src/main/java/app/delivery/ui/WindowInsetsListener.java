/*
 * Keeps the delivery screen's info panel and map controls clear of system bars and cutouts, and
 * switches its colours between day and night. applyInsets pads the panel by the raw insets and
 * offsets each map-control margin by a fixed base. applyMapTheme sends one dark flag to the panel,
 * the location marker and the activity.
 */
package app.delivery.ui;

import android.graphics.Insets;
import android.view.View;

import app.data.InsetsState;
import app.data.InsetsListener;
import app.map.MapController;
import app.map.ThemeMode;

import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;
import cn.zalleno.mapsdk.internal.MapUtils;

public final class WindowInsetsListener implements InsetsListener {
    public final DeliveryNavigationActivity activity;

    public WindowInsetsListener(DeliveryNavigationActivity activity) {
        this.activity = activity;
    }

    @Override
    public InsetsState applyInsets(View view, InsetsState windowInsets) {
        // Insets of the system bars and the display cutout
        Insets insets = windowInsets.value.getInsets(135);
        activity.infoPanel.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        MapController map = activity.map;
        if (map != null) {
            map.checkMainThread();
            // Each margin is a fixed base plus the matching inset; for a 30 px left inset, the
            // left margin is dp(8) + 30.
            map.controls.setMargins(
                    activity.dp(8) + insets.left,
                    activity.dp(126) + insets.top,
                    activity.dp(20) + insets.right,
                    activity.dp(148) + insets.bottom);
        }
        // Returned unchanged, so the insets are not consumed here.
        return windowInsets;
    }

    public void applyMapTheme(ThemeMode mode) {
        // Only NIGHT counts as dark; every other mode gets the light theme.
        boolean dark = mode == ThemeMode.NIGHT;
        activity.infoPanel.applyTheme(dark);
        CompassView cv = activity.locationMarker;
        cv.arrowColor = MapUtils.getThemeColor(dark);
        // Redraws the marker so the new arrow colour shows at once.
        cv.invalidate();
        activity.applyTheme(dark);
    }
}
