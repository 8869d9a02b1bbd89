/*
 * Pairs a road with its navigation-rules JSON, read once at construction.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoRoad;

public final class RoadRules {
    public final ZallenoRoad road;
    public final String rulesJson;

    public RoadRules(ZallenoRoad road) {
        this.road = road;
        rulesJson = road.getNavigationRulesJson();
    }
}
