/*
 * Acts as one adapter for several callback interfaces, and each method casts owner and argument to
 * the types it needs. Inset changes pad a container and copy the system bar edges into fragment
 * fields. Size changes post a status task to the fragment's UI handler, and snapshots are shown in
 * a dialog. execute sends a background request to a map service endpoint chosen by kind, checks
 * the JSON reply field by field and turns it into result objects.
 */
package app.navigation2;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.data.InsetsListener;
import app.data.InsetsState;
import app.input.CallbackDispatcher;
import app.map.MapController;
import app.map3.DetailsFetchTask;
import app.maps.core.CancelToken;
import app.maps.core.GeoCoordSystem;
import app.geo2.LatLng2;
import app.maps.core.MapServiceClient;
import app.maps.core.RequestWork;
import app.maps.core.ServiceException;
import app.navigation4.JsonRequester;
import app.navigation4.NearbyRouteLoader;
import app.navigation4.ResultItem;
import app.navigation4.SizeListener;
import app.offline.ClusterLog;
import app.poi.Poi;
import app.poi.PoiSearch;
import app.poi.SearchResult;
import app.route2.RouteRequest;
import app.route2.RouteService;

import cn.zalleno.examples.general.MainActivity;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoad;
import cn.zalleno.mapsdk.internal.GuidanceCodec;
import cn.zalleno.mapsdk.internal.MapTaskHandler;

import app.geocode.GeocodeEntry;
import app.geocode.GeocodeResponse;
import app.geocode.GeocodingClient;
import app.geocode.LocationQuery;
import app.geocode.ReverseGeocodeResult;
import android.graphics.Insets;
import offline.OfflineRouteCache;
import app.geocode.TextQuery;
import app.suggest.Suggestion;
import app.suggest.SuggestionRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.maps.MapLibreMap;

public final class RequestHandler
        implements
                SizeListener,
                InsetsListener,
                MapLibreMap.SnapshotReadyCallback,
                RequestWork,
                JsonRequester {

    /**
     * Only execute reads kind to pick a branch; the other callbacks ignore it.
     */
    public final int kind;
    public final Object owner;
    public final Object argument;

    public RequestHandler(Object owner, int kind, Object argument) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final InsetsState applyInsets(View view, InsetsState insets) {

        // 获取状态栏等 Insets（类型掩码 143）
        NavigationFragment fragment = (NavigationFragment) owner;
        Insets systemBars = insets.value.getInsets(143);

        // 将 Insets 写回容器 View 的 padding
        FrameLayout container = (FrameLayout) argument;
        // The container is padded by exactly the bar sizes, so a top inset of 63 gives 63 px of
        // top padding.
        container.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                systemBars.bottom
        );

        // The edges map to fields as follows: top to counter, left to cameraPadding, right to
        // padding and bottom to bottomPadding.
        fragment.counter = systemBars.top;
        fragment.cameraPadding = systemBars.left;
        fragment.padding = systemBars.right;
        fragment.bottomPadding = systemBars.bottom;

        // This is called only after all four fields are written, so it runs with the current
        // edges.
        fragment.updateCompassPosition();


        // The incoming insets object is returned unchanged.
        return insets;
    }

    @Override
    public final JSONObject request(double[] plaintext)
            throws ServiceException, IOException, InterruptedException, JSONException {
        OfflineRouteCache service = (OfflineRouteCache) owner;

        OfflineRouteCache helper = service;

        MapServiceClient client = (MapServiceClient) argument;

        // The coordinate array is wrapped in a MapTaskHandler built with the same cache and client
        // and the constant 2, then run through the client. The result is cast to JSONObject, so
        // any other result type throws ClassCastException.
        return (JSONObject) client.execute(
                new MapTaskHandler(
                        helper,
                        plaintext,
                        client,
                        2
                )
        );
    }

    @Override
    public final void onSizeChanged(int width, int height) {
        NavigationFragment fragment = (NavigationFragment) owner;

        AlertDialog dialog = (AlertDialog) argument;
        // Posting to the fragment's UI handler runs the dialog update on that handler's thread,
        // after any messages already queued, instead of on the caller's thread.
        fragment.uiHandler.post(
                new OfflineStatusTask(
                        fragment,
                        dialog,
                        width,
                        height,
                        1
                )
        );
    }

    @Override
    public final Object execute(CancelToken cancel) throws ServiceException, IOException, JSONException {
        Object info = argument;

        switch (kind) {
            // The caller's map is sent unchanged as the request parameters, and no dataset version
            // is added in this branch.
            case 3: {
                MapServiceClient service = (MapServiceClient) owner;
                return service.executeRequest(
                        "navigation/offline-graph",
                        (Map) info,
                        null,
                        cancel
                );
            }
            case 4: {
                NearbyRouteLoader loader = (NearbyRouteLoader) owner;
                HashMap params =
                        new HashMap();
                MapServiceClient client = loader.client;

                // The dataset version is fetched with the same cancel token before the region
                // request is sent.
                params.put("version", client.fetchDatasetVersion(cancel));
                params.put("bbox", (String) info);
                // Zoom and layer are fixed, so only the bbox changes between calls.
                params.put("zoom", "17");
                params.put("layer", "roads");

                JSONObject region =
                        client.executeRequest(
                                "maps/region",
                                params,
                                null,
                                cancel
                        );

                JSONArray road =
                        region.getJSONArray("roads");

                ArrayList roads = new ArrayList();
                for (int i = 0; i < road.length(); i++) {
                    JSONObject item = road.getJSONObject(i);
                    JSONArray points =
                            item.getJSONArray("points");

                    ArrayList<ZallenoLatLng> coordinates =
                            new ArrayList<>();
                    for (int j = 0; j < points.length(); j++) {
                        JSONObject point =
                                points.getJSONObject(j);

                        double lat = point.getDouble("latitude");
                        double lng = point.getDouble("longitude");

                        coordinates.add(new ZallenoLatLng(lat, lng));
                    }

                    // Roads with fewer than two points are skipped. Because id, name, roadClass,
                    // oneWay and speedKph are read only inside this check, a skipped road can lack
                    // them without an error. On a kept road, a missing field throws JSONException
                    // out of execute.
                    if (coordinates.size() >= 2) {
                        long id =
                                item.getLong("id");

                        String name =
                                item.getString("name");

                        String roadClass =
                                item.getString("roadClass");

                        boolean oneWay =
                                item.getBoolean("oneWay");
                        double speedKph =
                                item.getDouble("speedKph");

                        // isolated is optional and becomes false when it is absent.
                        boolean isolated =
                                item.optBoolean("isolated");
                        roads.add(new ZallenoRoad(
                                id, name, roadClass, oneWay, speedKph, coordinates, isolated
                        ));

                    }

                }

                return roads;
            }
            case 6: {
                GeocodingClient geocodingClient = (GeocodingClient) owner;
                Map map = new HashMap<>();
                LocationQuery locationQuery = (LocationQuery) info;
                // Every query value, numbers included, is sent as a string.
                map.put("longitude", String.valueOf(locationQuery.center.longitude));
                map.put("latitude", String.valueOf(locationQuery.center.latitude));
                map.put("radius", String.valueOf(locationQuery.radius));
                map.put("extensions", locationQuery.extensions);
                MapServiceClient mapServiceClient = geocodingClient.service;
                String string = mapServiceClient.fetchDatasetVersion(cancel);
                map.put("version", string);
                // accuracyMeters is sent only when it is set, and placeKey and entranceKey are
                // sent only when they are non-empty.
                if (locationQuery.accuracyMeters != null) {
                    map.put("accuracyMeters", locationQuery.accuracyMeters.toString());
                }
                if (!locationQuery.placeKey.isEmpty()) {
                    map.put("placeKey", locationQuery.placeKey);
                }
                if (!locationQuery.entranceKey.isEmpty()) {
                    map.put("entranceKey", locationQuery.entranceKey);
                }
                JSONObject executeRequest = mapServiceClient.executeRequest("geocode/regeo", map, null, cancel);
                try {
                    // The reply must name the same coordinate system as the client's configured
                    // GeoCoordSystem, and a mismatch is handled the same way as malformed JSON.
                    if (!((GeoCoordSystem) mapServiceClient.coordinates.target).name().equals(executeRequest.getString("coordinateSystem"))) {
                        throw new JSONException("Invalid coordinates");
                    }
                    JSONObject jSONObject = executeRequest.getJSONObject("regeocode");
                    JSONObject jSONObject2 = jSONObject.getJSONObject("addressComponent");
                    HashMap addressComponents = new HashMap<>();
                    Iterator<String> keys = jSONObject2.keys();
                    while (keys.hasNext()) {
                        String next = keys.next();
                        addressComponents.put(next, jSONObject2.getString(next));
                    }
                    ArrayList poi = new ArrayList<>();
                    JSONArray jSONArray = jSONObject.getJSONArray("pois");
                    for (int i = 0; i < jSONArray.length(); i++) {
                        JSONObject jSONObject3 = jSONArray.getJSONObject(i);
                        String poiId = jSONObject3.getString("id");
                        String poiName = jSONObject3.getString("name");
                        String type = jSONObject3.getString("type");
                        LatLng2 poiLocation = GeocodingClient.parseLocation(jSONObject3);
                        poi.add(new Poi(poiId, poiName, type, poiLocation));
                    }
                    ArrayList roads = new ArrayList<>();
                    JSONArray jSONArray2 = jSONObject.getJSONArray("roads");
                    for (int j = 0; j < jSONArray2.length(); j++) {
                        JSONObject jSONObject4 = jSONArray2.getJSONObject(j);
                        double distance = jSONObject4.getDouble("distance");
                        // Each distance must be finite and non-negative: 12.5 passes, while -1 or
                        // NaN rejects the whole response.
                        if (Double.isInfinite(distance) || Double.isNaN(distance) || distance < 0.0d) {
                            throw new JSONException("Invalid road distance");
                        }
                        // These results are thrown away. The calls only make a missing field fail
                        // the response, and each road is stored as a plain ResultItem(2).
                        jSONObject4.getString("id");
                        jSONObject4.getString("name");
                        jSONObject4.getString("direction");
                        GeocodingClient.parseLocation(jSONObject4);
                        roads.add(new ResultItem(2));
                    }
                    ArrayList mapAreas = new ArrayList<>();
                    // areas is optional, and when the array is absent mapAreas stays empty.
                    JSONArray jSONArray3 = executeRequest.optJSONArray("areas");
                    if (jSONArray3 != null) {
                        for (int k = 0; k < jSONArray3.length(); k++) {
                            JSONObject jSONObject5 = jSONArray3.getJSONObject(k);
                            mapAreas.add(PoiSearch.parsePoi(jSONObject5));
                        }
                    }
                    String formattedAddress = jSONObject.getString("formattedAddress");
                    boolean matched = jSONObject.getBoolean("matched");
                    // These fields are required but their values are not kept. The opt reads that
                    // follow never fail, and their results are unused.
                    jSONObject.getString("matchType");
                    jSONObject.getString("addressSource");
                    jSONObject.optBoolean("countryUncertain");
                    jSONObject.optLong("adminVersion");
                    jSONObject.optString("addressRevision");
                    jSONObject.optString("formattedLocalAddress");
                    GuidanceCodec address = new GuidanceCodec(formattedAddress, addressComponents, poi, roads, matched, mapAreas);
                    // datasetVersion must be present even though its value is unused.
                    executeRequest.getString("datasetVersion");
                    return new ReverseGeocodeResult(locationQuery, address);
                } catch (JSONException | IllegalArgumentException unused) {
                    throw new ServiceException(2005, "INVALID_RESPONSE", "Invalid reverse geocoding response", "");
                }
            }
            case 7: {
                GeocodingClient geocodingClient = (GeocodingClient) owner;
                String address = ((TextQuery) info).text;
                MapServiceClient mapServiceClient = geocodingClient.service;
                String string = mapServiceClient.fetchDatasetVersion(cancel);
                // Map.of builds an immutable map and throws NullPointerException if the address or
                // version is null.
                Map map = Map.of("address", address, "version", string);

                JSONObject geocodingResponse = mapServiceClient.executeRequest("geocode/geo", map, null, cancel);
                try {
                    // This is the same coordinate system check as in reverse geocoding, and a
                    // mismatch becomes ServiceException 2005.
                    if (!((GeoCoordSystem) mapServiceClient.coordinates.target).name().equals(geocodingResponse.getString("coordinateSystem"))) {
                        throw new JSONException("Invalid coordinates");
                    }
                    List locationResults = new ArrayList<>();
                    JSONArray geocodes = geocodingResponse.getJSONArray("geocodes");
                    // Each geocode needs formattedAddress and a location that parses, and a single
                    // bad entry fails the whole response.
                    for (int i = 0; i < geocodes.length(); i++) {
                        JSONObject geocodeJson = geocodes.getJSONObject(i);
                        String formattedAddress = geocodeJson.getString("formattedAddress");
                        LatLng2 latLng = GeocodingClient.parseLocation(geocodeJson);
                        locationResults.add(new GeocodeEntry(formattedAddress, latLng));
                    }
                    return new GeocodeResponse(locationResults);
                } catch (JSONException | IllegalArgumentException unused) {
                    throw new ServiceException(2005, "INVALID_RESPONSE", "Invalid forward geocoding response", "");
                }
            }
            case 8: {
                MapServiceClient service1 = ((SuggestionRequest) owner).service;
                String string = service1.fetchDatasetVersion(cancel);
                Map map = (Map) info;
                // version is written into the caller's map, so that map must be mutable and the
                // caller sees the change.
                map.put("version", string);
                JSONObject executeRequest = service1.executeRequest("places/suggest", map, null, cancel);
                JSONArray jSONArray = executeRequest.getJSONArray("pois");
                ArrayList arrayList = new ArrayList();
                for (int i = 0; i < jSONArray.length(); i++) {
                    JSONObject jSONObject6 = jSONArray.getJSONObject(i);
                    JSONArray jSONArray2 = jSONObject6.getJSONArray("location");
                    jSONObject6.getString("id");
                    String name = jSONObject6.getString("name");
                    jSONObject6.optString("type", "");
                    jSONObject6.optString("address", "");
                    // location is read as longitude then latitude: index 1 is checked against 90
                    // and index 0 against 180. So [116.4, 39.9] passes, while [39.9, 116.4] fails
                    // because 116.4 is above 90.
                    double d = jSONArray2.getDouble(1), d2 = jSONArray2.getDouble(0);
                    if (Double.isNaN(d) || Double.isInfinite(d) || Double.isNaN(d2) || Double.isInfinite(d2) || Math.abs(d) > 90.0d || Math.abs(d2) > 180.0d) {
                        // This IllegalArgumentException is not caught in this branch, so it leaves
                        // execute directly.
                        throw new IllegalArgumentException("Invalid WGS84 coordinate");
                    }
                    // Only the name is kept. id must be present but is dropped, and the type and
                    // address reads never fail.
                    arrayList.add(new Suggestion(name));
                }
                // Callers receive a list they cannot modify.
                return Collections.unmodifiableList(arrayList);
            }
            case 9:
                // The given map is sent as it is through the task's client options, with no
                // version added, and the raw region JSON is returned.
                return ((DetailsFetchTask) owner).client.options.executeRequest("maps/region", (Map) info, null, cancel);

            case 10: {
                PoiSearch poiSearch = (PoiSearch) owner;
                MapServiceClient mapServiceClient = poiSearch.service;
                String string = mapServiceClient.fetchDatasetVersion(cancel);
                Map map = (Map) info;
                // As in kind 8, version is written into the caller's map.
                map.put("version", string);
                JSONObject executeRequest = mapServiceClient.executeRequest("places/search", map, null, cancel);
                ArrayList searches = new ArrayList<>();
                // nameMatches is optional. Each entry must have an id and a name, but it is stored
                // as a plain ResultItem(4).
                JSONArray optJSONArray = executeRequest.optJSONArray("nameMatches");
                if (optJSONArray != null) {
                    for (int i = 0; i < optJSONArray.length(); i++) {
                        JSONObject jSONObject7 = optJSONArray.getJSONObject(i);
                        jSONObject7.getString("id");
                        jSONObject7.getString("name");
                        searches.add(new ResultItem(4));
                    }
                }
                // pois, count and datasetVersion are all required, and the parsed POI list is
                // copied into a new ArrayList.
                ArrayList pois = new ArrayList(PoiSearch.parsePoiList(executeRequest.getJSONArray("pois")));
                int count = executeRequest.getInt("count");
                executeRequest.getString("datasetVersion");
                return new SearchResult(pois, count, searches);
            }
            case 11: {
                PoiSearch poiSearch = (PoiSearch) owner;
                // The argument string becomes the last path segment, so an id of abc requests
                // places/abc, with version as the only parameter.
                String str = "places/" + (String) info;
                MapServiceClient mapServiceClient = poiSearch.service;
                String string = mapServiceClient.fetchDatasetVersion(cancel);
                return PoiSearch.parsePoi(mapServiceClient.executeRequest(str, Collections.singletonMap("version", string), null, cancel));
            }

            default:
                // Every kind not listed above requests a route with the driving profile.
                return ((RouteService) owner).requestRoute(
                        (RouteRequest) info,
                        cancel,
                        "driving"
                );

        }
    }


    @Override
    public final void onSnapshotReady(Bitmap bitmap) {
        MapController controller = (MapController) owner;
        // Nothing is shown once the controller is destroyed, or when the activity is finishing or
        // destroyed, so no dialog is opened on an activity that is going away.
        if (!controller.destroyed) {
            ClusterLog clusterLog = (ClusterLog) ((CallbackDispatcher) argument).target;
            // This cast requires the log's activity to be a MainActivity.
            Activity activity = (MainActivity) clusterLog.activity;
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                ImageView imageView = new ImageView(activity);
                imageView.setAdjustViewBounds(true);
                imageView.setImageBitmap(bitmap);
                // The dialog shows the bitmap with adjusted view bounds and a single close button.
                // The confirmation message is sent to the message sink only after show() has been
                // called.
                new AlertDialog.Builder(activity).setTitle("SDK 地图截图（仅预览）").setView(imageView)
                        .setPositiveButton("关闭", null).show();
                ((Consumer) clusterLog.messageSink).accept("地图截图已生成");
            }
        }
    }
}
