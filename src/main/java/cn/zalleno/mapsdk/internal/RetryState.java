/*
 * Tracks retry state for one tagged task and computes its backoff delay.
 */
package cn.zalleno.mapsdk.internal;

/** Retry gate with bounded exponential backoff. */
public final class RetryState {
  public String tag = "";
  public int taskId;
  public int retryCount;
  public boolean paused;
  public boolean cancelled;
  public boolean dispatched;

  /**
   * The delay doubles from 10 s per retry and caps at 300 s. Counts of 1 or less give 10000, 2
   * gives 20000, 5 gives 160000, and 6 or more give 300000.
   */
  public static long backoffDelay(int retryCountAfterIncrement) {
    long base = 10_000L << Math.max(0, Math.min(5, retryCountAfterIncrement - 1));
    return Math.min(300_000L, base);
  }

  /**
   * Returns -1 for another task, an untagged one or a cancelled one. Otherwise it clears paused
   * and dispatched, counts the retry and returns its delay.
   */
  public final long nextRetryDelay(int id) {
    if (!matches(id)) {
      return -1L;
    }
    if (cancelled) {
      return -1L;
    }
    paused = false;
    dispatched = false;
    retryCount += 1;
    return backoffDelay(retryCount);
  }

  public final boolean matches(int id) {
    return id == taskId && !tag.isEmpty();
  }
}
