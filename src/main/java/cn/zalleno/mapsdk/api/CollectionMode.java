package cn.zalleno.mapsdk.api;

/** What a map tap collects on the map screen. */
public enum CollectionMode {
    NONE, POI, COORDINATE, ROAD, ROUTE_POINTS
}
