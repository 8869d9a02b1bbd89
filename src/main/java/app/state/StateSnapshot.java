package app.state;

/** A snapshot of request state, identified by id. */
public final class StateSnapshot {
    public final long id;

    public StateSnapshot(long id) {
        this.id = id;
    }
}
