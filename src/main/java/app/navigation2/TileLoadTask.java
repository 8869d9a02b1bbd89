/*
 * Does two unrelated jobs picked by kind, casting its Object fields differently for each. Kind 0
 * applies prepared water, road, label and overlay data to the fragment's map, but only while the
 * style version, database and building layer are still the ones captured. Kind 1 settles one
 * road-tile fetch for RoadTileManager: it drops stale replies by epoch, in-flight token and
 * pending dataset version, then sends errors to retry or error handling, treats oversized blocks
 * separately, and stores accepted data in the area cache with size tracking and eviction. Each
 * kind-1 reply that passes the staleness checks ends in refreshTiles or onTileError.
 */
package app.navigation2;

import android.view.View;

import cn.zalleno.mapsdk.internal.CacheSnapshot;
import cn.zalleno.mapsdk.internal.CartographicLabelView;
import cn.zalleno.mapsdk.internal.FeatureIndex;
import cn.zalleno.mapsdk.internal.MapDataDatabase;
import cn.zalleno.mapsdk.internal.PlaceInfo;
import cn.zalleno.mapsdk.internal.ValueHolder;
import cn.zalleno.mapsdk.internal.WaterLayers;
import cn.zalleno.mapsdk.internal.PoiStyleRegistry;

import app.map3.CacheKey;
import app.map3.RoadTileManager;
import app.map3.Tile;
import app.map3.CacheEntry;
import app.map3.AreaCache;
import app.map3.StoreTask;
import app.maps.core.ServiceException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.maplibre.android.maps.Style;

// 瓦片加载任务，处理瓦片加载相关的异步任务
public final class TileLoadTask implements Runnable {
    /**
     * kind 0 comes from the NavigationFragment constructor and applies prepared layers. kind 1 comes from
     * the RoadTileManager constructor and handles one block fetch. The fields mean different
     * things per kind.
     */
    public final int kind;
    public final Object owner;
    public final Object style;
    /**
     * In kind 0 this is the style version checked by isStyleCurrent; in kind 1 it is the manager
     * epoch when the request was made.
     */
    public final long tileVersion;
    public final Object session;
    public final Object result;
    public final Object json;
    public final String tileKey;
    public final Object flag;
    public final boolean cancelled;
    public final Object requestKey;
    public final Object meta;

    public TileLoadTask(NavigationFragment owner, Style style, long tileVersion, MapDataDatabase session, CartographicLabelView result, PlaceInfo json, String tileKey, ValueHolder flag, FeatureIndex requestKey, CacheSnapshot meta) {
        this.kind = 0;
        this.owner = owner;
        this.style = style;
        this.tileVersion = tileVersion;
        this.session = session;
        this.result = result;
        this.json = json;
        this.tileKey = tileKey;
        this.flag = flag;
        // Kind 0 always sets cancelled to false, so its skipOverlays check always lets the overlay
        // step run.
        this.cancelled = false;
        this.requestKey = requestKey;
        this.meta = meta;
    }

    /**
     * Parameters land in differently named fields: the cache key goes into style, the dataset
     * version into tileKey, the error into result, the response into json and the store path into
     * requestKey.
     */
    public TileLoadTask(RoadTileManager owner, long version, CacheKey style, Object session, String tileKey, ServiceException result, JSONObject json, boolean cancelled, AtomicBoolean flag, String requestKey, CacheEntry meta) {
        this.kind = 1;
        this.owner = owner;
        this.tileVersion = version;
        this.style = style;
        this.session = session;
        this.tileKey = tileKey;
        this.result = result;
        this.json = json;
        this.cancelled = cancelled;
        this.flag = flag;
        this.requestKey = requestKey;
        this.meta = meta;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                {
                    NavigationFragment mapFragment = (NavigationFragment) this.owner;
                    Style mapStyle = (Style) this.style;
                    long version = this.tileVersion;
                    MapDataDatabase engine = (MapDataDatabase) this.session;
                    CartographicLabelView labelView = (CartographicLabelView) this.result;
                    PlaceInfo placeInfo = (PlaceInfo) this.json;
                    String roadsJson = this.tileKey;
                    ValueHolder valueHolder = (ValueHolder) this.flag;
                    boolean skipOverlays = this.cancelled;
                    FeatureIndex overlay = (FeatureIndex) this.requestKey;
                    CacheSnapshot snapshot = (CacheSnapshot) this.meta;
                    // If the style version, database or building layer has changed, the prepared
                    // data belongs to a replaced map state and the whole task is dropped.
                    if (mapFragment.isStyleCurrent(mapStyle, version) && mapFragment.mapDatabase == engine && labelView == mapFragment.buildingLayer) {
                        WaterLayers.updateWaterLayers(mapStyle, placeInfo, mapFragment.mapLibreMap.getCameraPosition().zoom);
                        mapFragment.submitGeoJson("roads", roadsJson, true);
                        labelView.addStyleImages(mapStyle, valueHolder);
                        if (!skipOverlays) {
                            mapFragment.addOverlay(overlay);
                            mapFragment.submitGeoJson("pois", "{\"type\":\"FeatureCollection\",\"features\":[]}", false);
                            // Feature sets are merged again only when a snapshot is given and is a
                            // different object from the current base.
                            if (snapshot != null && labelView.baseFeatures != snapshot) {
                                labelView.baseFeatures = snapshot;
                                labelView.mergeFeatureSets();
                            }
                            mapFragment.refreshRecentCollections(mapStyle);
                        }
                        // Display mode and zoom filters follow the navigation flag, so the same
                        // data draws differently while navigating.
                        labelView.setDisplayMode(mapFragment.buildingHighlightState(), mapFragment.isNavigating);
                        PoiStyleRegistry.applyZoomFilters(mapStyle, mapFragment.mapLibreMap.getCameraPosition().zoom, mapFragment.isNavigating);
                        // Once the catalog is ready, a connection banner that is still showing is
                        // hidden and the system bar style is applied again.
                        if (mapFragment.connectionBanner != null && mapFragment.catalogReady && mapFragment.connectionBanner.getVisibility() != View.GONE) {
                            mapFragment.connectionBanner.setVisibility(View.GONE);
                            mapFragment.applySystemBarStyle();
                        }
                    }
                    return;
                }
            default:
                {
                    RoadTileManager manager = (RoadTileManager) this.owner;
                    // A changed epoch or a stopped manager means the reply belongs to an earlier
                    // session, so it is discarded without touching any state.
                    long currentVersion = manager.epoch;
                    if (this.tileVersion != currentVersion || !manager.started) {
                        return;
                    }
                    HashMap pendingTiles = manager.inFlightTokens;
                    CacheKey cacheKey = (CacheKey) this.style;
                    // The token stored for this key must be the same object captured at request
                    // time; if a different token has been stored since, this reply is ignored.
                    if (pendingTiles.get(cacheKey.key) != this.session) {
                        return;
                    }
                    String datasetVersion = this.tileKey;
                    // Replies for any dataset version other than the one now pending are dropped
                    // as well.
                    if (!manager.pendingPubVersion.equals(datasetVersion)) {
                        return;
                    }
                    String key = cacheKey.key;
                    // The key leaves pending and in-flight tracking only after the staleness
                    // checks pass, so a stale reply never releases the slot of a newer request.
                    manager.pendingKeys.remove(key);
                    pendingTiles.remove(key);
                    LinkedHashMap loadedTiles = manager.activeTiles;
                    HashSet retryKeys = manager.retriedKeys;
                    ServiceException error = (ServiceException) this.result;
                    // A failed fetch for a key no longer in activeTiles is marked retried;
                    // ordinary errors start another refresh pass, while a rejected token or HTTP
                    // 429 goes to onTileError instead.
                    if (!loadedTiles.containsKey(key) && error != null) {
                        retryKeys.add(key);
                        if (!error.isTokenRejected() && error.httpStatus != 429) {
                            manager.refreshTiles();
                        } else {
                            manager.onTileError(key, error);
                        }
                        return;
                    }
                    Tile tile = cacheKey.tile;
                    JSONObject data = (JSONObject) this.json;
                    // 区块过大或结果被截断
                    boolean oversized = false;
                    // Only blocks below zoom 22 can be oversized by error: HTTP 413 or either
                    // viewport error code counts.
                    if (tile.zoom < 22 && error != null) {
                        String errorCode = error.errorCode;
                        oversized = error.httpStatus == 413 || "VIEWPORT_TOO_LARGE".equals(errorCode)
                                || "VIEWPORT_TOO_DENSE".equals(errorCode);
                    }
                    if (!oversized) {
                        // A reply marked truncated also counts, whatever the zoom, though the next
                        // check still requires zoom below 22.
                        oversized = data != null && data.optBoolean("truncated");
                    }
                    // Example: a zoom-15 block answered with VIEWPORT_TOO_DENSE takes this branch;
                    // if the key is still active it joins failedKeys and updateTileCover(true)
                    // runs, otherwise it is marked retried. At zoom 22 the same reply falls
                    // through to onTileError.
                    if (oversized && tile.zoom < 22) {
                        if (!loadedTiles.containsKey(key)) {
                            retryKeys.add(key);
                        } else {
                            manager.failedKeys.add(key);
                            manager.updateTileCover(true);
                        }
                    } else {
                        if (error != null) {
                            manager.onTileError(key, error);
                            return;
                        }
                        // A truncated reply that reaches here is at zoom 22 or more, so it is
                        // reported as a VIEWPORT_TOO_DENSE error with code 2005 rather than
                        // stored.
                        if (data.optBoolean("truncated")) {
                            manager.onTileError(key, new ServiceException(2005, "VIEWPORT_TOO_DENSE", "Map block remains incomplete", ""));
                            return;
                        }
                        // With cancelled false any response is accepted; with it true, the
                        // response's datasetVersion must equal the requested version or a
                        // non-empty pending version, otherwise nothing is stored.
                        if (!this.cancelled || datasetVersion.equals(data.optString("datasetVersion"))
                                || (!manager.pendingPubVersion.isEmpty() && manager.pendingPubVersion.equals(data.optString("datasetVersion")))) {
                            // The shared flag decides whether a StoreTask on the I/O executor also
                            // persists the reply; the in-memory cache below is updated either way.
                            if (((AtomicBoolean) this.flag).get()) {
                                manager.ioExecutor.execute(new StoreTask(manager, datasetVersion, cacheKey, data, (String) this.requestKey, 1));
                            }
                            String version = data.optString("datasetVersion");
                            AreaCache areaCache = manager.tileCache;
                            // The area version for the response's dataset is read before insertion
                            // so that a rise during this update can be detected below.
                            long areaVersion = areaCache.versionFor(version);
                            CacheEntry tileData = (CacheEntry) this.meta;
                            JSONObject entryJson = tileData.json;
                            String contentVersion = entryJson.optString("datasetVersion");
                            // A missing areaVersion defaults to -1.
                            long nestedVersion = entryJson.optLong("areaVersion", -1L);
                            // Only details keys may move the cache to a new dataset version, and
                            // only when the entry carries a datasetVersion and an areaVersion
                            // higher than the one known for it.
                            if (key.contains(":details:") && !contentVersion.isEmpty() && nestedVersion > areaCache.versionFor(contentVersion)) {
                                areaCache.datasetVersion = contentVersion;
                                areaCache.version = nestedVersion;
                            }
                            LinkedHashMap entries = areaCache.entries;
                            CacheEntry previousEntry = (CacheEntry) entries.get(key);
                            // When the new entry has the same non-empty contentHash and
                            // datasetVersion as the cached one, it is rebuilt from the previous
                            // entry with the new timestamp.
                            if (previousEntry != null && !entryJson.optString("contentHash").isEmpty()) {
                                String contentHash = entryJson.optString("contentHash");
                                JSONObject previousJson = previousEntry.json;
                                if (contentHash.equals(previousJson.optString("contentHash"))
                                        && contentVersion.equals(previousJson.optString("datasetVersion"))) {
                                    tileData = new CacheEntry(previousEntry, tileData.timestamp);
                                }
                            }
                            entries.put(key, tileData);
                            // Running totals change by the difference from the replaced entry:
                            // approxSize 100 with an old entry of 30 and a new one of 45 becomes
                            // 45 - 30 + 100 = 115. The byte total is adjusted the same way, and
                            // evict then runs against the updated totals.
                            int approxSize = areaCache.approxSize;
                            int previousSize = previousEntry == null ? 0 : previousEntry.estimatedSize;
                            areaCache.approxSize = tileData.estimatedSize - previousSize + approxSize;
                            long byteSize = areaCache.byteSize;
                            long previousBytes = previousEntry == null ? 0L : previousEntry.byteSize;
                            areaCache.byteSize = tileData.byteSize - previousBytes + byteSize;
                            areaCache.evict();
                            manager.inFlight.remove(key);
                            // A key that left activeTiles while its data was loading is marked
                            // retried even though its data was stored.
                            CacheKey request = (CacheKey) loadedTiles.get(key);
                            if (request == null) {
                                retryKeys.add(key);
                            }
                            // A refresh is scheduled when the tile intersects the route or when
                            // the dataset's area version rose during this update.
                            if ((request != null && request.intersectsRoute) || areaCache.versionFor(version) > areaVersion) {
                                manager.scheduleRefresh();
                            }
                        }
                    }
                    // Oversized blocks, stored data and responses rejected for version all end
                    // with another refresh pass.
                    manager.refreshTiles();
                    return;
                }
        }
    }
}
