package app.guidance;

/**
 * Immutable walking guidance status, as WalkingPath.summarize writes it: whether the fix was
 * matched (valid), whether the signal is stable, off route, arrived, whether a reroute is due,
 * metres travelled and remaining (the path's cumulative-distance units, which are meters for
 * WalkingPath), the walking speed, and the cue to announce (or null).
 */
public final class RouteSummary {
	public final boolean valid;
	public final boolean signalStable;
	public final boolean offRoute;
	public final boolean arrived;
	public final boolean rerouteDue;
	public final double traveledMeters;
	public final double remainingMeters;
	public final double walkSpeed;
	public final GuidanceStep cue;

	public RouteSummary(boolean valid, boolean signalStable, boolean offRoute,
			boolean arrived, boolean rerouteDue, double traveledMeters, double remainingMeters,
			double walkSpeed, GuidanceStep cue) {
		this.valid = valid;
		this.signalStable = signalStable;
		this.offRoute = offRoute;
		this.arrived = arrived;
		this.rerouteDue = rerouteDue;
		this.traveledMeters = traveledMeters;
		this.remainingMeters = remainingMeters;
		this.walkSpeed = walkSpeed;
		this.cue = cue;
	}
}
