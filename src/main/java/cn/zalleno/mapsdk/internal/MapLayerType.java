/*
 * Kinds of map layer: points of interest, roads, buildings and plans.
 */
package cn.zalleno.mapsdk.internal;

public enum MapLayerType {
    POI,
    ROAD,
    BUILDING,
    PLAN
}
