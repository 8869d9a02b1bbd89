package app.actionbar;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.ActionBarContainer;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionBarOverlayLayout;

/**
 * The action bar that ActionModeImpl and ActionBarAnimationListener drive: e its context, g the
 * overlay layout, h the bar's container, j the context bar shown during an action mode, k the
 * content view, m the running mode, n and o a finished mode and its callback waiting for the hide
 * animation, s whether the content moves with the bar, t whether a mode's end waits for that
 * animation, w the running animation, y the hide-on-scroll setting.
 */
public final class NavigationCheckStatus {
    public final Context e;
    public final ActionBarOverlayLayout g;
    public final ActionBarContainer h;
    public final ActionBarContextView j;
    public final View k;
    public i.b_2 m;
    public i.b_2 n;
    public i.a_2 o;
    public boolean s = true;
    public boolean t;
    public Object w;
    public boolean y;

    public NavigationCheckStatus(Context context, ActionBarOverlayLayout overlay, ActionBarContainer container,
                                 ActionBarContextView contextView, View content) {
        this.e = context;
        this.g = overlay;
        this.h = container;
        this.j = contextView;
        this.k = content;
    }

    /** animateToMode: shows the context bar for an action mode, or hides it when the mode ends. */
    public final void V(boolean toActionMode) {
        j.setVisibility(toActionMode ? View.VISIBLE : View.GONE);
        if (toActionMode) {
            h.setVisibility(View.VISIBLE);
        }
    }
}
