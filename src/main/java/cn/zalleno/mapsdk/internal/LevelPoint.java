/*
 * Immutable latitude and longitude tagged with an integer level; the constructor takes the level
 * first.
 */
package cn.zalleno.mapsdk.internal;

public final class LevelPoint {
    public final double lat;
    public final double lng;
    public final int level;

    public LevelPoint(int level, double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
        this.level = level;
    }
}
