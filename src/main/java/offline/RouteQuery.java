package offline;

import app.navigation.NavigationHelper;

/**
 * A walking route request (kind 3) between endpoints, the NavigationHelper origin/destination
 * pair; RouteService sends it to routes/walking.
 */
public final class RouteQuery {
    public final int kind;
    public final NavigationHelper endpoints;

    public RouteQuery(int kind, NavigationHelper endpoints) {
        this.kind = kind;
        this.endpoints = endpoints;
    }
}
