package cn.zalleno.mapsdk.internal;

public final class TurnRecord {
    public final long fromNode;
    public final long toNode;
    public final double turnAngle;
    public final double turnDistance;

    public TurnRecord(
            long fromNode,
            long toNode,
            double turnAngle,
            double turnDistance) {
        // Angle and distance must be finite and non-negative, and zero is allowed. Node ids are
        // not checked.
        if (Double.isInfinite(turnAngle) || Double.isNaN(turnAngle) ||
                turnAngle < 0 ||
                Double.isInfinite(turnDistance) ||
                Double.isNaN(turnDistance) ||
                turnDistance < 0) {
            throw new IllegalArgumentException("Invalid turn");
        }
        this.fromNode = fromNode;
        this.toNode = toNode;
        this.turnAngle = turnAngle;
        this.turnDistance = turnDistance;
    }
}
