package app.guidance;

/**
 * Immutable snapshot. distanceAlong and remaining use the path's cumulative-distance units, which
 * are meters for WalkingPath.
 */
public final class RouteSummary {
	public final boolean avoidHighways;
	public final boolean avoidTolls;
	public final boolean avoidFerries;
	public final boolean avoidUnpaved;
	public final boolean allowUTurn;
	public final double distanceAlong;
	public final double remaining;
	public final double walkSpeed;
	public final GuidanceStep mode;

	public RouteSummary(boolean avoidHighways, boolean avoidTolls, boolean avoidFerries,
			boolean avoidUnpaved, boolean allowUTurn, double distanceAlong, double remaining,
			double walkSpeed, GuidanceStep mode) {
		this.avoidHighways = avoidHighways;
		this.avoidTolls = avoidTolls;
		this.avoidFerries = avoidFerries;
		this.avoidUnpaved = avoidUnpaved;
		this.allowUTurn = allowUTurn;
		this.distanceAlong = distanceAlong;
		this.remaining = remaining;
		this.walkSpeed = walkSpeed;
		this.mode = mode;
	}
}
