/*
 * Bundles the dataset, bounds, version, JSON, filters and styles for one request.
 */
package app.map3;

import java.util.Map;

import org.json.JSONObject;

public final class RequestSpec {
    public final String datasetId;
    public final double[] bounds;
    public final long version;
    public final JSONObject json;
    public final Map filters;
    public final Map styles;
    public final boolean hasFilters;

    public RequestSpec(
        String datasetId,
        double[] bounds,
        long version,
        JSONObject json,
        Map filters,
        Map styles
    ) {
        this.datasetId = datasetId;
        this.bounds = bounds;
        this.version = version;
        this.json = json;
        this.filters = filters;
        this.styles = styles;
        // filters must not be null; hasFilters is fixed when the spec is built.
        hasFilters = !filters.isEmpty();
    }
}
