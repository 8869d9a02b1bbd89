/*
 * Background job that turns a MapDataDatabase snapshot into GeoJSON and label bitmaps, then hands
 * them to the UI thread in two posts. RoadsStyleTask carries the road JSON and the building index;
 * StyleUpdateTask carries the POI JSON and the new label images. requestId is checked against the
 * fragment's requestCounter at the start and inside both label loops, so a newer request makes
 * this run stop early. When offline is true, buildings and POIs are skipped, but this constructor
 * sets it false.
 */
package app.navigation2;

import android.graphics.Bitmap;

import cn.zalleno.mapsdk.api.ZallenoBuilding;
import cn.zalleno.mapsdk.api.ZallenoPoi;
import cn.zalleno.mapsdk.internal.BuildingOverlay;
import cn.zalleno.mapsdk.internal.FeatureIndex;
import cn.zalleno.mapsdk.internal.MapDataDatabase;
import cn.zalleno.mapsdk.internal.MapUtils;
import cn.zalleno.mapsdk.internal.PoiStyleRegistry;
import app.labels.LabelStyles;
import app.navigation.NavigationHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.maplibre.android.maps.Style;

public final class MapItemBuilder implements Runnable {
    public final long requestId;
    public final boolean offline;
    public final MapDataDatabase data;
    public final Style style;
    /**
     * Maps each POI id to the signature its current label image was built from. It is only read
     * here. A matching signature means no new bitmap.
     */
    public final Map<Long, String> poiSignatures;
    public final float density;
    /**
     * The same idea for building ids, read here only.
     */
    public final Map<Long, String> buildingSignatures;
    public final NavigationFragment owner;

    public MapItemBuilder(NavigationFragment mapFragment, long j, MapDataDatabase mapDataDatabase, Style style, HashMap<Long, String> map, HashMap<Long, String> map2, float f) {
        this.owner = mapFragment;
        this.requestId = j;
        this.offline = false;
        this.data = mapDataDatabase;
        this.style = style;
        this.poiSignatures = map;
        this.buildingSignatures = map2;
        this.density = f;
    }

    @Override
    public final void run() {
        boolean z;
        ZallenoPoi zallenoPoi;
        List arrayList;
        NavigationFragment mapFragment = this.owner;
        long j = this.requestId;
        boolean z3 = this.offline;
        MapDataDatabase mapDataDatabase = this.data;
        Style style = this.style;
        Map map = this.poiSignatures;
        Map map2 = this.buildingSignatures;
        float f = this.density;
        // A newer request has started, so nothing is queried or posted.
        if (j != mapFragment.requestCounter.get()) {
            return;
        }
        // Offline: empty lists and a null index; roads are still built.
        List queryBuildings = z3 ? Collections.emptyList() : mapDataDatabase.queryBuildings();
        FeatureIndex featureIndex = z3 ? null : BuildingOverlay.buildIndex(NavigationFragment.buildBuildingFeatureCollection(queryBuildings, mapFragment.buildingLayerRenderer).features(), new FunctionMapper(11));
        String json2 = mapFragment.buildRoadFeatures(mapDataDatabase.queryRoads()).toJson();
        List queryPois = z3 ? Collections.emptyList() : mapDataDatabase.queryPois();
        String json3 = z3 ? null : mapFragment.buildPoiFeatures(queryPois).toJson();
        // Roads are posted before label rendering, so they do not wait for the bitmap work.
        mapFragment.uiHandler.post(new RoadsStyleTask(mapFragment, style, j, mapDataDatabase, json2, featureIndex));
        if (z3) {
            arrayList = Collections.emptyList();
        } else {
            ArrayList arrayList2 = new ArrayList();
            Iterator it = queryPois.iterator();
            while (true) {
                z = true;
                String str = "building";
                if (!it.hasNext()) {
                    break;
                }
                zallenoPoi = (ZallenoPoi) it.next();
                // On a stale id the loop stops, and the partial label list is still posted below
                // with this run's id.
                if (j != mapFragment.requestCounter.get()) {
                    break;
                }
                // A null name becomes a localized placeholder, used in both the signature and the
                // bitmap.
                String name = zallenoPoi.getName() == null ? mapFragment.localize("未命名地点") : zallenoPoi.getName();
                // The signature is name|category|label|imageKey. Negative ids use the "building"
                // style kind and others "poi". For example, id 42 named "Cafe" in "food" gives
                // "Cafe|food|<label>|<key>". If poiSignatures already holds that string for 42, no
                // image is rendered.
                String signatureKey = new StringBuilder().append(name).append("|").append(zallenoPoi.getCategory()).append("|").append(mapFragment.getPoiLabel(zallenoPoi)).append("|").append(mapFragment.buildingLayerRenderer.getImageKey(zallenoPoi.getId() < 0 ? "building" : "poi", zallenoPoi.getCategory())).toString();
                if (!signatureKey.equals(map.get(Long.valueOf(zallenoPoi.getId())))) {
                    NavigationHelper[] navigationHelperArr = NavigationFragment.POI_CATEGORIES;
                    NavigationHelper lastCategory = navigationHelperArr[navigationHelperArr.length - 1];
                    int length = navigationHelperArr.length;
                    for (int i = 0; i < length && !((String) navigationHelperArr[i].target).equals(mapFragment.getPoiLabel(zallenoPoi)); i++) {
                    }
                    PoiStyleRegistry poiStyleRegistry = mapFragment.buildingLayerRenderer;
                    String str2 = zallenoPoi.getId() < 0 ? "building" : "poi";
                    String category = zallenoPoi.getCategory();
                    // One icon bitmap feeds both renders and is recycled in finally, even if
                    // rendering throws.
                    Bitmap createLabelIcon = MapUtils.createLabelIcon(poiStyleRegistry.getIconGlyph(str2, category), poiStyleRegistry.getIconColor(str2, category), f);
                    try {
                        // POI images are flagged false and building images true. Each holds two
                        // bitmaps, rendered with the third argument false and then true.
                        LabelImage labelImage = new LabelImage(zallenoPoi.getId(), false, signatureKey, MapUtils.renderLabelBitmap(name, f, false, createLabelIcon, mapFragment.buildingLayerRenderer.getIconColor(zallenoPoi.getId() < 0 ? "building" : "poi", zallenoPoi.getCategory())), MapUtils.renderLabelBitmap(name, f, true, createLabelIcon, mapFragment.buildingLayerRenderer.getIconColor(zallenoPoi.getId() >= 0 ? "poi" : str, zallenoPoi.getCategory())));
                        arrayList2.add(labelImage);
                    } finally {
                        createLabelIcon.recycle();
                    }
                }
            }
            Iterator it2 = queryBuildings.iterator();
            while (it2.hasNext()) {
                ZallenoBuilding next = (ZallenoBuilding) it2.next();
                // Buildings without a named-place name are skipped before the staleness check.
                if (!LabelStyles.isNamedPlace(next.getName())) {
                    continue;
                }
                if (j != mapFragment.requestCounter.get()) {
                    break;
                }
                String buildingName = MapUtils.getBuildingName(next.getId(), next.getName());
                // The building signature is the display name and image key only, for example
                // "<name>|<key>".
                String signatureKey2 = buildingName + "|" + mapFragment.buildingLayerRenderer.getImageKey("building", next.getBuildingClass());
                if (!signatureKey2.equals(map2.get(Long.valueOf(next.getId())))) {
                    PoiStyleRegistry poiStyleRegistry2 = mapFragment.buildingLayerRenderer;
                    String buildingClass = next.getBuildingClass();
                    Bitmap createLabelIcon2 = MapUtils.createLabelIcon(poiStyleRegistry2.getIconGlyph("building", buildingClass), poiStyleRegistry2.getIconColor("building", buildingClass), f);
                    int iconColor = mapFragment.buildingLayerRenderer.getIconColor("building", next.getBuildingClass());
                    try {
                        LabelImage labelImage2 = new LabelImage(next.getId(), z, signatureKey2, MapUtils.renderLabelBitmap(buildingName, f, false, createLabelIcon2, iconColor), MapUtils.renderLabelBitmap(buildingName, f, z, createLabelIcon2, iconColor));
                        arrayList2.add(labelImage2);
                    } finally {
                        createLabelIcon2.recycle();
                    }
                }
            }
            arrayList = arrayList2;
        }
        // Always posted when the run reaches this point, with an empty list offline or a possibly
        // partial list after a stale break.
        mapFragment.uiHandler.post(new StyleUpdateTask(mapFragment, style, arrayList, j, mapDataDatabase, json3, queryPois, queryBuildings));
    }
}
