package cn.zalleno.mapsdk.internal;

/**
 * Holds either a timestamp with a flag or a pair of strings.
 */
public final class DualValue {
    public final long timestamp;
    public final boolean flag;
    public final String first;
    public final String second;

    /**
     * This form leaves both strings null.
     */
    public DualValue(long timestamp, boolean flag) {
        this.timestamp = timestamp;
        this.flag = flag;
        this.first = null;
        this.second = null;
    }

    /**
     * This form leaves timestamp 0 and flag false.
     */
    public DualValue(String first, String second) {
        this.timestamp = 0L;
        this.flag = false;
        this.first = first;
        this.second = second;
    }
}
