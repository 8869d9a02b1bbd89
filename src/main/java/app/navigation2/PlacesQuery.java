/*
 * Fetches details for one place identifier through a MapServiceClient in two ways. request hands
 * the client a MapTaskHandler built from the id and a coordinate array. execute calls the places
 * path with the current dataset version as its single parameter and parses the response into a
 * POI.
 */
package app.navigation2;

import java.util.Objects;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.navigation.NavigationHelper;
import cn.zalleno.mapsdk.internal.MapTaskHandler;
import app.maps.core.CancelToken;
import app.maps.core.MapServiceClient;
import app.maps.core.RequestWork;
import app.maps.core.ServiceException;
import app.poi.PoiSearch;
import app.navigation4.JsonRequester;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlacesQuery implements RequestWork, JsonRequester {
    public final String placeId;
    public final MapServiceClient client;

    public PlacesQuery(MapServiceClient client, String placeId) {
        this.client = client;
        this.placeId = placeId;
    }

    @Override
    public JSONObject request(double[] mapArray) throws ServiceException, IOException, InterruptedException, JSONException {
        String placeId = this.placeId;
        MapServiceClient client = this.client;
        // The result is cast to JSONObject, so the client must return one for this handler or the
        // call fails with ClassCastException.
        return (JSONObject) client.execute(new MapTaskHandler(placeId, mapArray, client, 3));
    }

    @Override
    public Object execute(CancelToken cancelToken) throws ServiceException, IOException, JSONException {
        NavigationHelper[] categories = NavigationFragment.POI_CATEGORIES;
        String path = "places/" + this.placeId;
        MapServiceClient client = this.client;
        // The version lookup and the later request share one cancel token. A null version fails
        // requireNonNull below with NullPointerException before any places request is sent.
        String version = client.fetchDatasetVersion(cancelToken);
        Map.Entry[] entries = new Map.Entry[]{new AbstractMap.SimpleEntry("version", version)};
        HashMap params = new HashMap(1);
        Map.Entry entry = entries[0];
        Object key = entry.getKey();
        Objects.requireNonNull(key);
        Object value = entry.getValue();
        Objects.requireNonNull(value);
        if (params.put(key, value) != null) {
            throw new IllegalArgumentException("duplicate key: " + key);
        } else {
            // The parameter map is wrapped read-only before it reaches the client. Errors from the
            // request or from parsing propagate to the caller.
            return PoiSearch.parsePoi(client.executeRequest(path, Collections.unmodifiableMap(params), null, cancelToken));
        }
    }
}
