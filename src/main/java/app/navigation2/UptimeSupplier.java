/*
 * Supplies SystemClock.uptimeMillis on each call: milliseconds since boot, not counting deep
 * sleep.
 */
package app.navigation2;

import android.os.SystemClock;

import java.util.function.LongSupplier;

public final class UptimeSupplier implements LongSupplier {
    @Override
    public final long getAsLong() {
        return SystemClock.uptimeMillis();
    }
}
