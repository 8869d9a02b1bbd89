package cn.zalleno.mapsdk.api;

/** One maneuver of a route: its instruction, length and the geometry index where it starts. */
public final class ZallenoRouteStep {
    private final String instruction;
    private final double distanceMeters;
    private final int geometryIndex;
    /** Null until withStraightNotice classifies a straight step. */
    private final Boolean announceStraight;

    public ZallenoRouteStep(String instruction, double distanceMeters, int geometryIndex) {
        this(instruction, distanceMeters, geometryIndex, null);
    }

    private ZallenoRouteStep(String instruction, double distanceMeters, int geometryIndex, Boolean announceStraight) {
        this.instruction = instruction == null ? "" : instruction;
        this.distanceMeters = distanceMeters;
        this.geometryIndex = geometryIndex;
        this.announceStraight = announceStraight;
    }

    public String getInstruction() { return instruction; }
    public double getDistanceMeters() { return distanceMeters; }
    public int getGeometryIndex() { return geometryIndex; }

    /** A copy classified as a straight step, announced or not. */
    public ZallenoRouteStep withStraightNotice(boolean announce) {
        return new ZallenoRouteStep(instruction, distanceMeters, geometryIndex, announce);
    }

    public boolean hasStraightClassification() { return announceStraight != null; }
    public boolean shouldAnnounceStraight() { return announceStraight != null && announceStraight; }
}
