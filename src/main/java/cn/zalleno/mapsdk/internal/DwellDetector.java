/*
 * Decides when a run of moving location samples has lasted long enough to fire an event, with a
 * cooldown between firings. shouldTrigger is called once per sample and keeps all its state in
 * these fields, which reset returns to their starting values. The field pending is only ever
 * cleared here, after 5 s of continuous non-moving samples.
 */
package cn.zalleno.mapsdk.internal;

public final class DwellDetector {
    public long activeStartTime = -1L;
    /**
     * -10000 lets the first trigger pass the cooldown, which is at most 6500 ms, for any timestamp
     * from 0 upward.
     */
    public long lastTriggerTime = -10000L;
    public long lastEventTime = -1L;
    public long lastSampleTime = -1L;
    public int count = 0;
    public boolean pending = false;
    public long idleStartTime = -1L;

    public final void reset() {
        activeStartTime = -1L;
        lastTriggerTime = -10000L;
        lastEventTime = -1L;
        lastSampleTime = -1L;
        count = 0;
        pending = false;
        idleStartTime = -1L;
    }

    // Fires once enough moving samples span the speed-dependent window and the cooldown has passed.
    public final boolean shouldTrigger(boolean moving, LocationFix fix, long timestampMs, boolean stopPending) {
        long windowMs;
        // A fix that is not valid, not usable or older than 2.5 s breaks the streak and the idle
        // timer, but keeps the sample and event clocks.
        if (!fix.valid || !fix.usable || fix.ageSeconds > 2.5) {
            activeStartTime = -1L;
            count = 0;
            idleStartTime = -1L;
            return false;
        }
        // A sample whose fix time does not advance is ignored, so a fix delivered twice counts
        // once.
        if (fix.timestampMillis <= lastSampleTime) {
            return false;
        }
        lastSampleTime = fix.timestampMillis;

        // Faster movement needs a shorter window: 800 ms with 2 samples at 12 m/s or more, 1800 ms
        // with 2 samples from 3 m/s, and 3500 ms with 3 samples below that.
        double fast = fix.speedMps;
        if (fast >= 12.0)
            windowMs = 800L;
        else if (fast >= 3.0)
            windowMs = 1800L;
        else
            windowMs = 3500L;
        int requiredCount;
        if (fast >= 3.0) {
            requiredCount = 2;
        } else {
            requiredCount = 3;
        }
        // Poor accuracy adds 1800 ms and requires at least 3 samples; for example, 5 m/s at 20 m
        // accuracy needs 3600 ms and 3 samples.
        if (fix.accuracyMeters > 15.0) {
            windowMs = windowMs + 1800L;
            requiredCount = Math.max(requiredCount, 3);
        }

        long cooldownMs;
        if (fast >= 12.0) {
            cooldownMs = 4000L;
        } else {
            cooldownMs = 6500L;
        }
        float accuracy = (float)fix.accuracyMeters;
        long previousEventTime = lastEventTime;
        if (timestampMs <= previousEventTime) {
            return false;
        }
        // A gap of more than 4 s between events restarts the streak.
        if (previousEventTime >= 0L && timestampMs - previousEventTime > 4000L) {
            activeStartTime = -1L;
            count = 0;
        }
        lastEventTime = timestampMs;

        // Accuracy must be finite and in (0, 60] m; otherwise the streak and the idle timer are
        // cleared.
        if (!Float.isInfinite(accuracy) && !Float.isNaN(accuracy) && !(accuracy > 60F) && !(accuracy <= 0F)) {
            if (!moving) {
                activeStartTime = -1L;
                count = 0;
                if (!stopPending) {
                    if (idleStartTime < 0L) {
                        idleStartTime = timestampMs;
                    }
                    if (timestampMs - idleStartTime >= 5000L) {
                        pending = false;
                    }
                }
                return false;
            }

            idleStartTime = -1L;
            if (activeStartTime < 0L) {
                activeStartTime = timestampMs;
            }
            count++;
            // Example: at 5 m/s with 10 m accuracy, samples at 0, 1000 and 2000 ms fire on the
            // third (count 3, span 2000 ≥ 1800) if at least 6500 ms have passed since the last
            // trigger.
            if (!stopPending && count >= requiredCount && timestampMs - activeStartTime >= windowMs && timestampMs - lastTriggerTime >= cooldownMs) {
                // Firing clears the streak, so the next trigger needs a full new window.
                lastTriggerTime = timestampMs;
                activeStartTime = -1L;
                count = 0;
                return true;
            }
            return false;
        }
        activeStartTime = -1L;
        count = 0;
        idleStartTime = -1L;
        return false;
    }
}
