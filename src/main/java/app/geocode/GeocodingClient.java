/*
 * Keeps the listener that GeocodingCallback reads on each result, which destroy clears, and parses
 * a JSON location array into a range-checked point.
 */
package app.geocode;

import app.geo2.LatLng2;
import app.maps.core.BaseRequest;
import app.maps.core.MapServiceClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forward (geocode/geo) and reverse (geocode/regeo) geocoding; results reach the listener through
 * GeocodingCallback.
 */
public final class GeocodingClient extends BaseRequest {
    /**
     * Null means GeocodingCallback drops every result.
     */
    public GeocodeListener listener;

    public GeocodingClient(MapServiceClient client) {
        super(client);
    }

    @Override
    public void destroy() {
        // Cleared before the base teardown, so a result that arrives later finds no listener.
        listener = null;
        super.destroy();
    }

    /**
     * Reads "location" as a [longitude, latitude] array.
     */
    public static LatLng2 parseLocation(JSONObject json) throws JSONException {
        JSONArray location = json.getJSONArray("location");
        // Longitude is index 0 and latitude index 1, so [116.4, 39.9] gives lat 39.9 and lng
        // 116.4, while [200, 10] throws because 200 > 180.
        double lat = location.getDouble(1), lng = location.getDouble(0);
        if (Double.isNaN(lat) || Double.isInfinite(lat) || Double.isNaN(lng) || Double.isInfinite(lng)
                || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            throw new IllegalArgumentException("Invalid WGS84 coordinate");
        }
        return new LatLng2(lat, lng);
    }
}
