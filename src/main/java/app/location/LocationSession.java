/*
 * Tracks reverse-geocoding state for one dispatcher: the last fix with an address, when it was
 * cached, whether a lookup is running, and a retry backoff deadline. timeoutMs serves as the
 * current lookup token, which LookupCallback compares before applying a result. reuseNearby tags a
 * new fix with a cached address when one is recent and close, and marks it "pending" otherwise.
 */
package app.location;

import app.geocode.GeocodingClient;
import app.input.CallbackDispatcher;

import android.os.SystemClock;

public final class LocationSession {
    /**
     * Earliest elapsed-realtime moment for the next lookup; LookupCallback only ever pushes it
     * later.
     */
    public long expiresAtMs;
    public final CallbackDispatcher listener;
    public LocationFix lastFix;
    public long lastFixTimeMs;
    public GeocodingClient source;
    /**
     * Token of the current lookup; results carrying any other token are ignored.
     */
    public long timeoutMs;
    public boolean busy;

    public LocationSession(CallbackDispatcher dispatcher) {
        this.listener = dispatcher;
    }

    public final LocationFix reuseNearby(LocationFix fix) {
        // Reuse the cached lookup while it is under a minute old and within 30 m
        if (!(this.lastFix == null || SystemClock.elapsedRealtime() - this.lastFixTimeMs > 60000)) {
            LocationFix previous = this.lastFix;
            double latDiff = fix.latitude - previous.latitude;
            double lonDiff = fix.longitude - previous.longitude;
            double halfLatSin = Math.sin(Math.toRadians(latDiff) / 2.0);
            double pow = Math.pow(halfLatSin, 2.0);
            // Haversine distance in metres; 1.2742E7 is twice a 6371 km Earth radius, and min(1,
            // …) keeps asin defined under rounding.
            double distance = 1.2742E7d * Math.asin(Math.sqrt(Math.min(1.0d, pow + ((Math.cos(Math.toRadians(fix.latitude)) * Math.cos(Math.toRadians(this.lastFix.latitude))) * Math.pow(Math.sin(Math.toRadians(lonDiff) / 2.0), 2.0)))));
            if (distance <= 30) {
                LocationFix cached = this.lastFix;
                return fix.withSource(cached.source, cached.state);
            }
        }
        // With no recent nearby cache the fix carries no address and state "pending".
        return fix.withSource(null, "pending");
    }
}
