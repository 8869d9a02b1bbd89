/*
 * Plain holder for a label's visible and loaded flags and a last-used time in milliseconds.
 */
package cn.zalleno.mapsdk.internal;

public final class LabelState {
    public boolean visible;
    public boolean loaded;
    public long lastUsedMillis;
}
