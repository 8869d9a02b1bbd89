/*
 * Approximates a circle of a given radius in metres on the Earth's surface as a closed ring of 97
 * latitude/longitude points. The constructor builds that ring once and hands the same point list
 * to two map objects: a filled polygon drawn without a stroke, and a separate polyline that draws
 * the outline. remove() takes both objects off the map and drops the overlay from the controller's
 * circle collection, acting only on the first call.
 */
package app.map;

import java.util.Objects;

import java.util.ArrayList;
import java.util.List;

import app.geo2.CircleOptions;
import app.geo2.LatLng2;
import app.geo2.PolylineOptions2;
import app.shapes.PolygonOptions;

public final class CircleOverlay {
    public final MapController map;
    public final PolygonHandle fill;
    public final PolylineHandle line;
    /**
     * Set by remove(), so later calls leave the map untouched.
     */
    public boolean removed;

    public CircleOverlay(MapController map, CircleOptions options) {
        List points;
        this.map = map;
        Objects.requireNonNull(options.center);
        // The radius is in metres, because it is divided by the mean Earth radius in metres below.
        // Zero or negative radii are rejected before any point is built.
        if (options.radius <= 0.0) {
            throw new IllegalArgumentException("Circle radius required");
        }
        points = new ArrayList();
        double earthRadius = 6371000.0;
        // Angular radius in radians, the arc the circle spans from its centre. For example, 1000 m
        // gives 1000 / 6371000 ≈ 0.000157 rad.
        double angularRadius = options.radius / earthRadius;
        double centerLat = Math.toRadians(options.center.latitude);
        double centerLng = Math.toRadians(options.center.longitude);
        // 96 segments; the last point closes the ring on the first one
        int segment = 0;
        // Runs 97 times, for segments 0 to 96. Because of segment % 96, segment 96 reuses bearing
        // 0, so the last point equals the first and the ring is closed.
        while (segment <= 96) {
            int segmentIndex = 96;
            int indexMod = segment % segmentIndex;
            double step = (double)indexMod;
            // The bearing is 2π·(index/96), measured clockwise from north. For example, segment 24
            // gives π/2, which is due east.
            double angle = 6.283185307179586 * step;
            double angleStep = angle / 96.0;
            double sinLat = Math.sin(centerLat);
            double cosAngular = Math.cos(angularRadius);
            double firstTerm = sinLat * cosAngular;
            double cosLat = Math.cos(centerLat);
            double sinAngular = Math.sin(angularRadius);
            double secondTerm = cosLat * sinAngular;
            double angleCos = Math.cos(angleStep);
            double sinLatValue = secondTerm * angleCos;
            // Spherical destination-point latitude: asin(sin φ·cos δ + cos φ·sin δ·cos θ). At
            // bearing 0 this reduces to centerLat + angularRadius, the northernmost point.
            double lat = Math.asin(firstTerm + sinLatValue);
            double sinAngle = Math.sin(angleStep);
            double sinAngularValue = Math.sin(angularRadius);
            double sinLatValue2 = sinAngle * sinAngularValue;
            double cosLat2 = Math.cos(centerLat);
            double y = sinLatValue2 * cosLat2;
            double cosAngular2 = Math.cos(angularRadius);
            double sinLat2 = Math.sin(centerLat);
            double sinProduct = Math.sin(lat);
            // Destination longitude is the centre longitude plus atan2(sin θ·sin δ·cos φ, cos δ −
            // sin φ·sin lat2).
            double lng = Math.atan2(y, cosAngular2 - sinLat2 * sinProduct) + centerLng;
            double half4 = 540.0;
            // Wraps longitude into [-180, 180). For example, 190° gives (190 + 540) % 360 − 180 =
            // −170, and −190° gives 170.
            double lengthMod = ((Math.toDegrees(lng) + half4) % 360.0) - 180.0;
            points.add(new LatLng2(Math.toDegrees(lat), lengthMod));
            segment++;
        }
        PolygonOptions polygonOptions = new PolygonOptions(1);
        polygonOptions.addPoints(points);
        polygonOptions.fillColor = options.fillColor;
        // The outline comes only from the polyline, so the polygon carries just the fill.
        polygonOptions.strokeWidth = 0;
        this.fill = map.addPolygon(polygonOptions);
        PolylineOptions2 polylineOptions = new PolylineOptions2();
        polylineOptions.addPoints(points);
        float strokeWidth = options.strokeWidth;
        float zeroStrokeWidth = 0.0f;
        boolean isZeroWidth = strokeWidth == zeroStrokeWidth;
        int polylineColor;
        // A zero stroke width gets colour 0 instead of the stroke colour. The width is still
        // clamped to at least 0.1, so a polyline is always added.
        if (isZeroWidth) {
            polylineColor = 0;
        } else {
            polylineColor = options.strokeColor;
        }
        polylineOptions.color = polylineColor;
        polylineOptions.setWidth(Math.max(0.1f, options.strokeWidth));
        this.line = map.addPolyline(polylineOptions);
    }

    public final void remove() {
        // The thread check runs before the removed flag is read, so even a repeated call passes
        // through it.
        this.map.checkMainThread();
        if (!this.removed) {
            this.removed = true;
            this.fill.remove();
            this.line.remove();
            this.map.circles.remove(this);
            return;
        }
    }
}
