/*
 * Caches and plans offline navigation data for a route, with the role chosen by kind and the
 * untyped public fields reused per role. For the graph cache (any kind other than 0, 1 and 3),
 * construction picks the graph cells, download fetches and validates them, loadGraph reads a cell
 * from the shared directory or copies it there from the route directory, and buildRoutingGraph
 * merges every cell. For the corridor cache (kind 3), download fills the route directory through
 * fetchArea, and loadTile, loadBoundsJson and collectRoads read it back through readCachedJson.
 * For kind 1, the constructor precomputes cumulative distances, straightNoticeDistances derives
 * straight-ahead notice points, and isClearAhead and findNearbyDistance test progress against
 * them. Cached files are read and written through RouteCache's encrypted helpers, and every size,
 * age and version limit is checked on both the write and read sides.
 */
package offline;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AtomicFile;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.navigation4.CacheDirFilter;
import app.navigation4.GridCell;
import app.navigation4.GridDistanceFunction;
import app.navigation4.JsonRequester;
import app.navigation4.RouteCache;
import app.navigation4.SizeListener;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoad;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;
import cn.zalleno.mapsdk.internal.FileModifiedTimeFunction;
import cn.zalleno.mapsdk.internal.GeoMath;
import cn.zalleno.mapsdk.internal.GraphEdge;
import cn.zalleno.mapsdk.internal.GuidanceCodec;
import cn.zalleno.mapsdk.internal.MapRouteUtils;
import cn.zalleno.mapsdk.internal.RouteComplexity;
import cn.zalleno.mapsdk.internal.TurnRecord;

import app.navigation2.RequestHandler;
import app.navigation2.RouteMath;

import app.navigation.NavigationHelper;

import app.maps.core.GeoCoordSystem;
import app.maps.core.MapServiceClient;
import app.maps.core.ServiceException;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays one of several roles selected by {@link #kind}: 0 a floating text window,
 * 1 straight-ahead notice planning along a route, 2 the offline routing-graph cache
 * and 3 the map cache along a route corridor.
 */
public final class OfflineRouteCache {
    /**
     * Holds the cumulative distance array for kind 1, the dataset version string for the graph
     * role, the dataset id for kind 3 and a Rect for kind 0.
     */
    public final Object datasetVersion;
    /**
     * Holds the sorted step list for kind 1, the routing revision string for the graph role and
     * the version string for kind 3; readCachedJson compares it with a page's datasetVersion.
     */
    public final Serializable routingRevision;
    public Object context;
    /**
     * Holds the shared tile directory for the graph role, the trimmed server URL for kind 3,
     * window parameters for kind 0 and, for kind 1, the set of already announced distances keyed
     * in decimetres.
     */
    public final Object cacheDir;
    public final Object rootDir;
    /**
     * Holds the route-specific directory for the graph role and kind 3, the TextView for kind 0
     * and the ascending notice distances for kind 1; it starts empty in the kind 1 constructor.
     */
    public Object distances;
    /**
     * Holds int[] cells for the graph role and GridCell tiles for kind 3, so every method that
     * casts this field only suits one of those roles.
     */
    public final Object tiles;
    public final int kind;

    /**
     * Prepares straight-ahead notice planning (kind 1); cumulative distances start at 0 and each
     * entry adds the haversine length of the segment that ends at that point, so for three points
     * 100 m and 50 m apart the array is {0, 100, 150}.
     */
    public OfflineRouteCache(ArrayList<ZallenoLatLng> points, ArrayList<ZallenoRouteStep> steps) {
        kind = 1;
        distances = Collections.emptyList();
        cacheDir = new HashSet<>();
        tiles = new HashSet<>();
        rootDir = new ArrayList<>(points);
        datasetVersion = new double[points.size()];
        for (int i = 1; i < ((double[]) datasetVersion).length; i++)
            ((double[]) datasetVersion)[i] = ((double[]) datasetVersion)[i - 1] + GeoMath.haversineDistance(points.get(i - 1), points.get(i));
        // The route length passed on is the last cumulative distance, or 0 when there are no
        // points.
        context = RouteComplexity.fromRoute(new ZallenoRoute(points, steps, ((double[]) datasetVersion).length == 0 ? 0 : ((double[]) datasetVersion)[((double[]) datasetVersion).length - 1], 0), true);
        // Steps are copied and sorted by geometry index so that later scans meet them in route
        // order.
        routingRevision = new ArrayList<>(steps);
        ((List<ZallenoRouteStep>) routingRevision).sort(Comparator.comparingInt(ZallenoRouteStep::getGeometryIndex));
    }

    /**
     * Builds either a corridor cache (kind 3) or a graph cache (any other kind); both derive their
     * directory names from SHA-256 hex strings, which are the 64-character names the clear methods
     * recognise.
     */
    public OfflineRouteCache(Context context, String serverUrl, String datasetId, String version, ZallenoRoute route, int kind)
            throws NoSuchAlgorithmException {
        this.kind = kind;
        switch (kind) {
            case 3: {
                this.context = context;
                // Trailing slashes are stripped, so server URLs with and without a final slash map
                // to the same cache and match the stored cacheServer.
                String server = serverUrl.replaceAll("/+$", "");
                cacheDir = server;
                datasetVersion = datasetId;
                routingRevision = Objects.requireNonNull(version);
                tiles = corridorTiles(route);
                File directory = new File(context.getFilesDir(), "route-corridors");
                rootDir = directory;
                // The route directory name hashes server, dataset, version and simplified
                // geometry, so a route with only redundant collinear points added gets the same
                // directory.
                distances = new File(directory, sha256OfString(server + "\n" + datasetId + "\n" + version + "\n" + hashGeometry(route)));
                return;
            }
            // Samples each segment about every kilometre and collects every 0.025-degree cell
            // within a fixed half-window around each sample, widening the longitude window as the
            // cosine of latitude shrinks (floored at 0.08).
            default: {
                this.context = context;
                datasetVersion = version;
                routingRevision = route.getRoutingRevision();
                // LinkedHashMap keyed by "x_y" drops repeated cells while keeping the order in
                // which the route first reaches them.
                LinkedHashMap<String, int[]> touched = new LinkedHashMap<>();
                List<ZallenoLatLng> geometry = route.getGeometry();
                for (int i = 1; i < geometry.size(); i++) {
                    ZallenoLatLng a = geometry.get(i - 1), b = geometry.get(i);
                    // For example, a 2,500 m segment gives ceil(2.5) = 3 samples, so the positions
                    // at s = 0, 1, 2, 3 are all visited, including both ends.
                    int samples = Math.max(1, (int) Math.ceil(GeoMath.haversineDistance(a, b) / 1_000));
                    // A sample count over 10,000 means a single segment longer than about 10,000
                    // km, which is rejected.
                    if (samples > 10_000)
                        throw new IllegalArgumentException("线路过长，请分段准备离线导航");
                    for (int s = 0; s <= samples; s++) {
                        double lat = a.getLatitude() + (b.getLatitude() - a.getLatitude()) * s / samples;
                        double lon = a.getLongitude() + (b.getLongitude() - a.getLongitude()) * s / samples;
                        double halfLon = 0.049462655694950314
                                / Math.max(0.08, Math.cos(Math.toRadians(lat)));
                        double halfLat = 0.049462655694950314;
                        double graphCellSize = 0.025;
                        // At latitude 39.9 the row range is floor(39.8505 / 0.025) = 1594 to
                        // floor(39.9495 / 0.025) = 1597, so each sample touches four rows.
                        for (int graphX = (int) Math.floor((lon - halfLon) / graphCellSize);
                             graphX <= Math.floor((lon + halfLon) / graphCellSize); graphX++)
                            for (int graphY = (int) Math.floor((lat - halfLat) / graphCellSize);
                                 graphY <= Math.floor((lat + halfLat) / graphCellSize); graphY++) {
                                // Cells outside x in [-7200, 7200) and y in [-3400, 3400) lie
                                // beyond ±180 degrees longitude or ±85 degrees latitude at 0.025
                                // degrees per cell, and are rejected instead of skipped.
                                if (graphX < -7_200 || graphX >= 7_200 || graphY < -3_400 || graphY >= 3_400)
                                    throw new IllegalArgumentException("离线区域超出覆盖范围");
                                touched.put(graphX + "_" + graphY, new int[]{graphX, graphY});
                                // More than 2,048 distinct cells aborts construction so one route
                                // cannot ask for an unbounded download.
                                if (touched.size() > 2_048)
                                    throw new IllegalArgumentException("线路过长，请分段准备离线导航");
                            }
                    }
                }
                tiles = new ArrayList<>(touched.values());
                File baseDirectory = new File(context.getFilesDir(), "offline-routing-graphs");
                rootDir = baseDirectory;
                // The routing revision only joins the scope when non-empty, and the fixed profile
                // string also appears in validateGraphEntry, so changing it in one place makes
                // every cached graph fail validation.
                String versionScope = version + (((String) routingRevision).isEmpty() ? "" : "\n" + routingRevision);
                String revisionScope = serverUrl.replaceAll("/+$", "") + "\n" + datasetId + "\n" + versionScope + "\ncar-turns-service04-track02-foot-v1\n";
                // Route-specific directory: scope plus geometry hash, read by loadGraph as the
                // fallback location.
                distances = new File(baseDirectory, sha256OfBytes((revisionScope + hashGeometry(route)).getBytes(StandardCharsets.UTF_8)));
                // Shared directory: scope plus a fixed suffix, with no geometry, so different
                // routes under the same server, dataset, version and revision reuse the same cell
                // files.
                cacheDir = new File(baseDirectory, sha256OfBytes((revisionScope + "shared-tiles").getBytes(StandardCharsets.UTF_8)));
                return;
            }
        }
    }

    /**
     * Prepares the floating text window (kind 0): the view is inflated once, and the layout
     * parameters make it a translucent, wrap-content sub-panel that takes neither focus nor
     * touches, so input passes to the window beneath.
     */
    public OfflineRouteCache(Context context) {
        kind = 0;
        cacheDir = new WindowManager.LayoutParams();
        datasetVersion = new Rect();
        routingRevision = new int[2];
        tiles = new int[2];
        this.context = context;
        this.rootDir = LayoutInflater.from(context).inflate(2131427355, null);
        this.distances = (TextView) ((View) rootDir).findViewById(2131230830);
        ((WindowManager.LayoutParams) cacheDir).setTitle(OfflineRouteCache.class.getSimpleName());
        ((WindowManager.LayoutParams) cacheDir).packageName = context.getPackageName();
        ((WindowManager.LayoutParams) cacheDir).type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
        ((WindowManager.LayoutParams) cacheDir).width = WindowManager.LayoutParams.WRAP_CONTENT;
        ((WindowManager.LayoutParams) cacheDir).height = WindowManager.LayoutParams.WRAP_CONTENT;
        ((WindowManager.LayoutParams) cacheDir).format = PixelFormat.TRANSLUCENT;
        ((WindowManager.LayoutParams) cacheDir).windowAnimations = 2131558404;
        ((WindowManager.LayoutParams) cacheDir).flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    }

    /**
     * Decides whether a failure may be retried by walking the cause chain; an interrupted thread
     * is never retried.
     */
    public static boolean isRetryable(Throwable throwable) {
        if (Thread.currentThread().isInterrupted()) return false;
        boolean retryable = false;
        // The first ServiceException in the chain decides outright, even after an IOException was
        // seen, so an IOException wrapping a denied-version ServiceException is retryable, while
        // one wrapping any other service error is not.
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            // Retryable service errors are the two version error codes, status 2001, and status
            // 2005 with an HTTP 5xx or 429 response.
            if (current instanceof ServiceException service)
                return "DATASET_VERSION_DENIED".equals(service.errorCode) || "DATASET_VERSION_NOT_FOUND".equals(service.errorCode)
                        || service.statusCode == 2_001 || (service.statusCode == 2_005 && (service.httpStatus >= 500 || service.httpStatus == 429));
            // A cancelled call (CancelToken throws InterruptedIOException) is never retried; a
            // socket timeout, also an InterruptedIOException, stays a network error.
            if (current instanceof InterruptedIOException && !(current instanceof SocketTimeoutException)) return false;
            // A plain IOException only marks the chain as retryable; scanning continues in case a
            // deeper cause overrides it.
            if (current instanceof IOException) retryable = true;
        }
        return retryable;
    }

    /**
     * Appends features from page whose key is not yet in seen; the key is the id, plus the points
     * JSON when includePoints is set, so two roads sharing an id but with different geometry are
     * both kept.
     */
    public static void mergeFeatures(JSONArray output, JSONArray page, HashSet<String> seen, boolean includePoints) throws JSONException {
        for (int index = 0; index < page.length(); index++) {
            JSONObject feature = page.getJSONObject(index);
            if (seen.add(feature.get("id") + (includePoints ? feature.getJSONArray("points").toString() : "")))
                output.put(feature);
        }
    }

    /**
     * Deletes cached graph cells, touching only 64-hex-digit directories whose canonical parent is
     * the cache root and cell files named like "12_-3.json" or their .bak/.new companions inside
     * them.
     */
    public static void clearGraphCache(Context context) throws IOException {
        File directory = new File(context.getFilesDir(), "offline-routing-graphs").getCanonicalFile();
        File[] entries = directory.listFiles();
        // A missing or unreadable root yields null from listFiles and nothing is deleted.
        if (entries == null) return;
        for (File entry : entries) {
            // Comparing canonical parents skips entries, such as symbolic links, that resolve
            // outside the cache root.
            if (!entry.getName().matches("[0-9a-f]{64}") || !directory.equals(entry.getCanonicalFile().getParentFile()))
                continue;
            File[] files = entry.listFiles();
            if (files != null)
                for (File file : files)
                    if (file.getName().matches("-?[0-9]+_-?[0-9]+\\.json(?:\\.bak|\\.new)?")
                            && entry.getCanonicalFile().equals(file.getCanonicalFile().getParentFile()))
                        new AtomicFile(file).delete();
            // The directory delete fails without notice when unrecognised files remain in it.
            entry.delete();
        }
    }

    /**
     * Same filtering as clearGraphCache for the corridor cache, but a matching file that cannot be
     * deleted and still exists aborts with an IOException instead of being passed over.
     */
    public static void clearCorridorCache(Context context) throws IOException {
        File directory = new File(context.getFilesDir(), "route-corridors").getCanonicalFile();
        File[] entries = directory.listFiles();
        if (entries == null) return;
        for (File entry : entries) {
            if (!entry.getName().matches("[0-9a-f]{64}") || !directory.equals(entry.getCanonicalFile().getParentFile()))
                continue;
            File[] files = entry.listFiles();
            if (files != null)
                for (File file : files)
                    if (file.getName().matches("-?[0-9]+_-?[0-9]+\\.json(?:\\.bak|\\.new)?")
                            && entry.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())
                            && !file.delete() && file.exists()) throw new IOException("部分缓存仍在使用，请重试");
            entry.delete();
        }
    }

    /** Fetches an area; truncated answers are split into quadrants and merged, up to four levels deep. */
    public static JSONObject fetchArea(JsonRequester source, double[] query, int depth
    ) throws ServiceException, IOException, InterruptedException, JSONException {
        // Checking the interrupt flag before each request, at every recursion level, lets a pause
        // stop a deep split quickly.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("下载已暂停");
        JSONObject page = source.request(query);
        // Only a truncated page is split; anything else is returned as received.
        if (!page.optBoolean("truncated")) return page;
        // Depth counts from 0, so at most four splitting levels happen, up to 4^4 = 256 leaf
        // requests for one area, before a still-truncated answer aborts.
        if (depth >= 4)
            throw new IOException("部分区域数据过密，沿线地图未完整下载");
        // The query is {west, south, east, north}, and the four parts below are its south-west,
        // south-east, north-west and north-east quarters.
        double centreLongitude = (query[0] + query[2]) * .5, centreLatitude = (query[1] + query[3]) * .5;
        JSONObject combined = new JSONObject().put("roads", new JSONArray()).put("pois", new JSONArray()).put("buildings", new JSONArray()).put("datasetVersion", page.getString("datasetVersion")).put("truncated", false);
        HashSet<String> roads = new HashSet<>(), pois = new HashSet<>(), buildings = new HashSet<>();
        double[][] parts = {{query[0], query[1], centreLongitude, centreLatitude}, {centreLongitude, query[1], query[2], centreLatitude},
                {query[0], centreLatitude, centreLongitude, query[3]}, {centreLongitude, centreLatitude, query[2], query[3]}};
        for (double[] part : parts) {
            JSONObject child = fetchArea(source, part, depth + 1);
            // Every quarter must report the same dataset version as the truncated parent, so data
            // from two map versions is never merged.
            if (!page.getString("datasetVersion").equals(child.getString("datasetVersion")))
                throw new IOException("地图版本已变化，请重新规划");
            mergeFeatures(combined.getJSONArray("roads"), child.getJSONArray("roads"), roads, true);
            mergeFeatures(combined.getJSONArray("pois"), child.getJSONArray("pois"), pois, false);
            mergeFeatures(combined.getJSONArray("buildings"), child.getJSONArray("buildings"), buildings, false);
            // Attributions are overwritten on each pass, so the last quarter's list ends up in the
            // result.
            combined.put("attributions", child.optJSONArray("attributions"));
        }
        return combined;
    }

    /** Hashes the route geometry after dropping collinear points that lie between their neighbours. */
    public static String hashGeometry(ZallenoRoute route
    ) throws NoSuchAlgorithmException {
        // A stored point is dropped when the incoming point is collinear with the last two kept
        // points, within a tolerance relative to its distance, and lies at or beyond the last one
        // in the same direction; for (0,0), (0,1), (0,2) the middle point is removed.
        ArrayList<ZallenoLatLng> simplified = new ArrayList<>();
        for (ZallenoLatLng point : route.getGeometry()) {
            while (simplified.size() > 1) {
                ZallenoLatLng first = (ZallenoLatLng) RouteMath.fromEnd(simplified, 2),
                        second = (ZallenoLatLng) RouteMath.fromEnd(simplified, 1);
                double deltaLongitude = second.getLongitude()
                        - first.getLongitude();
                double deltaLatitude = second.getLatitude()
                        - first.getLatitude();
                double pointLongitude = point.getLongitude()
                        - first.getLongitude();
                double pointLatitude = point.getLatitude()
                        - first.getLatitude();
                // Break, keeping the point, if the cross product is too large (a bend), the dot
                // product is negative (a turn back), or the last kept segment is longer than the
                // distance to the new point.
                if (Math.abs(deltaLongitude * pointLatitude - deltaLatitude * pointLongitude)
                        > Math.max(1e-9, Math.hypot(pointLongitude, pointLatitude))
                        * 1e-10
                        || deltaLatitude * pointLatitude + deltaLongitude * pointLongitude < 0
                        || (deltaLatitude * deltaLatitude + deltaLongitude * deltaLongitude)
                        > pointLatitude * pointLatitude + pointLongitude * pointLongitude)
                    break;
                // The loop repeats, so a long straight run collapses to its two end points.
                simplified.remove(simplified.size() - 1);
            }
            simplified.add(point);
        }
        StringBuilder key = new StringBuilder();
        // Coordinates are rounded to 1e-7 degrees before hashing, so tiny floating-point
        // differences do not change the key.
        for (ZallenoLatLng point : simplified)
            key.append(Math.round(point.getLatitude() * 10_000_000)).append(',')
                    .append(Math.round(point.getLongitude() * 10_000_000)).append(';');
        return sha256OfString(key.toString());
    }

    /**
     * Returns the lowercase 64-character hex SHA-256 of the UTF-8 bytes of s.
     */
    public static String sha256OfString(String s
    ) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format(Locale.US, "%02x", b & 255));
        return hex.toString();
    }

    /**
     * Returns the lowercase 64-character hex SHA-256 of the given bytes.
     */
    public static String sha256OfBytes(byte[] bytes
    ) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes))
            hex.append(String.format(Locale.ROOT, "%02x", b & 255));
        return hex.toString();
    }

    /**
     * Sums file lengths recursively; a plain file gives its own length, and a directory that
     * cannot be listed adds 0.
     */
    public static long directorySize(File file) {
        if (!file.isDirectory()) return file.length();
        long total = 0;
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children) total += directorySize(child);
        return total;
    }

    public static long fileTreeSize(File file) {
        if (!file.isDirectory()) return file.length();
        long total = 0;
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children) total += fileTreeSize(child);
        return total;
    }

    /**
     * Samples the route about every 200 m and collects the 0.01-degree GridCells within a fixed
     * half-window of each sample; the longitude half-width is divided by the cosine of latitude,
     * floored at 0.1.
     */
    public static ArrayList<GridCell> corridorTiles(ZallenoRoute
                                                    route
    ) {
        java.util.LinkedHashMap<String, GridCell> tiles = new java.util.LinkedHashMap<>();
        List<ZallenoLatLng> geometry = route.getGeometry();
        for (int index = 1; index < geometry.size(); index++) {
            ZallenoLatLng from = geometry.get(index - 1), to = geometry.get(index);
            int samples = Math.max(1, (int) java.lang.Math.ceil(
                    GeoMath.haversineDistance(from, to) / 200));
            // More than 100,000 samples means a single segment of roughly 20,000 km or more, which
            // is rejected.
            if (samples > 100_000)
                throw new IllegalArgumentException("路线过长");
            for (int sample = 0; sample <= samples; sample++) {
                double lat = RouteMath.latitudeScaledOffset(from, to.getLatitude(), sample / (double) samples, from.getLatitude());
                double lon = RouteMath.longitudeScaledOffset(from, to.getLongitude(), sample / (double) samples, from.getLongitude());
                double halfLon = 0.0019785062277980123 / java.lang.Math.max(.1, java.lang.Math.cos(java.lang.Math.toRadians(lat)));
                for (int x = (int) java.lang.Math.floor((lon - halfLon) / .01); x <= (int) java.lang.Math.floor((lon + halfLon) / .01); x++)
                    for (int y = (int) java.lang.Math.floor((lat - 0.0019785062277980123) / .01); y <= (int) java.lang.Math.floor((lat + 0.0019785062277980123) / .01); y++) {
                        // Unlike the graph grid, out-of-range cells (beyond ±180 degrees longitude
                        // or ±90 degrees latitude at 0.01 degrees per cell) are skipped silently.
                        if (x >= -18_000 && x < 18_000 && y >= -9_000 && y < 9_000) {
                            GridCell tile = new GridCell(x, y);
                            tiles.put(tile.key(), tile);
                            // More than 512 distinct tiles aborts with an IOException telling the
                            // user to split the route.
                            if (tiles.size() > 512)
                                throw new IllegalArgumentException(
                                        "路线沿线地图超过单次下载范围，请分段规划");
                        }
                    }
            }
        }
        return new ArrayList<>(tiles.values());
    }

    /**
     * Checks a graph cache entry and returns its parsed payload; the entry must carry cachedAt,
     * payload and sha256.
     */
    public JSONObject validateGraphEntry(JSONObject entry, int[] coordinate
    ) throws IOException, NoSuchAlgorithmException, JSONException {
        long cachedAt = entry.getLong("cachedAt"), now = System.currentTimeMillis();
        // The entry must be under 7 days (604,800,000 ms) old, and a timestamp in the future is
        // rejected as well.
        if (cachedAt > now || now - cachedAt >= 604_800_000L) throw new IOException("离线路网已过期");
        String payload = entry.getString("payload");
        // The checksum covers the payload string's UTF-8 bytes, so any edit to the payload text
        // fails here.
        if (!sha256OfBytes(payload.getBytes(StandardCharsets.UTF_8)).equals(entry.getString("sha256")))
            throw new IOException("离线路网校验失败");
        JSONObject graph = new JSONObject(payload);
        // The payload must match schema 1, this cache's dataset version and routing revision (a
        // missing revision counts as empty), the fixed profile string and the requested cell
        // coordinates.
        if (graph.getInt("schema") != 1 || !((String) datasetVersion).equals(graph.getString("datasetVersion"))
                || !((String) routingRevision).equals(graph.optString("routingRevision", ""))
                || !"car-turns-service04-track02-foot-v1".equals(graph.getString("profile")) || graph.getInt("x") != coordinate[0]
                || graph.getInt("y") != coordinate[1]) throw new IOException("离线路网版本不匹配");
        return graph;
    }

    /**
     * A step is actionable when it is not a straight-on action, its first clause maps to a
     * guidance code, and it does not contain 到达 (arrive).
     */
    public static boolean isActionableStep(ZallenoRouteStep step
    ) {
        return !GuidanceCodec.isStraightAction(
                step.getInstruction()) && GuidanceCodec.guidanceCode(
                GuidanceCodec.firstClause(
                        step.getInstruction())) != null
                && !step.getInstruction().contains("到达");
    }

    /**
     * Merges cached corridor tiles overlapping the given box; returns null when none of the tried
     * tiles is cached.
     */
    public JSONObject loadBoundsJson(double west, double south, double east, double north
    ) throws JSONException {
        JSONObject result = new JSONObject().put("roads", new JSONArray()).put("pois", new JSONArray()).put("buildings", new JSONArray()).put("attributions", new JSONArray());
        HashSet<String> roads = new HashSet<>(), pois = new HashSet<>(), buildings = new HashSet<>();
        ArrayList<GridCell> overlapping = new ArrayList<>();
        for (GridCell tile : (ArrayList<GridCell>) tiles) {
            double[] bounds = tile.bounds();
            if (bounds[0] <= east && bounds[2] >= west && bounds[1] <= north && bounds[3] >= south)
                overlapping.add(tile);
        }
        // Tiles are tried in order of GridDistanceFunction from the box centre, so the nearest
        // ones are loaded first when the limit cuts in.
        overlapping.sort(Comparator.comparingDouble(new GridDistanceFunction((west + east) * .5, (south + north) * .5)));
        int used = 0;
        boolean loadedAny = false;
        for (GridCell tile : overlapping) {
            // The 48-tile limit counts attempts, so missing tiles also use it up.
            if (used++ >= 48) break;
            JSONObject page = loadTile(tile);
            if (page == null) continue;
            loadedAny = true;
            mergeFeatures(result.getJSONArray("roads"), page.getJSONArray("roads"), roads, true);
            mergeFeatures(result.getJSONArray("pois"), page.getJSONArray("pois"), pois, false);
            mergeFeatures(result.getJSONArray("buildings"), page.getJSONArray("buildings"), buildings, false);
            result.put("attributions", page.optJSONArray("attributions"));
        }
        return loadedAny ? result : null;
    }

    /**
     * Looks in this route's directory first, then in the other corridor snapshot directories
     * accepted by CacheDirFilter, newest first.
     */
    public JSONObject loadTile(GridCell cell
    ) {
        JSONObject cached = readCachedJson(new File((File) distances, cell.key() + ".json"));
        if (cached != null) return cached;
        // Pages from other routes' directories are still filtered by readCachedJson, so only pages
        // with the same server, dataset and version are reused.
        File[] snapshots = ((File) rootDir).listFiles(new CacheDirFilter(this));
        if (snapshots == null) return null;
        Arrays.sort(snapshots, Comparator.comparingLong(new FileModifiedTimeFunction()).reversed());
        for (File snapshot : snapshots) {
            JSONObject page = readCachedJson(new File(snapshot, cell.key() + ".json"));
            if (page != null) return page;
        }
        return null;
    }

    /**
     * Returns true only when nothing in the planned horizon calls for speech: no non-straight or
     * main-road step and no straight notice distance, with enough route left.
     */
    public boolean isClearAhead(double currentDistance, double speed, double ahead, String languageCode
    ) {
        double[] cumulative = ((double[]) datasetVersion);
        // Rejects a route with fewer than two points, non-finite input, speeds below 0.35, and an
        // ahead value outside 0 to 8.
        if (cumulative.length < 2 || !Double.isFinite(currentDistance) || Double.isNaN(currentDistance) || !Double.isFinite(speed) || Double.isNaN(speed) || speed < .35 || !Double.isFinite(ahead) || Double.isNaN(ahead) || ahead < 0 || ahead > 8)
            return false;
        // Horizon is the spoken length of a fixed phrase plus ahead + 0.7 + 30, times speed capped
        // at 3, and at least 60; with a 3 s phrase, ahead 2 and speed 1.4 it is max(60, 35.7 × 1.4
        // = 49.98) = 60, and at speed 5 it is 35.7 × 3 = 107.1.
        double horizon = Math.max(
                60, (GeoMath.spokenDuration("继续沿当前道路步行。", languageCode) + (ahead + 0.7)
                        + 30.0) * Math.min(3, speed));
        // When the end of the route lies within the horizon, the answer is false.
        if (cumulative[cumulative.length - 1] - currentDistance <= horizon)
            return false;
        for (ZallenoRouteStep step : (ArrayList<ZallenoRouteStep>) routingRevision) {
            int geometryIndex = step.getGeometryIndex();
            // Steps on the first or last geometry point are not considered.
            if (geometryIndex <= 0 || geometryIndex >= cumulative.length - 1) continue;
            String instruction = step.getInstruction();
            // Straight steps only count when GeoMath.isMainRoad accepts their instruction.
            if (GuidanceCodec.isStraightAction(instruction) && !GeoMath.isMainRoad(instruction))
                continue;
            double stepDistance = cumulative[geometryIndex];
            if (stepDistance >= currentDistance && stepDistance - currentDistance <= horizon)
                return false;
        }
        // Notice distances are compared with the same window: at or ahead of the current distance
        // and no further than the horizon.
        for (double distance : (List<Double>) distances)
            if (distance >= currentDistance && distance - currentDistance <= horizon)
                return false;
        return true;
    }

    /** Loads a graph tile, copying a valid route-specific copy into the shared tile directory when space allows. */
    public JSONObject loadGraph(int[] coordinate
    ) {
        // The shared cell file is tried first; when it is valid nothing is copied.
        NavigationHelper current = parseGraphFile(graphFile(coordinate), coordinate);
        if (current != null) return (JSONObject) current.data;
        // Falls back to the route-specific directory, where download does not write cells.
        File legacy = new File((File) distances, coordinate[0] + "_" + coordinate[1] + ".json");
        NavigationHelper parsed = parseGraphFile(legacy, coordinate);
        if (parsed != null) try {
            byte[] graphSnapshot = ((JSONObject) parsed.target).toString().getBytes(StandardCharsets.UTF_8);
            // Copies only while the whole graph root stays within 512 MiB and the shared directory
            // exists or can be created; write errors are swallowed so the valid graph is still
            // returned.
            if (directorySize((File) rootDir) + graphSnapshot.length <= 512 * 1_024 * 1_024L && (((File) cacheDir).isDirectory() || ((File) cacheDir).mkdirs()))
                RouteCache.writeEncrypted((Context) context, graphFile(coordinate), graphSnapshot);
        } catch (IOException ignored) {
        }
        // Returns the data part of whichever copy was valid, or null when neither was.
        return parsed == null ? null : (JSONObject) parsed.data;
    }

    public File graphFile(int[] coordinate
    ) {
        return new File((File) cacheDir, coordinate[0] + "_" + coordinate[1] + ".json");
    }

    /**
     * Returns null instead of throwing for files over 4 MiB and for any read, decryption, parse or
     * validation failure, including a missing file.
     */
    public NavigationHelper parseGraphFile(File file, int[] coordinate) {
        try {
            // The 4 MiB limit matches the largest entry download will write.
            if (file.length() > 4 * 1_024 * 1_024L) return null;
            JSONObject candidate = new JSONObject(new String(RouteCache.readEncrypted((Context) context, file), StandardCharsets.UTF_8));
            return new NavigationHelper(candidate, 17, validateGraphEntry(candidate, coordinate));
        } catch (Exception discarded) {
            return null;
        }
    }

    /**
     * Reads a corridor page and returns it only when it is complete, fresh and from this cache's
     * server and dataset; any failure gives null.
     */
    public JSONObject readCachedJson(File file
    ) {
        try {
            // The 8 MiB limit matches the largest page download will write.
            if (file.length() > 8 * 1_024 * 1_024L) return null;
            JSONObject page = new JSONObject(
                    new String(RouteCache.readEncrypted(
                            (Context) context, file), StandardCharsets.UTF_8));
            // These lookups throw when an array is missing, and the catch turns that into null.
            page.getJSONArray("roads");
            page.getJSONArray("pois");
            page.getJSONArray("buildings");
            // A page still marked truncated is treated as absent.
            if (page.optBoolean("truncated")) return null;
            long age = System.currentTimeMillis() - page.getLong("cachedAt");
            // Under kind 3 the fields hold version, server and dataset id, compared with the
            // page's datasetVersion, cacheServer and cacheDataset; the age must be from 0 to just
            // under 7 days.
            return age >= 0 && age < 7 * 24 * 60 * 60_000L && ((String) routingRevision).equals(
                    page.getString("datasetVersion")) && ((String) cacheDir).equals(
                    page.getString("cacheServer")) && ((String) datasetVersion).equals(
                    page.getString("cacheDataset")) ? page
                    : null;
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Counts cells whose cached data is usable now; for the graph role this can also copy cells
     * into the shared directory as a side effect of loadGraph.
     */
    public int countCached() {
        switch (kind) {
            case 2:
                int ready = 0;
                for (int[] coordinate : (ArrayList<int[]>) tiles)
                    if (loadGraph(coordinate) != null) ready++;
                return ready;
            default:
                // Every kind other than 2 takes the corridor path.
                ready = 0;
                for (GridCell cell : (ArrayList<GridCell>) tiles)
                    if (loadTile(cell) != null) ready++;
                return ready;
        }
    }

    /**
     * Tests whether the point's 0.025-degree graph cell is in the selected cells, by a linear
     * scan.
     */
    public boolean coversPoint(ZallenoLatLng point) {
        int cellX = (int) Math.floor(point.getLongitude() / 0.025);
        int cellY = (int) Math.floor(point.getLatitude() / 0.025);
        for (int[] coordinate : (ArrayList<int[]>) tiles)
            if (coordinate[0] == cellX && coordinate[1] == cellY) return true;
        return false;
    }

    public ArrayList<ZallenoRoad> collectRoads(
    ) throws JSONException {
        ArrayList<ZallenoRoad> result = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (GridCell cell : (ArrayList<GridCell>) tiles) {
            JSONObject page = loadTile(cell);
            if (page == null) continue;
            JSONArray source = page.getJSONArray("roads");
            for (int index = 0; index < source.length(); index++) {
                JSONObject road = source.getJSONObject(index);
                // Roads are deduplicated by id plus points JSON, matching mergeFeatures with
                // includePoints set.
                if (seen.add(road.getLong("id") + road.getJSONArray("points").toString())) {
                    ArrayList<ZallenoLatLng> points = new ArrayList<>();
                    JSONArray vertices = road.getJSONArray("points");
                    for (int vertex = 0; vertex < vertices.length(); vertex++) {
                        JSONObject point = vertices.getJSONObject(vertex);
                        points.add(new ZallenoLatLng(point.getDouble("latitude"), point.getDouble("longitude")));
                    }
                    // A missing speedKph defaults to 30; other missing fields get optString and
                    // optBoolean defaults.
                    result.add(new ZallenoRoad(road.getLong("id"), road.optString("name"),
                            road.optString("roadClass"), road.optBoolean("oneWay"),
                            road.optDouble("speedKph", 30), points, road.optBoolean("isolated")));
                }
            }
        }
        return result;
    }

    /**
     * Builds the routing graph from all cached graph tiles, keeping each edge id
     * and each incoming/outgoing turn pair once.
     */
    public NavigationHelper buildRoutingGraph(
    ) throws IOException, JSONException {
        // TreeMaps keep edges sorted by id and turns by "in:out" key, so the output order does not
        // depend on the order of the cells.
        TreeMap<Long, GraphEdge> edges = new TreeMap<>();
        TreeMap<String, TurnRecord> turns = new TreeMap<>();
        int sourceVertexCount = 0;
        for (int[] coordinate : (ArrayList<int[]>) tiles) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            JSONObject graph = loadGraph(coordinate);
            if (graph == null) throw new IOException("离线路网未完整下载或已过期");
            JSONArray graphEdges = graph.getJSONArray("edges");
            JSONArray graphTurns = graph.getJSONArray("turns");
            for (int index = 0; index < graphEdges.length(); index++) {
                JSONObject source = graphEdges.getJSONObject(index);
                long id = source.getLong("id");
                // The first copy of an edge id wins; duplicates from overlapping cells are skipped
                // before they count toward the limits.
                if (edges.containsKey(id)) continue;
                ArrayList<ZallenoLatLng> geometry = new ArrayList<>();
                JSONArray points = source.getJSONArray("points");
                // Limits are cumulative over all cells: more than 400,000 vertices or 80,000 edges
                // aborts.
                if ((sourceVertexCount += points.length()) > 400_000
                        || edges.size() >= 80_000)
                    throw new IOException("路网过密，请分段准备离线导航");
                for (int verticeIndex = 0; verticeIndex < points.length(); verticeIndex++) {
                    // Each point is a [latitude, longitude] pair.
                    JSONArray verticeCoordinate = points.getJSONArray(verticeIndex);
                    geometry.add(new ZallenoLatLng(verticeCoordinate.getDouble(0),
                            verticeCoordinate.getDouble(1)));
                }
                edges.put(id, new GraphEdge(id, source.getLong("from"),
                        source.getLong("to"), source.getDouble("weight"),
                        source.getDouble("seconds"), geometry,
                        source.optString("roadClass", "OTHER")));
            }
            for (int index = 0; index < graphTurns.length(); index++) {
                JSONObject source = graphTurns.getJSONObject(index);
                long incoming = source.getLong("in"), outgoing = source.getLong("out");
                // A later turn with the same in:out pair replaces the earlier one.
                turns.put(incoming + ":" + outgoing,
                        new TurnRecord(incoming, outgoing, source.getDouble("weight"),
                                source.getDouble("seconds")));
            }
            // The turn limit is checked once per cell, after all of its turns are added.
            if (turns.size() > 240_000) throw new IOException("路网过密，请分段准备离线导航");
        }
        return new NavigationHelper(new ArrayList<>(edges.values()), new ArrayList<>(turns.values()));
    }

    /** 返回当前进度前方 25 米内第一个尚未播报过的距离。 */
    public Double findNearbyDistance(double progressAhead
    ) {
        for (double candidate : (List<Double>) distances) {
            // The list is scanned in stored order, so with the ascending list from
            // straightNoticeDistances the nearest eligible distance is returned.
            if (candidate >= progressAhead && candidate - progressAhead
                    <= 25.0
                    && !((HashSet<Long>) cacheDir).contains(Math.round(candidate * 10)))
                return candidate;
        }
        return null;
    }

    /**
     * Downloads every cell not yet usable, reporting progress after each one, whether skipped or
     * fetched; an interrupt stops it between cells.
     */
    public void download(MapServiceClient client, SizeListener progress
    ) throws ServiceException, IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        Object rootDirectory = rootDir,
                cells = tiles;
        switch (kind) {
            case 2:
                // Graph downloads require the client to be in WGS84 coordinates.
                if ((GeoCoordSystem) client.coordinates.target != GeoCoordSystem.WGS84)
                    throw new IOException("当前坐标模式不支持离线重算");
                File directory = (File) cacheDir;
                if (!directory.isDirectory() && !directory.mkdirs())
                    throw new IOException("无法创建离线路网缓存");
                int done = 0;
                for (int[] coordinate : (ArrayList<int[]>) tiles) {
                    if (Thread.currentThread().isInterrupted())
                        throw new InterruptedIOException("离线路网下载已暂停");
                    // Cells already valid through loadGraph, shared or copied, are not fetched
                    // again.
                    if (loadGraph(coordinate) == null) {
                        HashMap<String, String> query = new HashMap<>(
                                Map.of("version", (String) datasetVersion,
                                        "x", Integer.toString(coordinate[0]),
                                        "y", Integer.toString(coordinate[1])));
                        // The routing revision is only sent when non-empty, matching how the
                        // directory scope is built.
                        String revision = (String) routingRevision;
                        if (!revision.isEmpty())
                            query.put("routingRevision", revision);
                        JSONObject result = (JSONObject) client.execute(
                                new RequestHandler(client, 3, query));
                        // cachedAt must be stamped before validation, because validateGraphEntry
                        // reads it.
                        result.put("cachedAt", System.currentTimeMillis());
                        validateGraphEntry(result, coordinate);
                        byte[] encoded = result.toString().getBytes(StandardCharsets.UTF_8);
                        // Limits: 4 MiB per cell, 256 MiB for the shared directory, and 512 MiB
                        // for the whole graph root, the same total that loadGraph's copy step
                        // checks.
                        if (encoded.length > 4 * 1_024 * 1_024
                                || directorySize(directory) + encoded.length > 256 * 1_024 * 1_024L
                                || directorySize((File) rootDir) + encoded.length > 512 * 1_024 * 1_024L)
                            throw new IOException("离线路网空间超限，请分段规划或清理缓存");
                        RouteCache.writeEncrypted((Context) context, graphFile(coordinate), encoded);
                    }
                    progress.onSizeChanged(++done, ((ArrayList<?>) cells).size());
                }
                return;
            default:
                // Corridor path: pages go only into this route's directory.
                File root = (File) distances;
                if (!root.isDirectory() && !root.mkdirs())
                    throw new IOException("无法创建沿线地图目录");
                // Progress is reported once at 0 before any fetch.
                progress.onSizeChanged(0, ((ArrayList<?>) cells).size());
                int downloadedCount = 0;
                for (GridCell cell : (ArrayList<GridCell>) cells) {
                    if (Thread.currentThread().isInterrupted())
                        throw new InterruptedIOException("下载已暂停");
                    if (loadTile(cell) == null) {
                        // Pages are stamped with the fields that readCachedJson checks, so they
                        // read back as valid for this server and dataset.
                        JSONObject combined = fetchArea(new RequestHandler(this, 5, client),
                                cell.bounds(), 0).put("cachedAt", System.currentTimeMillis())
                                .put("cacheServer", (String) cacheDir)
                                .put("cacheDataset", (String) datasetVersion);
                        // Checked again after the fetch so a pause during a long split does not
                        // write a page.
                        if (Thread.currentThread().isInterrupted())
                            throw new InterruptedIOException("下载已暂停");
                        byte[] encoded = combined.toString().getBytes(StandardCharsets.UTF_8);
                        // Limits: 8 MiB per page, 64 MiB per route directory and 256 MiB for the
                        // corridor root.
                        if (encoded.length > 8 * 1_024 * 1_024
                                || fileTreeSize(root) + encoded.length > 64 * 1_024 * 1_024L
                                || fileTreeSize((File) rootDirectory) + encoded.length > 256 * 1_024 * 1_024L)
                            throw new IOException("离线地图空间已达上限，请清理缓存后重试");
                        File output = new File(root, cell.key() + ".json");
                        RouteCache.writeEncrypted((Context) context, output, encoded);
                    }
                    progress.onSizeChanged(++downloadedCount, ((ArrayList<?>) cells).size());
                }
        }
    }

    /**
     * Returns the route distances of straight steps that the classifiers mark for announcement,
     * using roads for junction context.
     */
    public List<Double> straightNoticeDistances(
            ArrayList<ZallenoRoad> roads
    ) {
        // Needs at least two points to have a route length.
        if (((double[]) datasetVersion).length < 2) return Collections.emptyList();
        ArrayList<ZallenoRouteStep> classifiedSteps = new ArrayList<>();
        // Straight steps have their notice flag cleared first, so the classification starts fresh
        // instead of reusing earlier flags.
        for (ZallenoRouteStep step : (ArrayList<ZallenoRouteStep>) routingRevision) {
            if (GuidanceCodec.isStraightAction(
                    step.getInstruction())) step = step.withStraightNotice(false);
            classifiedSteps.add(step);
        }
        ZallenoRoute classified = cn.zalleno.mapsdk.internal.MapUtils
                .markStraightSteps(
                        MapRouteUtils.applyJunctionNotices(
                                new ZallenoRoute(
                                        (ArrayList<ZallenoLatLng>) rootDir,
                                        classifiedSteps,
                                        ((double[]) datasetVersion)[((double[]) datasetVersion).length - 1],
                                        0L), roads, true), roads);
        // Distances are measured on the classified route's own geometry, so step geometry indices
        // line up with this prefix array.
        double[] prefix = new double[classified.getGeometry().size()];
        for (int index = 1; index < prefix.length; index++)
            prefix[index] = prefix[index - 1]
                    + GeoMath.haversineDistance(
                    classified.getGeometry().get(index - 1),
                    classified.getGeometry().get(index));
        // TreeSet sorts the distances ascending and drops duplicates.
        TreeSet<Double> distances = new TreeSet<>();
        for (ZallenoRouteStep step : classified.getSteps())
            if (GuidanceCodec.isStraightAction(step.getInstruction())
                    && step.hasStraightClassification()
                    && step.shouldAnnounceStraight())
                distances.add(prefix[step.getGeometryIndex()]);
        return new ArrayList<>(distances);
    }

    /**
     * Returns the precomputed cumulative distance at a geometry index, or 0 for an index out of
     * range.
     */
    public double cumulativeDistanceAt(int geometryIndex) {
        return geometryIndex >= 0
                && geometryIndex < ((double[]) datasetVersion).length
                ? ((double[]) datasetVersion)[geometryIndex] : 0;
    }

}
