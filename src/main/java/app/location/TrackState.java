/*
 * Holds up to four fixes, two indices and a label for a tracked path, plus a haversine distance
 * helper.
 */
package app.location;

public final class TrackState {

    public LocationFix firstFix;

    public LocationFix secondFix;

    public LocationFix thirdFix;

    public LocationFix fourthFix;


    public int firstIndex;


    public int secondIndex;


    public String label;

    /**
     * Great-circle distance in metres on a 6371 km sphere, clamped so asin stays defined; for
     * example 0.001° of latitude apart at one longitude gives about 111 m.
     */
    public static double distanceMeters(LocationFix fromFix, LocationFix toFix) {
        double fromLat = fromFix.latitude;
        double toLat = toFix.latitude;
        double latDiff = Math.toRadians(toLat - fromLat);
        double lonDiff = Math.toRadians(toFix.longitude - fromFix.longitude);
        double haversineA = Math.sin(latDiff / 2.0);
        double haversineLat = Math.pow(haversineA, 2.0);
        double cosFrom = Math.cos(Math.toRadians(fromLat));
        double avgLat = Math.cos(Math.toRadians(toLat)) * cosFrom;
        double haversineLon = Math.sin(lonDiff / 2.0);
        double haversineValue = Math.min(1.0, haversineLat + (avgLat * Math.pow(haversineLon, 2.0)));

        return (1 * 1.0) * 2.0 * 6371000.0 * Math.asin(Math.sqrt(haversineValue));
    }
}
