/*
 * Wraps one CollectionPageView reference in an immutable holder object.
 */
package cn.zalleno.mapsdk.internal;

public final class CacheHolder {
    public final CollectionPageView source;
    public CacheHolder(CollectionPageView source) {
        this.source = source;
    }
}
