package app.navigation2;

import android.os.SystemClock;

/**
 * Cache entry stamped with the monotonic clock, so wall-clock changes do not affect its age.
 */
public final class TimestampedEntry {
    public final long createdAt = SystemClock.elapsedRealtime();

    public final String key;

    public final String value;

    public final RouteData result;

    public TimestampedEntry(String key, String value, RouteData result) {
        this.key = key;
        this.value = value;
        this.result = result;
    }
}
