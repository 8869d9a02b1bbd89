/*
 * Fits a dialog window above the system bars and any on-screen keyboard, leaving a small margin
 * and never going above cap or below 1 pixel. Each run quits if the dialog is hidden or the
 * activity is finishing or destroyed. Otherwise it reads insets from current[0] when set, else
 * from v, and applies a new height with setLayout only when the height changes. The one-element
 * arrays current, lastIme and pending are shared with the creator, so keyboard state carries
 * between runs.
 */
package cn.zalleno.mapsdk.internal;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowMetrics;

import app.navigation2.UiUpdateTask;

public final class ImeHeightAdjuster implements Runnable{
    public final Dialog dialog; public final Activity activity; public final View v; public final Runnable retry; public final float d; public final int cap; public final boolean checkVisible; public final WindowInsets[] current; public final boolean[] lastIme; public final boolean[] pending; public final android.view.Window w;
    /**
     * checkVisible is always true, so the R-and-later path always reads the visible display frame.
     */
    public ImeHeightAdjuster(Dialog dialog, Activity activity, WindowInsets[] current, View v, float d, boolean[] lastIme, boolean[] pending, UiUpdateTask retry, int cap, android.view.Window w){ this.dialog=dialog; this.activity=activity; this.current=current; this.v=v; this.d=d; this.cap=cap; this.w=w; this.lastIme=lastIme; this.pending=pending; this.retry=retry; checkVisible = true; }
    @Override public void run() {
        // On R and later the keyboard counts as shown when the insets report the IME or the
        // visible frame ends more than round(24 * d) above the bars; when it goes from hidden to
        // shown, pending is set and retry is posted. Example: bounds height 2400, bars top 80, IME
        // bottom 900 and d of 3 give h = 1420 (if the visible frame allows), then target =
        // min(cap, 1408). Older releases use the lower of the view and decor visible bottoms.
        if (!dialog.isShowing() || activity.isFinishing() || activity.isDestroyed()) return; int h; if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { WindowMetrics bounds = activity.getWindowManager().getCurrentWindowMetrics(); Insets bars = bounds.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars()); WindowInsets insets = current[0] != null ? current[0] : v.getRootWindowInsets(); Rect display = new Rect(); if (checkVisible) v.getWindowVisibleDisplayFrame(display); boolean imeVisible = insets != null && insets.isVisible(WindowInsets.Type.ime()); boolean keyboardVisible = imeVisible || (checkVisible && display.bottom < bounds.getBounds().bottom - bars.bottom - Math.round(24 * d)); int imeBottom = imeVisible ? insets.getInsets(WindowInsets.Type.ime()).bottom : keyboardVisible ? Math.max(0, bounds.getBounds().bottom - display.bottom) : 0; if (keyboardVisible && !lastIme[0]) { pending[0] = true; v.post(retry); } else if (!keyboardVisible) pending[0] = false; lastIme[0] = keyboardVisible; h = bounds.getBounds().height() - bars.top - Math.max(bars.bottom, imeBottom); if (keyboardVisible || checkVisible) { Rect visible = new Rect(); v.getWindowVisibleDisplayFrame(visible); h = Math.min(h, visible.bottom - bounds.getBounds().top - bars.top); } } else { Rect visible = new Rect(), decor = new Rect(); v.getWindowVisibleDisplayFrame(visible); activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(decor); h = Math.min(visible.bottom, decor.bottom) - decor.top; } int target = Math.min(cap, Math.max(1, h - Math.round(4 * d))); if (w.getAttributes().height != target) { w.setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, target); if (pending[0]) v.post(retry); }
    }
}
