package app.geocode;

import app.geo2.LatLng2;

/**
 * One forward geocoding match: its formatted address and location.
 */
public final class GeocodeEntry {
    public final String name;
    public final LatLng2 location;

    public GeocodeEntry(String name, LatLng2 location) {
        this.name = name;
        this.location = location;
    }
}
