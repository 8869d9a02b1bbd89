/*
 * One handler plays three callback roles, and target, data and extra mean different things in
 * each. As a window-insets listener it pads a CollectionPageView, sizes a view to the top inset
 * and moves the compass. As RequestWork it fetches map-region JSON for a bounding box, with kind
 * choosing between a two-layer merge and a roads-only fetch. As ResultCallback it forwards a list
 * result to NearbyRouteLoader.
 */
package cn.zalleno.mapsdk.internal;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import app.navigation4.NearbyRouteLoader;
import offline.OfflineRouteCache;
import app.maps.core.CancelToken;
import app.maps.core.MapServiceClient;
import app.maps.core.RequestWork;
import app.maps.core.ResultCallback;
import app.maps.core.ServiceException;

import java.util.HashMap;
import java.util.List;

public final class MapTaskHandler implements View.OnApplyWindowInsetsListener, ResultCallback, RequestWork {
    public final int kind;
    public final Object target;
    public final Object data;
    public final Object extra;

    /**
     * Fields are stored unchecked; each role casts them, so a wrong type only surfaces as a
     * ClassCastException when that role runs.
     */
    public MapTaskHandler(Object target, Object data, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.data = data;
        this.extra = extra;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        CollectionPageView page = (CollectionPageView) this.target;
        // The focused mask equals the unfocused one plus one more inset-type bit.
        int typeMask = page.hasWindowFocus() ? 143 : 135;
        Insets bars = insets.getInsets(typeMask);
        page.contentFrame.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        // Top, left and bottom insets are cached on the page so the compass margins below and
        // later layout code can reuse them.
        page.pendingCount = bars.top;
        page.pendingSlot = bars.left;
        page.pendingBottom = bars.bottom;
        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) this.data;
        // The view in extra becomes exactly as tall as the top inset, e.g. a 24 px top inset gives
        // a 24 px view; setLayoutParams applies the change.
        layoutParams.height = page.pendingCount;
        ((View) this.extra).setLayoutParams(layoutParams);
        // Compass margins are 16 dp past the left inset and 70 dp below the top inset; this step
        // is skipped until the map exists.
        if (page.mapLibreMap != null) {
            page.mapLibreMap.getUiSettings().setCompassMargins(
                    page.pendingSlot + page.dp(16),
                    page.pendingCount + page.dp(70),
                    0,
                    0);
        }
        // Insets are returned unconsumed so child views still receive them.
        return insets;
    }

    @Override
    public Object execute(CancelToken token) throws ServiceException, java.io.IOException, org.json.JSONException {
        switch (kind) {
        // Kind 2 takes the version from an OfflineRouteCache and makes two requests with one query
        // map, switching only the layer between them.
        case 2: {
            OfflineRouteCache cache = (OfflineRouteCache) this.target;

            HashMap<String, String> query = new HashMap<>();
            String version = (String) cache.routingRevision;
            query.put("version", version);
            double[] box = (double[]) this.data;
            // bbox joins the first four array values with commas in index order, so the array
            // needs at least four entries.
            query.put("bbox", box[0] + "," + box[1] + "," + box[2] + "," + box[3]);
            query.put("zoom", "15");
            query.put("layer", "roads");
            MapServiceClient client = (MapServiceClient) this.extra;
            org.json.JSONObject roads = client.executeRequest("maps/region", query, null, token);
            query.put("layer", "details");
            org.json.JSONObject details =
                    client.executeRequest("maps/region", query, null, token);
            // Both responses must report the requested dataset version so the merge never mixes
            // two versions; a missing field reads as an empty string and also fails.
            if (!version.equals(roads.optString("datasetVersion"))
                    || !version.equals(details.optString("datasetVersion"))) {
                throw new java.io.IOException("地图版本已变化，请重新规划");
            }
            // truncated becomes true if either response was truncated, and the roads array is
            // copied onto the details object, which is returned as the merged result.
            details.put(
                    "truncated",
                    roads.optBoolean("truncated") || details.optBoolean("truncated"));
            details.put("roads", roads.getJSONArray("roads"));
            return details;
        }
        // Other kinds use the version string directly and fetch only roads, then add empty pois
        // and buildings arrays. Here a missing datasetVersion throws JSONException and a mismatch
        // throws IllegalArgumentException instead of IOException.
        default: {
            HashMap<String, String> query = new HashMap<>();
            String version = (String) this.target;
            query.put("version", version);
            double[] box = (double[]) this.data;
            query.put("bbox", box[0] + "," + box[1] + "," + box[2] + "," + box[3]);
            query.put("zoom", "15");
            query.put("layer", "roads");
            org.json.JSONObject payload =
                    ((MapServiceClient) this.extra).executeRequest(
                            "maps/region",
                            query,
                            null,
                            token);
            if (!version.equals(payload.getString("datasetVersion"))) {
                throw new IllegalArgumentException("Publication changed");
            }
            return payload
                    .put("pois", new org.json.JSONArray())
                    .put("buildings", new org.json.JSONArray());
        }
        }
    }

    @Override
    public void onResult(Object data, ServiceException error) {
        // The list, or null, is forwarded together with the error, the location held in data and
        // the outer callback held in extra.
        List value = (List) data;
        ((NearbyRouteLoader) this.target).deliverResult(
                (ZallenoLatLng) this.data,
                (ResultCallback) this.extra,
                value,
                error);
    }
}
