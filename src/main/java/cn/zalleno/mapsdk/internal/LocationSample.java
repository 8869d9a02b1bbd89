/*
 * Mutable holder pairing an item with a position and a bearing.
 */
package cn.zalleno.mapsdk.internal;

public final class LocationSample {
    public Object item;
    public double lat, lng;
    public float bearing;
}
