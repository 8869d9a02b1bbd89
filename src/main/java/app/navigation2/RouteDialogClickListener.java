/*
 * Click handler for a route dialog button. It always dismisses the dialog, then acts only if the
 * fragment's current route is still the same instance the dialog was built for.
 */
package app.navigation2;

import android.app.AlertDialog;
import android.view.View;

import app.navigation.NavigationHelper;
import app.navigation4.RouteCacheEntry;

import cn.zalleno.mapsdk.api.ZallenoRoute;

public final class RouteDialogClickListener implements View.OnClickListener {
    public final NavigationFragment host;
    public final AlertDialog dialog;
    public final ZallenoRoute route;
    public final RouteCacheEntry state;
    public final boolean resume;

    public RouteDialogClickListener(NavigationFragment host, AlertDialog dialog, ZallenoRoute route, RouteCacheEntry state, boolean resume) {
        this.host = host;
        this.dialog = dialog;
        this.route = route;
        this.state = state;
        this.resume = resume;
    }

    @Override
    public final void onClick(View v) {
        final NavigationHelper[] POI_CATEGORIES = NavigationFragment.POI_CATEGORIES;
        NavigationFragment fragment = this.host;
        fragment.getClass();
        dialog.dismiss();
        if (fragment.currentRoute == route) {
            // With no cache entry it starts navigation with false. With an entry and resume set it
            // calls onNavigateClicked. Otherwise it reloads the route unless downloads are paused.
            if (state == null) fragment.startNavigation(false);
            else if (resume) fragment.onNavigateClicked();
            else if (!fragment.downloadPaused) fragment.loadRoute(route, true);
        }
    }
}
