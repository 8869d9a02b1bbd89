/*
 * Precomputes a segment between two coordinates in a local flat frame, where longitude differences
 * are scaled by the cosine of the mean latitude, together with the grid cells its padded extent
 * touches. addCollisionOverlap appends to a list the fraction range of this segment that another
 * nearly collinear segment covers, and pointAt turns a fraction back into a coordinate.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

import java.util.ArrayList;
import app.navigation2.RouteMath;

// A preprocessed geographic segment for fast collinear overlap checks.
public final class GeoSegment {
    private static final double COLLINEAR_EPSILON = 0.01;
    /**
     * Cells are 0.001 degrees square; a cell index is floor(coordinate / 0.001), so longitude
     * 116.3945 falls in cell 116394.
     */
    private static final double CELL_SIZE_DEGREES = 0.001;
    private static final int MAX_CELL_SPAN = 8;
    // Margin added around the segment when computing its cell range.
    private static final double MARGIN_DEGREES = 4.491555874955085e-06;
    // Squared margin, scaled by the segment's squared length for the cross-product test.
    private static final double SQUARED_MARGIN = 2.0174074177843537e-11;

    public final ZallenoLatLng a;
    public final ZallenoLatLng b;
    public final double longitudeScale;
    public final double longitudeDelta;
    public final double latitudeDelta;
    public final double squaredLength;
    public final int minCellX;
    public final int maxCellX;
    public final int minCellY;
    public final int maxCellY;

    public GeoSegment(ZallenoLatLng a, ZallenoLatLng b) {
        this.a = a;
        this.b = b;
        double lat0 = a.getLatitude();
        double lat1 = b.getLatitude();
        // Floored at 0.01 so the division below stays bounded near the poles; at a mean latitude
        // of 60 degrees it is 0.5.
        longitudeScale =
                Math.max(0.01, Math.cos(Math.toRadians((lat0 + lat1) * 0.5)));
        longitudeDelta =
                RouteMath.longitudeScaled(a, b.getLongitude(), longitudeScale);
        latitudeDelta = b.getLatitude() - a.getLatitude();
        squaredLength =
                longitudeDelta * longitudeDelta + latitudeDelta * latitudeDelta;
        // Widens the longitude margin by 1 / longitudeScale so it covers the same scaled distance
        // as the latitude margin; at latitude 60 it doubles.
        double margin = MARGIN_DEGREES / longitudeScale;
        minCellX = (int) Math.floor(
                (Math.min(a.getLongitude(), b.getLongitude()) - margin)
                        / CELL_SIZE_DEGREES);
        maxCellX = (int) Math.floor(
                (Math.max(a.getLongitude(), b.getLongitude()) + margin)
                        / CELL_SIZE_DEGREES);
        minCellY = (int) Math.floor(
                (Math.min(a.getLatitude(), b.getLatitude()) - MARGIN_DEGREES)
                        / CELL_SIZE_DEGREES);
        maxCellY = (int) Math.floor(
                (Math.max(a.getLatitude(), b.getLatitude()) + MARGIN_DEGREES)
                        / CELL_SIZE_DEGREES);
    }

    public final boolean isLarge() {
        // More than 64 cells, e.g. 9 by 8 = 72.
        return (long) (maxCellX - minCellX + 1) * (maxCellY - minCellY + 1)
                > MAX_CELL_SPAN * MAX_CELL_SPAN;
    }

    public final void addCollisionOverlap(GeoSegment other, ArrayList<double[]> result) {
        double pax = (other.a.getLongitude() - a.getLongitude()) * longitudeScale;
        double pay = other.a.getLatitude() - a.getLatitude();
        double pbx = RouteMath.longitudeScaled(
                a, other.b.getLongitude(), longitudeScale);
        double pby = other.b.getLatitude() - a.getLatitude();
        // Each cross product equals this segment's length times the other endpoint's perpendicular
        // offset, so the test rejects segments whose endpoints lie farther than
        // sqrt(SQUARED_MARGIN) from this line.
        double startCross = longitudeDelta * pay - latitudeDelta * pax;
        double endCross = longitudeDelta * pby - latitudeDelta * pbx;
        double collinearTolerance = SQUARED_MARGIN * squaredLength;
        if (startCross * startCross > collinearTolerance
                || endCross * endCross > collinearTolerance) {
            return;
        }

        double sourceDx = pbx - pax;
        double sourceDy = pby - pay;
        // sourceCross squared equals both squared lengths times the squared sine of the angle
        // between the segments, so they must lie within asin(0.1), about 5.7 degrees, of each
        // other.
        double sourceCross =
                longitudeDelta * sourceDy - latitudeDelta * sourceDx;
        double sourceLength = sourceDy * sourceDy + sourceDx * sourceDx;
        if (sourceCross * sourceCross
                > sourceLength * (COLLINEAR_EPSILON * squaredLength)) {
            return;
        }

        // Projects the other endpoints onto this segment as fractions; sorting and clamping to [0,
        // 1] make direction irrelevant, e.g. t0 = 1.2, t1 = 0.4 gives [0.4, 1.0].
        double t0 = (pax * longitudeDelta + pay * latitudeDelta)
                / squaredLength;
        double t1 = (pbx * longitudeDelta + pby * latitudeDelta)
                / squaredLength;
        double start = Math.max(0.0, Math.min(t0, t1));
        double end = Math.min(1.0, Math.max(t0, t1));
        // Ranges no longer than 1e-9, such as a touch at one point or no overlap, are dropped.
        if (end > start + 1.0e-9) {
            result.add(new double[] {start, end});
        }
    }

    public final ZallenoLatLng pointAt(double fraction) {
        // Exact ends return the stored endpoint objects.
        if (fraction == 0.0) {
            return a;
        }
        if (fraction == 1.0) {
            return b;
        }
        return new ZallenoLatLng(
                a.getLatitude() + fraction * latitudeDelta,
                RouteMath.longitudeScaledOffset(
                        a,
                        b.getLongitude(),
                        fraction,
                        a.getLongitude()));
    }
}
