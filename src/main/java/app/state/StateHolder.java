package app.state;

/** Holds the latest snapshot of a request; generation names the request it belongs to. */
public final class StateHolder {
    public boolean closed;
    public long generation;
    public StateSnapshot snapshot;
}
