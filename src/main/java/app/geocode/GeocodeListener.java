package app.geocode;

/**
 * Geocoding results; code 1000 is success, any other value the failed call's status code.
 */
public interface GeocodeListener {
    void onAddressResult(ReverseGeocodeResult result, int code);

    void onCoordinatesFound(GeocodeResponse result, int code);
}
