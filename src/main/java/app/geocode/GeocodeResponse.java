package app.geocode;

import java.util.Collections;
import java.util.List;

/**
 * The forward geocoding matches, in the server's order.
 */
public final class GeocodeResponse {
    public final List<GeocodeEntry> results;

    public GeocodeResponse(List<GeocodeEntry> results) {
        this.results = Collections.unmodifiableList(results);
    }
}
