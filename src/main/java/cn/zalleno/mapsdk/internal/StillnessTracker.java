/*
 * The first moving update after stillSince was reset to -1 records its time, and 20 s of
 * non-moving updates resets it to -1. Both fields start at 0, so stillSince is only first recorded
 * after such a reset.
 */
package cn.zalleno.mapsdk.internal;

public final class StillnessTracker {

    public long stillSince;
    public long lastSampleTime;
    public long lastEventTime;

    public void update(long now, boolean moving) {
        if (moving) {
            lastSampleTime = -1L;
            if (stillSince < 0) {
                stillSince = now;
            }
            return;
        }
        if (lastSampleTime < 0) {
            lastSampleTime = now;
        }
        // Example: non-moving updates at 1000 and 21000 reset stillSince at 21000.
        if (now - lastSampleTime >= 20_000L) {
            stillSince = -1L;
        }
    }
}
