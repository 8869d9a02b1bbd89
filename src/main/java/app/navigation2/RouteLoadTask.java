/*
 * Obtains a route cache entry, either from a saved navigation state or by loading it from
 * RouteCache for the given city and region. It then posts the entry to the fragment's UI handler
 * as a kind 0 RouteTask.
 */
package app.navigation2;

import android.content.Context;

import app.navigation.NavigationHelper;
import app.navigation4.RouteCache;
import app.navigation4.RouteCacheEntry;
import app.navigation4.SavedNavigationState;

public final class RouteLoadTask implements Runnable {
    public final Context context;
    public final String city;
    public final SavedNavigationState tileSource;
    public final int count;
    public final NavigationFragment mapFragment;
    public final String regionName;

    public RouteLoadTask(NavigationFragment mapFragment, SavedNavigationState tileSource, Context context, String city, String regionName, int count) {
        this.mapFragment = mapFragment;
        this.tileSource = tileSource;
        this.context = context;
        this.city = city;
        this.regionName = regionName;
        this.count = count;
    }

    @Override
    public final void run() {
        NavigationHelper[] categories = NavigationFragment.POI_CATEGORIES;
        SavedNavigationState tileSource = this.tileSource;
        // A saved state's entry is used as is, and the cache is not read. The count and the
        // original tileSource, null or not, travel with the entry to RouteTask.
        RouteCacheEntry entry = tileSource == null
            ? RouteCache.load(this.context, city, this.regionName, null)
            : tileSource.state;
        this.mapFragment.uiHandler.post(new RouteTask(this.mapFragment, count, entry, tileSource, 0));
    }
}
