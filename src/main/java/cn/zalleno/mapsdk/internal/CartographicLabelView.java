/*
 * Manages the label anchors for a MapLibre map and draws nothing itself: it turns POIs, buildings
 * and area features into GeoJSON features with cached marker and text bitmaps, and keeps the
 * symbol layers' properties in step with the display mode and the selection. buildFeatureSet and
 * buildAreaFeatureSet produce CacheSnapshot objects. mergeFeatureSets combines the base, layer and
 * selection sets, and applyFeatureSet routes the result either to the posted redrawTask or
 * straight to scheduleLabelLayout. scheduleLabelLayout captures camera, viewport and obstacle
 * state and submits a FeatureLayerUpdater to a single-thread executor. attachMap must run before
 * any of this does work, because every map-dependent method returns early while map is null. The
 * bitmap and label caches are touched inside synchronized(this) blocks.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import app.map.CameraMoveListener;
import app.map.NavigationSdkInitializer;

import cn.zalleno.mapsdk.api.ZallenoBuilding;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoPoi;

import com.google.gson.JsonArray;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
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
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Point;

public final class CartographicLabelView extends View {
    /**
     * Id of the GeoJSON source that updateAnchorSource writes; updateStyleLayers does nothing for
     * a style that lacks this source.
     */
    private static final String SOURCE_ID = "cartographic-anchors";
    /**
     * Byte and entry limits for bitmapCache. buildFeatureSet evicts least-recently-used bitmaps
     * until both limits hold.
     */
    private static final int ICON_CACHE_BYTES = 8 * 1024 * 1024;
    private static final int ICON_CACHE_ITEMS = 512;

    public final float density;
    /**
     * One worker thread runs layout jobs in submission order. attachMap shuts it down on detach
     * and creates a new one when a later attach finds it shut down.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor(new app.navigation2.NamedThreadFactory(9));
    /**
     * In legacy mode scheduleLabelLayout copies these three collections into the job's inputs.
     * attachMap clears them when the map changes.
     */
    public final HashMap cachedLabels = new HashMap();
    public final HashSet cachedKeys = new HashSet();
    public final HashSet cachedNames = new HashSet();
    public MapLibreMap map;
    public TaskQueue worker;
    public MarkerArt iconFactory;
    public boolean darkMode, legacyMode;
    /**
     * updating is true while a submitted layout job is outstanding. updateScheduled is true while
     * redrawTask is posted, so scheduleRedraw posts it at most once.
     */
    public boolean updating, viewportMoving, detailsDeferred, updateScheduled;
    public final tasks.DraftCommitTask redrawTask = new tasks.DraftCommitTask(24, this);
    public final CacheSizeAdjuster iconState = new CacheSizeAdjuster();
    public final CameraMoveListener cameraMoveListener = new CameraMoveListener(4, this);
    public final app.navigation2.CameraIdleDispatcher cameraIdleListener = new app.navigation2.CameraIdleDispatcher(8, this);
    public Style currentStyle;
    public boolean stylePending;
    /**
     * currentFeatures is the set last passed to applyFeatureSet. The other three are the inputs
     * that mergeFeatureSets combines in base, layer, selection order.
     */
    public CacheSnapshot currentFeatures, baseFeatures, layerFeatures, selectionFeatures;
    public Set visibleKeys = Collections.emptySet();
    public Set currentKeys = Collections.emptySet();
    public Map featureIndex = Collections.emptyMap();
    public String activeKey, defaultKey = "";
    public String selectedKey = "", lastStateKey = "";
    public CameraPosition lastCamera;
    public PointF lastScreenCenter;
    /**
     * Incremented on every attachMap. flushPendingLayers hands the value it reads to
     * StaleImageSweeper, so sweeps queued before a re-attach carry an older number.
     */
    public long generation;
    /**
     * Incremented on attach and on every layout submission; the new value is the id given to each
     * FeatureLayerUpdater.
     */
    public long revision;
    public boolean needsRefresh;
    /** The bitmap ids of the last image upload (CartographicRefreshTask). */
    public Set pendingKeys = Collections.emptySet();
    /** Post queued work after 16 ms rather than on the next animation frame (DispatchConsumer 7). */
    public boolean useDelayedFrames;
    public boolean updatePending;
    public long pendingTime;
    public long lastStyleUpdateTime;
    public Supplier viewportSupplier;
    public Supplier obstacleSupplier;

    /**
     * Both maps are created in access order (third argument true), so iteration starts at the
     * least recently read or written entry. The eviction code relies on this order.
     */
    public final LinkedHashMap bitmapCache = new LinkedHashMap(64, 0.75f, true);
    public final LinkedHashMap labelCache = new LinkedHashMap(64, 0.75f, true);
    /**
     * These WeakHashMaps are keyed by Style objects, so their entries can be collected once a
     * style is no longer referenced elsewhere.
     */
    public final WeakHashMap pendingLayerKeys = new WeakHashMap();
    public final WeakHashMap lastGeoJsonByStyle = new WeakHashMap();

    /**
     * Per-style memo of the last layer configuration key, plus an optional per-style dark flag
     * that overrides darkMode in updateStyleLayers.
     */
    public final WeakHashMap lastLayerKeyByStyle = new WeakHashMap();
    public final WeakHashMap darkModeByStyle = new WeakHashMap();

    /**
     * The view is excluded from accessibility and skips onDraw. density converts between pixels
     * and dp throughout, for example 2.0 turns 100 px into 50 dp.
     */
    public CartographicLabelView(final Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setWillNotDraw(true);
        this.density = getResources().getDisplayMetrics().density;
    }

    /**
     * When the display map has "anchorLatitude", the anchor is built from that value and
     * "anchorLongitude", both read as Numbers. Otherwise the fallback point is returned unchanged.
     */
    public static ZallenoLatLng resolveAnchor(final ZallenoLatLng fallback, final Map display) {
        return display.containsKey("anchorLatitude")
                ? new ZallenoLatLng(((Number) display.get("anchorLatitude")).doubleValue(),
                        ((Number) display.get("anchorLongitude")).doubleValue())
                : fallback;
    }

    /**
     * zoomKey names the numeric property holding the required zoom. Features flagged exactZoom use
     * a plain comparison, so zoom 14.99 against 15 fails. Other features go through GeoMath's
     * tolerance check, which receives exactMode.
     */
    public static boolean isVisibleAtZoom(final Feature feature, final String zoomKey,
            final double zoom, final boolean exactMode) {
        final double required = feature.getNumberProperty(zoomKey).doubleValue();
        return feature.hasProperty("exactZoom")
                ? zoom >= required
                : GeoMath.isAtLeastWithTolerance(exactMode, zoom, required);
    }

    // SHA-256 前 12 字节的十六进制表示。
    public static String shortHash(final String value) {
        try {
            // The value is encoded as UTF-8 before hashing, so the same string gives the same
            // 24-character key on every device.
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            final char[] hexDigits = "0123456789abcdef".toCharArray();
            final char[] result = new char[24];
            for (int index = 0; index < 12; index++) {
                final byte current = digest[index];
                final int position = index * 2;
                // Masking with 0xff before the unsigned shift keeps negative bytes in range. The
                // byte -1 becomes 255, and 255 >>> 4 is 15, giving 'f'. Shifting the sign-extended
                // int instead would give a huge index.
                result[position] = hexDigits[(current & 0xff) >>> 4];
                result[position + 1] = hexDigits[current & 0xf];
            }
            return new String(result);
        } catch (final NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is treated as impossible.
            throw new AssertionError(e);
        }
    }

    /**
     * Deferring cancels any posted redraw and pauses the worker queue. Resuming unpauses the
     * queue, lets it dispatch the work held back, and posts a fresh redraw. Repeating the current
     * value does nothing.
     */
    public void setDetailsDeferred(boolean deferred) {
        if (detailsDeferred == deferred) {
            return;
        }
        detailsDeferred = deferred;
        if (deferred) {
            removeCallbacks(redrawTask);
            updateScheduled = false;
            if (worker != null) {
                worker.paused = true;
            }
            return;
        }
        if (worker != null) {
            worker.paused = false;
            worker.dispatch();
        }
        scheduleRedraw();
    }

    /**
     * The worker's flushing flag mirrors the movement state, and its lastPriority is reset to -1
     * on each change. When movement stops, pending layers are flushed first. The posted redraw is
     * then cancelled and re-posted so its delay matches the new state.
     */
    public void setViewportMoving(boolean moving) {
        if (viewportMoving == moving) {
            return;
        }
        viewportMoving = moving;
        if (worker != null) {
            worker.flushing = moving;
            worker.lastPriority = -1;
        }
        if (!moving) {
            flushPendingLayers();
        }
        removeCallbacks(redrawTask);
        updateScheduled = false;
        scheduleRedraw();
    }

    public void setObstacles(Supplier<List<RectF>> obstacles) {
        obstacleSupplier = obstacles;
    }

    public void setViewport(Supplier<RectF> viewport) {
        viewportSupplier = viewport;
    }

    /**
     * Without a supplier the whole view, from (0,0) to its width and height, counts as the
     * viewport.
     */
    public final RectF getViewportBounds() {
        return viewportSupplier == null ? new RectF(0.0f, 0.0f, getWidth(), getHeight()) : (RectF) viewportSupplier.get();
    }

    /**
     * The delay is longer while the camera moves, 160 ms against 120 ms, so fewer redraws run
     * during gestures. Nothing is posted while details are deferred.
     */
    public final void scheduleRedraw() {
        if (detailsDeferred || updateScheduled) {
            return;
        }
        updateScheduled = true;
        postDelayed(redrawTask, viewportMoving ? 160L : 120L);
    }

    /**
     * Does nothing when there is no worker, map or style, or while currentStyle is set.
     */
    public final void flushPendingLayers() {
        if (worker == null || map == null || map.getStyle() == null || currentStyle != null) {
            return;
        }
        final Style style = map.getStyle();
        final Set keys = (Set) pendingLayerKeys.get(style);
        // A sweep runs only when this style's pending keys outnumber the current keys by more than
        // the slack. While moving, with 100 current keys, 124 pending keys return here and 125
        // enqueue a sweep. When stopped the slack is 0.
        if (keys == null || keys.size() <= currentKeys.size() + (viewportMoving ? 24 : 0)) {
            return;
        }
        final long generation = this.generation;
        // The keys are copied into a list so the sweep iterates a fixed snapshot even if the set
        // changes before the queued task runs.
        final Iterator it = new ArrayList(keys).iterator();
        worker.enqueue(2, new StaleImageSweeper(this, generation, style, keys, it));
    }

    /**
     * Images are queued only while the style is still the map's current one and a worker exists.
     * The per-style image name set and cache adjuster are created on first use and shared by later
     * batches.
     */
    public final void addStyleImages(final Style style, final ValueHolder batch) {
        if (map != null && map.getStyle() == style && worker != null) {
            final Set added = (Set) RoadLabels.styleImageNames.computeIfAbsent(style,
                    new app.navigation2.FunctionMapper(27));
            final CacheSizeAdjuster adjuster = (CacheSizeAdjuster) RoadLabels.labelCacheByStyle.computeIfAbsent(style,
                    new app.navigation2.FunctionMapper(28));
            // The batch entries are copied into a list before the task is queued. StyleStaleCheck
            // wraps the trimmer, which is queued at priority 0.
            final ArrayList entries = new ArrayList(batch.values.entrySet());
            final StyleImageTrimmer task = new StyleImageTrimmer(style, entries, added, adjuster, batch);
            worker.enqueue(0, new StyleStaleCheck(this, style, task));
        }
    }

    /**
     * currentFeatures is re-applied only when a flag actually changed. updateStyleLayers is always
     * called because it keeps its own per-style memo.
     */
    public final void setDisplayMode(final boolean dark, final boolean exactRendering) {
        final boolean changed = this.darkMode != dark || this.legacyMode != exactRendering;
        this.darkMode = dark;
        this.legacyMode = exactRendering;
        if (changed && currentFeatures != null) {
            applyFeatureSet(currentFeatures);
        }
        updateStyleLayers();
    }

    public final void updateStyleLayers() {
        if (map == null || map.getStyle() == null) {
            return;
        }
        final Style style = map.getStyle();
        if (style.getSource(SOURCE_ID) == null) {
            return;
        }
        // The per-style dark flag wins when present, otherwise darkMode is used. The selected key
        // takes precedence over defaultKey.
        final boolean dark = (Boolean) darkModeByStyle.getOrDefault(style, darkMode);
        final String preferredKey = selectedKey.isEmpty() ? defaultKey : selectedKey;
        // Layer properties are rewritten only when this composite key differs from the one stored
        // for the style. For example "false:true:area:7" stays unchanged until the mode or the
        // selection changes.
        final String styleKey = dark + ":" + legacyMode + ":" + preferredKey;
        if (styleKey.equals(lastLayerKeyByStyle.get(style))) {
            return;
        }
        lastLayerKeyByStyle.put(style, styleKey);
        // The preferred feature gets sort key -1, below the sortKey values carried by the other
        // features, so it is ordered first.
        final Expression sortKey = Expression.switchCase(
                Expression.eq(Expression.get("key"), Expression.literal(preferredKey)),
                Expression.literal(-1),
                Expression.get("sortKey"));
        // In legacy mode opacity is scaled by priority. A feature with opacity 0.55 and priority
        // 80 shows at 0.55 × 0.88 = 0.484, and with priority 40 at 0.55 × 0.46 = 0.253. Otherwise
        // the feature's opacity is used as is.
        final Expression opacity = legacyMode
                ? Expression.product(Expression.get("opacity"),
                        Expression.switchCase(Expression.gte(Expression.get("priority"), Expression.literal(75)),
                                Expression.literal(0.88f), Expression.literal(0.46f)))
                : Expression.get("opacity");
        // The circle dots layer is shown only in legacy mode.
        final String visibility = legacyMode ? "visible" : "none";
        style.getLayer("cartographic-icons")
                .setProperties(PropertyFactory.symbolSortKey(sortKey), PropertyFactory.iconOpacity(opacity));
        style.getLayer("cartographic-dots")
                .setProperties(
                        PropertyFactory.visibility(visibility),
                        PropertyFactory.circleOpacity(opacity),
                        PropertyFactory.circleStrokeOpacity(opacity));
        final SymbolLayer label = (SymbolLayer) style.getLayerAs("cartographic-names");
        label.setProperties(PropertyFactory.symbolSortKey(sortKey));
        // The names layer reads its image from the "labelDark" or "label" property, so each
        // feature must carry both keys.
        label.setProperties(PropertyFactory.iconImage(Expression.get(dark ? "labelDark" : "label")),
                PropertyFactory.iconOpacity(opacity));
    }

    public final void attachMap(final MapLibreMap mapLibreMap) {
        // Counters are bumped before anything else, so work tagged with the old generation or
        // revision can be told apart from work for the new map.
        generation += 1;
        revision += 1;
        if (currentStyle != null) {
            currentStyle = null;
        }
        activeKey = null;
        currentKeys = Collections.emptySet();
        featureIndex = Collections.emptyMap();
        lastStyleUpdateTime = 0L;
        currentFeatures = null;
        baseFeatures = null;
        layerFeatures = null;
        selectionFeatures = null;
        selectedKey = "";
        updating = false;
        updatePending = false;
        lastStateKey = "";
        lastCamera = null;
        lastScreenCenter = null;
        cachedLabels.clear();
        cachedKeys.clear();
        cachedNames.clear();
        removeCallbacks(redrawTask);
        updateScheduled = false;
        viewportMoving = false;
        detailsDeferred = false;
        // The old queue is closed and emptied before the reference is dropped, so tasks it still
        // holds never run against the new map.
        if (worker != null) {
            worker.closed = true;
            worker.pending.clear();
            worker = null;
        }
        // Listeners are removed from the previous map before the field is replaced. Otherwise the
        // old map would keep calling into this view.
        if (map != null) {
            map.removeOnCameraIdleListener(cameraIdleListener);
            map.removeOnCameraMoveListener(cameraMoveListener);
        }
        map = mapLibreMap;
        if (mapLibreMap != null) {
            // A fresh TaskQueue is created for each attached map. A shut-down executor from an
            // earlier detach is replaced here.
            worker = new TaskQueue(new app.examples.menu.DispatchConsumer(7, this));
            if (executor.isShutdown()) {
                executor = Executors.newSingleThreadExecutor(new app.navigation2.NamedThreadFactory(9));
            }
            map.addOnCameraIdleListener(cameraIdleListener);
            map.addOnCameraMoveListener(cameraMoveListener);
        } else {
            // The executor is shut down here and a new one is created when a map is attached
            // again. Submissions made meanwhile are rejected, and the catch below clears updating.
            executor.shutdownNow();
        }
    }

    /**
     * Returns false without touching the source when this exact GeoJSON string was last written
     * for the style. Otherwise it writes, remembers the string and stamps the update time.
     */
    public final boolean updateAnchorSource(final Style style, final String geoJson) {
        if (geoJson.equals(lastGeoJsonByStyle.get(style))) {
            return false;
        }
        ((GeoJsonSource) style.getSource(SOURCE_ID)).setGeoJson(geoJson);
        lastGeoJsonByStyle.put(style, geoJson);
        lastStyleUpdateTime = SystemClock.uptimeMillis();
        return true;
    }

    /**
     * Only points inside the viewport are queried. The first rendered feature among the three
     * layers whose "key" has an entry in iconFactory.icons wins, and null means no hit.
     */
    public final DualValue findHitTarget(final float x, final float y) {
        if (iconFactory != null && map != null && getViewportBounds().contains(x, y)) {
            for (final Feature feature : map.queryRenderedFeatures(new PointF(x, y), "cartographic-names",
                    "cartographic-icons", "cartographic-dots")) {
                final DualValue target = (DualValue) ((Map) iconFactory.icons)
                        .get(feature.getStringProperty("key"));
                if (target != null) {
                    return target;
                }
            }
        }
        return null;
    }

    /**
     * The cache key combines the label style, the location mode and the text, so one text gets
     * separate layouts per mode.
     */
    public final synchronized LabelLayout getLabelBitmap(final Feature feature, final LocationMode mode) {
        final String text = feature.getStringProperty("labelText");
        final LabelStyle style = feature.getBooleanProperty("building")
                ? LabelStyle.BUILDING : LabelStyle.PLACE;
        final String key = style + "|" + mode + "|" + text;
        LabelLayout result = (LabelLayout) labelCache.get(key);
        if (result == null) {
            result = MapUtils.buildLabel(text, density, style, mode);
            labelCache.put(key, result);
            // Past 768 entries the first key in iteration order is removed, which in this
            // access-ordered map is the least recently used layout.
            if (labelCache.size() > 768) {
                labelCache.remove(labelCache.keySet().iterator().next());
            }
        }
        return result;
    }

    /**
     * Returns where the marker centre sits along one axis. With size 100 and radius 10, value ==
     * start gives 10, value == end gives 90, and anything else gives 50.
     */
    public static float alignOffset(final int size, final float labelRadius, final int value,
            final int start, final int end) {
        if (value == start) {
            return labelRadius;
        }
        if (value == end) {
            return size - labelRadius;
        }
        return size / 2.0f;
    }

    public static void attachLabelPair(final CartographicLabelView view, final Feature poi,
            final Bitmap marker, final LabelLayout label, final int placement, final boolean darkMode,
            final HashMap imageMap) {
        synchronized (view) {
            // 同一组中的每个文本图像使用独立的 key，浅色与深色各保留一套。
            final String[] propertyKeys = {"label", "labelDark"};
            // Both label keys get the placement appended, for example "-pair-0", so each placement
            // of a text caches and uploads its own composite image.
            for (int propertyIndex = 0; propertyIndex < 2; propertyIndex++) {
                final String propertyKey = propertyKeys[propertyIndex];
                final String layerKey = poi.getStringProperty(propertyKey);
                poi.addStringProperty(propertyKey, layerKey + "-pair-" + placement);
            }
            final String textKey = poi.getStringProperty(darkMode ? "labelDark" : "label");
            // half is half the drawn marker size: the marker is drawn at 0.6 of its bitmap width,
            // so 100 px gives 30. distance converts labelOffset from dp to pixels.
            final float half = marker.getWidth() * 0.6f / 2.0f;
            final float distance = poi.getNumberProperty("labelOffset").floatValue() * view.density;
            Bitmap labelBitmap = (Bitmap) view.bitmapCache.get(textKey);
            if (labelBitmap == null) {
                final int halo = poi.getNumberProperty("labelColor").intValue();
                final Bitmap textBitmap = MapUtils.createHaloTextBitmap(label.textLayout, label.haloRadius, darkMode, halo,
                        label.scale);
                final float textWidth = textBitmap.getWidth() * 0.984f;
                final float textHeight = textBitmap.getHeight() * 0.984f;
                // Placement 0 puts the text right of the marker, 2 left, 1 below, 3 above, and any
                // other value centres it on that axis.
                final float textLeft = placement == 0 ? distance
                        : placement == 2 ? -distance - textWidth : -textWidth / 2.0f;
                final float textTop = placement == 1 ? distance
                        : placement == 3 ? -distance - textHeight : -textHeight / 2.0f;
                // The bitmap covers the union of the marker square and the text box. Here left and
                // top hold the width and height. Example: half 30, distance 8, text 196.8 × 39.36
                // at placement 0 gives textLeft 8 and textTop -19.68, so the size is ceil(204.8 +
                // 30) = 235 by ceil(30 + 30) = 60.
                final float unionLeft = Math.min(-half, textLeft);
                final float unionTop = Math.min(-half, textTop);
                final int left = (int) Math.ceil(Math.max(half, textLeft + textWidth) - unionLeft);
                final int top = (int) Math.ceil(Math.max(half, textTop + textHeight) - unionTop);
                final Bitmap canvasBitmap = Bitmap.createBitmap(left, top, Bitmap.Config.ARGB_8888);
                canvasBitmap.setDensity(marker.getDensity());
                final Canvas canvas = new Canvas(canvasBitmap);
                // The translation puts the marker centre at the origin. In the example above that
                // is x = 30 and y = 60 / 2 = 30.
                canvas.translate(
                        alignOffset(left, half, placement, 0, 2),
                        alignOffset(top, half, placement, 1, 3));
                final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
                final float markerEdge = half;
                canvas.drawBitmap(marker, null, new RectF(-markerEdge, -markerEdge, markerEdge, markerEdge), paint);
                canvas.drawBitmap(textBitmap, null, new RectF(textLeft, textTop,
                        textLeft + textWidth, textTop + textHeight), paint);
                // The text bitmap is recycled once drawn, because only the composite is kept in
                // the cache.
                textBitmap.recycle();
                labelBitmap = canvasBitmap;
                view.bitmapCache.put(textKey, labelBitmap);
            }
            imageMap.put(textKey, labelBitmap);
            // 把图标中心相对位图中心的偏移写入 Feature。
            poi.addStringProperty("nameAnchor", "center");
            poi.addNumberProperty("nameSize", 1);
            final JsonArray offset = new JsonArray();
            // The offset in dp moves the composite so that the marker centre, not the image
            // centre, lands on the anchor. In the example with density 2 it is ((117.5 - 30) / 2,
            // (30 - 30) / 2) = (43.75, 0).
            offset.add((labelBitmap.getWidth() / 2.0f
                    - alignOffset(labelBitmap.getWidth(), half, placement, 0, 2)) / view.density);
            offset.add((labelBitmap.getHeight() / 2.0f
                    - alignOffset(labelBitmap.getHeight(), half, placement, 1, 3)) / view.density);
            poi.addProperty("nameOffset", offset);
        }
    }

    public final void addMarkerFeature(final ArrayList features, final LinkedHashMap imageMap,
            final HashMap index, final long id, final boolean building, final String category,
            final String name, final ZallenoLatLng position, final app.labels.ResolvedStyle placement,
            final PoiStyleRegistry styleRegistry) {
        // A style with a hiding reason yields no feature and no index entry.
        if (!placement.reason.isEmpty()) {
            return;
        }
        // Marker bitmaps are cached under a hash of the marker's key, so features with the same
        // marker art share one style image.
        final BuildingIcon marker = styleRegistry.buildMarker(getContext(), building ? "building" : "poi", category);
        final String featureKey = (building ? "building" : "poi") + ":" + id;
        final String imageKey = "cart-icon-" + shortHash((String) marker.key);
        Bitmap markerBitmap = (Bitmap) bitmapCache.get(imageKey);
        if (markerBitmap == null) {
            markerBitmap = marker.toBitmap(density);
            bitmapCache.put(imageKey, markerBitmap);
        }
        imageMap.put(imageKey, markerBitmap);
        final Feature poi = Feature.fromGeometry(
                Point.fromLngLat(position.getLongitude(), position.getLatitude()), null, featureKey);
        poi.addStringProperty("key", featureKey);
        poi.addStringProperty("icon", imageKey);
        poi.addNumberProperty("id", id);
        poi.addBooleanProperty("building", building);
        poi.addNumberProperty("minZoom", placement.iconZoom);
        poi.addNumberProperty("nameZoom", placement.nameZoom);
        poi.addNumberProperty("priority", placement.priority);
        // A higher priority gives a lower sort key: priority 80 gives 20. Subdued styles get
        // opacity 0.55.
        poi.addNumberProperty("sortKey", 100 - placement.priority);
        poi.addNumberProperty("opacity", placement.subdued ? 0.55 : 1.0);
        poi.addNumberProperty("duplicateMin", 99.0);
        // The marker colour is masked to its low 24 bits before formatting, so 0xFF3366CC is
        // written as "#3366cc".
        poi.addStringProperty("color", String.format(Locale.ROOT, "#%06x", marker.color & 0xffffff));
        // Only styles whose icon source is "legacy" rely on the tolerant zoom check in
        // isVisibleAtZoom. All others are marked exactZoom.
        if (!"legacy".equals(placement.iconSource)) {
            poi.addBooleanProperty("exactZoom", Boolean.TRUE);
        }
        if (placement.nameSource.equals("name_hidden")) {
            poi.addBooleanProperty("iconOnly", Boolean.TRUE);
        }
        if (building) {
            poi.addStringProperty("entityGroup", featureKey);
        }
        // The label offset is derived from the drawn marker width in dp, again 0.6 of the bitmap
        // width.
        poi.addNumberProperty("labelOffset", MapUtils.getLabelPadding(
                markerBitmap.getWidth() * 0.6f / density));
        // Text is attached only when the name is not hidden and passes the building or POI name
        // check. Without labelText the feature keeps only its icon.
        if (!placement.nameSource.equals("name_hidden")
                && (building ? app.labels.LabelStyles.isNamedPlace(name)
                        : app.compat2.CompatUtil.isNameUsable(name))) {
            poi.addStringProperty("labelText", name);
            poi.addNumberProperty("labelColor", marker.color);
            final boolean[] darkModeValues = {false, true};
            for (int modeIndex = 0; modeIndex < 2; modeIndex++) {
                final boolean dark = darkModeValues[modeIndex];
                // The light and dark keys hash the label style, the name, the marker key and the
                // dark flag, so the same name with different marker art gets distinct images.
                poi.addStringProperty(dark ? "labelDark" : "label",
                        "cart-text-" + shortHash((poi.getBooleanProperty("building")
                                ? LabelStyle.BUILDING : LabelStyle.PLACE) + "|" + name + "|" + marker.key + "|" + dark));
            }
        }
        features.add(poi);
        // The index maps the feature key, such as "poi:42", to its id and building flag for later
        // hit lookups.
        index.put(featureKey, new DualValue(id, building));
    }

    public final CacheSnapshot buildFeatureSet(final List pois, final List buildings,
            final PoiStyleRegistry styleRegistry) {
        // Runs under the view's lock because it reads and trims bitmapCache, which the other
        // builders also use.
        synchronized (this) {
            final ArrayList features = new ArrayList();
            final LinkedHashMap imageMap = new LinkedHashMap();
            final HashMap index = new HashMap();
            final HashMap buildingById = new HashMap();
            final HashMap buildingsByName = new HashMap();
            for (final ZallenoBuilding building : (List<ZallenoBuilding>) buildings) {
                // Buildings are kept only when they have outline points and
                // LabelStyles.isCategoryHidden returns true for them. Only kept buildings can be
                // linked to POIs below.
                if (building.getPoints().isEmpty() || !app.labels.LabelStyles.isCategoryHidden(
                        building.getName(), building.getBuildingClass(), building.isLabelVerified())) {
                    continue;
                }
                buildingById.put(building.getId(), building);
                ((List) buildingsByName.computeIfAbsent(building.getName(), name -> new ArrayList())).add(building);
                final ZallenoLatLng anchor = resolveAnchor(MapUtils.polygonLabelPoint(building.getPoints()), building.getDisplay());
                addMarkerFeature(features, imageMap, index, building.getId(), true,
                        building.getBuildingClass(), building.getName(), anchor,
                        styleRegistry.getRenderParams("building", building.getBuildingClass(), true,
                                anchor.getLatitude(), building.getDisplay()), styleRegistry);
            }
            for (final ZallenoPoi poi : (List<ZallenoPoi>) pois) {
                final ZallenoLatLng anchor = resolveAnchor(poi.getLocation(), poi.getDisplay());
                // A numeric linkedBuildingId names the associated building directly. Otherwise a
                // building with exactly the same name whose polygon contains the POI's location is
                // used, first match winning.
                final Object linked = poi.getDisplay().get("linkedBuildingId");
                ZallenoBuilding association = linked instanceof Number
                        ? (ZallenoBuilding) buildingById.get(((Number) linked).longValue()) : null;
                if (association == null && !poi.getName().trim().isEmpty()) {
                    for (final ZallenoBuilding candidate : (List<ZallenoBuilding>) buildingsByName
                            .getOrDefault(poi.getName(), Collections.emptyList())) {
                        if (GeoMath.isPointInPolygon(candidate.getPoints(), poi.getLocation())) {
                            association = candidate;
                            break;
                        }
                    }
                }
                final int beforePoiFeature = features.size();
                addMarkerFeature(features, imageMap, index, poi.getId(), false, poi.getCategory(),
                        poi.getName(), anchor, styleRegistry.getRenderParams("poi", poi.getCategory(), true,
                                anchor.getLatitude(), poi.getDisplay()), styleRegistry);
                // 只有实际添加的同名 POI 才继承所在建筑的交互组。
                if (features.size() > beforePoiFeature
                        && association != null
                        && poi.getName().trim().equalsIgnoreCase(association.getName().trim())) {
                    ((Feature) features.get(features.size() - 1))
                            .addStringProperty("entityGroup", "building:" + association.getId());
                }
            }

            // The total is summed over the whole cache, then least-recently-used entries are
            // evicted until both limits hold. With 520 entries under 8 MiB, the eight oldest go.
            // The snapshot's imageMap keeps its own references to bitmaps evicted here.
            long total = 0;
            for (final Bitmap bitmap : (Collection<Bitmap>) bitmapCache.values()) {
                total += bitmap.getAllocationByteCount();
            }
            final Iterator it = bitmapCache.entrySet().iterator();
            while (it.hasNext() && (total > ICON_CACHE_BYTES || bitmapCache.size() > ICON_CACHE_ITEMS)) {
                final Bitmap removed = (Bitmap) ((Map.Entry) it.next()).getValue();
                total -= removed.getAllocationByteCount();
                it.remove();
            }
            // Features are sorted by key, so the same inputs give the same feature order.
            features.sort(Comparator.comparing((Feature feature) -> feature.getStringProperty("key")));
            return new CacheSnapshot(imageMap, index, features);
        }
    }

    public final CacheSnapshot buildAreaFeatureSet(final FeatureCollection featureCollection) {
        synchronized (this) {
            final ArrayList features = new ArrayList();
            final HashMap imageMap = new HashMap();
            final HashMap index = new HashMap();
            for (final Feature rawArea : featureCollection.features()) {
                // Only point features that carry a nameZoom become area labels. Everything else in
                // the collection is skipped.
                if (!rawArea.hasProperty("nameZoom") || !(rawArea.geometry() instanceof Point)) {
                    continue;
                }
                final String areaName = rawArea.getStringProperty("name");
                final String areaId = rawArea.getStringProperty("areaId");
                final String featureKey = "area:" + areaId;
                final String categoryIcon = rawArea.getStringProperty("categoryIcon");
                final String rendererKey = "poi:" + categoryIcon;
                final boolean customIcon = rawArea.getBooleanProperty("customCategoryIcon");
                final int halo = Color.parseColor(rawArea.getStringProperty("categoryColor"));
                final MarkerArt art = MarkerArt.loadEmbeddedArt(getContext());
                final String iconName = art.lookupIcon("area", rawArea.getStringProperty("mapArtCategory"),
                        categoryIcon, customIcon);
                // The image key hashes everything that affects the drawn icon, so a change in the
                // colour or glyph yields a new image id.
                final String imageKey = "area-icon-" + shortHash(iconName + "|" + rendererKey + "|" + customIcon
                        + "|" + halo + "|" + rawArea.getStringProperty("categoryGlyph"));
                Bitmap markerBitmap = (Bitmap) bitmapCache.get(imageKey);
                if (markerBitmap == null) {
                    markerBitmap = art.loadIconBitmap(iconName, density);
                    if (markerBitmap == null && !customIcon) NavigationSdkInitializer.ensureInitialized(getContext());
                    // When the embedded art has no bitmap for the icon, an icon is drawn from the
                    // category glyph and colour.
                    if (markerBitmap == null) {
                        markerBitmap = GeoMath.createLabelIcon(rawArea.getStringProperty("categoryGlyph"), halo, density);
                    }
                    bitmapCache.put(imageKey, markerBitmap);
                }
                imageMap.put(imageKey, markerBitmap);
                final Feature feature = Feature.fromGeometry(rawArea.geometry(), null, featureKey);
                feature.addStringProperty("key", featureKey);
                feature.addStringProperty("areaId", areaId);
                feature.addStringProperty("icon", imageKey);
                feature.addBooleanProperty("building", Boolean.FALSE);
                feature.addBooleanProperty("exactZoom", Boolean.TRUE);
                feature.addNumberProperty("minZoom", rawArea.getNumberProperty("nameZoom"));
                feature.addNumberProperty("nameZoom", rawArea.getNumberProperty("nameZoom"));
                feature.addNumberProperty("duplicateMin", 99);
                feature.addNumberProperty("opacity", 1);
                // Areas sort after the base of 200, and their priority falls as rank grows: rank 3
                // gives sortKey 203 and priority 97.
                final int rank = rawArea.getNumberProperty("sortKey").intValue();
                feature.addNumberProperty("sortKey", 200 + rank);
                feature.addNumberProperty("priority", 100 - rank);
                feature.addNumberProperty("labelOffset", 14);
                feature.addStringProperty("labelText", areaName);
                if (!customIcon) {
                    MapRouteUtils.lookupCachedState(getContext(), halo);
                }
                feature.addNumberProperty("labelColor", art.getColor(halo, iconName));
                final boolean[] darkModeValues = {false, true};
                for (int modeIndex = 0; modeIndex < 2; modeIndex++) {
                    final boolean dark = darkModeValues[modeIndex];
                    feature.addStringProperty(dark ? "labelDark" : "label",
                            "area-text-" + shortHash(areaName + "|" + imageKey + "|" + dark));
                }
                features.add(feature);
                // Area index entries hold the area id and name, unlike the id and flag stored for
                // POIs and buildings.
                index.put(featureKey, new DualValue(areaId, areaName));
            }
            return new CacheSnapshot(imageMap, index, features);
        }
    }

    public final void applyFeatureSet(final CacheSnapshot featureSet) {
        if (featureSet == null || map == null || map.getStyle() == null) {
            return;
        }
        // Identity comparison: re-applying the same snapshot while moving only schedules the usual
        // delayed redraw.
        final boolean changed = currentFeatures != featureSet;
        currentFeatures = featureSet;
        if (viewportMoving) {
            if (changed && !detailsDeferred) {
                // 移动中的新集合在下一动画帧提交，其余情况走延迟重绘。
                tasks.DraftCommitTask timerTask = redrawTask;
                removeCallbacks(timerTask);
                updateScheduled = true;
                postOnAnimation(timerTask);
            } else {
                scheduleRedraw();
            }
            return;
        }
        // When not moving, the layout is requested immediately.
        scheduleLabelLayout(featureSet);
    }

    public final void scheduleLabelLayout(final CacheSnapshot featureSet) {
        if (detailsDeferred || map == null || map.getStyle() == null) {
            return;
        }
        // 正在布局时只记录最新一次需求。
        if (updating) {
            updatePending = true;
            return;
        }

        final RectF rawView = new RectF(getViewportBounds());
        // A viewport under one pixel in either direction has nothing to lay out.
        if (rawView.width() < 1.0f || rawView.height() < 1.0f) {
            return;
        }
        final Style style = map.getStyle();
        final CameraPosition camera = map.getCameraPosition();
        final String displayKey = selectedKey.isEmpty() ? defaultKey : selectedKey;
        final double zoom = camera.zoom;
        // Legacy mode always uses LEGACY. Otherwise zoom 18 and above uses CLOSE and lower zooms
        // use STREET.
        final LocationMode mode = legacyMode ? LocationMode.LEGACY
                : zoom >= 18.0 ? LocationMode.CLOSE : LocationMode.STREET;
        final String stateKey = featureSet.createdNanos + ":" + rawView + ":" + darkMode + ":" + mode
                + ":" + displayKey;
        // Layout is skipped when nothing but the camera could differ and the camera is identical.
        // While moving it is also skipped for small changes whose old target still projects within
        // 18% of the view size. On a 1000 px wide view, a 150 px shift is skipped and a 200 px
        // shift is not.
        if (stateKey.equals(lastStateKey) && lastCamera != null) {
            if (camera.equals(lastCamera)) {
                return;
            }
            if (viewportMoving
                    && Math.abs(camera.zoom - lastCamera.zoom) < 0.18
                    && Math.abs(camera.tilt - lastCamera.tilt) < 3.0
                    && Math.abs(Math.IEEEremainder(camera.bearing - lastCamera.bearing, 360.0)) < 8.0) {
                final PointF center = map.getProjection().toScreenLocation(lastCamera.target);
                if (Math.abs(center.x - lastScreenCenter.x) < rawView.width() * 0.18f
                        && Math.abs(center.y - lastScreenCenter.y) < rawView.height() * 0.18f) {
                    return;
                }
            }
        }

        final RectF viewRect = new RectF(rawView);

        final PointF screenCenter = map.getProjection().toScreenLocation(camera.target);
        updating = true;
        updatePending = false;
        final long id = ++revision;
        final long createdTime = SystemClock.uptimeMillis();
        final double zoomLevel = camera.zoom;
        final double currentResolution = app.compat2.CompatUtil.resolutionAt(zoomLevel, camera.target.getLatitude());
        final boolean debugEnabled = darkMode;
        final boolean debugLegacy = legacyMode;
        // Catch-up is set only outside legacy mode, and uses tighter limits than the skip test
        // above.
        final boolean cameraCatchup = !debugLegacy && lastCamera != null
                && Math.abs(camera.zoom - lastCamera.zoom) < 0.12
                && Math.abs(camera.tilt - lastCamera.tilt) < 2.0
                && Math.abs(Math.IEEEremainder(camera.bearing - lastCamera.bearing, 360.0)) < 5.0;
        final HashMap memoryIndex = new HashMap();
        if (debugLegacy) {
            memoryIndex.putAll(cachedLabels);
        } else {
            featureIndex.forEach(new MapPutConsumer(memoryIndex, 0));
        }
        // Outside legacy mode both key sets are the same live keySet of memoryIndex. In legacy
        // mode they are copies of the cached sets.
        final Set currentSearchKeys = debugLegacy
                ? new HashSet(cachedKeys) : memoryIndex.keySet();
        final Set currentNameKeys = debugLegacy
                ? new HashSet(cachedNames) : memoryIndex.keySet();
        final ArrayList nextKeys = new ArrayList();
        final ArrayList blockers = new ArrayList();
        final Supplier blockerSupplier = obstacleSupplier;
        final float basisDensity = density;
        if (blockerSupplier != null) {
            // Example: density 2 turns the obstacle (100, 200, 300, 400) into (50, 100, 150, 200).
            for (final Object value : (List<?>) blockerSupplier.get()) {
                // 遮挡框从像素转换为 dp 矩形。
                final RectF floating = (RectF) value;
                blockers.add(new FloatRect(
                        floating.left / basisDensity, floating.top / basisDensity,
                        floating.right / basisDensity, floating.bottom / basisDensity));
            }
        }
        final FloatRect dipViewRect = new FloatRect(
                viewRect.left / basisDensity, viewRect.top / basisDensity,
                viewRect.right / basisDensity, viewRect.bottom / basisDensity);
        final FloatRect paddedBounds = MapUtils.expandBounds(dipViewRect);

        pendingTime = 0L;
        try {
            // Every input is captured in locals before submission, so the job works on the values
            // fixed at this moment, including the new revision id.
            executor.execute(new FeatureLayerUpdater(
            this, featureSet, zoomLevel, currentSearchKeys, debugLegacy,
            currentNameKeys, id, style, camera, screenCenter, paddedBounds, nextKeys, dipViewRect, blockers, memoryIndex, displayKey,
            currentResolution, cameraCatchup, mode, debugEnabled, stateKey, createdTime
            ));
        } catch (final RejectedExecutionException ignored) {
            updating = false;
        }
    }

    public final void mergeFeatureSets() {
        // When only the base set exists it is applied as is. When all three are null an empty
        // snapshot is built and applied.
        if (baseFeatures != null && layerFeatures == null && selectionFeatures == null) {
            applyFeatureSet(baseFeatures);
            return;
        }
        final ArrayList merged = new ArrayList();
        final HashMap index = new HashMap();
        final HashMap names = new HashMap();
        for (final CacheSnapshot set : new CacheSnapshot[] {baseFeatures, layerFeatures, selectionFeatures}) {
            if (set == null) {
                continue;
            }
            // Later sets overwrite earlier entries with the same keys, so selection entries win.
            index.putAll(set.byId);
            names.putAll(set.byName);
            // 选中区域的要素取代其他集合中同 key 的要素。
            for (final Feature feature : (List<Feature>) set.items) {
                if (set == selectionFeatures || !selectedKey.equals(feature.getStringProperty("key"))) {
                    merged.add(feature);
                }
            }
        }
        applyFeatureSet(new CacheSnapshot(index, names, merged));
    }

    public final void setSelectedArea(final Feature area) {
        if (area == null && selectionFeatures == null) {
            return;
        }
        // The selection key uses the same "area:" prefix as buildAreaFeatureSet, so
        // mergeFeatureSets and updateStyleLayers can match it.
        selectedKey = area == null ? "" : "area:" + area.getStringProperty("areaId");
        selectionFeatures = area == null ? null
                : buildAreaFeatureSet(FeatureCollection.fromFeatures(Collections.singletonList(area)));
        // Merging and the layer update both follow, because the preferred sort key in
        // updateStyleLayers depends on selectedKey.
        mergeFeatureSets();
        updateStyleLayers();
    }


}
