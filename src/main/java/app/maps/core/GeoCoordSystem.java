/*
 * Two coordinate systems; unlike CoordSystem, it has no BD09.
 */
package app.maps.core;

public enum GeoCoordSystem {
    WGS84,
    GCJ02
}
