package app.geocode;

import app.maps.core.ResultCallback;
import app.maps.core.ServiceException;

/**
 * kind 0 hands a ReverseGeocodeResult to onAddressResult, any other kind a GeocodeResponse to
 * onCoordinatesFound.
 */
public final class GeocodingCallback implements ResultCallback {
    public final GeocodingClient owner;
    public final int kind;

    public GeocodingCallback(GeocodingClient owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onResult(Object result, ServiceException error) {
        // The listener is read when the result arrives, so after destroy() it is dropped.
        GeocodeListener listener = owner.listener;
        if (listener == null) return;
        int code = error == null ? 1000 : error.statusCode;
        if (kind == 0) {
            listener.onAddressResult((ReverseGeocodeResult) result, code);
        } else {
            listener.onCoordinatesFound((GeocodeResponse) result, code);
        }
    }
}
