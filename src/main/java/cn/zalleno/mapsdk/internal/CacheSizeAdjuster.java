package cn.zalleno.mapsdk.internal;

public final class CacheSizeAdjuster {
    public long cacheSize = 128L * 1024L;

    // Shrinks the size when the duration is long, grows it step by step when short.
    public final void adjust(long totalMemory, long syncDuration) {
        if (totalMemory <= 0) {
            return;
        }
        // Above 2,000,000 the size halves, capped at half of totalMemory and never below 16 *
        // 1024. Values from 500,000 to 2,000,000 leave it unchanged.
        if (syncDuration > 2_000_000L) {
            cacheSize = Math.max(16L * 1024L, Math.min(cacheSize / 2, totalMemory / 2));
        } else if (syncDuration < 500_000L) {
            cacheSize = Math.min(128L * 1024L, cacheSize + 16L * 1024L);
        }
    }
}
