/*
 * Builds a walking route from points and cues. The constructor checks and copies both, fills
 * cumulativeDistances with running haversine sums in meters, sorts cues by point index, and gives
 * the same point list and distances to a PathIndex. summarize packs the mutable progress fields
 * into an immutable RouteSummary.
 */
package app.guidance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public final class WalkingPath {
	public final List points;
	public final double[] cumulativeDistances;
	public final List cues;
	public final GeoPoint origin;
	public final PathIndex index;
	public final HashSet visited = new HashSet();
	public double progress;
	public double walkSpeed;
	public long startTime;
	public long endTime;
	public long lastTime = Long.MIN_VALUE;
	public GeoPoint cursor;
	public double gravityRadiusMeters;
	public int segmentCount;
	public long lastCue = Long.MIN_VALUE;
	public int cueCount;
	public boolean ready;
	public boolean avoidFlag;

	public WalkingPath(ArrayList points, ArrayList cues, GeoPoint origin) {
		// At least one point is needed, because summarize reads the last cumulative distance.
		if (points.isEmpty() || points.size() > 100000) {
			throw new IllegalArgumentException("Walking path requires 1–100000 points");
		}
		this.points = Collections.unmodifiableList(new ArrayList(points));
		this.origin = origin;
		// Slot 0 stays 0, so three points 100 m apart give {0, 100, 200}.
		cumulativeDistances = new double[points.size()];
		for (int i = 0; i < points.size(); i++) {
			Objects.requireNonNull((GeoPoint) points.get(i));
			if (i > 0) {
				cumulativeDistances[i] = cumulativeDistances[i - 1]
						+ haversineDistance((GeoPoint) points.get(i - 1), (GeoPoint) points.get(i));
			}
		}
		ArrayList copied = new ArrayList();
		HashSet ids = new HashSet();
		for (GuidanceStep cue : (ArrayList<GuidanceStep>) cues) {
			// A repeated id fails HashSet.add, so duplicates are rejected just like out-of-range
			// point indices.
			if (cue.pointIndex < 0 || cue.pointIndex >= points.size() || !ids.add(cue.id)) {
				throw new IllegalArgumentException("Invalid or duplicate walking cue");
			}
			copied.add(cue);
		}
		// List.sort is stable, so cues at the same point keep their input order.
		copied.sort(Comparator.comparingInt(val -> ((GuidanceStep) val).pointIndex));
		this.cues = Collections.unmodifiableList(copied);
		index = new PathIndex(this.points, cumulativeDistances);
	}

	// Great-circle distance in meters between two points.
	public static double haversineDistance(GeoPoint from, GeoPoint to) {
		double lat1 = Math.toRadians(from.lat);
		double lat2 = Math.toRadians(to.lat);
		double sinLat = Math.pow(Math.sin((lat2 - lat1) / 2), 2);
		double cosLat = Math.cos(lat1) * Math.cos(lat2);
		// No wrapping is needed, since adding 360 to the difference leaves the squared sine
		// unchanged.
		double sinLon = Math.pow(Math.sin(Math.toRadians(to.lon - from.lon) / 2), 2);
		double term = sinLat + cosLat * sinLon;
		return 2 * 6371000 * Math.asin(Math.sqrt(Math.min(1, term)));
	}

	public final RouteSummary summarize(boolean valid, boolean signalStable, boolean rerouteDue,
			GuidanceStep cue) {
		// Remaining distance is the total minus progress, floored at 0, so a total of 200 with
		// progress 250 gives 0.
		return new RouteSummary(valid, signalStable, signalStable && cueCount > 0, avoidFlag,
				rerouteDue, progress, Math.max(0, cumulativeDistances[cumulativeDistances.length
						- 1] - progress), walkSpeed, cue);
	}
}
