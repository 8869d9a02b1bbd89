package cn.zalleno.mapsdk.internal;

public final class TurnRecord {
    public final long fromEdge;
    public final long toEdge;
    public final double cost;
    public final double durationSeconds;

    public TurnRecord(
            long fromEdge,
            long toEdge,
            double cost,
            double durationSeconds) {
        // Cost and duration must be finite and non-negative, and zero is allowed. Edge ids are
        // not checked.
        if (Double.isInfinite(cost) || Double.isNaN(cost) ||
                cost < 0 ||
                Double.isInfinite(durationSeconds) ||
                Double.isNaN(durationSeconds) ||
                durationSeconds < 0) {
            throw new IllegalArgumentException("Invalid turn");
        }
        this.fromEdge = fromEdge;
        this.toEdge = toEdge;
        this.cost = cost;
        this.durationSeconds = durationSeconds;
    }
}
