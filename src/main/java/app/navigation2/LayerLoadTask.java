/*
 * Runs one of three background jobs selected by mode; each builds map layer data and hands the
 * results to a Runnable posted on the fragment's uiHandler. Mode 2 parses a viewport JSON package
 * into road, POI and building GeoJSON strings. Mode 1 reads roads, buildings, POIs and waters for
 * a tile, builds their layer data and road labels, and posts a TileLoadTask. Mode 0 refreshes the
 * highlight, world data and zoom filters, then queues cleanup of cached label images for items no
 * longer loaded. Modes 0 and 1 compare their token with the fragment's requestCounter and stop
 * when it has moved on.
 */
package app.navigation2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;

import cn.zalleno.mapsdk.api.ZallenoBuilding;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoPoi;
import cn.zalleno.mapsdk.api.ZallenoWater;
import cn.zalleno.mapsdk.internal.BuildingOverlay;
import cn.zalleno.mapsdk.internal.CacheSnapshot;
import cn.zalleno.mapsdk.internal.CartographicLabelView;
import cn.zalleno.mapsdk.internal.CollectionPageView;
import cn.zalleno.mapsdk.internal.FeatureIndex;
import cn.zalleno.mapsdk.internal.MapDataDatabase;
import cn.zalleno.mapsdk.internal.MapLayerType;
import cn.zalleno.mapsdk.internal.MapUtils;
import cn.zalleno.mapsdk.internal.PlaceInfo;
import cn.zalleno.mapsdk.internal.PoiStyleRegistry;
import cn.zalleno.mapsdk.internal.RoadLabels;
import cn.zalleno.mapsdk.internal.ValueHolder;
import cn.zalleno.mapsdk.internal.WaterLayers;

import app.labels.LabelStyles;
import app.offline.OfflineMapCache;
import app.map3.RouteBand;


import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.geojson.FeatureCollection;

/**
 * Multi-purpose Runnable used in background rendering:
 * mode 0: Refreshes the POI layers and removes labels of POIs/buildings no longer loaded.
 * mode 1: Loads tile data from memory or the database, builds rendering data, posts it to the UI thread.
 * mode 2: Parses viewport collection JSON and posts the resulting source data.
 */
public final class LayerLoadTask implements Runnable {
    /**
     * Fixed by each constructor; the shared fields below hold different types per mode and are
     * cast back in run().
     */
    public final int mode;
    public final Object owner;
    public final Object data;
    public final Object filter;
    public final Object layers;
    public final Object buildings;
    /**
     * Request number captured when the task was made. Modes 0 and 1 drop their work when the
     * fragment's requestCounter no longer equals it, and every mode passes it on to the task it
     * creates.
     */
    public final long token;
    public final Style style;
    /**
     * True only when the mode-2 constructor gets occlusionApplied set. The other constructors set
     * it false, so mode 1 queries buildings and POIs and mode 0 runs every refresh step.
     */
    public final boolean skipUpdates;

    // --- Mode 1: Load tile data ---
    public LayerLoadTask(NavigationFragment list, long i, MapDataDatabase mapData, RouteBand itemFlags,
                         PoiStyleRegistry mapSnapshot, CartographicLabelView tileParser, Style style) {
        this.owner = list;
        this.token = i;
        this.data = mapData;
        this.mode = 1;
        this.skipUpdates = false;
        this.filter = itemFlags;
        this.layers = mapSnapshot;
        this.buildings = tileParser;
        this.style = style;
    }

    // --- Mode 0: Clean up old labels ---
    public LayerLoadTask(NavigationFragment list, long i, MapDataDatabase mapData, String tileSummary,
                         Style s, List<ZallenoPoi> tiles, List<ZallenoBuilding> mapTint) {
        this.owner  = list;
        this.token  = i;
        this.data = mapData;
        this.mode   = 0;
        this.skipUpdates = false;
        this.filter = tileSummary;
        this.style = s;
        this.layers = tiles;
        this.buildings = mapTint;
    }

    // --- Mode 2: Parse viewport collection JSON ---
    public LayerLoadTask(OfflineMapCache mapCache, JSONObject collection, boolean occlusionApplied,
                         MapLayerType role, long token, CollectionPageView mTimer, MapLibreMap mapState, Style style) {
        this.owner = mapCache;
        this.data = collection;
        this.skipUpdates = occlusionApplied;
        this.filter = role;
        this.token = token;
        this.layers = mTimer;
        this.buildings = mapState;
        this.style = style;
        this.mode = 2;
    }


    @Override
    public void run() {
        switch (this.mode) {
        case 2: {
            OfflineMapCache owner = (OfflineMapCache) this.owner;
            JSONObject collection = (JSONObject) this.data;
            boolean occlusionApplied = this.skipUpdates;
            MapLayerType role = (MapLayerType) this.filter;
            long token = this.token;
            CollectionPageView mTimer = (CollectionPageView) this.layers;
            MapLibreMap mapState = (MapLibreMap) this.buildings;
            Style style = this.style;

            try {
                // Parses the JSON with empty option maps and null extras; the returned cache holds
                // roads in source, POIs in key and buildings in detail.
                OfflineMapCache offlineMapCache = MapUtils.parseMapPackage(collection, null, new boolean[4], Collections.emptyMap(), null, Collections.emptyMap(), null);
                // The cache's owner must be the NavigationFragment, which supplies the feature
                // builders and the UI handler.
                NavigationFragment mapRenderer = (NavigationFragment) owner.owner;
                List primaryRoads = (List) offlineMapCache.source;
                FeatureCollection roadFeatureCollection = mapRenderer.buildRoadFeatures(primaryRoads);
                String roads = roadFeatureCollection.toJson();
                // Holds the POI GeoJSON; it stays null when occlusionApplied is true and is passed
                // on as null.
                String buildings = null;
                if (!occlusionApplied) {
                    List poiList = (List) offlineMapCache.key;
                    // When role is POI the collection is built from an empty list, so the posted
                    // update carries an empty POI collection rather than null.
                    List filterPois = role == MapLayerType.POI ? Collections.emptyList() : poiList;
                    FeatureCollection pois = mapRenderer.buildPoiFeatures(filterPois);
                    buildings = pois.toJson();
                }
                String bson = null;
                // Buildings are skipped both when occlusion is applied and when role is BUILDING,
                // which leaves bson null.
                if (!occlusionApplied && role != MapLayerType.BUILDING) {
                    List tertiaryBuildings = (List) offlineMapCache.detail;
                    PoiStyleRegistry styleRegistry = mapRenderer.buildingLayerRenderer;
                    FeatureCollection buildingFeatures = NavigationFragment.buildBuildingFeatureCollection(tertiaryBuildings, styleRegistry);
                    bson = buildingFeatures.toJson();
                }
                TileStyleUpdate runnable = new TileStyleUpdate(owner, token, mTimer, mapState, style,
                        roads, occlusionApplied, offlineMapCache, buildings, bson);
                // Only the JSON strings and the parsed cache are handed on; all work on the UI
                // thread is left to the posted TileStyleUpdate.
                mapRenderer.uiHandler.post(runnable);
            }
            catch (Exception exception) {
                Log.w("CollectionViewport", "Cannot parse viewport", exception);
            }
            break;
        }
        case 1: {
            NavigationFragment list = (NavigationFragment) this.owner;
            long i = this.token;
            MapDataDatabase mapData = (MapDataDatabase) this.data;
            boolean occlusionApplied = this.skipUpdates;
            RouteBand itemFlags = (RouteBand) this.filter;
            PoiStyleRegistry mapSnapshot = (PoiStyleRegistry) this.layers;
            CartographicLabelView tileParser = (CartographicLabelView) this.buildings;
            Style s = this.style;

            // Checked once, before the database work. A newer request that starts during the
            // queries does not stop this task, and the same token is passed to TileLoadTask.
            if (i != list.requestCounter.get()) {
                break;
            }

            List tileHighways = mapData.queryRoads();
            // With occlusion applied, buildings and POIs become empty lists, and their index and
            // feature set below are left null.
            List tileBuildings = occlusionApplied ? Collections.emptyList() : mapData.queryBuildings();
            List tilePois = occlusionApplied ? Collections.emptyList() : mapData.queryPois();

            if (itemFlags != null) {
                // removeIf drops the items the predicate accepts, so the lists returned by
                // queryBuildings and queryPois must be mutable.
                tileBuildings.removeIf(new FilterPredicate(0, itemFlags));
                tilePois.removeIf(new FilterPredicate(1, itemFlags));
            }

            // waters come from memory when cached, otherwise from the database
            ArrayList<ZallenoWater> mapTint = new ArrayList<ZallenoWater>();
            // The cached waters are copied into mapTint, so the later build works on its own list.
            if (mapData.fromMemory) {
                List<ZallenoWater> waters = mapData.cachedWaters;
                mapTint.addAll(waters);
            } else {
                SQLiteDatabase db = mapData.getReadableDatabase();
                // The getter indexes below follow this SELECT's column order; changing the column
                // list means changing those indexes too.
                Cursor cursor = db.rawQuery(
                    "SELECT id,name,type,geometry,latitude,longitude," +
                    "entrance_latitude,entrance_longitude,display_settings FROM waters", null);
                try {
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(0);
                        String name = cursor.getString(1);
                        String type = cursor.getString(2);
                        String geometry = cursor.getString(3);
                        double latitude = cursor.getDouble(4);
                        double longitude = cursor.getDouble(5);
                        // The entrance is null when entrance_latitude is NULL; entrance_longitude
                        // is then not read.
                        ZallenoLatLng entrance = cursor.isNull(6) ? null : new ZallenoLatLng(cursor.getDouble(6), cursor.getDouble(7));
                        Map displaySettings = MapUtils.parseCachedDisplaySettings(cursor.getString(8));
                        mapTint.add(new ZallenoWater(id, name, type, geometry, latitude, longitude, entrance, displaySettings));
                    }
                } catch (Throwable t) {
                    if (cursor != null) {
                        try { cursor.close(); } catch (Throwable t2) {
                            t.addSuppressed(t2);
                        }
                    }
                    throw t;
                }
                cursor.close();
            }

            PlaceInfo data = WaterLayers.buildWaterData(mapTint, list.getResources().getDisplayMetrics().density);
            // The road collection is serialized once. The string goes to the UI task and is also
            // parsed back into a fresh collection for label building.
            String roadJson = list.buildRoadFeatures(tileHighways).toJson();
            float density = list.getResources().getDisplayMetrics().density;
            ValueHolder data3;
            // Locking the RoadLabels class serializes buildRoadLabels calls among all code that
            // locks that class, including other tasks of this kind running at the same time.
            synchronized (RoadLabels.class) {
                data3 = RoadLabels.buildRoadLabels(FeatureCollection.fromJson(roadJson), density);
            }

            // The building index and feature set are null when occlusion is applied, and the
            // posted task receives them as null.
            FeatureIndex data4 = occlusionApplied ? null : BuildingOverlay.buildIndex(
                NavigationFragment.buildBuildingFeatureCollection(tileBuildings, mapSnapshot).features(),
                new FunctionMapper(11));
            CacheSnapshot data2 = occlusionApplied ? null : tileParser.buildFeatureSet(tilePois, tileBuildings, mapSnapshot);

            // All built data goes to the UI thread in one TileLoadTask, together with the token
            // and the database it came from.
            list.uiHandler.post(new TileLoadTask(list, s, i, mapData, tileParser, data, roadJson, data3, data4, data2));
            break;
        }
        case 0: {
            // --- Mode 0: Refresh POI layers and clean up labels of items no longer loaded ---
            NavigationFragment mapRenderer = (NavigationFragment) this.owner;
            long localStartTime = this.token;
            MapDataDatabase layers = (MapDataDatabase) this.data;
            Style style = this.style;
            boolean skip = this.skipUpdates;

            MapDataDatabase mapData = layers;
            // A stale token, a map that is not ready, a detached fragment, a database other than
            // mapDatabase, or a missing mapState ends the task with no changes.
            if (localStartTime != mapRenderer.requestCounter.get() || !mapRenderer.isMapReady()) {break;}
            if (!mapRenderer.isAdded()) {
                break;
            }
            if (mapData!=mapRenderer.mapDatabase) {
                break;
            }
            if (mapRenderer.mapState==null){
                break;
            }
            {
                // The highlight and world-data updates run only when skip is false; the filter
                // field carries the highlight string for the pois source.
                if (!skip) {
                    mapRenderer.updateSourceHighlight("pois", (String) this.filter, false);
                }
                if (!skip) {
                    mapRenderer.updateWorldData(style);
                }
                // Zoom filters are applied to the map's current style and camera zoom, not to the
                // style this task was given.
                MapLibreMap mapLibreMap = mapRenderer.mapLibreMap;
                if (mapLibreMap != null) {
                    Style style1=mapLibreMap.getStyle();
                    double zoomLevel=mapRenderer.mapLibreMap.getCameraPosition().zoom;
                    boolean enabled=mapRenderer.zoomFilterEnabled;
                    PoiStyleRegistry.applyZoomFilters(style1, zoomLevel ,enabled);
                }
                View mView = mapRenderer.connectionBanner;
                // A visibility of 0 is View.VISIBLE; only a shown banner gets the TaskRunnable,
                // posted on the banner view 250 ms later.
                if (mView != null && (mView.getVisibility() == 0)) {
                    mView.postDelayed(new TaskRunnable(mapRenderer, mView, mapData, 2), 250L);
                }
                if (!skip) {
                    // IDs of all loaded POIs, and of loaded buildings whose name passes
                    // isNamedPlace, mark the entries to keep.
                    HashSet<Long> poiIds = new HashSet<Long>();
                    HashSet<Long> buildingIds = new HashSet<Long>();
                    for (ZallenoPoi poi : (List<ZallenoPoi>) this.layers) {
                        poiIds.add(poi.getId());
                    }
                    for (ZallenoBuilding building : (List<ZallenoBuilding>) this.buildings) {
                        if (LabelStyles.isNamedPlace(building.getName())) {
                            buildingIds.add(building.getId());
                        }
                    }
                    ArrayList<Runnable> arrayList = new ArrayList<Runnable>();
                    // Both maps are looked up per style; a missing map for this style means no
                    // cleanup of that kind.
                    Map mPendingLabels = (Map) mapRenderer.pendingLabels.get(style);
                    Map mBuildingImageCache = (Map) mapRenderer.buildingImageCache.get(style);
                    if (mPendingLabels != null) {
                        // Iterating a copy of the keys keeps this loop independent of later
                        // changes to the map. For example, pending keys 5, 7 and 9 with loaded
                        // POIs 5 and 9 give one ImageCleaner, for key 7.
                        Iterator iterator = new ArrayList(mPendingLabels.keySet()).iterator();
                        Long l = null;
                        while (iterator.hasNext()) {
                            l = (Long)iterator.next();
                            if (poiIds.contains(l)) continue;
                            arrayList.add(new ImageCleaner(style, l, mPendingLabels, 0));
                        }
                    }
                    if (mBuildingImageCache != null) {
                        Iterator iterator = new ArrayList(mBuildingImageCache.keySet()).iterator();
                        while (iterator.hasNext()) {
                            Long l = (Long)iterator.next();
                            if (buildingIds.contains(l)) continue;
                            // Building image entries get cleaner mode 1 and POI label entries get
                            // mode 0; each cleaner also takes the style and the map its key came
                            // from.
                            arrayList.add(new ImageCleaner(style, l, mBuildingImageCache, 1));
                        }
                    }
                    // The cleaner list goes to TimeSlicedRunnable along with the style and token,
                    // and it is started at once on this thread.
                    TimeSlicedRunnable runnable = new TimeSlicedRunnable(mapRenderer, style, localStartTime, arrayList);
                    runnable.run();
                }
            }
            break;
        }
    }
}
}
