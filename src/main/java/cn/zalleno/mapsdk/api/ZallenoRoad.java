/*
 * Represents a road as a polyline with class, speed, direction and naming flags. Per-road turn
 * rules can be attached either as JSON text or as a RouteSegments value, and both forms are kept
 * together. Routing queries derive from the class: a distance multiplier, whether cars are
 * allowed, and whether the road counts as one-way. A road also counts as one-way when it is
 * detected as a roundabout by class, by name or by a closed, near-circular shape. The points are
 * copied into an unmodifiable list, while the with-methods replace the turn rules in place.
 */
package cn.zalleno.mapsdk.api;

import app.guidance.RouteSegments;
import app.guidance.TurnRestriction;

import app.navigation2.RouteMath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ZallenoRoad {
    private final long id;
    private final String name;
    private final String roadClass;
    private final boolean oneWay;
    private final double speedKph;
    private final List<ZallenoLatLng> points;
    private final boolean isolated; private final boolean nameHidden;
    /**
     * Both with-methods assign this and navigationRules together, so the text and the parsed form
     * are set from the same input.
     */
    private String navigationRulesJson = "{}";
    private RouteSegments navigationRules = RouteSegments.EMPTY;

    public ZallenoRoad(
            long id, String name, String roadClass, boolean oneWay,
            double speedKph, List<ZallenoLatLng> points) {
        this(id, name, roadClass, oneWay, speedKph, points, false);
    }

    public boolean isRoundabout() {
        // A class or name match alone is enough; the shape checks below run only otherwise.
        if (roadClass.equals("roundabout") || name.contains("环岛")) return true;
        // Shape detection needs at least 8 points and only applies to primary roads, secondary
        // roads or one-way residential roads.
        if (points.size() < 8 || (!roadClass.equals("primary")
                && !roadClass.equals("secondary") && !(oneWay && roadClass.equals("residential")))) return false;
        ZallenoLatLng start = points.get(0), end = points.get(points.size() - 1);
        // The ring must close to within 1e-6 degrees on both axes.
        if (Math.abs(start.getLatitude() - end.getLatitude()) > 1e-6
                || Math.abs(start.getLongitude() - end.getLongitude()) > 1e-6) return false;
        // Points are projected to local meters around the first point, using 110540 m per degree
        // of latitude and 111320·cos(latitude) m per degree of longitude.
        double perimeter = 0, area = 0, scale = 110_540, metersPerLon =
                111_320 * Math.cos(Math.toRadians(start.getLatitude()));
        for (int i = 1; i < points.size(); i++) {
            ZallenoLatLng a = points.get(i - 1), b = points.get(i);
            double x2 = RouteMath.longitudeScaled(start, a.getLongitude(), metersPerLon);
            double y2 = (a.getLatitude() - start.getLatitude())*scale;
            double x3 = RouteMath.longitudeScaled(start, b.getLongitude(), metersPerLon);
            double y3 = (b.getLatitude() - start.getLatitude())*scale;
            // The shoelace sum gives twice the signed area, and its sign depends on the winding
            // direction, which is why the absolute value is taken below.
            area += x2*y3 - x3*y2; perimeter += Math.hypot(x3-x2, y3-y2);
        }
        // Rings with a perimeter outside 30 to 350 m are rejected.
        if (perimeter < 30 || perimeter > 350) return false;
        // Since area holds twice the enclosed area A, this equals 4πA/P², which is 1 for a circle.
        // A 50 m square gives P=200 and A=2500, so 0.785 and it is rejected; a circle of 30 m
        // radius gives about 1.0.
        double circularity = Math.PI*2*Math.abs(area)/(perimeter*perimeter);
        // Accept closed rings whose enclosed area is close to that of a circle with the same perimeter.
        return circularity > 0.9;
    }

    public ZallenoRoad withNavigationRules(String json) {
        RouteSegments parsed;
        // Null or blank text resets the rules to RouteSegments.EMPTY without parsing.
        if (json == null || json.trim().isEmpty()) parsed = RouteSegments.EMPTY;
        else try { JSONObject value = new JSONObject(json); JSONArray array = value.optJSONArray("turns");
            ArrayList<TurnRestriction> steps = new ArrayList<>();
            // Each turn entry needs latitude, longitude, bearing and type; a missing or mistyped
            // field throws JSONException, which is wrapped below in IllegalArgumentException. A
            // missing turns array yields no steps.
            if (array != null) for (int i = 0; i < array.length(); i++) { JSONObject step =
                array.getJSONObject(i); steps.add(new TurnRestriction(step.getDouble("latitude"),
                step.getDouble("longitude"), step.getDouble("bearing"), step.getString("type"))); }
            // noUTurn defaults to false when absent.
            parsed = new RouteSegments(steps, value.optBoolean("noUTurn", false)); }
        catch (JSONException exception) { throw new IllegalArgumentException("道路转向限制格式无效", exception); }
        // The fields are assigned only after parsing succeeds, so malformed input leaves the
        // previous rules in place; the stored text is the caller's input, or "{}" for null.
        navigationRules = parsed; navigationRulesJson = json == null ? "{}" : json; return this;
    }

    public ZallenoRoad withNavigationRules(RouteSegments rules) {
        // Null is treated as EMPTY.
        navigationRules = rules == null ? RouteSegments.EMPTY : rules;
        // Builds the JSON by hand in the shape the string overload reads, writing truncated as
        // noUTurn and heading as bearing.
        StringBuilder json = new StringBuilder("{\"noUTurn\":").append(navigationRules.truncated)
            .append(",\"turns\":[");
        for (int i = 0; i < navigationRules.steps.size(); i++) { TurnRestriction step =
            (TurnRestriction) navigationRules.steps.get(i);
            if (i > 0) json.append(',');
            json.append("{\"latitude\":").append(step.latitude)
                .append(",\"longitude\":").append(step.longitude)
                .append(",\"bearing\":").append(step.heading)
                .append(",\"type\":\"").append(step.restrictionType).append("\"}");
        }
        navigationRulesJson = json.append("]}").toString();
        return this;
    }

    public ZallenoRoad(long id, String name, String roadClass, boolean oneWay, double speedKph, List<ZallenoLatLng> points, boolean isolated) {
        this(id, name, roadClass, oneWay, speedKph, points, isolated, false);
    }

    public ZallenoRoad(long id, String name, String roadClass, boolean oneWay, double speedKph, List<ZallenoLatLng> points, boolean isolated, boolean nameHidden) {
        this.isolated = isolated; this.nameHidden = nameHidden; this.id = id;
        // Null name and class get fixed defaults, so string calls on them elsewhere in this class
        // do not throw.
        this.name = name == null ? "未命名道路" : name;
        this.roadClass = roadClass == null ? "residential" : roadClass;
        this.oneWay = oneWay;
        // Zero or negative speeds become 30 kph.
        this.speedKph = speedKph <= 0 ? 30 : speedKph;
        // Defensive copy; a null list throws NullPointerException.
        this.points = Collections.unmodifiableList(new ArrayList<>(points));
    }

    public long getId() { return id; }
    public String getName() { return name; }
    public String getNavigationRulesJson() { return navigationRulesJson; }
    public RouteSegments getNavigationRules() { return navigationRules; }
    public List<ZallenoLatLng> getPoints() { return points; }
    public String getRoadClass() { return roadClass; }
    public double getSpeedKph() { return speedKph; }
    public boolean isIsolated() { return isolated; } public boolean isNameHidden() { return nameHidden; }
    /**
     * The roundabout test runs again on every call.
     */
    public boolean isOneWay() { return oneWay || isRoundabout(); }

    public double routingDistanceFactor() {
        // The class is trimmed and lower-cased first, so " Primary " matches "primary".
        String cls = roadClass.trim().toLowerCase(Locale.ROOT);
        if (Arrays.asList("motorway", "trunk", "primary", "主干道").contains(cls)) {
            return 1.0;
        }
        if (Arrays.asList("secondary", "二级干道").contains(cls)) return 1.02;
        if (Arrays.asList("service", "living_street", "内部道路", "内部路").contains(cls)) return 1.08;
        // Any other class, including residential, gets 1.05; a service road, for example, costs 8%
        // more distance than a motorway.
        return 1.05;
    }

    /** Return whether cars may use this road class. */
    public boolean allowsCars() {
        String cls = roadClass.trim().toLowerCase(Locale.ROOT);
        // Cars are allowed unless the normalized class is in this list, so unknown classes allow
        // cars.
        return !Arrays.asList("closed", "pedestrian_motorcycle", "footway", "pedestrian", "cycleway",
            "steps", "步行／摩托车通道", "步行道", "人行道", "步行街", "自行车道", "台阶路").contains(cls);
    }

}
