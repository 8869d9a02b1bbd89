package app.navigation3;

/** First and last time of the current off-route run and its sample count; -1 means none. */
public final class DeviationTracker {
    public long firstMillis;
    public long lastMillis;
    public int count;
}
