/*
 * Runs one of two jobs chosen by kind, using untyped slots that each job casts to the types it
 * expects. Kind 0 saves a selected route to RouteCache, logging any failure, and then posts a
 * DispatchRunnable with the route to the fragment's UI handler. Every other kind undoes window
 * setup. It removes the window from WeakRegistry's cache, resets a shared flag holder and an
 * EditText holder, detaches focus and layout listeners from two views, and on API 30 and above
 * clears the first view's inset callbacks.
 */
package app.navigation2;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;

import app.navigation.NavigationHelper;
import app.navigation4.RouteCache;
import app.offline2.DispatchRunnable;

import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.WeakRegistry;

import java.io.Serializable;

public final class RouteTaskRunnable implements Runnable {
    public final int kind;
    /**
     * Slot types depend on kind. For kind 0: first is the fragment, second a Context, third the
     * path, view the profile, focusListener the language, layoutListener the region and otherView
     * the route. For other kinds they hold a Window, a boolean[] holder, an EditText[] holder, two
     * Views and two listeners.
     */
    public final Object first;
    public final Object second;
    public final Serializable third;
    public final Object view;
    public final Object focusListener;
    public final Object layoutListener;
    public final Object otherView;

    public RouteTaskRunnable(Object first, Object second, Serializable third, Object view, Object focusListener, Object layoutListener, Object otherView, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.view = view;
        this.focusListener = focusListener;
        this.layoutListener = layoutListener;
        this.otherView = otherView;
    }

    @Override
    public final void run() {
        Object otherViewArg = otherView;
        Object focusArg = focusListener;
        Object layoutArg = layoutListener;
        Object viewArg = view;
        Serializable thirdArg = third;
        Object secondArg = second;
        Object firstArg = first;
        switch (kind) {
            case 0:
                Context context = (Context) secondArg;
                String path = (String) thirdArg;
                String profile = (String) viewArg;
                String language = (String) focusArg;
                String region = (String) layoutArg;
                ZallenoRoute zallenoRoute = (ZallenoRoute) otherViewArg;
                NavigationHelper[] poiCategories = NavigationFragment.POI_CATEGORIES;
                NavigationFragment navigationFragment = (NavigationFragment) firstArg;
                navigationFragment.getClass();
                // A failed save is only logged, so the dispatch below still runs with the route.
                try {
                    RouteCache.save(context, path, profile, language, region, zallenoRoute, true);
                } catch (Exception e) {
                    Log.w("RoutePlanning", "Selected route persistence unavailable", e);
                }
                // The route is handed to the UI thread whether or not it was saved.
                navigationFragment.uiHandler.post(new DispatchRunnable(navigationFragment, 9, zallenoRoute));
                return;
            default:
                // The arrays are single-element holders shared with the code that created them.
                // Writing index 0 changes the value they see.
                WeakRegistry.cache.remove((Window) firstArg);
                ((boolean[]) secondArg)[0] = false;
                ((EditText[]) thirdArg)[0] = null;
                View targetView = (View) viewArg;
                // ViewTreeObserver throws IllegalStateException when used after it is no longer
                // alive, so removal happens only while it is alive.
                if (targetView.getViewTreeObserver().isAlive()) {
                    targetView.getViewTreeObserver().removeOnGlobalFocusChangeListener((ViewTreeObserver.OnGlobalFocusChangeListener) focusArg);
                    targetView.getViewTreeObserver().removeOnGlobalLayoutListener((ViewTreeObserver.OnGlobalLayoutListener) layoutArg);
                }
                View secondView = (View) otherViewArg;
                if (secondView.getViewTreeObserver().isAlive()) {
                    // The same layout listener is also removed from the second view's observer,
                    // under the same alive check.
                    secondView.getViewTreeObserver().removeOnGlobalLayoutListener((ViewTreeObserver.OnGlobalLayoutListener) layoutArg);
                }
                // setWindowInsetsAnimationCallback exists only from API 30, so on older devices
                // the inset callbacks are left as they are.
                if (Build.VERSION.SDK_INT >= 30) {
                    targetView.setOnApplyWindowInsetsListener(null);
                    targetView.setWindowInsetsAnimationCallback(null);
                    return;
                }
                return;
        }
    }
}
