/*
 * Decides when automatic trace capture should take a point. onSample is called for every frame.
 * Invalid or stale input resets the state to BALANCED and restarts the windows; otherwise maxSpeed
 * tracks the largest triggeredDistance, and lastMoveTime advances each time that value grows by 2
 * or more. updateMode raises density at once but lowers it only after a dwell. shouldRecord
 * combines freshness checks with the current mode's interval and distance.
 */
package cn.zalleno.mapsdk.internal;

/**
 * Pure decision model for automatic trace capture.
 */
public final class RecordingStateTracker {
  public final double baseDistance;
  public final double minSpeed;
  public final long baseIntervalMs;
  public long lastTriggerTime = -1L;
  public double startDistance;
  public long startDelayMs;
  public long lastSampleTime = -1L;
  public long lastFixTime = -1L;
  public boolean active;
  public double maxSpeed;
  public double lastSpeed;
  public long lastMoveTime = -1L;

  public DensityMode mode = DensityMode.BALANCED;
  public DensityMode pendingMode;
  public long modeSince = -1L;
  public double modeDistance;

  public RecordingStateTracker(double baseDistance, double minSpeed, long baseIntervalMs) {
    this.baseIntervalMs = baseIntervalMs;
    this.baseDistance = baseDistance;
    this.minSpeed = minSpeed;
  }

  /** Elevates immediately and demotes only after sustained low-density proof. */
  public final void updateMode(DensityMode next, long timestamp) {
    if (!active || next == null) {
      return;
    }
    // A candidate of equal or higher ordinal applies at once and drops any pending demotion.
    if (next.ordinal() >= mode.ordinal()) {
      mode = next;
      pendingMode = null;
      return;
    }
    // A new lower candidate starts its dwell timer and records the current maxSpeed as its
    // baseline.
    if (next != pendingMode) {
      pendingMode = next;
      modeSince = timestamp;
      modeDistance = maxSpeed;
      return;
    }
    long dwell = timestamp - modeSince;
    double movement = maxSpeed - modeDistance;
    double threshold = minSpeed < 1.0 ? 15.0 : 40.0;
    // Demotes only after the same candidate has held for 30 s and maxSpeed has grown by at least
    // 15 (when minSpeed is below 1.0) or 40. For example, with minSpeed 2, a candidate first seen
    // at t=0 with maxSpeed 100 applies at t=30000 once maxSpeed reaches 140.
    if (dwell >= 30_000L && movement >= threshold) {
      mode = next;
      pendingMode = null;
    }
  }

  public final boolean shouldRecord(long currentTime) {
    // Returns false when inactive; when the last sample is missing, lies in the future or is more
    // than 8 s old; when there was no movement in the last 10 s; or before any trigger time
    // exists.
    if (!active || lastSampleTime < 0 || currentTime < lastSampleTime ||
        currentTime - lastSampleTime > 8_000 || lastMoveTime < 0 ||
        currentTime - lastMoveTime > 10_000 || lastTriggerTime < 0) {
      return false;
    }
    // BALANCED uses the constructor values. Other modes use fixed values, picked by whether
    // minSpeed is below 1.0.
    long interval = mode == DensityMode.BALANCED ? baseIntervalMs
        : minSpeed < 1.0
            ? mode == DensityMode.DENSE ? 150_000 : 300_000
            : mode == DensityMode.DENSE ? 75_000 : 180_000;
    double distance = mode == DensityMode.BALANCED ? baseDistance
        : minSpeed < 1.0
            ? mode == DensityMode.DENSE ? 80.0 : 150.0
            : mode == DensityMode.DENSE ? 90.0 : 200.0;
    // For example, in DENSE mode with minSpeed 2, this needs 75000 ms since lastTriggerTime,
    // maxSpeed at least 90 above startDistance, and currentTime at least startDelayMs.
    if (currentTime - lastTriggerTime >= interval
        && maxSpeed - startDistance >= distance && currentTime >= startDelayMs) {
      return true;
    }
    return false;
  }

  /** Resets stale movement windows and the triggered interval window. */
  public final void onSample(long frameTime, double triggeredDistance, long fixTime,
      boolean hasFix, double displaySpeed) {
    // Time going backwards, a gap over 10 s and the very first sample all count as outages.
    boolean daemonOutage = lastSampleTime < 0 || frameTime < lastSampleTime
        || frameTime - lastSampleTime > 10_000;
    boolean locationOutage = lastFixTime < 0 || fixTime < lastFixTime
        || fixTime - lastFixTime > 10_000;
    boolean valid = hasFix && !Double.isInfinite(triggeredDistance)
        && !Double.isNaN(triggeredDistance) && !Double.isInfinite(displaySpeed)
        && !Double.isNaN(displaySpeed) && displaySpeed >= minSpeed;
    // Reset: back to BALANCED, the trigger window restarts at this frame, and maxSpeed and
    // startDistance restart from triggeredDistance (0 if it is not finite). Clearing lastMoveTime
    // keeps shouldRecord false until new movement.
    if (!valid || daemonOutage || locationOutage) {
      mode = DensityMode.BALANCED;
      pendingMode = null;
      lastTriggerTime = frameTime;
      lastSpeed = Double.isInfinite(triggeredDistance) || Double.isNaN(triggeredDistance)
          ? 0.0 : triggeredDistance;
      maxSpeed = lastSpeed;
      startDistance = lastSpeed;
      lastMoveTime = -1;
    } else {
      maxSpeed = Math.max(maxSpeed, triggeredDistance);
      // lastMoveTime advances only when maxSpeed has grown by at least 2 since the last recorded
      // step.
      if (maxSpeed - lastSpeed >= 2.0) {
        lastSpeed = maxSpeed;
        lastMoveTime = frameTime;
      }
    }
    active = valid;
    lastSampleTime = frameTime;
    // An invalid sample clears lastFixTime, so the next sample counts as a location outage and
    // resets the windows again, even if that sample is valid.
    lastFixTime = valid ? fixTime : -1;
  }
}
