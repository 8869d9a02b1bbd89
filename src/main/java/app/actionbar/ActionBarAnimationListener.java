/*
 * Runs cleanup when an animation on a NavigationCheckStatus ends, choosing one of two behaviours
 * by mode. Mode 0 resets translations, hides h and ends its transition. It then calls the callback
 * that ActionModeImpl.c left in o with the mode left in n, and clears both. Any other mode only
 * clears w and asks h for a new layout.
 */
package app.actionbar;

import B.H_2;
import B.U_2;
import B.e0_2;

import android.view.View;

import androidx.appcompat.widget.ActionBarOverlayLayout;

import java.util.WeakHashMap;

public final class ActionBarAnimationListener extends e0_2 {
    public final int mode;
    public final NavigationCheckStatus actionBar;

    public ActionBarAnimationListener(NavigationCheckStatus b, int i) {
        this.mode = i;
        this.actionBar = b;
    }

    @Override
    public final void onAnimationEnd(View view) {
        final NavigationCheckStatus actionBar = this.actionBar;

        switch (this.mode) {
            case 0:
                // Translation is reset only when s is set and k exists, so h and k stay at offset
                // zero once hidden.
                if (actionBar.s && actionBar.k != null) {
                    actionBar.k.setTranslationY(0);
                    actionBar.h.setTranslationY(0);
                }
                actionBar.h.setVisibility(8);
                actionBar.h.setTransitioning(false);
                actionBar.w = null;
                final i.a_2 callback = actionBar.o;
                // o is non-null only when ActionModeImpl.c deferred its q call because t was set.
                if (callback != null) {
                    callback.q(actionBar.n);
                    actionBar.n = null;
                    actionBar.o = null;
                }
                final ActionBarOverlayLayout overlay = actionBar.g;
                if (overlay != null) {
                    WeakHashMap weakHashMap = U_2.a;
                    H_2.c(overlay);
                }
                return;
        default:
            actionBar.w = null;
            actionBar.h.requestLayout();
        return;
        }
    }
}
