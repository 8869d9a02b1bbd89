/*
 * Receives the reverse-geocoding result for one lookup, identified by a token, and applies it to
 * the owning LocationSession and PoiRequest. A result whose token no longer matches the session's
 * timeoutMs is dropped. On failure it pushes the session's retry deadline later and hands the
 * request an "error" fix. On success it caches the annotated fix for reuseNearby.
 * Forward-geocoding results are ignored.
 */
package app.location;

import app.geocode.GeocodeListener;
import app.geocode.GeocodeResponse;
import app.geocode.ReverseGeocodeResult;
import app.maps.core.ServiceException;
import app.navigation2.PoiRequest;

import android.os.SystemClock;

public final class LookupCallback implements GeocodeListener {

    public final LocationFix fix;
    public final PoiRequest request;

    public final LocationSession session;

    /**
     * Lookup token compared with LocationSession.timeoutMs to detect stale results.
     */
    public final long token;

    public LookupCallback(LocationSession session, long token, LocationFix fix, PoiRequest poiRequest) {
        this.session = session;
        this.token = token;
        this.fix = fix;
        this.request = poiRequest;
    }

    @Override
    public final void onCoordinatesFound(GeocodeResponse response, int code) {
    }

    @Override
    public final void onAddressResult(ReverseGeocodeResult geocodeResult, int code) {
        LocationFix copy;
        LocationSession owner = this.session;
        long token = this.token;
        LocationFix fix = this.fix;
        PoiRequest request = this.request;
        // A stale result leaves busy and the cache untouched.
        if (token == owner.timeoutMs) {
            owner.busy = false;
            // 1000 is the success code; any other code, or a null result, is a failure.
            if (code != 1000 || geocodeResult == null) {
                ServiceException service = owner.source.lastError;
                if (service == null) {
                    // Used when the geocoding source recorded no error of its own.
                    service = new ServiceException(2005, "ADDRESS_ERROR", "Address lookup failed", "");
                }
                long retryAfterMillis = service.retryAfterMillis;
                if (retryAfterMillis >= 0) {
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    // Adds the retry delay to now, saturating at Long.MAX_VALUE, and never
                    // shortens an existing deadline; for example now 10_000, retry 5_000 and
                    // existing 20_000 keeps 20_000.
                    owner.expiresAtMs = Math.max(owner.expiresAtMs, retryAfterMillis <= Long.MAX_VALUE - elapsedRealtime ? elapsedRealtime + retryAfterMillis : Long.MAX_VALUE);
                }
                copy = fix.withSource(null, "error");
            } else {
                // Only successful lookups are cached; the state is "complete" when
                // regeocode.active is set and "no_data" otherwise.
                copy = fix.withSource(geocodeResult.regeocode, geocodeResult.regeocode.active ? "complete" : "no_data");
                owner.lastFix = copy;
                owner.lastFixTimeMs = SystemClock.elapsedRealtime();
            }
            // The request gets a fix on both success and failure.
            request.applyResult(copy);
        }
    }
}
