/*
 * Handles the first reply of a viewport load and starts the layer requests that follow it. A stale
 * reply is dropped and an error is passed to the loader. Otherwise the reply's version, the
 * bounding box and the zoom become parameters shared by a roads request and a details request. In
 * region mode a cached response can replace the roads request, and at region zoom 15 or above the
 * details request is skipped and the applier runs at once. All these paths feed the one
 * ResponseApplier built here.
 */
package app.map3;

import android.os.SystemClock;

import app.location.ResultRelay;
import app.maps.core.MapServiceClient;
import app.maps.core.ResultCallback;
import app.maps.core.ServiceException;

import java.util.HashMap;

import org.json.JSONObject;

public final class RegionResponseHandler2 implements ResultCallback {
    public final ViewportLoader owner;
    /**
     * Holds the request id; it is checked against the loader's current request and passed on to
     * every follow-up callback.
     */
    public final long requestedAt;
    public final double[] bbox;
    public final int zoom;
    public final int layerIndex;

    public RegionResponseHandler2(ViewportLoader owner, long requestedAt, double[] bbox, int zoom, int layerIndex) {
        this.owner = owner;
        this.requestedAt = requestedAt;
        this.bbox = bbox;
        this.zoom = zoom;
        this.layerIndex = layerIndex;
    }

    @Override
    public final void onResult(Object result, ServiceException error) {

        JSONObject json = (JSONObject) result;

        ViewportLoader loader = this.owner;
        long requestId = requestedAt;

        // A newer request superseded this one, so its reply changes no loader state.
        if (!loader.isCurrent(requestId)) return;

        // Cleared before the error check, so an errored request does not stay pending either.
        loader.pendingTask = null;

        if (error != null) {
            loader.onLoadError(error);
            return;
        }

        double[] bounds = bbox;
        int requestedZoom = zoom;

        ResponseApplier applier =
                new ResponseApplier(loader, requestId, bounds, requestedZoom);

        HashMap<String, String> featureParams = new HashMap<>();

        // The array order is kept as given, e.g. {1.0, 2.0, 3.0, 4.0} becomes "1.0,2.0,3.0,4.0".
        featureParams.put(
                "bbox",
                bounds[0] + "," +
                        bounds[1] + "," +
                        bounds[2] + "," +
                        bounds[3]
        );

        featureParams.put("zoom", String.valueOf(requestedZoom));
        featureParams.put("version", json.optString("version"));

        // Two copies let each request carry its own layer value without the other seeing it.
        HashMap<String, String> roadParams =
                new HashMap<>(featureParams);

        HashMap<String, String> detailParams =
                new HashMap<>(featureParams);

        roadParams.put("layer", "roads");
        detailParams.put("layer", "details");

        LoadMode regionMode = LoadMode.REGION;
        LoadMode mode = loader.mode;

        String path =
                mode == regionMode
                        ? "maps/region"
                        : "maps/features";

        try {

            JSONObject cachedResponse = null;

            // Only region mode consults the cache, keyed by version, zoom, bounds and the current
            // elapsed time.
            if (mode == regionMode) {

                cachedResponse =
                        loader.cacheQueue.getCached(
                                json.optString("version"),
                                requestedZoom,
                                bounds,
                                SystemClock.elapsedRealtime()
                        );
            }

            MapServiceClient options = loader.options;

            // A cache hit is applied and reported at once, so no roads request is sent and
            // pendingTask stays null.
            if (cachedResponse != null) {

                applier.newData = cachedResponse;

                loader.listener.onUpdate(cachedResponse);

            } else {

                loader.pendingTask =
                        options.submitAsync(
                                new RequestCallback(
                                        loader,
                                        path,
                                        roadParams,
                                        0
                                ),
                                new RegionCallback(
                                        loader,
                                        requestId,
                                        json,
                                        requestedZoom,
                                        bounds,
                                        applier
                                )
                        );
            }

            // Example: region mode at zoom 14 still fetches details, while at zoom 15 or above it
            // skips them, marks the applier as not applicable and processes the shared parameters
            // directly.
            if (mode != regionMode ||
                    requestedZoom < 15) {

                loader.secondaryTask =
                        options.submitAsync(
                                new RequestCallback(
                                        loader,
                                        path,
                                        detailParams,
                                        1
                                ),
                                new ResultRelay(
                                        loader,
                                        requestId,
                                        applier,
                                        3
                                )
                        );

            } else {

                applier.canApply = false;

                loader.processResponse(
                        applier,
                        featureParams,
                        layerIndex
                );
            }

        } catch (IllegalStateException busy) {

            // An IllegalStateException from any call in the try block becomes error 2005,
            // CLIENT_BUSY, carrying the exception's message.
            loader.onLoadError(
                    new ServiceException(
                            2005,
                            "CLIENT_BUSY",
                            busy.getMessage(),
                            ""
                    )
            );
        }
    }
}
