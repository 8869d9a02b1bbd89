/*
 * Mutable tracking times and last position; reset() zeroes every time and marks the position as
 * unknown with NaN.
 */
package cn.zalleno.mapsdk.internal;

public final class TrackingState {
    public long startTime;
    public long totalTime;
    public double lastLatitude, lastLongitude;
    public long lastTime, elapsedTime;

    public final void reset() {
        startTime = 0L;
        totalTime = 0L;
        elapsedTime = 0L;
        lastTime = 0L;
        lastLatitude = lastLongitude = Double.NaN;
    }
}
