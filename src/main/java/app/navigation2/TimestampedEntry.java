/*
 * Keeps a search result with its version and label, stamped on the monotonic elapsedRealtime clock
 * when built, so its age ignores wall-clock changes.
 */
package app.navigation2;

import android.os.SystemClock;

public final class TimestampedEntry {
    public final long createdAt = SystemClock.elapsedRealtime();

    public final String version;

    public final String label;

    public final RouteData searchResult;

    public TimestampedEntry(String version, String label, RouteData searchResult) {
        this.version = version;
        this.label = label;
        this.searchResult = searchResult;
    }
}
