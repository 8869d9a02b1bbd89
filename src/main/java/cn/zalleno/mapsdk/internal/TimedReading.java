/*
 * Pairs a speed value with a timestamp, both fixed at construction.
 */
package cn.zalleno.mapsdk.internal;

public final class TimedReading {
    public final double speed;
    public final long timestamp;

    public TimedReading(double speed, long timestamp) {
        this.speed = speed;
        this.timestamp = timestamp;
    }
}
