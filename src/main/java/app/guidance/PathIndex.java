/*
 * Holds a path's points and their running distances, with helpers that match a position against
 * the path: longitude wrapping, haversine distance, and projection onto one segment.
 * projectOntoSegment finds a clamped fraction t on a flat approximation of the segment,
 * interpolates the along-path distance from cumulativeDistances, and measures the offset with
 * haversineMeters.
 */
package app.guidance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class PathIndex {
	public final List points;
	public final double[] cumulativeDistances;
	public final HashMap segmentCache = new HashMap();
	public boolean ready;
	public final ArrayList segmentList = new ArrayList();
	public List pending = Collections.emptyList();
	public GeoPoint cursor;
	public long lastUpdate;

	public PathIndex(List points, double[] cumulativeDistances) {
		this.points = points;
		this.cumulativeDistances = cumulativeDistances;
	}

	public static int toE3Key(double degrees) {
		// Floor, not a cast, so negatives round down: -0.0005 gives -0.5, which becomes -1 rather
		// than 0.
		return (int) Math.floor(degrees * 1000);
	}

	// Wraps a longitude into [-180, 180).
	public static double normalizeLongitude(double degrees) {
		// The extra +360 fixes Java's negative remainder: 190 becomes -170, and -190 becomes 170.
		return ((degrees + 180) % 360 + 360) % 360 - 180;
	}

	// Great-circle distance in meters, with the longitude difference wrapped.
	public static double haversineMeters(GeoPoint from, GeoPoint to) {
		double sinLat = Math.pow(Math.sin((to.lat - from.lat) * 0.017453292519943295 / 2), 2);
		double cosLat = Math.cos(from.lat * 0.017453292519943295)
				* Math.cos(to.lat * 0.017453292519943295);
		double sinLon = Math.pow(Math.sin(normalizeLongitude(to.lon - from.lon)
				* 0.017453292519943295 / 2), 2);
		double h = sinLat + cosLat * sinLon;
		// The min(1, h) stops rounding from pushing asin past its domain, which would give NaN.
		return 2 * 6371000 * Math.asin(Math.sqrt(Math.min(1, h)));
	}

	// Projects the target onto the segment ending at segmentEnd, using a planar
	// approximation with longitudes scaled by lonScale.
	public final RouteProjection projectOntoSegment(int segmentEnd, GeoPoint target, double lonScale) {
		// segmentEnd must be between 1 and points.size() - 1, or get throws.
		GeoPoint a = (GeoPoint) points.get(segmentEnd - 1);
		GeoPoint b = (GeoPoint) points.get(segmentEnd);
		double dx = normalizeLongitude(b.lon - a.lon) * lonScale;
		double dy = b.lat - a.lat;
		double lenSq = dx * dx + dy * dy;
		// Zero-length segments give t = 0. With lonScale 1, a=(0,0), b=(0,1) and target (1,0.5), t
		// = 0.5, which projects to (0,0.5) halfway along the segment's distance.
		double t = lenSq == 0 ? 0 : Math.max(0, Math.min(1, (normalizeLongitude(target.lon - a.lon)
				* lonScale * dx + (target.lat - a.lat) * dy) / lenSq));
		double projLat = a.lat + t * dy;
		double projLon = normalizeLongitude(a.lon + normalizeLongitude(b.lon - a.lon) * t);
		GeoPoint projected = new GeoPoint(projLat, projLon);
		double segDist = cumulativeDistances[segmentEnd - 1]
				+ (cumulativeDistances[segmentEnd] - cumulativeDistances[segmentEnd - 1]) * t;
		double offset = haversineMeters(projected, target);
		return new RouteProjection(segDist, offset);
	}
}
