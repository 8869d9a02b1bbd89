/*
 * The coordinate systems a GeoPoint is tagged with.
 */
package app.maps.core;

public enum CoordSystem {
    WGS84,
    GCJ02,
    BD09
}
