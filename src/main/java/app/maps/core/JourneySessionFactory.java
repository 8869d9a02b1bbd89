package app.maps.core;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the map service URLs: {base}/v1/{path}?{name}={value}. The query string is open, so
 * callers append further parameters with '&'.
 */
public final class JourneySessionFactory {
    private JourneySessionFactory() {
    }

    /**
     * The token endpoint: {base}/v1/tokens?key={apiKey}.
     */
    public static String buildUrl(String base, String path, String apiKey) {
        return build(base, path, "key", apiKey);
    }

    /**
     * A service endpoint: {base}/v1/{endpoint}?dataset={datasetId}.
     */
    public static String buildServiceUrl(String base, String endpoint, String datasetId) {
        return build(base, endpoint, "dataset", datasetId);
    }

    private static String build(String base, String path, String name, String value) {
        try {
            return base.replaceAll("/+$", "") + "/v1/" + path + "?" + name + "="
                    + URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
