/*
 * Pairs a route with a score, and DoubleExtractor cases 5 and 6 read that score.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoRoute;

public final class RouteWithCost {
    public final ZallenoRoute route;
    public final double score;

    public RouteWithCost(ZallenoRoute route, double score) {
        this.route = route;
        this.score = score;
    }
}
