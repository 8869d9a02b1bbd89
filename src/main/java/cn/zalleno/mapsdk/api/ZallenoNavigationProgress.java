/*
 * Holds an immutable snapshot of navigation progress. The six-argument constructor delegates to
 * the full one with approachingStart and arrived false and maneuverIndex -1. A null instruction is
 * stored as an empty string, so getInstruction never returns null.
 */
package cn.zalleno.mapsdk.api;

/** Where a navigation stands: position, what is left, the next instruction and the state flags. */
public final class ZallenoNavigationProgress {
    private final ZallenoLatLng location;
    private final double remainingMeters;
    private final long remainingSeconds;
    private final String instruction;
    private final double distanceToManeuverMeters;
    /**
     * Reported as given by the caller; nothing here checks it against the other fields.
     */
    private final boolean offRoute;
    private final boolean approachingStart;
    private final boolean arrived;
    /** Index of the next maneuver step; -1 when none, -2 while heading to the route start. */
    private final int maneuverIndex;

    public ZallenoNavigationProgress(ZallenoLatLng location, double remainingMeters, long remainingSeconds,
                                     String instruction, double distanceToManeuverMeters, boolean offRoute) {
        // Uses -1 because the short form carries no step index, and -1 is the index that means no
        // next maneuver.
        this(location, remainingMeters, remainingSeconds, instruction, distanceToManeuverMeters, offRoute, false, false, -1);
    }

    public ZallenoNavigationProgress(ZallenoLatLng location, double remainingMeters, long remainingSeconds,
                                     String instruction, double distanceToManeuverMeters, boolean offRoute,
                                     boolean approachingStart, boolean arrived, int maneuverIndex) {
        this.location = location;
        this.remainingMeters = remainingMeters;
        this.remainingSeconds = remainingSeconds;
        // Storing "" in place of null lets display code use the instruction without a null check.
        this.instruction = instruction == null ? "" : instruction;
        this.distanceToManeuverMeters = distanceToManeuverMeters;
        this.offRoute = offRoute;
        this.approachingStart = approachingStart;
        this.arrived = arrived;
        this.maneuverIndex = maneuverIndex;
    }

    public ZallenoLatLng getLocation() { return location; }
    public double getRemainingMeters() { return remainingMeters; }
    public long getRemainingSeconds() { return remainingSeconds; }
    public String getInstruction() { return instruction; }
    public double getDistanceToManeuverMeters() { return distanceToManeuverMeters; }
    public boolean isOffRoute() { return offRoute; }
    public boolean isApproachingStart() { return approachingStart; }
    public boolean hasArrived() { return arrived; }
    public int getManeuverIndex() { return maneuverIndex; }
}
