/*
 * Mutable heading-smoothing state for HeadingSensorListener; reset() returns it to NaN headings
 * and zero timestamps, meaning no estimate yet.
 */
package cn.zalleno.mapsdk.internal;

public final class GyroFilterState {
    public double filteredHeading;
    public double smoothedHeading;
    public double candidateHeading;
    public long lastTimestamp;
    public long jumpTimestamp;

    public void reset() {
        filteredHeading = Double.NaN;
        smoothedHeading = Double.NaN;
        candidateHeading = Double.NaN;
        lastTimestamp = 0;
        jumpTimestamp = 0;
    }

}
