package cn.zalleno.mapsdk.internal;

import app.storage.NavInstructions;
import static org.maplibre.android.style.expressions.Expression.eq;
import static org.maplibre.android.style.expressions.Expression.get;
import static org.maplibre.android.style.expressions.Expression.literal;
import static org.maplibre.android.style.layers.PropertyFactory.fillColor;
import static org.maplibre.android.style.layers.PropertyFactory.fillOpacity;
import static org.maplibre.android.style.layers.PropertyFactory.lineCap;
import static org.maplibre.android.style.layers.PropertyFactory.lineColor;
import static org.maplibre.android.style.layers.PropertyFactory.lineJoin;
import static org.maplibre.android.style.layers.PropertyFactory.lineWidth;
import static org.maplibre.android.style.layers.PropertyFactory.rasterBrightnessMax;
import static org.maplibre.android.style.layers.PropertyFactory.rasterBrightnessMin;
import static org.maplibre.android.style.layers.PropertyFactory.visibility;

import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.Property;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.TileSet;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Point;
import app.navigation2.RouteMath;

// Overview tile manifest: validated, cached on disk by URL hash, and turned into town features.
public final class OverviewManifest {
    /**
     * Limit enforced by readAllBytes on both cached and downloaded bodies.
     */
    private static final int MAX_MANIFEST_BYTES = 512 * 1024;
    /**
     * Upper bound on the towns array, checked before any town is parsed.
     */
    private static final int MAX_TOWNS = 512;
    /**
     * Zoom from which every town shows; it is also the default minZoom and the highest one
     * allowed.
     */
    private static final int ACTIVE_TOWN_ZOOM = 8;
    /**
     * Web Mercator latitude limit for bounds; it keeps the tile y formula below finite.
     */
    private static final double MAX_PROJECTED_LATITUDE = 85.0;

    public final String terrainCredit, sourceUrl;
    public final float[] bounds;
    public final int minZoom;
    public final FeatureCollection towns;
    /**
     * Maps each town's image id to its MarkerIconSupplier, in town order.
     */
    public final Map townsByImage;
    public final BitmapCache tileCache = new BitmapCache(2 * 1024 * 1024);

    public OverviewManifest(String sourceUrl, String terrainCredit, float[] bounds, int minZoom,
            FeatureCollection towns, LinkedHashMap townsByImage) {
        this.sourceUrl = sourceUrl;
        this.terrainCredit = terrainCredit;
        this.bounds = bounds;
        this.minZoom = minZoom;
        this.towns = towns;
        this.townsByImage = townsByImage;
    }

    public static OverviewManifest load(String url, String language, float density, File cacheDir)
            throws IOException, NoSuchAlgorithmException, JSONException {
        var parsedUrl = URI.create(url);
        var localHttp = "http".equals(parsedUrl.getScheme()) && "127.0.0.1".equals(parsedUrl.getHost());
        if (!(localHttp || "https".equals(parsedUrl.getScheme())) || parsedUrl.getHost() == null
                || parsedUrl.getUserInfo() != null || parsedUrl.getQuery() != null
                || parsedUrl.getFragment() != null || !parsedUrl.normalize().equals(parsedUrl)
                || !parsedUrl.getPath().matches("/(?:[a-zA-Z0-9._-]+/)*[a-zA-Z0-9][a-zA-Z0-9._-]*"))
            throw new IOException("Overview tiles require a versioned HTTPS path");
        // The cache file name is the URL's SHA-256 in URL-safe Base64 without line wraps, so it
        // needs no escaping on disk.
        var digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
        var cache = new AtomicFile(new File(new File(cacheDir, "shan-overview"),
                Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP)));
        // A cached body is parsed again with the current language and density, so cached towns
        // follow those arguments.
        try (var input = cache.openRead()) {
            return parseManifest(url, language, density, readAllBytes(input));
        } catch (IOException | JSONException ignored) {
            // A missing or rejected cache falls through to a fresh fetch below.
        }

        var connection = (HttpURLConnection) parsedUrl.resolve(parsedUrl.getPath() + "/manifest.json")
                .toURL().openConnection();
        // Redirects are not followed, so a 3xx reply fails the HTTP_OK check below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(5_000);
        byte[] body;
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Overview manifest unavailable");
            try (var input = connection.getInputStream()) {
                body = readAllBytes(input);
            }
        } finally {
            // disconnect runs even when the status check or the read throws.
            connection.disconnect();
        }
        // Parsing comes before caching, so a body that fails validation is never written to disk.
        var result = parseManifest(url, language, density, body);
        try {
            // A failure in startWrite itself is swallowed by the outer catch; the parsed result is
            // returned either way.
            var output = cache.startWrite();
            try {
                output.write(body);
                cache.finishWrite(output);
            } catch (IOException cacheWriteFailure) {
                // The validated manifest can still be used for this session if persistence is unavailable.
                cache.failWrite(output);
            }
        } catch (IOException ignored) {
        }
        return result;
    }

    public static OverviewManifest parseManifest(String url, String language, float density, byte[] body)
            throws IOException, JSONException {
        var json = new JSONObject(new String(body, StandardCharsets.UTF_8));
        // The URL must end with /{version}, which ties each cache entry to its content; version v3
        // requires a URL ending in /v3.
        if (json.getInt("schema") != 1 || !url.endsWith("/" + json.getString("version")))
            throw new IOException("Overview manifest version mismatch");
        var coordinates = json.getJSONArray("bounds");
        // Order is [west, south, east, north], as the checks below use it.
        var bounds = new float[]{(float) coordinates.getDouble(0), (float) coordinates.getDouble(1),
                (float) coordinates.getDouble(2), (float) coordinates.getDouble(3)};
        // The negated conjunction also rejects NaN, because every comparison with NaN is false.
        if (!(bounds[0] >= -180 && bounds[2] <= 180 && bounds[1] >= -MAX_PROJECTED_LATITUDE
                && bounds[3] <= MAX_PROJECTED_LATITUDE && bounds[0] < bounds[2] && bounds[1] < bounds[3]))
            throw new IOException("Invalid overview bounds");
        // A missing minZoom defaults to 8, which skips the per-tile thinning below.
        var minZoom = json.optInt("minZoom", ACTIVE_TOWN_ZOOM);
        if (minZoom < 0 || minZoom > ACTIVE_TOWN_ZOOM)
            throw new IOException("Invalid overview minimum zoom");
        var townArray = json.getJSONArray("towns");
        if (townArray.length() > MAX_TOWNS) throw new IOException("Too many overview towns");
        var features = new ArrayList<Feature>();
        var images = new LinkedHashMap<String, MarkerIconSupplier>();
        for (var i = 0; i < townArray.length(); i++) {
            var town = townArray.getJSONObject(i);
            // Town names fall back from the preferred language to the generic name, then the other languages.
            var preferredLanguage = NavInstructions.resolveLanguage(language);
            // Any resolved language other than my-MM or en-US uses the zh-first order.
            var languageFields = "my-MM".equals(preferredLanguage)
                    ? new String[]{"my", "name", "en", "zh"}
                    : "en-US".equals(preferredLanguage)
                    ? new String[]{"en", "name", "my", "zh"}
                    : new String[]{"zh", "name", "en", "my"};
            var name = "";
            for (var field : languageFields) {
                name = town.optString(field).trim();
                if (!name.isEmpty()) break;
            }
            // A town with no non-blank name in all four fields is skipped, but image ids are still
            // built from the original array index i.
            if (name.isEmpty()) continue;
            var longitude = town.getDouble("lon");
            var latitude = town.getDouble("lat");
            // Towns up to 0.001 degrees outside the bounds are kept; NaN coordinates fail every
            // comparison and are dropped.
            if (!(longitude >= bounds[0] - 0.001 && longitude <= bounds[2] + 0.001
                    && latitude >= bounds[1] - 0.001 && latitude <= bounds[3] + 0.001)) continue;
            var primary = town.optBoolean("city");
            var image = RouteMath.appendInt(i, "shan-town-");
            var point = Feature.fromGeometry(Point.fromLngLat(longitude, latitude));
            point.addStringProperty("image", image);
            // Priority 0 for cities and 1 for other towns drives the sort below.
            point.addNumberProperty("priority", primary ? 0 : 1);
            features.add(point);
            images.put(image, new MarkerIconSupplier(name, density, primary));
        }
        // Cities sort first. Each town gets the lowest zoom at which it is the first feature in its tile;
        // the rest appear from zoom 8.
        if (minZoom < 5) {
            // List.sort is stable, so towns of equal priority keep manifest order and the earliest
            // city in a cell claims it; with minZoom 5 or more no town gets fromZoom at all.
            features.sort(Comparator.comparingInt(town -> town.getNumberProperty("priority").intValue()));
            for (var z = minZoom; z < ACTIVE_TOWN_ZOOM; z++) {
                // size is 2^(z+3) cells per axis; at z = 2 that is 32.
                var size = 1 << (z + 3);
                var seen = new HashSet<Long>();
                for (var town : features) {
                    var point = (Point) town.geometry();
                    var latitudeRadians = Math.toRadians(point.latitude());
                    var sine = Math.sin(latitudeRadians);
                    // Standard Web Mercator cell indices: longitude 97.0 at size 32 gives x =
                    // floor(32 × 277 / 360) = floor(24.62) = 24.
                    var x = (int) Math.floor(size * ((point.longitude() + 180.0) / 360.0));
                    var y = (int) Math.floor(size * (0.5 - Math.log((1 + sine) / (1 - sine)) / (4 * Math.PI)));
                    // x and y are packed into one long key. seen.add runs first, so a town that
                    // already has fromZoom from a lower zoom keeps it but still occupies its cell
                    // at this zoom.
                    if (seen.add(((long) x << 32) | (y & 0xffffffffL)) && !town.hasProperty("fromZoom"))
                        town.addNumberProperty("fromZoom", z);
                }
            }
            // Towns that were never first in their cell below zoom 8 get fromZoom 8.
            for (var town : features)
                if (!town.hasProperty("fromZoom")) town.addNumberProperty("fromZoom", ACTIVE_TOWN_ZOOM);
        }
        return new OverviewManifest(url, json.getString("terrainCredit"), bounds, minZoom,
                FeatureCollection.fromFeatures(features), images);
    }

    /**
     * Reads in 8 KiB chunks and throws as soon as the total would pass 512 KiB, before that chunk
     * is buffered.
     */
    public static byte[] readAllBytes(InputStream input) throws IOException {
        var output = new ByteArrayOutputStream();
        var buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > MAX_MANIFEST_BYTES)
                throw new IOException("Overview manifest too large");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    // Adds the host road source and layers on first use (only when enabled), then updates their
    // visibility and colours.
    public static void updateRoadLayers(Style style, String resourcePrefix, boolean trustedSourceActive, boolean dark) {
        // createSource is computed once, so layers are built only in the same call that adds the
        // source.
        var createSource = style.getSource("host-overview-roads") == null;
        if (createSource && !trustedSourceActive) return;
        // The GeoJSON is read from the app asset path given by resourcePrefix.
        if (createSource) style.addSource(new GeoJsonSource("host-overview-roads",
                URI.create("asset://" + resourcePrefix)));
        // Four layers are handled: primary and secondary, each as a casing and a fill. Each one is
        // inserted directly below road-casing, so later ones sit above earlier ones and the
        // casings added first end up beneath the fills.
        for (var casing : new boolean[]{true, false}) {
            for (var secondary : new boolean[]{true, false}) {
                var layerId = (secondary ? "host-road-secondary" : "host-road-primary") + (casing ? "-casing" : "");
                if (createSource) {
                    var layer = new LineLayer(layerId, "host-overview-roads")
                            .withFilter(eq(get("secondary"), literal(secondary)));
                    // Secondary roads appear from zoom 11 and primary roads from zoom 8; both stop
                    // at 14.
                    layer.setMinZoom(secondary ? 11f : 8f);
                    layer.setMaxZoom(14f);
                    layer.setProperties(
                            lineWidth((secondary ? 1.15f : 1.7f) + (casing ? 0.6f : 0f)),
                            lineJoin(Property.LINE_JOIN_ROUND),
                            lineCap(Property.LINE_CAP_ROUND));
                    // Host roads sit below the style's own road casings.
                    style.addLayerBelow(layer, "road-casing");
                }
                // The layer is looked up on every call so existing layers get new visibility and
                // colours; a missing layer is skipped.
                var layer = style.getLayer(layerId);
                if (layer == null) continue;
                layer.setProperties(visibility(trustedSourceActive ? Property.VISIBLE : Property.NONE),
                        lineColor(casing ? dark ? "#52606c" : "#ccd4da"
                                : dark ? secondary ? "#75838f" : "#75838f"
                                : secondary ? "#fffbed" : "#fff5d9"));
            }
        }
    }

    // Builds a TileJSON source descriptor for {sourceUrl}/{layer}/{z}/{x}/{y}.{format}.
    public static TileSet createTileSet(String sourceUrl, float[] bounds, String layer, String format,
                                  float minZoom, float maxZoom) {
        var tileSet = new TileSet("2.2.0", sourceUrl + "/" + layer + "/{z}/{x}/{y}." + format);
        tileSet.setBounds(bounds);
        tileSet.setMinZoom(minZoom);
        tileSet.setMaxZoom(maxZoom);
        return tileSet;
    }

    /**
     * Layers added this way start at the manifest's minZoom and are placed below beforeId.
     */
    public final void addOverviewLayer(Style style, org.maplibre.android.style.layers.Layer layer, String beforeId, float maxZoom) {
        layer.setMinZoom(minZoom);
        layer.setMaxZoom(maxZoom);
        style.addLayerBelow(layer, beforeId);
    }

    public static void applyColorScheme(Style style, boolean dark) {
        // Once the natural source exists, all four overview layers are expected to exist, since
        // they are used without a null check.
        if (style == null || style.getSource("shan-overview-natural") == null) return;
        style.getLayer("shan-overview-green").setProperties(fillColor(dark ? "#274339" : "#d1e5cf"),
                fillOpacity(0.85f));
        style.getLayer("shan-overview-water").setProperties(fillColor(dark ? "#315d74" : "#b4dce9"));
        style.getLayer("shan-overview-channel").setProperties(lineColor(dark ? "#447d99" : "#8dc9df"));
        style.getLayer("shan-overview-relief").setProperties(
                rasterBrightnessMin(dark ? 0f : 0.18f), rasterBrightnessMax(dark ? 0.26f : 0.82f));
    }
}
