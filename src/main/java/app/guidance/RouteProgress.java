/*
 * Mutable match state; reset marks the three indices unset with -1 and zeroes the offset.
 */
package app.guidance;

public final class RouteProgress {
	public long stepIndex;
	public long endIndex;
	public long cueIndex;
	public double lat;
	public double lon;
	public double bearing;
	public double distance;
	public double offset;

	public final void reset() {
		stepIndex = endIndex = cueIndex = -1L;
		offset = 0;
	}
}
