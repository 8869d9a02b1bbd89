/*
 * Wraps POI search for a MapServiceClient and converts server JSON into Poi objects. parsePoi and
 * parsePoiList call each other, so nested entrances and buildings are parsed with the same rules
 * as the top-level POI. host is the page that shows results; destroy clears it, and
 * ResultDialogCallback then skips its dialogs.
 */
package app.poi;

import app.geo.MapHelper;

import app.examples.menu.MapRouteCallbacks;

import app.maps.core.BaseRequest;
import app.geo2.LatLng2;
import app.maps.core.MapServiceClient;

import search.PoiQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POI 搜索管理器：解析搜索结果与 POI 详情。
 */
public final class PoiSearch extends BaseRequest {
    public MapHelper cache;
    public PoiQuery api;
    public MapRouteCallbacks host;

    public PoiSearch(MapServiceClient client) { super(client); }

    /**
     * 解除页面回调后释放请求。
     */
    @Override public void destroy() { host = null; super.destroy(); }


    /**
     * 将 JSON 对象转换为 Java 结构，并规范空数组或缺失字段。
     */
    public static Poi parsePoi(JSONObject json) throws JSONException {
        // id, name and location are required and throw JSONException if absent; location element 1
        // is passed to LatLng2 before element 0.
        final JSONArray loc = json.getJSONArray("location");
        final Poi poi = new Poi(json.getString("id"), json.getString("name"), json.optString("type"), new LatLng2(loc.getDouble(1), loc.getDouble(0)));
        poi.navigable = json.optBoolean("navigable", true);
        json.optString("searchLabel");
        json.optString("searchAreaLabel");
        final JSONObject geometry = json.optJSONObject("geometry");
        json.optString("placeId");
        json.optString("kind");
        poi.geometry = geometry == null ? "" : geometry.toString();
        // A malformed entrance or building fails the whole POI, since the exception propagates.
        final List entrances = parsePoiList(json.optJSONArray("entrances"));
        final List buildings = parsePoiList(json.optJSONArray("buildings"));
        Collections.unmodifiableList(new ArrayList(entrances));
        Collections.unmodifiableList(new ArrayList(buildings));
        final JSONArray admin = json.optJSONArray("adminPath");
        if (admin != null) {
            final List names = new ArrayList();
            // Every adminPath element must be an object with a name, otherwise JSONException is
            // thrown.
            for (int i = 0; i < admin.length(); i++) names.add(admin.getJSONObject(i).getString("name"));
            final StringBuilder text = new StringBuilder();
            for (Iterator iterator = names.iterator(); iterator.hasNext(); ) {
                text.append((String) iterator.next());
                if (iterator.hasNext()) text.append(" · ");
            }
        }
        return poi;
    }

    /**
     * 将 JSON 对象转换为 Java 结构，并规范空数组或缺失字段。
     */
    public static ArrayList parsePoiList(JSONArray array) throws JSONException {
        final ArrayList result = new ArrayList();
        // A null array yields an empty list rather than null.
        if (array != null) for (int i = 0; i < array.length(); i++) result.add(parsePoi((JSONObject) array.getJSONObject(i)));
        return result;
    }

}
