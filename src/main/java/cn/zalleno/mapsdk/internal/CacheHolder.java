package cn.zalleno.mapsdk.internal;

/**
 * Holds the source reference given at construction.
 */
public final class CacheHolder {
    public final Refreshable source;
    public CacheHolder(Refreshable source) {
        this.source = source;
    }
}
