package app.geocode;

import cn.zalleno.mapsdk.internal.GuidanceCodec;

/**
 * The reverse geocoding answer for query: regeocode holds the formatted address (data), the
 * address components, POIs, roads, the matched flag (active) and areas.
 */
public final class ReverseGeocodeResult {
    public final LocationQuery query;
    public final GuidanceCodec regeocode;

    public ReverseGeocodeResult(LocationQuery query, GuidanceCodec regeocode) {
        this.query = query;
        this.regeocode = regeocode;
    }
}
