/*
 * Runs one keyword place search against the map service and turns the JSON reply into POI objects
 * plus a list of name matches. Each POI id string is mapped to a long, with a separate numeric
 * range for each id prefix. Name matches are kept only when their name has a non-blank character.
 * The result is wrapped with the dataset version and the caller's label so a callback can later
 * check it still fits the client.
 */
package app.navigation2;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoPoi;

import java.util.Objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.maps.core.CancelToken;
import app.maps.core.MapServiceClient;
import app.maps.core.RequestWork;

public final class PoiSearchCall implements RequestWork {
    public final NavigationFragment map;
    public final MapServiceClient context;
    public final String keyword;
    public final String label;

    public PoiSearchCall(final NavigationFragment map, final MapServiceClient context,
            final String keyword, final String label) {
        this.map = map;
        this.context = context;
        this.keyword = keyword;
        this.label = label;
    }

    @Override
    public final Object execute(CancelToken cancellation) throws app.maps.core.ServiceException, java.io.IOException, JSONException {
        // The client's publication is sent as "version" only when non-null, and it also serves as
        // the fallback dataset version in the result.
        String version = context.publication;
        HashMap<String, String> params = new HashMap<>();
        params.put("keywords", keyword);
        params.put("pageSize", "20");
        if (version != null) {
            params.put("version", version);
        }
        // An empty keyword throws IllegalArgumentException with a localized prompt before any
        // request is sent; a whitespace-only keyword is not rejected.
        if (keyword.isEmpty()) {
            throw new IllegalArgumentException(map.localize("\u8bf7\u8f93\u5165\u5730\u70b9\u6216\u5efa\u7b51\u540d\u79f0"));
        }
        JSONObject response = context.executeRequest("places/search", params, null, cancellation);
        JSONArray poiArray = response.getJSONArray("pois");
        ArrayList<ZallenoPoi> pois = new ArrayList<>();
        boolean parentUnmatched = false;
        for (int i = 0; i < poiArray.length(); i++) {
            JSONObject poiObject = poiArray.getJSONObject(i);
            // Index 1 of the location array is passed first and index 0 second; a missing location
            // throws JSONException.
            JSONArray location = poiObject.getJSONArray("location");
            String id = poiObject.getString("id");
            // The flag ends up true if any single POI sets it.
            parentUnmatched |= poiObject.optBoolean("searchParentUnmatched");
            long poiId;
            if (id.startsWith("area-")) {
                // Area UUIDs are folded into their own numeric id range.
                long leastSignificantBits = UUID.fromString(id.substring(5)).getLeastSignificantBits();
                // floorMod keeps the value in 0..999999999999999 even for negative bits, so area
                // ids fall in 4e15..5e15-1. Bits of -1 give 4999999999999999.
                poiId = Math.floorMod(leastSignificantBits, 1000000000000000L) + 4000000000000000L;
            } else if (id.startsWith("water-")) {
                // "water-12" becomes -3000000000000012; a non-numeric suffix throws
                // NumberFormatException and ends the whole call.
                poiId = -3000000000000000L - Long.parseLong(id.substring(6));
            } else if (id.startsWith("building-")) {
                // "building-42" becomes -42, and a plain "42" stays 42.
                poiId = -Long.parseLong(id.substring(9));
            } else {
                poiId = Long.parseLong(id);
            }
            // POIs are navigable unless the reply says false; optString supplies "" for any
            // missing label or place id.
            ZallenoPoi poi = new ZallenoPoi(poiId, poiObject.getString("name"), poiObject.getString("type"),
                    new ZallenoLatLng(location.getDouble(1), location.getDouble(0)))
                    .withNavigable(poiObject.optBoolean("navigable", true))
                    .withPublicPlaceId(poiObject.optString("placeId"))
                    .withSearchLabel(poiObject.optString("searchLabel"))
                    .withSearchAreaLabel(poiObject.optString("searchAreaLabel"));
            // The entrance is optional, and its road id is null when "entranceRoadId" is absent.
            if (poiObject.has("entrance")) {
                JSONArray entrance = poiObject.getJSONArray("entrance");
                poi = poi.withVehicleEntrance(new ZallenoLatLng(entrance.getDouble(1), entrance.getDouble(0)),
                        poiObject.has("entranceRoadId") ? Long.valueOf(poiObject.getLong("entranceRoadId")) : null);
            }
            pois.add(poi);
        }
        ArrayList<StringPair> nameMatches = new ArrayList<>();
        JSONArray matchArray = response.optJSONArray("nameMatches");
        if (matchArray != null) {
            for (int i = 0; i < matchArray.length(); i++) {
                JSONObject match = matchArray.optJSONObject(i);
                if (match == null) {
                    continue;
                }
                // A missing name comes back as "" and is skipped, since the loop never runs.
                String name = match.optString("name");
                int length = name.length();
                // Only names containing a non-whitespace character are kept.
                int index = 0;
                while (index < length) {
                    int codePoint = name.codePointAt(index);
                    if (!Character.isWhitespace(codePoint)) {
                        nameMatches.add(new StringPair(match.optString("name"), match.optString("type")));
                        break;
                    }
                    index += Character.charCount(codePoint);
                }
            }
        }
        // The dataset version comes from the reply, else the request version, else "".
        return new TimestampedEntry(response.optString("datasetVersion", Objects.toString(version, "")), label,
                new RouteData(pois, nameMatches, parentUnmatched));
    }
}
