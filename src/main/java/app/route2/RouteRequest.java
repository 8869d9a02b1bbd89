/*
 * Holds checked route-request inputs: endpoints, a policy of 0 or 1, waypoints, avoid polygons and
 * an avoid-road name, all fixed once built.
 */
package app.route2;

import app.geo2.LatLng2;
import app.navigation.NavigationHelper;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RouteRequest {
    public final NavigationHelper endpoints;
    public final int policy;
    public final List<LatLng2> waypoints;
    public final List<List<LatLng2>> avoidPolygons;
    public final String avoidRoad;

    /**
     * Copies the points into an unmodifiable list, with null read as no points; throws unless the
     * count is between minRequired and 16 and no point is null.
     */
    public static List<LatLng2> checkPoints(List<LatLng2> points, int minRequired) {
        List<LatLng2> list = points == null ? new ArrayList<>() : new ArrayList<>(points);
        if (list.size() < minRequired || list.size() > 16) {
            throw new IllegalArgumentException("Invalid route constraint point count");
        }
        for (LatLng2 latLng : list) {
            Objects.requireNonNull(latLng);
        }
        return Collections.unmodifiableList(list);
    }

    public RouteRequest(NavigationHelper navigationHelper) {
        // Defaults: policy 1, no waypoints, no avoid polygons and an empty avoid road.
        this(navigationHelper, 1, null, null, null);
    }

    public RouteRequest(NavigationHelper navigationHelper, int policy, List<LatLng2> list, List<List<LatLng2>> list2, String str) {
        if (policy != 0 && policy != 1) {
            throw new IllegalArgumentException("Only DRIVING_TIME and DRIVING_DISTANCE supported");
        }
        Objects.requireNonNull(navigationHelper);
        this.endpoints = navigationHelper;
        this.policy = policy;
        this.waypoints = checkPoints(list, 0);
        ArrayList arrayList = new ArrayList();
        if (list2 != null) {
            // At most 32 avoid polygons are allowed, each with 3 to 16 points, while waypoints may
            // be empty.
            if (list2.size() > 32) {
                throw new IllegalArgumentException("At most 32 avoid polygons");
            }
            for (List<LatLng2> list3 : list2) {
                Objects.requireNonNull(list3);
                arrayList.add(checkPoints(list3, 3));
            }
        }
        this.avoidPolygons = Collections.unmodifiableList(arrayList);
        // Null becomes empty, and the 200-character limit applies after trimming.
        this.avoidRoad = str == null ? "" : str.trim();
        if (this.avoidRoad.length() > 200) {
            throw new IllegalArgumentException("Avoid road name too long");
        }
    }
}
