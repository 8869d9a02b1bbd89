/*
 * Holds the views and cached bitmaps of one floating card drawn over other apps.
 * NavigationNotifier fills and updates these public fields. dismiss removes the window and clears
 * the view references, so the next update builds the card again.
 */
package app.navigation4;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.examples.menu.ReleaseTask;

import java.util.HashMap;

public final class OverlayWindow {
    public final Context appContext;
    public final Runnable stopAction;
    /**
     * Maneuver bitmaps keyed by notice id. dismiss does not clear them, so a rebuilt card reuses
     * them.
     */
    public final HashMap iconCache = new HashMap();
    public Bitmap defaultIcon;
    public View overlayView;
    public TextView titleView;
    public TextView subtitleView;
    public ImageView iconView;
    public ImageView badgeView;
    /**
     * Compared with the incoming notice hint to skip redraws that would change nothing.
     */
    public String lastKey = "";

    public OverlayWindow(Context context, ReleaseTask stopAction) {
        appContext = context.getApplicationContext();
        this.stopAction = stopAction;
    }

    public final void dismiss() {
        // Cleared before the null check, so the first update after any dismiss always rewrites the
        // views.
        lastKey = "";
        if (overlayView == null) return;
        try {
            WindowManager wm = appContext.getSystemService(WindowManager.class);
            // Failures from removeView are swallowed, so the fields below are cleared even when
            // the window is already gone.
            wm.removeView(overlayView);
        } catch (RuntimeException ignored) {
        }
        overlayView = null;
        titleView = null;
        subtitleView = null;
        iconView = null;
        badgeView = null;
    }
}
