/*
 * Projection result: distance along the path and haversine offset from it; the constructor leaves
 * timeAlong at zero.
 */
package app.guidance;

public final class RouteProjection {
	public final double distanceAlong;
	public final double crossTrackDistance;
	public double timeAlong;

	public RouteProjection(double distanceAlong, double crossTrackDistance) {
		this.distanceAlong = distanceAlong;
		this.crossTrackDistance = crossTrackDistance;
	}
}
