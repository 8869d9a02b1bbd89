/*
 * Runs one of two route steps for NavigationFragment, chosen by which constructor built it. Kind 0
 * passes the route to onRouteResult with no RouteResult. Kind 1 copies the route geometry into a
 * latitude/longitude array, wraps it in a RouteBand and posts it with the revision through the
 * fragment's uiHandler.
 */
package app.navigation2;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;

import app.map3.RouteBand;
import app.navigation.NavigationHelper;
import app.offline2.TaskRunnable;

import java.util.List;

public final class RouteGeometryTask
        implements Runnable
{
    public final int kind;
    public final NavigationFragment owner;
    public final int revision;
    public final ZallenoRoute route;

    /**
     * Only the argument order tells the kinds apart: (route, revision) gives kind 1 and (revision,
     * route) gives kind 0.
     */
    public RouteGeometryTask(final NavigationFragment owner, final ZallenoRoute route, final int revision) {
        this.kind = 1;
        this.owner = owner;
        this.route = route;
        this.revision = revision;
    }

    public RouteGeometryTask(final NavigationFragment owner, final int revision, final ZallenoRoute route) {
        this.kind = 0;
        this.owner = owner;
        this.revision = revision;
        this.route = route;
    }

    @Override
    public final void run() {
        int revision = this.revision;
        final ZallenoRoute route = this.route;
        final NavigationFragment owner = this.owner;
        switch (kind)
        {
            case 0:
                final NavigationHelper[] h = NavigationFragment.POI_CATEGORIES;
                owner.onRouteResult(revision, route, null);
                break;
            default:
            {
                final NavigationHelper[] h2 = NavigationFragment.POI_CATEGORIES;
                final List<ZallenoLatLng> geometry = route.getGeometry();
                // A geometry with fewer than two points posts nothing.
                if (geometry.size() >= 2) {
                    // Row i holds {latitude, longitude}, so a three-point route gives a 3x2 array.
                    final double[][] array = new double[geometry.size()][2];
                    for (int i = 0; i < geometry.size(); ++i) {
                        array[i][0] = geometry.get(i).getLatitude();
                        array[i][1] = geometry.get(i).getLongitude();
                    }
                    // The revision goes along with the band so that the receiver can match it to
                    // the request that produced it.
                    owner.uiHandler.post((Runnable)new app.offline2.TaskRunnable((Object)owner, revision, new RouteBand(array), 2));
                    break;
                }
            }
        }
    }
}
