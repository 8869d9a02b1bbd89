/*
 * Bundles unrelated roles in one class: kind picks the role, and each constructor fills the
 * untyped fields target and data with that role's state. Roles include a spoken route summary, an
 * offline road graph searched by snapToGraph, reverseSnap and findRoute, cached tile bundles and
 * routes checked by dataset version and age, a capped capture store feeding map features and
 * search, the selected-area highlight with its zoom filters, and route progress from cumulative
 * distances. Other roles are adapters that forward navigation, location, action-mode and span
 * callbacks. Each instance method casts both fields to its role's types, so it works only on
 * instances built for that role.
 */
package app.navigation;

import app.data.FieldStore;
import app.data.RecordingListener;
import app.data.ViewAnimator;

import app.offline.OfflineMapCache;

import app.geo.MapHelper;

import app.navigation2.NavigationFragment;
import app.navigation2.RouteMath;
import app.navigation2.FunctionMapper;

import app.compat2.CategoryArt;
import app.compat2.CompatUtil;

import app.map.MapController;

import app.map3.RoadTileManager;
import app.map3.Tile;
import app.map3.RequestSpec;

import app.actionbar.ActivityHolder;
import app.actionbar.AnimatorCallback;

import app.actionmode.ModeCallback;
import app.actionmode.ModeSession;

import app.menu.MenuModel;

import app.navigation4.NavigationListener;
import app.navigation4.ServiceNavigationListener;
import app.navigation4.NavigationController;

import app.navigation3.MapEvent;
import app.navigation3.ArrivalEvent;

import app.route2.RouteResult;

import app.input.CallbackDispatcher;

import app.delivery.ui.SubscriptionHandle;

import app.labels.ResolvedStyle;

import app.guidance.RouteSummary;

import app.location.LocationFix;
import app.location.LocationClient;
import app.location.LocationSource;
import app.location.LocationRequest;
import app.location.ResultRelay;

import app.geo2.LatLng2;

import app.maps.core.ServiceException;

import app.collections.QueueFactory;

import app.result.ResultEvent;
import app.dispatch.ResultRunnable;
import fonts.TypefaceCallback;
import app.failure.FailureRunnable;

import androidx.emoji2.text.A_2;
import androidx.emoji2.text.o_2;
import androidx.emoji2.text.v_2;
import androidx.emoji2.text.w_2;

import cn.zalleno.examples.general.ServiceNavigationActivity;
import cn.zalleno.mapsdk.api.ZallenoBuilding;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoNavigationListener;
import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.api.ZallenoPoi;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;
import cn.zalleno.mapsdk.internal.BoundaryLayers;
import cn.zalleno.mapsdk.internal.CueBuilder;
import cn.zalleno.mapsdk.internal.DoubleExtractor;
import cn.zalleno.mapsdk.internal.FileModifiedTimeFunction;
import cn.zalleno.mapsdk.internal.FileSuffixFilter;
import cn.zalleno.mapsdk.internal.GraphEdge;
import cn.zalleno.mapsdk.internal.TrackPoint;
import cn.zalleno.mapsdk.internal.MatchResult;
import cn.zalleno.mapsdk.internal.MapRouteUtils;
import cn.zalleno.mapsdk.internal.MapUtils;
import cn.zalleno.mapsdk.internal.MarkerArt;
import cn.zalleno.mapsdk.internal.PoiStyleRegistry;
import cn.zalleno.mapsdk.internal.RouteWithCost;
import cn.zalleno.mapsdk.internal.SearchNode;
import cn.zalleno.mapsdk.internal.TurnRecord;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.Projection;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.MultiPolygon;
import org.maplibre.geojson.Point;
import org.maplibre.geojson.Polygon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

public final class NavigationHelper implements ServiceNavigationListener, NavigationListener, LocationSource, o_2, ModeCallback {

    // Selects the role of this instance; what target and data hold depends on it.
    public final int kind;
    /**
     * Primary role state, depending on kind. It holds the edge map by id for kind 8, the route for
     * kind 14 and the style registry for kind 12. For the location role it is the subscription
     * handle that start sets and stop clears. For memoize it is the last key array. For the
     * adapter methods it is the controller or callback they compare with or forward to.
     */
    public Object target;
    /**
     * Second role state, depending on kind. It holds the turn lists by source edge for kind 8,
     * cumulative distances for kind 14 and the capture entries for kind 12. It can also be the
     * selected area id, the stored dataset version or the memoized value. For the adapter methods
     * it is the activity, fragment, holder or handler they work on.
     */
    public Object data;

    // Builds the spoken route summary (target) and the voice clip sequence (data).
    public NavigationHelper(double distanceMeters, long durationSeconds) {
        this.kind = 10;
        ArrayList<String> clips = new ArrayList<>();
        this.data = clips;
        // Rounds the time up to whole minutes with a floor of one, so 0 s gives 1 and 3601 s gives
        // 61; a negative duration counts as zero.
        long minutes = Math.max(1L, (long)Math.ceil(Math.max(0L, durationSeconds) / 60.0));
        // Kilometers rounded to one decimal with a floor of 0.1: 12345 m gives round(123.45) =
        // 123, so 12.3 km, while 20 m rounds to 0.0 and is raised to 0.1.
        double kilometers = Math.max(0.1, Math.round(Math.max(0.0, distanceMeters) / 100.0) / 10.0);
        String duration;
        // From 60 minutes up the text shows hours and, only when non-zero, the remaining minutes:
        // 125 minutes gives 2小时5分钟 and 120 gives 2小时.
        if (minutes >= 60L) {
            StringBuilder builder = new StringBuilder().append(minutes / 60L).append("小时");
            long restMinutes = minutes % 60L;
            duration = builder.append(restMinutes > 0L ? restMinutes + "分钟" : "").toString();
        } else {
            duration = minutes + "分钟";
        }
        // A fixed locale keeps the one-decimal number independent of the device locale; target
        // ends up holding this display sentence.
        this.target = String.format(Locale.CHINA, "示例导航为你服务，全程%.1f公里，预计用时%s",
                Double.valueOf(kilometers), duration);
        // Distance in tenths of a kilometer picks the clip: 12.3 km is 123, which has its own clip
        // phrases/km_123.
        long tenths = Math.round(kilometers * 10.0);
        clips.add("phrases/begin");
        String distanceClip;
        if (tenths <= 999L) {
            distanceClip = "phrases/km_" + tenths;
        } else {
            // Past 99.9 km the distance is spoken in parts. For 123.4 km (1234 tenths) the clips
            // are the total phrase, the number keys for 123, num_point, the keys for 4, then the
            // kilometers phrase.
            clips.add("phrases/total");
            MapUtils.appendNumberKeys(clips, (long)kilometers, true);
            clips.add("num_point");
            MapUtils.appendNumberKeys(clips, tenths % 10L, true);
            distanceClip = "phrases/kilometers";
        }
        clips.add(distanceClip);
        String durationClip;
        // Durations up to 180 minutes have one clip each; longer ones are spoken as hours plus
        // minutes after an intro clip.
        if (minutes <= 180L) {
            durationClip = "phrases/duration_" + minutes;
        } else {
            clips.add("phrases/duration_intro");
            MapUtils.appendNumberKeys(clips, minutes / 60L, true);
            clips.add("start_hours");
            long restMinutes = minutes % 60L;
            // A whole number of hours ends the list right after start_hours, so no minute clips
            // and no final duration clip are added.
            if (restMinutes <= 0L) {
                return;
            }
            MapUtils.appendNumberKeys(clips, restMinutes, true);
            durationClip = "start_minutes";
        }
        clips.add(durationClip);
    }

    /**
     * Kind 11 leaves both fields null. Kind 12 sets up the capture store used by saveItem,
     * searchItems and buildCaptureFeatures. Every other kind gets an empty map in target and
     * leaves data null.
     */
    public NavigationHelper(int kind) {
        this.kind = kind;
        switch (kind) {
            case 11:
                return;
            case 12:
                this.target = new PoiStyleRegistry(null);
                this.data = new LinkedHashMap<>();
                return;
            default:
                this.target = new HashMap<>();
                return;
        }
    }

    /**
     * Kind 13 keeps the application context and a per-owner file in the app's files directory;
     * owner must be non-null since its bytes are hashed.
     */
    public NavigationHelper(Context context, String owner) {
        this.kind = 13;
        this.target = context.getApplicationContext();
        try {
            // Hashing the owner gives a fixed-length name: the 32 SHA-256 bytes become 64
            // lowercase hex digits. Masking with 0xff turns a byte such as -1 into 255, printed as
            // ff instead of a sign-extended value.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(owner.getBytes(StandardCharsets.UTF_8));
            StringBuilder fileName = new StringBuilder("collection-receipts-");
            for (byte value : digest) {
                fileName.append(String.format(Locale.ROOT, "%02x", Integer.valueOf(value & 0xff)));
            }
            this.data = new File(context.getFilesDir(), fileName + ".bin");
        } catch (NoSuchAlgorithmException exception) {
            // Rethrows the checked exception as unchecked so the constructor needs no throws
            // clause.
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Kind 0 attaches a text watcher to the field and installs one shared editable factory on it.
     */
    public NavigationHelper(EditText view) {
        this.kind = 0;
        this.target = view;
        this.data = new EditTextWatcher(view);
        view.addTextChangedListener((EditTextWatcher)this.data);
        // Double-checked creation under CompassFilterState.lock builds the shared factory once for
        // all fields. The field is read again inside the lock so two threads cannot both create
        // it.
        if (CompassFilterState.factory == null) {
            synchronized (CompassFilterState.lock) {
                if (CompassFilterState.factory == null) {
                    CompassFilterState state = new CompassFilterState();
                    try {
                        // Looks the class up without running its static initializer. Any failure
                        // is swallowed, so the factory is still published with watcherClass left
                        // unset.
                        CompassFilterState.watcherClass = Class.forName("android.text.DynamicLayout$ChangeWatcher", false, CompassFilterState.class.getClassLoader());
                    } catch (Throwable ignored) {
                    }
                    CompassFilterState.factory = state;
                }
            }
        }
        view.setEditableFactory(CompassFilterState.factory);
    }

    // Precomputes the cumulative distance along the route geometry for each point.
    public NavigationHelper(ZallenoRoute route) {
        this.kind = 14;
        this.target = route;
        this.data = new double[route.getGeometry().size()];
        // Entry i holds the distance along the route from point 0 to point i, with entry 0 left at
        // zero: for three points 40 m and 60 m apart the array is 0, 40, 100.
        for (int i = 1; i < ((double[])this.data).length; i++) {
            ((double[])this.data)[i] = (((double[])this.data)[i - 1] + MapUtils.haversineDistance((ZallenoLatLng)route.getGeometry().get(i - 1), (ZallenoLatLng)route.getGeometry().get(i)));
        }
    }

    public NavigationHelper(MarkerArt delivery) {
        this.kind = 5;
        this.data = delivery;
    }

    /**
     * Kind 19 stores two positions. Only the second is checked, so a null second throws
     * NullPointerException here while a null first is accepted.
     */
    public NavigationHelper(LatLng2 first, LatLng2 second) {
        this.kind = 19;
        this.target = first;
        this.data = Objects.requireNonNull(second);
    }

    /**
     * Kind 18 points target at the dataset's folder under offline-map and keeps the version string
     * in data, which pruneOldFiles and isDatasetCurrent read.
     */
    public NavigationHelper(File file, String dataset, String version) {
        this.kind = 18;
        this.target = new File(new File(file, "offline-map"), dataset);
        this.data = version;
    }

    /**
     * General form for the adapter roles: the caller supplies both objects and the kind.
     */
    public NavigationHelper(Object target, int kind, Object data) {
        this.kind = kind;
        this.target = target;
        this.data = data;
    }

    /**
     * Same as the previous constructor with the object order swapped; the boolean is ignored.
     */
    public NavigationHelper(Object data, Object target, boolean unused, int kind) {
        this.kind = kind;
        this.data = data;
        this.target = target;
    }

    /**
     * Kind 4 derives a stable color from the name. Only the low 24 bits of the hash are kept and
     * printed as six uppercase hex digits, so a hash of 0x12ABCDEF gives #ABCDEF.
     */
    public NavigationHelper(String name) {
        this.kind = 4;
        this.target = name;
        this.data = String.format(Locale.ROOT, "#%06X", Integer.valueOf(MapRouteUtils.colorHash(name) & 0xffffff));
    }

    // Builds the road graph: edges by id, and the allowed turns keyed by their source edge.
    public NavigationHelper(ArrayList edges, ArrayList turns) {
        this.kind = 8;
        this.target = new HashMap<>();
        this.data = new HashMap<>();
        for (GraphEdge edge : (ArrayList<GraphEdge>)edges) {
            // HashMap.put returns the previous value, so a second edge with the same id makes the
            // whole graph construction fail.
            if (((HashMap)this.target).put(edge.id, edge) != null) {
                throw new IllegalArgumentException("Duplicate edge");
            }
        }
        HashSet<String> seen = new HashSet<>();
        for (TurnRecord turn : (ArrayList<TurnRecord>)turns) {
            GraphEdge from = (GraphEdge)((HashMap)this.target).get(turn.fromEdge);
            HashMap edgeMap = (HashMap)this.target;
            long toId = turn.toEdge;
            GraphEdge to = (GraphEdge)edgeMap.get(toId);
            // A turn is kept only when both edges exist and the first edge ends at the node where
            // the second starts; anything else fails the construction.
            if (from != null && to != null && from.toNode == to.fromNode) {
                long fromId = turn.fromEdge;
                // Each from:to pair may appear once, and a repeat also ends in the topology
                // exception below. Kept turns are grouped per source edge id; findRoute reads
                // these lists as the ways out of an edge.
                if (seen.add(fromId + ":" + toId)) {
                    ((List)((HashMap)this.data).computeIfAbsent(fromId, new FunctionMapper(17))).add(turn);
                    continue;
                }
            }
            throw new IllegalArgumentException("Invalid turn topology");
        }
    }

    /**
     * Reads bounds from a file name. A leading z part is dropped up to the first underscore (char
     * 95), the last three characters are cut, and the rest must be four comma-separated numbers.
     * For z14_1.5,2.5,3.5,4.5.gz the result is 1.5, 2.5, 3.5, 4.5; three or five parts or a
     * non-number give null.
     */
    public static double[] parseBounds(File releaseId) {
        String releaseName = releaseId.getName();
        if (releaseName.startsWith("z")) {
            releaseName = releaseName.substring(releaseName.indexOf(95) + 1);
        }
        String[] parts = releaseName.substring(0, releaseName.length() - 3).split(",");
        if (parts.length != 4) {
            return null;
        }
        try {
            return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Double.parseDouble(parts[2]), Double.parseDouble(parts[3])};
        } catch (NumberFormatException numberFormatException) {
            return null;
        }
    }

    private void onIdle() {
    }

    private void log(String message) {
    }

    private void logWarning(String message) {
    }

    /**
     * Overlap area of two west, south, east, north boxes. Negative widths or heights clamp to
     * zero, so [0,0,2,2] and [1,1,3,3] give 1 while disjoint boxes give 0. A null first box gives
     * 0; the second must not be null.
     */
    public static double overlapArea(double[] bounds, double[] target) {
        if (bounds == null) {
            return 0.0;
        }
        double overlapWidth = Math.max((double)0.0, (double)(Math.min(bounds[2], target[2]) - Math.max(bounds[0], target[0])));
        double overlapHeight = Math.max((double)0.0, (double)(Math.min(bounds[3], target[3]) - Math.max(bounds[1], target[1])));
        return overlapHeight * overlapWidth;
    }

    /**
     * Strips an offset of 10^15 on either sign: 1000000000000042 becomes 42 and -1000000000000042
     * becomes -42. Ids strictly between the two limits pass unchanged. buildCaptureFeatures uses
     * this so POI and building ids match the keys saveItem writes.
     */
    public static long normalizeId(long id) {
        if (id >= 1000000000000000L) {
            return id - 1000000000000000L;
        }
        if (id <= -1000000000000000L) {
            return id + 1000000000000000L;
        }
        return id;
    }

    /**
     * Assembles a viewport bundle only from cached tiles, going through the categories roads and
     * then details. It returns null at the first overlapping tile that is not cached, carries
     * another stamp or lacks its array. A validation time that is unset, in the future or a week
     * old also gives null. Null also follows from more than 12 tiles, a category without
     * overlapping tiles, or a JSON error. On success the merged payload comes with a key, aligned
     * bounds, the earliest expiry and per-tile content hashes.
     */
    public static RequestSpec buildStreetBundle(OfflineMapCache cache, String datasetVersion, String stamp, long expiresAtMillis, double[] bounds, int zoom, long nowMillis, int buildingMinLevel, String buildingLevel) {
        ArrayList jobs = new ArrayList();
        Map<String, String> hashes = new LinkedHashMap<String, String>();
        int[] sizeClass = new int[]{4194304};
        long expiresAt = expiresAtMillis;
        int sourceZoom = 0;
        StringBuilder cacheKey = new StringBuilder("street:");
        JSONObject coverage = new JSONObject();
        try {
            int buildingItemMinLevel;
            String[] categories = new String[]{"roads", "details"};
            // The loop bound is the number of categories, two, not a zoom level.
            int tileZoom = categories.length;
            int n = 0;
            while (n < tileZoom) {
                String category = categories[n];

                boolean roads = false;
                block7: {
                    block6: {
                        // roads is true only for the roads category. It selects the zoom rule, the
                        // id prefix, the tile id suffix and the payload array checked below.
                        if (category.equals("roads")) {
                            break block6;
                        }
                        break block7;
                    }
                    roads = true;
                }
                // Zoom rule for details tiles: from zoom 14 it is zoom minus one clamped to
                // 16..20, below that the zoom with a floor of 8. Zoom 15 gives 16, 18 gives 17, 10
                // stays 10 and 5 becomes 8; roads use RoadTileManager.roadZoomFor instead.
                int levelBucket = zoom >= 14 ? Math.max((int)16, (int)Math.min((int)20, (int)(zoom - 1))) : Math.max((int)8, (int)zoom);
                if (roads) {
                    levelBucket = RoadTileManager.roadZoomFor(zoom);
                }
                // Prefix of the tile id: roads use 16 from zoom 16 up and 14 below, while details
                // take the caller's buildingMinLevel.
                if (roads) {
                    buildingItemMinLevel = zoom >= 16 ? 16 : 14;
                } else {
                    buildingItemMinLevel = buildingMinLevel;
                }
                List<Tile> tiles = MapHelper.computeTileCover(bounds, levelBucket, 16).tiles();
                // Checked before any tile is loaded and counting every tile in the cover. A
                // viewport that would need more than 12 payloads across both categories therefore
                // gives null without reading the cache.
                if (jobs.size() + tiles.size() > 12) {
                    RequestSpec requestSpec = null;
                    return requestSpec;
                }

                int loaded = 0;
                Iterator<Tile> iterator = tiles.iterator();
                while (iterator.hasNext()) {
                    Object entry;
                    Tile tile = iterator.next();
                    double[] tileBounds = tile.bounds;
                    // Tiles that only touch the viewport, with zero shared area, are skipped and
                    // do not count as loaded.
                    if (CompatUtil.intersectionArea(bounds, tileBounds) <= 0.0) continue;
                    // Tile id is prefix, category and tile key, plus buildingLevel for details
                    // only; a road tile with key K becomes 14:roads:K below zoom 16. The same id
                    // names the cache file and the hash entry.
                    String tileId = buildingItemMinLevel + ":" + category + ":" + tile.tileKey + (roads ? "" : buildingLevel);
                    JSONObject payload = cache.load(cache.cacheFile(datasetVersion, tileId), datasetVersion, sizeClass);

                    if (payload == null) {
                        entry = null;
                        return (RequestSpec)entry;
                    }
                    // The stamp must match exactly; one mismatching tile discards the whole bundle
                    // instead of returning a partial one.
                    if (!stamp.equals(payload.optString("_offlineStamp"))) {
                        entry = null;
                        return (RequestSpec)entry;
                    }
                    String payloadKey = roads ? "roads" : "buildings";
                    if (payload.optJSONArray(payloadKey) == null) {
                        entry = null;
                        return (RequestSpec)entry;
                    }

                    // The validation time must be set, not after nowMillis, and less than
                    // 604800000 ms (seven days) old; otherwise the tile counts as stale.
                    long lastVerifiedAt = payload.optLong("_validatedAt", 0L);
                    if (lastVerifiedAt <= 0L || lastVerifiedAt > nowMillis) {
                        entry = null;
                        return (RequestSpec)entry;
                    }
                    if (nowMillis - lastVerifiedAt >= 604800000L) {
                        entry = null;
                        return (RequestSpec)entry;
                    }

                    // The bundle expires with its oldest validation. A tile validated at T limits
                    // expiry to T plus seven days, with the caller's expiresAtMillis as upper
                    // limit.
                    expiresAt = Math.min(expiresAt, lastVerifiedAt + 604800000L);
                    hashes.put(tileId, payload.optString("contentHash"));
                    // The key lists every tile id with its validation time, as tileId@time/ in
                    // load order, so revalidating any tile yields a new key.
                    cacheKey.append(tileId);
                    cacheKey.append('@');
                    cacheKey.append(lastVerifiedAt);
                    cacheKey.append('/');
                    jobs.add(payload);
                    // Largest zoom among loaded tiles; the returned bounds are snapped to that
                    // tile grid.
                    sourceZoom = Math.max(sourceZoom, tile.zoom);
                    ++loaded;
                }
                // Checked per category, so roads with no overlapping tile return null before
                // details are looked at.
                if (loaded == 0) return null;
                // Any failed tile returns early, so requested and loaded are always equal here and
                // complete is always true.
                coverage.put(category, (Object)new JSONObject().put("requested", loaded).put("loaded", loaded).put("complete", true));
                ++n;
            }
            double[] aligned = MapHelper.alignToTiles(bounds, sourceZoom);
            // Merges the payloads of both categories in load order. The coverage record with zoom
            // and aligned bounds is attached to the merged result.
            JSONObject payload = new MarkerArt(13).mergeTiles(jobs, true, -1L);
            payload.put("viewportCoverage", coverage.put("zoom", zoom).put("bounds", (Object)new JSONArray(aligned)));
            return new RequestSpec(cacheKey.toString(), aligned, expiresAt, payload, Collections.emptyMap(), hashes);
        } catch (JSONException exception) {
            return null;
        }
    }

    // Mixes the color with the background; alpha is the color's share in percent.
    public static String blendColor(String colorHex, int backgroundColor, int alpha) {
        int mixed;
        int foreground = Color.parseColor((String)colorHex);
        int result = 0;
        int n = 0;
        while (n < 3) {
            // Shifts 16, 8 and 0 select red, green and blue; any alpha byte of the parsed color is
            // dropped.
            int shift = 16 - n * 8;
            int back = backgroundColor >> shift & 0xFF;
            int front = foreground >> shift & 0xFF;
            // Weighted average with +50 to round to nearest: red 0x00 over 0xFF at alpha 3 gives
            // (0*3 + 255*97 + 50) / 100 = 247.
            mixed = (front * alpha + back * (100 - alpha) + 50) / 100 << shift;
            result |= mixed;
            ++n;
        }
        // Printed as six lowercase hex digits with a leading #.
        return String.format((Locale)Locale.ROOT, (String)"#%06x", (Object[])new Object[]{result});
    }

    /**
     * In the dark theme every area uses opacity 0.42. In the light theme features with an
     * areaDayTint property are drawn fully opaque and the rest at 0.42.
     */
    public static Expression areaFillExpression(boolean darkTheme) {
        Double surfaceOpacity = Double.valueOf((double)0.42);
        if (darkTheme) {
            return Expression.literal(surfaceOpacity);
        }
        return Expression.switchCase(
            Expression.has((String)"areaDayTint"),
            (Expression)Expression.literal((Number)1),
            Expression.literal(surfaceOpacity)
        );
    }

    /**
     * Accepts only finite zooms from 0 to 22 inclusive; NaN and both infinities give false.
     */
    public static boolean isValidZoom(double zoom) {
        if (Double.isInfinite(zoom) || Double.isNaN(zoom)) {
            return false;
        }
        return zoom >= 0.0 && zoom <= 22.0;
    }

    /**
     * Switches the area fill to the light or dark color property that applyCategoryProperties
     * writes per feature, and hides the building outline in the dark theme. Either layer is
     * skipped when the style lacks it.
     */
    public static void applyAreaTheme(Style style, boolean darkTheme) {
        FillLayer fill = (FillLayer)style.getLayerAs("map-area-fill");
        if (fill != null) {
            fill.setProperties(
                PropertyFactory.fillColor(Expression.toColor((Expression)Expression.get((String)(darkTheme ? "areaSurfaceDark" : "areaSurfaceLight")))),
                PropertyFactory.fillOpacity(NavigationHelper.areaFillExpression(darkTheme))
            );
        }
        LineLayer buildingOutline = (LineLayer)style.getLayerAs("map-area-building-outline");
        if (buildingOutline != null) {
            buildingOutline.setProperties(PropertyFactory.visibility((String)(darkTheme ? "none" : "visible")));
        }
    }

    public static void applyCategoryProperties(Feature feature, JSONObject item) {
        boolean hasCustomIcon = true;
        String touristIcon = null;
        String type = item.optString("type");
        // Default category by area type: commercial districts become shopping, province
        // government, locality company and all else residential. An icon value on the item
        // overrides this default, and the result goes through MapRouteUtils.mapPoiCategory.
        Object category = "commercial_district".equals(type) || "major_commercial_district".equals(type) ? "shopping" : ("province".equals(type) ? "government" : ("locality".equals(type) ? "company" : "residential"));
        category = MapRouteUtils.mapPoiCategory((String)item.optString("icon", (String)category));
        String glyph = item.optString("iconGlyph");
        String color = item.optString("iconColor");
        // Only an exact #RRGGBB string counts as a custom color; anything else falls back to the
        // category color below.
        boolean hasCustomColor = color.matches("#[a-fA-F0-9]{6}");
        // Only four area types have a day tint, and only their features get areaDayTint, which
        // areaFillExpression renders opaque in the light theme.
        Object string = "major_commercial_district".equals(type) ? "#edf3eb" : ("commercial_district".equals(type) ? "#faf3e7" : ("place_area".equals(type) ? "#f0edf4" : ("neighborhood".equals(type) ? "#eaf1f6" : null)));
        feature.addStringProperty("categoryIcon", (String)category);
        feature.addStringProperty("mapArtCategory", item.optString("category", type));
        int n = 0;
        // Scans by code point so a glyph made of a surrogate pair reads as one character. The
        // first non-whitespace code point makes the whole glyph count as given.
        while (n < glyph.length()) {
            int point = glyph.codePointAt(n);
            if (!Character.isWhitespace(point)) {
                touristIcon = glyph;
                break;
            }
            n += Character.charCount(point);
        }
        // A blank glyph falls back to the category's default glyph.
        if (touristIcon == null) {
            touristIcon = CategoryArt.getCategoryGlyph((String)category);
        }
        feature.addStringProperty((String)"categoryGlyph", (String)touristIcon);
        if (!hasCustomColor) {
            color = CategoryArt.getCategoryColor((String)category);
        }
        feature.addStringProperty("categoryColor", color);
        if (string != null) {
            feature.addStringProperty("areaDayTint", (String)string);
        }
        // The light surface is the day tint when present, else the color mixed at 3 percent into
        // white. The dark surface is always the color mixed at 4 percent into the fixed background
        // 792353.
        feature.addStringProperty("areaSurfaceLight", (String)(string != null ? string : NavigationHelper.blendColor((String)color, (int)0xFFFFFF, (int)3)));
        feature.addStringProperty("areaSurfaceDark", NavigationHelper.blendColor((String)color, (int)792353, (int)4));
        // With a custom color the icon is flagged custom. Without one it is custom only when the
        // glyph has a non-whitespace code point, so no color and a glyph of spaces gives false.
        if (!hasCustomColor) {
            hasCustomIcon = false;
            n = 0;
            while (n < glyph.length()) {
                int value = glyph.codePointAt(n);
                if (!Character.isWhitespace(value)) {
                    hasCustomIcon = true;
                    break;
                }
                n += Character.charCount(value);
            }
        }
        feature.addBooleanProperty("customCategoryIcon", hasCustomIcon);
    }

    /**
     * True when the cached box encloses the required one on all four sides; equal boxes count as
     * enclosed.
     */
    public static boolean boundsContain(double[] cachedBounds, double[] requiredBounds) {
        return cachedBounds[0] <= requiredBounds[0]
            && cachedBounds[1] <= requiredBounds[1]
            && cachedBounds[2] >= requiredBounds[2]
            && cachedBounds[3] >= requiredBounds[3];
    }

    // Captured items that are not already shown as POIs or buildings, as map features.
    public FeatureCollection buildCaptureFeatures(List pois, List buildings) {
        LinkedHashMap<String, JSONObject> items = (LinkedHashMap<String, JSONObject>)this.data;
        // With no captured items an empty collection is returned before any shown ids are
        // gathered.
        if (items.isEmpty()) {
            return FeatureCollection.fromFeatures(Collections.<Feature>emptyList());
        }
        HashSet<String> shown = new HashSet<>();
        // Builds keys in saveItem's kind-id form with normalized ids. Captured items already
        // present in the given POI or building lists are then skipped.
        for (Object poi : pois) {
            shown.add("poi-" + normalizeId(((ZallenoPoi)poi).getId()));
        }
        for (Object building : buildings) {
            shown.add("building-" + normalizeId(((ZallenoBuilding)building).getId()));
        }
        ArrayList<Feature> features = new ArrayList<>();
        for (Map.Entry<String, JSONObject> entry : items.entrySet()) {
            if (shown.contains(entry.getKey())) {
                continue;
            }
            JSONObject value = entry.getValue();
            String kind = value.optString("kind", "poi");
            String category = value.optString("category", "采集点");
            PoiStyleRegistry registry = (PoiStyleRegistry)this.target;
            boolean isBuilding = kind.equals("building");
            boolean visible = true;
            // Buildings that are not field verified pass false to the style lookup; POIs always
            // pass true.
            ResolvedStyle captureStyle = registry.getRenderParams(kind, category, !isBuilding || Boolean.TRUE.equals(value.opt("fieldVerified")),
                    value.optDouble("latitude"), Collections.emptyMap());
            Feature feature = Feature.fromGeometry(Point.fromLngLat(value.optDouble("longitude"),
                    value.optDouble("latitude")));
            feature.addNumberProperty("id", value.optLong("id"));
            feature.addStringProperty("captureKind", value.optString("kind"));
            feature.addStringProperty("icon",
                    "poi-" + ((PoiStyleRegistry)this.target)
                    .resolveType(value.optString("kind", "poi"), value.optString("category", "采集点")));
            feature.addStringProperty("name", value.optString("name") + " · 已采集");
            feature.addStringProperty("captureLabel", "capture-" + entry.getKey());
            // Higher priority gives a smaller sort key: priority 80 becomes 20.
            feature.addNumberProperty("captureIconZoom", captureStyle.iconZoom);
            feature.addNumberProperty("captureNameZoom", captureStyle.nameZoom);
            int priority = captureStyle.priority;
            feature.addNumberProperty("capturePriority", priority);
            feature.addNumberProperty("captureSortKey", 100 - priority);
            String verification = captureStyle.reason;
            // Any non-empty reason other than unverified marks the feature as not visible; the
            // feature is still added.
            if (!verification.isEmpty() && !verification.equals("unverified")) {
                visible = false;
            }
            feature.addBooleanProperty("captureVisible", visible);
            PoiStyleRegistry styles = (PoiStyleRegistry)this.target;
            JSONObject config = styles.findEntry(kind, category);
            String color;
            // Uses the configured iconColor only if it is # plus six hex digits; otherwise it
            // takes the default color of the resolved type. An entry that cannot be found behaves
            // like an invalid color.
            if (config == null) {
                color = "";
            } else {
                color = config.optString("iconColor");
            }
            if (!color.matches("#[0-9a-fA-F]{6}")) {
                color = CategoryArt.getCategoryColor(styles.resolveType(kind, category));
            }
            feature.addStringProperty("captureColor", color);
            features.add(feature);
        }
        return FeatureCollection.fromFeatures(features);
    }

    @Override
    public void onNavigationEnded() {
        // Ignores callbacks from any controller other than the activity's current one. It then
        // marks navigation active, calls checkActive before reading the controller's service, and
        // passes the started flag and the service on. An active service also restores its
        // language, destination and route into the activity.
        ServiceNavigationActivity activity = (ServiceNavigationActivity)this.data;
        NavigationController controller = (NavigationController)this.target;
        if (controller != activity.navigationController) {
            return;
        }
        activity.navigationActive = true;
        controller.checkActive();
        NavigationForegroundService service = controller.service;
        service.setAppInFront(activity.started);
        ((ServiceNavigationActivity)this.data).navigationView.setNavigationService(service);
        if (service.isActive()) {
            ((ServiceNavigationActivity)this.data).navigationView.setLanguage(service.language);
            ZallenoLatLng destination = service.destination;
            ((ServiceNavigationActivity)this.data).destination = new LatLng2(destination.getLatitude(), destination.getLongitude());
            ((ServiceNavigationActivity)this.data).showRoute(service.activeRoute);
            ((ServiceNavigationActivity)this.data).showStatus("已接回后台旅程");
            return;
        }
        ((ServiceNavigationActivity)this.data).showStatus("后台服务已连接");
    }

    // Returns the cached value while the keys are unchanged, otherwise recomputes it.
    public Object memoize(Supplier supplier, Object... keys) {
        // The first call finds target null and always computes. Later calls compare keys element
        // by element with equals, so new but equal key objects still hit the cache. A null
        // supplier result is cached like any other.
        Object[] lastKeys = (Object[])this.target;
        if (lastKeys != null && Arrays.equals(lastKeys, keys)) {
            return this.data;
        }
        Object value = this.data = supplier.get();
        // The key array is copied so a caller who reuses and changes its varargs array cannot
        // alter the cached keys.
        this.target = (Object[])keys.clone();
        return value;
    }

    /**
     * True when the payload's datasetVersion equals the requested version or the non-empty version
     * held in data. With requested b, payload a and stored a the result is true; an empty stored
     * version adds no match.
     */
    public boolean isDatasetCurrent(String requestedVersion, JSONObject payload) {
        String publishedVersion = payload.optString("datasetVersion");
        if (requestedVersion.equals(publishedVersion)) {
            return true;
        }
        String cachedVersion = (String)this.data;
        return !cachedVersion.isEmpty() && cachedVersion.equals(publishedVersion);
    }

    /**
     * Code 0 posts a ResultRunnable with the payload, any other code a FailureRunnable with that
     * code. Posting moves the callback onto the handler's thread instead of the caller's.
     */
    public void dispatchMessage(ResultEvent event) {
        int code = event.code;
        Handler handler = (Handler)this.data;
        TypefaceCallback callback = (TypefaceCallback)this.target;
        if (code == 0) {
            handler.post(new ResultRunnable(callback, 3, event.payload));
        } else {
            handler.post(new FailureRunnable(callback, code));
        }
    }

    @Override
    public void onRouteChanged(ZallenoRoute route) {
        // Acts only for the activity's current controller and only while the activity is started.
        // It then sets locationActive, shows the route and reports that background navigation can
        // begin.
        ServiceNavigationActivity activity = (ServiceNavigationActivity)this.data;
        NavigationController controller = activity.navigationController;
        if (this.target != controller || !activity.started) {
            return;
        }
        activity.locationActive = true;
        activity.showRoute(route);
        activity.showStatus("路线已规划，可以开始后台导航");
    }

    // Highlights the selected area and returns its label feature, or null for a blank name.
    public Feature showSelectedArea(Style style, String areaId, Feature area, Point labelPoint, String name, double zoom) {
        GeoJsonSource source = (GeoJsonSource)style.getSourceAs("selected-map-area");
        // On first use per style the source and its two layers are created. The fill draws only
        // Polygon geometry and the line only features with areaBoundary; they sit below the
        // building-fill and poi-dot layers.
        if (source == null) {
            source = BoundaryLayers.createEmptySource("selected-map-area");
            style.addSource(source);
            FillLayer fill = new FillLayer("selected-map-area-fill", "selected-map-area")
                    .withProperties(PropertyFactory.fillColor(-14125103),
                    PropertyFactory.fillOpacity(Float.valueOf(0.06F)), PropertyFactory.fillOutlineColor(0))
                    .withFilter(Expression.eq(Expression.geometryType(), Expression.literal("Polygon")));
            LineLayer line = BoundaryLayers.createLineLayer("selected-map-area-line", "selected-map-area", -14125103, 0.95F, 2.5F)
                    .withFilter(Expression.has("areaBoundary"));
            style.addLayerBelow(fill, "building-fill");
            style.addLayerBelow(line, "poi-dot");
        }
        ArrayList<Feature> features = new ArrayList<>();
        // Only polygon or multipolygon areas are drawn, together with their boundary feature; for
        // anything else the empty list clears the previous highlight.
        if (area != null && (area.geometry() instanceof Polygon || area.geometry() instanceof MultiPolygon)) {
            features.add(area);
            features.add(BoundaryLayers.toBoundaryFeature(area));
        }
        // Stored before applyZoomFilters runs so the regular area layers already exclude this
        // area.
        this.data = areaId;
        source.setGeoJson(FeatureCollection.fromFeatures(features));
        applyZoomFilters(style, zoom);
        int length = name.length();
        int codePoint;
        // Returns at the first non-whitespace code point, so a label exists only for a non-blank
        // name. A known area in the target map lends a deep copy of its properties, leaving the
        // stored feature untouched. An unknown one gets the name and the default category
        // properties of an empty item.
        for (int i = 0; i < length; i += Character.charCount(codePoint)) {
            codePoint = name.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) {
                Feature known = (Feature)((HashMap)this.target).get(areaId);
                Feature label;
                if (known == null) {
                    label = Feature.fromGeometry(labelPoint);
                    label.addStringProperty("name", name);
                } else {
                    label = Feature.fromGeometry(labelPoint, known.properties().deepCopy());
                }
                if (known == null) {
                    applyCategoryProperties(label, new JSONObject());
                }
                label.addStringProperty("areaId", areaId);
                label.addStringProperty("name", name);
                label.addNumberProperty("nameZoom", 0);
                label.addNumberProperty("sortKey", -1);
                return label;
            }
        }
        return null;
    }

    @Override
    public void onError2(String code, String message) {
        // Reports only for the current controller. A network or timeout error during navigation is
        // replaced by a message that the cached route keeps guiding; other errors show as code and
        // message.
        ServiceNavigationActivity activity = (ServiceNavigationActivity)this.data;
        NavigationController controller = activity.navigationController;
        if (this.target == controller) {
            if (activity.isNavigating() && ("NETWORK_ERROR".equals(code) || "TIMEOUT".equals(code))) {
                message = "已接回后台旅程；联网功能暂不可用，已缓存路线继续导航";
            } else {
                message = code + "：" + message;
            }
            activity.showStatus(message);
        }
    }

    @Override
    public void onRouteStateChanged(CueBuilder currentState) {
    }

    @Override
    public void onTrackEvent(String eventId, String eventType, int payload, String status, cn.zalleno.mapsdk.internal.LocationFix location, Double value, Map tags) {
    }

    /**
     * Reads a gzip-compressed JSON cache file into a bundle. It returns null when the file is too
     * large, saved in the future, a week old, of another dataset version, out of range or
     * unreadable. The key is file name plus savedAt, and expiry is the earlier of the caller's
     * limit and savedAt plus seven days.
     */
    public RequestSpec readCachedRoute(File file, String datasetVersion, long expiresAtMillis, long nowMillis) {
        try {
            JSONArray boundsArray;
            JSONObject item;
            JSONObject nested;
            long savedAt;
            block17: {
                InputStream fileStream = new FileInputStream(file);
                InputStream inputStream;
                try {
                    // If the gzip header cannot be read the raw stream is closed here, and the
                    // IOException then reaches the outer catch and gives null.
                    inputStream = new GZIPInputStream(fileStream);
                } catch (IOException exception) {
                    fileStream.close();
                    throw exception;
                }
                try {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    try {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = inputStream.read(buffer)) != -1) {
                            // Checked before writing, so at most 16777216 bytes (16 MiB) are
                            // buffered; a larger file gives null.
                            if (output.size() + read > 16777216) {
                                RequestSpec requestSpec = null;
                                return requestSpec;
                            }
                            output.write(buffer, 0, read);
                        }
                        item = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
                        savedAt = item.getLong("savedAt");
                        nested = item.getJSONObject("data");
                        boundsArray = item.getJSONArray("bounds");
                    } finally {
                        output.close();
                    }
                } finally {
                    inputStream.close();
                }
                double[] requestBounds = new double[]{boundsArray.getDouble(0), boundsArray.getDouble(1), boundsArray.getDouble(2), boundsArray.getDouble(3)};
                // The version compared is publication, or the payload's datasetVersion when
                // publication is absent. The break leads to the final null.
                if (savedAt > nowMillis || nowMillis - savedAt >= 604800000L || !datasetVersion.equals(item.optString("publication", nested.optString("datasetVersion")))) break block17;
                if (!this.isDatasetCurrent(datasetVersion, nested)) {
                    nested = null;
                    return null;
                }
                // Bounds must be west, south, east, north within longitude ±180 and latitude ±85,
                // with west below east and south below north. [10, 20, 10, 30] fails because west
                // equals east.
                if (requestBounds[0] < -180.0 || requestBounds[2] > 180.0 || requestBounds[1] < -85.0 || requestBounds[3] > 85.0 || requestBounds[0] >= requestBounds[2] || requestBounds[1] >= requestBounds[3]) {
                    nested = null;
                    return null;
                }
                return new RequestSpec(file.getName() + ":" + savedAt, requestBounds, Math.min(expiresAtMillis, savedAt + 604800000L), nested, Collections.emptyMap(), Collections.emptyMap());
            }
            return null;
        } catch (IOException | JSONException exception) {
            return null;
        }
    }

    // The same position on the opposite direction of the edge, if that edge mirrors this one.
    public TrackPoint reverseSnap(TrackPoint snap) {
        // The two directions of a road have ids that differ only in the lowest bit, so edge 6
        // pairs with 7 and 7 with 6.
        GraphEdge reverse = (GraphEdge)((HashMap)this.target).get(snap.edge.id ^ 1L);
        TrackPoint reversed = null;
        if (reverse != null) {
            GraphEdge edge = snap.edge;
            long toNode = edge.toNode;
            // The pair must join the same nodes in opposite order, have equally many points, and
            // match point by point in reverse within 0.01 m; otherwise null is returned.
            if (reverse.fromNode == toNode && reverse.toNode == edge.fromNode) {
                List points = reverse.points;
                if (points.size() == snap.edge.points.size()) {
                    for (int i = 0; i < points.size(); i++) {
                        if (MapUtils.haversineDistance((ZallenoLatLng)points.get(i), (ZallenoLatLng)snap.edge.points.get(points.size() - 1 - i)) > 0.01) {
                            return null;
                        }
                    }
                    reversed = new TrackPoint();
                    reversed.edge = reverse;
                    // Mirrors the position. With 5 points, a snap on the segment ending at index 1
                    // maps to the segment ending at index 4, and 30 m into a 100 m edge becomes 70
                    // m. Distance and point stay the same.
                    reversed.pointIndex = points.size() - snap.pointIndex;
                    double edgeLength = snap.edgeLength;
                    reversed.offsetMeters = edgeLength - snap.offsetMeters;
                    reversed.edgeLength = edgeLength;
                    reversed.distanceMeters = snap.distanceMeters;
                    reversed.point = snap.point;
                }
            }
        }
        return reversed;
    }

    // Cheapest path over the turn graph from start to end, then geometry, steps and duration.
    public RouteWithCost findRoute(TrackPoint start, TrackPoint end) {
        HashMap<Long, Double> costs = new HashMap<>();
        HashMap<Long, Long> previous = new HashMap<>();
        HashMap<Long, TurnRecord> viaTurns = new HashMap<>();
        // Search over edges: costs keeps the cheapest known cost to the end of each edge and
        // previous keeps the edge it was reached from. The queue may still hold older, dearer
        // entries for the same edge.
        PriorityQueue queue = QueueFactory.create(Comparator.comparingDouble(new DoubleExtractor(0)));
        double startEdgeCost = start.edge.cost;
        // The start edge costs only its part after the snap point: offset 30 m on a 100 m edge of
        // cost 10 gives 7. Math.max guards against a zero-length edge.
        double startCost = (1.0 - start.offsetMeters / Math.max(0.001, start.edgeLength)) * startEdgeCost;
        costs.put(start.edge.id, startCost);
        long startId = start.edge.id;
        queue.add(new SearchNode(startCost, startId));
        GraphEdge startEdge = start.edge;
        double best;
        // When start and end lie on one edge with the end ahead, that partial stretch is the first
        // candidate for best; an end behind the start must be reached through the graph.
        if (startEdge.id == end.edge.id) {
            double endOffset = end.offsetMeters;
            double startOffset = start.offsetMeters;
            if (endOffset >= startOffset) {
                best = (endOffset - startOffset) * startEdge.cost / Math.max(0.001, start.edgeLength);
            } else {
                best = Double.POSITIVE_INFINITY;
            }
        } else {
            best = Double.POSITIVE_INFINITY;
        }
        Long lastEdge = null;
        HashMap edges;
        HashMap turns;
        while (true) {
            boolean empty = queue.isEmpty();
            edges = (HashMap)this.target;
            turns = (HashMap)this.data;
            if (empty) {
                break;
            }
            // Checked once per polled node, so interrupting the running thread cancels the search.
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException();
            }
            SearchNode node = (SearchNode)queue.poll();
            long edgeId = node.edgeId;
            // Skips queue entries that a cheaper cost for the same edge has replaced.
            if (node.cost != costs.get(edgeId).doubleValue()) {
                continue;
            }
            double nodeCost = node.cost;
            // Nodes already dearer than the best complete route cannot improve it.
            if (nodeCost > best) {
                continue;
            }
            for (TurnRecord turn : (List<TurnRecord>)turns.getOrDefault(edgeId, Collections.emptyList())) {
                GraphEdge next = (GraphEdge)edges.get(turn.toEdge);
                double arrival = turn.cost + nodeCost;
                // A route ending on next costs the arrival at its start plus the part up to the
                // end offset: arrival 12, end edge cost 10 and offset 40 m of 100 m give 16.
                double total = next.cost * end.offsetMeters / Math.max(0.001, end.edgeLength) + arrival;
                long endId = end.edge.id;
                long nextId = next.id;
                if (nextId == endId && total < best) {
                    lastEdge = edgeId;
                    best = total;
                }
                double nextCost = arrival + next.cost;
                // A cheaper full traversal of next replaces its stored cost and predecessor and is
                // queued again.
                if (nextCost < costs.getOrDefault(nextId, Double.POSITIVE_INFINITY)) {
                    costs.put(nextId, nextCost);
                    previous.put(nextId, edgeId);
                    viaTurns.put(nextId, turn);
                    queue.add(new SearchNode(nextCost, nextId));
                }
            }
        }
        // No finite best means the snapped points have no legal connection in the loaded graph,
        // reported with a user-facing message.
        if (Double.isInfinite(best) || Double.isNaN(best)) {
            throw new IllegalStateException("已下载路网中没有合法连接，请返回原路线或联网重新规划");
        }
        ArrayList<GraphEdge> path = new ArrayList<>();
        // Walks predecessors back from the edge before the end edge to the start edge, reverses
        // the list and appends the end edge. Without lastEdge the same-edge case won and the path
        // is the start edge alone.
        if (lastEdge != null) {
            long edgeId = lastEdge;
            while (true) {
                path.add((GraphEdge)edges.get(Long.valueOf(edgeId)));
                if (edgeId == start.edge.id) {
                    Collections.reverse(path);
                    path.add(end.edge);
                    break;
                }
                Long previousId = previous.get(edgeId);
                if (previousId == null) {
                    throw new IllegalStateException("Broken path");
                }
                edgeId = previousId;
            }
        } else {
            path.add(start.edge);
        }
        ArrayList<ZallenoLatLng> geometry = new ArrayList<>();
        ArrayList<ZallenoRouteStep> steps = new ArrayList<>();
        ArrayList<Integer> maneuverIndices = new ArrayList<>();
        double seconds = 0.0;
        for (int i = 0; i < path.size(); i++) {
            GraphEdge edge = path.get(i);
            // The first edge starts at the snap's segment end index, later edges at 1 because
            // their point 0 is the junction already added. The last edge stops at the end snap's
            // segment index.
            int from = i == 0 ? start.pointIndex : 1;
            int to;
            if (i == path.size() - 1) {
                to = end.pointIndex;
            } else {
                to = edge.points.size() - 1;
            }
            if (i != 0) {
                // The step points at the junction, which is the last geometry point added so far.
                int stepIndex = geometry.size() - 1;
                GraphEdge previousEdge = path.get(i - 1);
                List previousPoints = previousEdge.points;
                ZallenoLatLng before = (ZallenoLatLng)previousPoints.get(previousPoints.size() - 2);
                ZallenoLatLng junction = (ZallenoLatLng)previousPoints.get(previousPoints.size() - 1);
                ZallenoLatLng after = (ZallenoLatLng)edge.points.get(1);
                // Bearings are atan2 of the east component from RouteMath.longitudeScaled and the
                // latitude difference, so 0 means north.
                double cos = Math.cos(Math.toRadians(junction.getLatitude()));
                double incomingBearing = Math.toDegrees(Math.atan2(RouteMath.longitudeScaled(before, junction.getLongitude(), cos),
                        junction.getLatitude() - before.getLatitude()));
                // The bearing change is wrapped into -180..180 by adding 540 and taking modulo
                // 360: incoming 350 and outgoing 10 give (10 - 350 + 540) % 360 - 180 = 20, which
                // counts as straight.
                double turnAngle = (Math.toDegrees(Math.atan2(RouteMath.longitudeScaled(junction, after.getLongitude(), cos),
                        after.getLatitude() - junction.getLatitude())) - incomingBearing + 540.0) % 360.0 - 180.0;
                String action;
                // Above 150 degrees either way is a U-turn and under 30 is straight. Otherwise
                // positive, clockwise changes are right turns and negative ones left turns.
                if (Math.abs(turnAngle) > 150.0) {
                    action = "掉头";
                } else if (Math.abs(turnAngle) < 30.0) {
                    action = "直行";
                } else if (turnAngle > 0.0) {
                    action = "右转";
                } else {
                    action = "左转";
                }
                long previousId = previousEdge.id;
                int branches = 0;
                int majorBranches = 0;
                // Counts the ways out of the previous edge except onto its own reverse, and
                // separately those not of a minor road class.
                for (TurnRecord option : (List<TurnRecord>)turns.getOrDefault(previousId, Collections.emptyList())) {
                    long optionTarget = option.toEdge;
                    if (optionTarget != (previousId ^ 1L)) {
                        branches++;
                        GraphEdge branch = (GraphEdge)edges.get(optionTarget);
                        if (!Arrays.asList(new String[]{"SERVICE", "TRACK", "PATH", "FOOTWAY", "CYCLEWAY", "STEPS",
                                "OTHER"}).contains(branch.roadClass.toUpperCase(Locale.ROOT))) {
                            majorBranches++;
                        }
                    }
                }
                boolean uTurn = action.equals("掉头");
                long edgeId = edge.id;
                // Announce only real decisions: U-turns, or junctions with more than one way on.
                if (uTurn || (action.equals("直行") ? majorBranches > 1 : branches > 1)) {
                    // Straight on is phrased as passing a major fork. For such steps the notice
                    // flag is set when another way out, neither the taken edge nor the reverse, is
                    // a major road per MapUtils.isMajorRoad.
                    String instruction = action.equals("直行") ? "直行通过主要岔路口" : action;
                    ZallenoRouteStep step = new ZallenoRouteStep(instruction, 0.0, stepIndex);
                    if (action.equals("直行")) {
                        boolean notice = false;
                        for (TurnRecord option : (List<TurnRecord>)turns.getOrDefault(previousId, Collections.emptyList())) {
                            GraphEdge branch = (GraphEdge)edges.get(option.toEdge);
                            long optionTarget = option.toEdge;
                            if (optionTarget != edgeId && optionTarget != (previousId ^ 1L) && MapUtils.isMajorRoad(branch.roadClass, false)) {
                                notice = true;
                            }
                        }
                        step = step.withStraightNotice(notice);
                    }
                    steps.add(step);
                    maneuverIndices.add(Integer.valueOf(stepIndex));
                }
                // Adds the travel time of the turn actually taken into this edge.
                for (TurnRecord option : (List<TurnRecord>)turns.getOrDefault(previousId, Collections.emptyList())) {
                    if (option.toEdge == edgeId) {
                        seconds += option.durationSeconds;
                        break;
                    }
                }
            } else {
                // The first edge begins the geometry with the snapped start point and a departure
                // step at index 0.
                geometry.add(start.point);
                steps.add(new ZallenoRouteStep("沿当前道路出发", 0.0, 0));
            }
            for (; from <= to; from++) {
                ZallenoLatLng point;
                // On the last edge the final point is the snapped end point in place of the
                // vertex. Points within 0.01 m of the last added point are dropped to avoid
                // duplicates.
                if (i == path.size() - 1 && from == to) {
                    point = end.point;
                } else {
                    point = (ZallenoLatLng)edge.points.get(from);
                }
                if (MapUtils.haversineDistance((ZallenoLatLng)RouteMath.fromEnd(geometry, 1), point) > 0.01) {
                    geometry.add(point);
                }
            }
            double fraction;
            // Time counts only the traveled share of each edge. On a single 100 m edge from offset
            // 20 to 70, 0.8 minus 0.3 leaves 0.5 of its duration; a negative share counts as zero.
            if (i == 0) {
                fraction = 1.0 - start.offsetMeters / Math.max(0.001, start.edgeLength);
            } else {
                fraction = 1.0;
            }
            if (i == path.size() - 1) {
                fraction -= 1.0 - end.offsetMeters / Math.max(0.001, end.edgeLength);
            }
            double edgeSeconds = edge.durationSeconds;
            seconds += Math.max(0.0, fraction) * edgeSeconds;
        }
        // Fewer than two distinct points means start and destination are too close to form a
        // route.
        if (geometry.size() < 2) {
            throw new IllegalStateException("目的地距离过近");
        }
        // An arrival step at the last point closes the list. Distance is summed over the final
        // geometry, seconds are rounded up, and the search cost best is returned with the route.
        int lastIndex = geometry.size() - 1;
        steps.add(new ZallenoRouteStep("到达目的地", 0.0, lastIndex));
        double distance = 0.0;
        for (int i = 1; i < geometry.size(); i++) {
            distance = MapUtils.haversineDistance(geometry.get(i - 1), geometry.get(i)) + distance;
        }
        long durationSeconds = (long)Math.ceil(seconds);
        List<Double> emptyFirst = Collections.emptyList();
        List<Double> emptySecond = Collections.emptyList();
        ZallenoRoute route = new ZallenoRoute(geometry, steps, distance, durationSeconds, emptyFirst, emptySecond, maneuverIndices);
        return new RouteWithCost(route, best);
    }

    /**
     * Serializes the capture entries in map order, oldest first, since saveItem re-inserts updated
     * entries at the end.
     */
    public String exportItems() {
        return new JSONArray(new ArrayList(((LinkedHashMap)this.data).values())).toString();
    }

    /**
     * Case-insensitive substring match on names using the root locale; a null or blank query
     * returns an empty list. Unverified buildings, blank names, 矩形区域 and names starting with 未命名
     * are left out.
     */
    public ArrayList<ZallenoPoi> searchItems(String query) {
        String needle;
        if (query == null) {
            needle = "";
        } else {
            needle = query.trim().toLowerCase(Locale.ROOT);
        }
        ArrayList<ZallenoPoi> results = new ArrayList<>();
        if (needle.isEmpty()) {
            return results;
        }
        for (JSONObject item : (Collection<JSONObject>)((LinkedHashMap)this.data).values()) {
            if (item.optString("name").toLowerCase(Locale.ROOT).contains(needle) && (!item.optString("kind")
                    .equals("building") || Boolean.TRUE.equals(item.opt("fieldVerified")))) {
                String name = item.optString("name").trim();
                if (!name.isEmpty() && !name.equals("矩形区域") && !name.startsWith("未命名")) {
                    long id = item.optLong("id");
                    // Buildings are listed with negated ids.
                    if (item.optString("kind").equals("building")) {
                        id = -id;
                    }
                    ZallenoPoi poi = new ZallenoPoi(id, item.optString("name"), item.optString("category", "采集点"),
                            new ZallenoLatLng(item.optDouble("latitude"), item.optDouble("longitude")));
                    results.add(poi);
                }
            }
        }
        return results;
    }

    // Nearest edge within 30 m whose direction fits the bearing (if given); ties go to the lower edge id.
    public TrackPoint snapToGraph(ZallenoLatLng location, Float bearing) {
        TrackPoint best = null;
        for (GraphEdge edge : (Collection<GraphEdge>)((HashMap)this.target).values()) {
            List points = edge.points;
            double edgeLength = 0.0;
            // Full edge length is computed first and stored with the snap, so findRoute can turn
            // offsets into fractions.
            for (int i = 1; i < points.size(); i++) {
                edgeLength += MapUtils.haversineDistance((ZallenoLatLng)points.get(i - 1), (ZallenoLatLng)points.get(i));
            }
            double along = 0.0;
            for (int i = 1; i < points.size(); i++) {
                ZallenoLatLng from = (ZallenoLatLng)points.get(i - 1);
                ZallenoLatLng to = (ZallenoLatLng)points.get(i);
                double segment = MapUtils.haversineDistance(from, to);
                // Longitude differences are scaled by the cosine of the location's latitude so
                // both axes are comparable near the point.
                double cos = Math.cos(Math.toRadians(location.getLatitude()));
                double dx = RouteMath.longitudeScaled(from, to.getLongitude(), cos);
                double dy = to.getLatitude() - from.getLatitude();
                double squaredLength = dy * dy + dx * dx;
                double t;
                // A zero-length segment projects onto its first point.
                if (squaredLength == 0.0) {
                    t = 0.0;
                } else {
                    // t is the location's projection onto the segment clamped to 0..1: a point
                    // level with the middle of a north-running segment gives 0.5, one beyond its
                    // end gives 1.
                    double eastComponent = (location.getLongitude() - from.getLongitude()) * cos * dx;
                    t = Math.max(0.0, Math.min(1.0, ((location.getLatitude() - from.getLatitude()) * dy + eastComponent) / squaredLength));
                }
                double fromLatitude = from.getLatitude();
                double latitude = RouteMath.latitudeScaledOffset(from, to.getLatitude(), t, fromLatitude);
                double fromLongitude = from.getLongitude();
                double longitude = RouteMath.longitudeScaledOffset(from, to.getLongitude(), t, fromLongitude);
                ZallenoLatLng projected = new ZallenoLatLng(latitude, longitude);
                double distance = MapUtils.haversineDistance(location, projected);
                // Segment heading in degrees from north, 0..360, compared with the bearing by the
                // same wrap as turn angles. Heading 350 and bearing 10 differ by 20 and pass;
                // headings 180 apart fail.
                double heading = (Math.toDegrees(Math.atan2(dx, dy)) + 360.0) % 360.0;
                if ((bearing == null || Math.abs((heading - bearing.floatValue() + 540.0) % 360.0 - 180.0) <= 80.0) && distance <= 30.0) {
                    boolean better;
                    if (best == null) {
                        better = true;
                    } else {
                        double bestDistance = best.distanceMeters;
                        // Ties within 0.01 m go to the lower edge id so the result does not depend
                        // on HashMap iteration order. Another segment of the same edge replaces
                        // the best only if closer by more than 0.01 m.
                        better = distance < bestDistance - 0.01
                                || (Math.abs(distance - bestDistance) < 0.01 && edge.id < best.edge.id);
                    }
                    if (better) {
                        best = new TrackPoint();
                        best.edge = edge;
                        best.pointIndex = i;
                        best.point = projected;
                        best.distanceMeters = distance;
                        // Offset along the edge is the length of the earlier segments plus the
                        // projected part of this one.
                        best.offsetMeters = t * segment + along;
                        best.edgeLength = edgeLength;
                    }
                }
                along += segment;
            }
        }
        // No edge within 30 m in a fitting direction is reported with a user-facing error.
        if (best == null) {
            throw new IllegalStateException("当前位置或终点不在已下载的可通行道路上");
        }
        return best;
    }

    /**
     * Requires the main thread and rounds the projected float pixel to the nearest integer.
     */
    public android.graphics.Point toScreenPoint(LatLng2 position) {
        ((MapController)this.target).checkMainThread();
        LatLng latLng = new LatLng(position.latitude, position.longitude);
        PointF screen = ((Projection)this.data).toScreenLocation(latLng);
        return new android.graphics.Point(Math.round(screen.x), Math.round(screen.y));
    }

    @Override
    public void onReset() {
        // Kind 2 ignores the reset; every other kind forwards it as onRerouting.
        switch (this.kind) {
            case 2:
                break;
            default:
                ((ZallenoNavigationListener)this.target).onRerouting();
                break;
        }
    }

    // Keeps at most 12 files and 32 MiB of the newest files, none older than a week.
    public void pruneOldFiles(long timestamp) {
        File[] release = ((File)this.target).listFiles(new FileSuffixFilter(9));
        if (release == null) {
            return;
        }
        // Newest first, so the files kept are the most recent ones.
        Arrays.sort(release, Comparator.comparingLong(new FileModifiedTimeFunction()).reversed());
        long totalSize = 0L;
        for (int n = 0; n < release.length; ++n) {
            // The running total includes every file so far, deleted or not, so once the newest
            // pass 32 MiB all older ones go too: sizes 20, 10 and 5 MiB give totals 20, 30 and 35,
            // deleting the third. Files from index 12 on, or at least a week old, are also
            // deleted.
            totalSize += release[n].length();
            if (n < 12 && totalSize <= 33554432L && timestamp - release[n].lastModified() < 604800000L) continue;
            release[n].delete();
        }
    }

    @Override
    public void onDeviceError(String component) {
    }

    /**
     * Finds the next maneuver and picks an instruction. It then scales the route's distance and
     * duration by the remaining share of the path.
     */
    public ZallenoNavigationProgress computeProgress(RouteSummary summary, ZallenoLatLng position) {
        ZallenoRoute route = (ZallenoRoute)this.target;
        double[] distances = (double[])this.data;
        double remaining = summary.remainingMeters;
        double maneuverDistance = remaining;
        int maneuverIndex = 0;
        String instruction = "沿当前道路继续步行。";
        for (ZallenoRouteStep step : route.getSteps()) {
            int index = step.getGeometryIndex();
            // Steps at index 0 or beyond the distance table are ignored.
            if (index <= 0 || index >= distances.length) continue;
            double traveled = summary.traveledMeters;
            // The first step at most 3 m behind the traveled distance and not an arrival step is
            // next. A step at 120 m is next with 2 m to go at 118 m traveled, and passed at 125 m.
            // With none, the index stays 0 and the maneuver distance is the remaining distance.
            if (!(distances[index] < traveled - 3.0) && !step.getInstruction().contains("到达")) {
                maneuverIndex = index;
                instruction = MapRouteUtils.simplifyInstruction(step.getInstruction());
                maneuverDistance = Math.max(0.0, distances[index] - traveled);
                break;
            }
        }
        // An unstable signal message takes precedence over the off-route message, and both replace
        // the step instruction.
        if (!summary.signalStable) {
            instruction = "定位信号不稳定，请留意周围环境。";
        } else if (summary.offRoute) {
            instruction = "正在重新规划线路…";
        }
        double pathDistance = distances.length == 0 ? 0.0 : distances[distances.length - 1];
        double remainingFraction = 0.0;
        // The remaining share is remaining meters over path length, clamped to 0..1. It is zero
        // once arrived and one for a zero-length path. 250 of 1000 m on a route of 1200 m and 600
        // s gives 300 m and 150 s.
        if (!summary.arrived) {
            remainingFraction = pathDistance > 0.0 ? Math.max(0.0, Math.min(1.0, remaining / pathDistance)) : 1.0;
        }
        double remainingDistance = route.getDistanceMeters() * remainingFraction;
        long remainingSeconds = Math.round(route.getDurationSeconds() * remainingFraction);
        return new ZallenoNavigationProgress(
            position,
            remainingDistance,
            remainingSeconds,
            instruction,
            maneuverDistance,
            summary.offRoute,
            false,
            summary.arrived,
            maneuverIndex);
    }

    @Override
    public void onLocation(LocationFix fix) {
        // Acts only for the current controller. A LocationFix with an error code only shows its
        // message and is not stored.
        ServiceNavigationActivity activity = (ServiceNavigationActivity)this.data;
        NavigationController controller = activity.navigationController;
        if (this.target != controller) {
            return;
        }
        if (fix.errorCode != 0) {
            activity.showStatus(fix.errorMessage);
            return;
        }
        activity.lastLocation = fix;
        MapController map = activity.map;
        float accuracyMeters = fix.accuracy;
        if (map != null) {
            // The position goes to the map as an Android Location with provider name sdk, carrying
            // latitude, longitude, accuracy and time.
            Location location = new Location("sdk");
            location.setLatitude(fix.latitude);
            location.setLongitude(fix.longitude);
            location.setAccuracy(accuracyMeters);
            location.setTime(fix.timeMs);
            activity.map.onLocationChanged(location);
        }
        // The accuracy status is shown only while neither navigation nor location tracking is
        // active.
        if (!activity.isNavigating() && !activity.locationActive) {
            activity.showStatus("真实位置已取得 · 精度 " + Math.round(accuracyMeters) + " 米");
        }
    }

    /**
     * A deleted flag removes the entry. Otherwise an existing entry gets new name, category and
     * coordinates in place. Only poi- keys are looked up, and an id without an entry is ignored.
     * Absent fields throw JSONException.
     */
    public void updateSavedItem(JSONObject context) throws JSONException {
        String id = "poi-" + context.getLong("id");
        LinkedHashMap<String, JSONObject> items = (LinkedHashMap<String, JSONObject>)this.data;
        JSONObject existing = items.get(id);
        if (context.optBoolean("deleted")) {
            items.remove(id);
            return;
        }
        if (existing != null) {
            existing.put("name", (Object)context.getString("name")).put("category", (Object)context.getString("category")).put("latitude", context.getDouble("latitude")).put("longitude", context.getDouble("longitude"));
        }
    }

    @Override
    public boolean onItemClicked(ModeSession session, MenuItem menuItem) {
        // Forwards to the wrapped callback held in target, as onCreate does.
        return ((ModeCallback)this.target).onItemClicked(session, menuItem);
    }

    @Override
    public void onMatched(RouteResult route) {
        // Builds a route from the match result and makes it pending. A fresh kind 14 helper is
        // created so later progress is measured along this route, and then the route layers are
        // refreshed.
        ZallenoRoute matched = NavigationFragment.buildZallenoRoute(route);
        NavigationFragment fragment = (NavigationFragment)this.data;
        fragment.pendingRoute = matched;
        fragment.alertController = new NavigationHelper(fragment.pendingRoute);
        fragment.updateRouteLayers();
        fragment.refreshRouteOverlay();
    }

    @Override
    public void onLocationUpdate(RouteSummary summary) {
        // When a pending leg and a current route both exist, the pending leg's remaining distance
        // and time are added to the current route's totals. Arrival becomes a continue message
        // instead of an arrival, and the result goes to the listener in target.
        NavigationFragment fragment = (NavigationFragment)this.data;
        ZallenoNavigationProgress progress = fragment.alertController.computeProgress(summary, fragment.lastLocation);
        if (fragment.pendingRoute != null && fragment.currentRoute != null) {
            String alert = progress.hasArrived() ? fragment.localize("已到达起点，继续导航") : progress.getInstruction();
            progress = new ZallenoNavigationProgress(
                progress.getLocation(),
                progress.getRemainingMeters() + fragment.currentRoute.getDistanceMeters(),
                progress.getRemainingSeconds() + fragment.currentRoute.getDurationSeconds(),
                alert,
                progress.getDistanceToManeuverMeters(),
                progress.isOffRoute(),
                progress.isApproachingStart(),
                false,
                progress.getManeuverIndex()
            );
        }
        fragment.updateNavigationProgress((ZallenoNavigationListener)this.target, progress);
    }

    @Override
    public Object g() {
        return (A_2)this.target;
    }

    @Override
    public void onLocationUpdated(ZallenoLocationSample sample, MatchResult status, MapEvent event) {
    }

    @Override
    public void onServiceAttached(NavigationForegroundService service) {
        ServiceNavigationActivity activity = (ServiceNavigationActivity)this.data;
        NavigationController controller = activity.navigationController;
        if (this.target != controller) {
            return;
        }
        if (service.isActive() && service.activeRoute != activity.route) {
            activity.showRoute(service.activeRoute);
        }
    }

    @Override
    public boolean onCreate(ModeSession session, MenuModel menu) {
        return ((ModeCallback)this.target).onCreate(session, menu);
    }

    @Override
    public void onError3(String message) {
        ServiceNavigationActivity activity = (ServiceNavigationActivity)this.data;
        NavigationController controller = activity.navigationController;
        if (this.target == controller) {
            activity.locationActive = false;
            activity.showStatus(message);
        }
    }

    @Override
    public void start(LocationRequest request, ResultRelay callback) {
        this.stop();
        CallbackDispatcher dispatcher = new CallbackDispatcher(7, callback);
        MarkerArt delivery = (MarkerArt)this.data;
        MarkerArt.assertMainThread();
        Set consumers = (Set) delivery.aliases;
        if (consumers.size() >= 32) {
            throw new IllegalStateException("At most 32 delivery location consumers");
        }
        SubscriptionHandle deliveryHandle = new SubscriptionHandle(delivery, dispatcher);
        boolean wasEmpty = consumers.isEmpty();
        consumers.add(deliveryHandle);
        // The first consumer starts the underlying location client.
        if (wasEmpty) {
            // icons is cleared before the client starts. If start throws, the handle is removed
            // again so the count and the emptiness check stay correct for the next call, and
            // target stays null.
            try {
                delivery.icons = null;
                ((LocationClient)delivery.categories).start();
            } catch (RuntimeException exception) {
                consumers.remove(deliveryHandle);
                throw exception;
            }
        }
        this.target = deliveryHandle;
    }

    @Override
    public boolean m(CharSequence charSequence, int n, int n2, v_2 v_2) {
        if ((v_2.c & 4) > 0) {
            return true;
        }
        if ((A_2)this.target == null) {
            this.target = new A_2(charSequence instanceof Spannable ? (Spannable)charSequence : new SpannableString(charSequence));
        }
        w_2 w_2 = new w_2(v_2);
        ((A_2)this.target).setSpan(w_2, n, n2, 33);
        return true;
    }

    @Override
    public boolean onPrepare(ModeSession session, Menu menu) {
        // Clears the holder's root group before forwarding the prepare call.
        FieldStore.clear(((ActivityHolder)this.data).rootGroup);
        return ((ModeCallback)this.target).onPrepare(session, menu);
    }

    @Override
    public void onResponse(ServiceException failure) {
        String message;
        // A null failure yields a localized default message and code 1001; otherwise the
        // exception's message and status code are used. The subtitle shows the message when
        // present, and the listener always receives onError.
        NavigationFragment fragment = (NavigationFragment)this.data;
        if (failure == null) {
            message = fragment.localize("前往起点的路线规划失败");
        } else {
            message = failure.getMessage();
        }
        if (fragment.maneuverSubtitle != null) {
            fragment.maneuverSubtitle.setText((CharSequence)message);
        }
        int code = failure == null ? 1001 : failure.statusCode;
        ((ZallenoNavigationListener)this.target).onError(code, message);
    }

    @Override
    public void onStop() {
        // Ends the leg to the start and shows the main route again.
        NavigationFragment fragment = (NavigationFragment)this.data;
        fragment.stopStartLeg();
        fragment.updateRoute(fragment.mainRoute, true);
    }

    @Override
    public void onDestroy(ModeSession session) {
        ((ModeCallback)this.target).onDestroy(session);
        // After destruction is forwarded, a pending hide callback is removed and the anchor view
        // fades to transparent. The active view and root group are then cleared before the holder
        // detaches.
        ActivityHolder holder = (ActivityHolder)this.data;
        if (holder.pendingHide != null) {
            holder.window.getDecorView().removeCallbacks(holder.hideAction);
        }
        if (holder.anchorView != null) {
            // A running fade is cancelled so only the new one reports to the callback.
            if (holder.fadeAnimator != null) {
                holder.fadeAnimator.cancel();
            }
            ViewAnimator animator = RecordingListener.animate(holder.anchorView);
            animator.setAlpha(0.0f);
            holder.fadeAnimator = animator;
            animator.setListener(new AnimatorCallback(2, this));
        }
        holder.activeView = null;
        FieldStore.clear(holder.rootGroup);
        holder.detach();
    }

    @Override
    public void onEventLogged(String str, String str2, int i, Map map) {
    }

    // Stores the saved item under "kind-id", keeping only the 100 most recent entries.
    public ZallenoLatLng saveItem(JSONObject item, JSONObject saved) throws JSONException {
        String kind = item.getString("kind");
        // Only poi and building kinds are stored; other kinds return null and change nothing.
        if (!kind.equals("poi") && !kind.equals("building")) {
            return null;
        }
        long id = saved.getLong("id");
        // A non-positive saved id is rejected as absent.
        if (id <= 0L) {
            throw new JSONException("Missing saved item id");
        }
        JSONArray pointsArray = item.getJSONArray("points");
        ArrayList<ZallenoLatLng> points = new ArrayList<>();
        for (int i = 0; i < pointsArray.length(); i++) {
            JSONObject point = pointsArray.getJSONObject(i);
            points.add(new ZallenoLatLng(point.getDouble("latitude"), point.getDouble("longitude")));
        }
        ZallenoLatLng position;
        // Buildings are placed at MapUtils.polygonLabelPoint of their outline and POIs at their
        // first point, so a POI needs at least one point.
        if (kind.equals("building")) {
            position = MapUtils.polygonLabelPoint(points);
        } else {
            position = points.get(0);
        }
        String key = kind + "-" + id;
        JSONObject entry = new JSONObject().put("key", key).put("kind", kind).put("id", id)
                .put("name", item.getString("name")).put("latitude", position.getLatitude())
                .put("longitude", position.getLongitude())
                .put("category",
                item.optString(kind.equals("building") ? "buildingClass" : "category", "采集点"))
                .put("fieldVerified", Boolean.TRUE.equals(saved.opt("fieldVerified")));
        LinkedHashMap items = (LinkedHashMap)this.data;
        // Removing first moves an updated key to the end, since LinkedHashMap.put keeps an
        // existing key in its old place. The loop then drops the oldest keys, so a 101st entry
        // evicts the first.
        items.remove(key);
        items.put(key, entry);
        while (items.size() > 100) {
            items.remove(items.keySet().iterator().next());
        }
        return position;
    }

    @Override
    public void stop() {
        // Closes and forgets the current handle; a second call finds null and does nothing.
        SubscriptionHandle handle = (SubscriptionHandle)this.target;
        if (handle != null) {
            handle.close();
            this.target = null;
        }
    }

    @Override
    public void onProgressUpdated(MapEvent progress) {
    }

    @Override
    public void onEventReceived(ArrivalEvent event) {
        // For the current controller, reports arrival at the destination.
        ServiceNavigationActivity activity = (ServiceNavigationActivity)this.data;
        NavigationController controller = activity.navigationController;
        if (this.target == controller) {
            activity.showStatus("已到达目的地");
        }
    }

    @Override
    public void onReady(String datasetVersion) {
        // Marks the service ready for the current controller. Unless navigating, it prompts the
        // user to get a location and then plan a route.
        ServiceNavigationActivity activity = (ServiceNavigationActivity)this.data;
        NavigationController controller = activity.navigationController;
        if (this.target != controller) {
            return;
        }
        activity.serviceReady = true;
        if (!activity.isNavigating()) {
            activity.showStatus("导航数据就绪；点击取得定位，再规划线路");
        }
    }

    // Hides the selected area from the regular area layers and applies the zoom thresholds.
    public void applyZoomFilters(Style style, double zoom) {
        // Without a style or the map-area-line layer nothing changes; when the line layer exists
        // the fill layer is taken to exist too.
        if (style == null || style.getLayer("map-area-line") == null) {
            return;
        }
        // With no selected area the first condition is literal true and matches every feature;
        // otherwise the selected areaId is hidden from both layers. The fill shows polygons with
        // fillZoom at most the zoom, the line shows boundary features with lineZoom at most the
        // zoom.
        Expression selectedAreaId = (String)this.data == null
            ? Expression.literal((Boolean)true)
            : Expression.neq((Expression)Expression.get((String)"areaId"), (Expression)Expression.literal((String)((String)this.data)));
        ((FillLayer)style.getLayer("map-area-fill")).setFilter(Expression.all((Expression[])new Expression[]{
            selectedAreaId,
            Expression.eq((Expression)Expression.geometryType(), (Expression)Expression.literal((String)"Polygon")),
            Expression.has("fillZoom"),
            Expression.lte((Expression)Expression.get((String)"fillZoom"), (Expression)Expression.literal((Number)zoom))
        }));
        ((LineLayer)style.getLayer("map-area-line")).setFilter(Expression.all((Expression[])new Expression[]{
            selectedAreaId,
            Expression.has((String)"areaBoundary"),
            Expression.lte((Expression)Expression.get((String)"lineZoom"), (Expression)Expression.literal((Number)zoom))
        }));
        LineLayer buildingOutline = (LineLayer)style.getLayerAs("map-area-building-outline");
        if (buildingOutline != null) {
            // The footprint threshold comes from PoiStyleRegistry.footprintZoomByStyle for this
            // style, or the current zoom if absent. Outlines need both fillZoom and
            // footprintMinZoom within their limits.
            Double footprintZoom = (Double)((Map)PoiStyleRegistry.footprintZoomByStyle).getOrDefault(style, zoom);
            buildingOutline.setFilter(Expression.all((Expression[])new Expression[]{
                Expression.lte((Expression)Expression.get((String)"fillZoom"), (Expression)Expression.literal((Number)zoom)),
                Expression.lte(Expression.get("footprintMinZoom"), Expression.literal((Number)footprintZoom))
            }));
        }
    }
}
