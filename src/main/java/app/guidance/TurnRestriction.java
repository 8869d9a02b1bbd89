/*
 * Validated turn restriction at a position and heading; the constructor throws
 * IllegalArgumentException on non-finite values, latitude beyond ±85, longitude beyond ±180, or a
 * type outside its five names.
 */
package app.guidance;

import java.util.Arrays;

public final class TurnRestriction {
	public final double latitude;
	public final double longitude;
	public final double heading;
	public final String restrictionType;

	public TurnRestriction(double latitude, double longitude, double heading, String restrictionType) {
		if (Double.isInfinite(latitude) || Double.isNaN(latitude)
				|| Double.isInfinite(longitude) || Double.isNaN(longitude)
				|| Math.abs(latitude) > 85.0 || Math.abs(longitude) > 180.0
				|| Double.isInfinite(heading) || Double.isNaN(heading)
				|| heading < 0 || heading >= 360
				|| !Arrays.asList("no_left", "no_right", "no_u_turn", "only_straight",
						"allow_u_turn").contains(restrictionType)) {
			throw new IllegalArgumentException("转向限制格式无效");
		}
		this.latitude = latitude;
		this.longitude = longitude;
		this.heading = heading;
		this.restrictionType = restrictionType;
	}
}
