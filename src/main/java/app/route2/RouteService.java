/*
 * Requests a route from the map service and parses the JSON reply into a RouteSummary.
 * fetchRouteAsync passes a RouteTask to execute, which delivers the result through a
 * CallbackAdapter to listener; fetchRoute runs the same work on the calling thread. Both reach
 * requestRoute, which builds the request body, reads the dataset version, posts to routes/<mode>
 * and checks the path and steps returned. destroy sets destroyed2 and clears listener, so later
 * synchronous calls fail and pending callbacks find no listener.
 */
package app.route2;

import app.maps.core.BaseRequest;
import app.maps.core.CancelToken;
import app.geo2.LatLng2;
import app.maps.core.MapServiceClient;
import app.maps.core.ServiceException;
import app.navigation.NavigationHelper;
import offline.RouteQuery;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RouteService extends BaseRequest {
    /**
     * Volatile, so a destroy on one thread is seen by fetchRoute on another.
     */
    public volatile boolean destroyed2;
    public RouteListener listener;

    public RouteService(MapServiceClient mapServiceClient) {
        super(mapServiceClient);
    }

    public final void fetchRouteAsync(RouteQuery query) {
        RouteTask task = new RouteTask(this, query, 0);
        // Adapter kind 1 casts to RouteResult, which is what the task returns; kind 0 would expect
        // a RouteResponse.
        CallbackAdapter adapter = new CallbackAdapter(this, 1);
        execute(task, adapter);
    }

    @Override
    public final void destroy() {
        destroyed2 = true;
        this.listener = null;
        super.destroy();
    }

    /**
     * Errors: IllegalStateException passes through, ServiceException keeps its code, and anything
     * else becomes ServiceException 2001 NETWORK_ERROR carrying the cause's message or "Request
     * failed".
     */
    public final RouteResult fetchRoute(RouteQuery query) {
        try {
            if (destroyed2) throw new IllegalStateException("Service destroyed");
            RouteTask task = new RouteTask(this, query, 1);
            try {
                return (RouteResult) service.execute(task);
            } catch (IllegalStateException e) {
                throw e;
            } catch (Exception e2) {
                if (e2 instanceof ServiceException) throw (ServiceException) e2;
                throw new ServiceException(2001, "NETWORK_ERROR", Objects.toString(e2.getMessage(), "Request failed"), "");
            }
        } catch (Throwable thrown) {
            // The original throwable leaves unchanged even though the method declares no checked
            // exceptions.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Writes longitude and latitude as named fields, whereas points in the response path arrive as
     * [longitude, latitude] arrays.
     */
    public static JSONObject pointToJson(LatLng2 latLng2) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("longitude", latLng2.longitude);
        return obj.put("latitude", latLng2.latitude);
    }

    public final RouteResponse requestRoute(RouteRequest routeRequest, CancelToken cancelToken, String str) throws ServiceException, java.io.IOException, JSONException {
        JSONObject obj = new JSONObject();
        NavigationHelper endpoints = routeRequest.endpoints;
        int policy = routeRequest.policy;
        // The origin comes from endpoints.target and the destination from endpoints.data; policy 0
        // is sent as TIME and 1 as DISTANCE.
        obj.put("origin", pointToJson((LatLng2) endpoints.target))
           .put("destination", pointToJson((LatLng2) endpoints.data))
           .put("policy", policy == 0 ? "TIME" : "DISTANCE");

        MapServiceClient mapServiceClient = service;
        // The dataset version is fetched first, with the same cancel token, and is sent with the
        // request.
        String string = mapServiceClient.fetchDatasetVersion(cancelToken);
        obj.put("version", string);

        JSONArray array = new JSONArray();
        for (LatLng2 latLng22 : routeRequest.waypoints) {
            array.put(pointToJson(latLng22));
        }
        obj.put("waypoints", array);

        JSONArray array2 = new JSONArray();
        String avoidRoad = routeRequest.avoidRoad;
        // avoid polygons are only sent when no road is avoided
        if (!!avoidRoad.isEmpty()) {
            for (List<LatLng2> list : routeRequest.avoidPolygons) {
                JSONArray array3 = new JSONArray();
                for (LatLng2 latLng23 : list) {
                    array3.put(pointToJson(latLng23));
                }
                array2.put(array3);
            }
        }
        obj.put("avoidPolygons", array2).put("avoidRoad", avoidRoad);

        // str becomes part of the path, e.g. "walking" gives routes/walking; a missing path, steps
        // or other required field throws JSONException.
        JSONObject response = mapServiceClient.executeRequest("routes/".concat(str), Collections.emptyMap(), obj, cancelToken);
        ArrayList pathList = new ArrayList();
        JSONArray path = response.getJSONArray("path");
        for (int i = 0; i < path.length(); i++) {
            JSONArray point = path.getJSONArray(i);
            // Index 0 is longitude and index 1 latitude; they are swapped into LatLng2's
            // latitude-first order.
            double lon = point.getDouble(0);
            double lat = point.getDouble(1);
            pathList.add(new LatLng2(lat, lon));
        }

        ArrayList stepList = new ArrayList();
        JSONArray steps = response.getJSONArray("steps");
        for (int i = 0; i < steps.length(); i++) {
            JSONObject stepObj = steps.getJSONObject(i);
            int start = stepObj.getInt("startIndex");
            int end = stepObj.getInt("endIndex");
            // Indices are inclusive and must lie within the path: with 5 points, start 2 and end 4
            // give a three-point sub-path, while end 5 throws INVALID_RESPONSE 2005.
            if (start < 0 || end < start || end >= pathList.size()) {
                throw new ServiceException(2005, "INVALID_RESPONSE", "Invalid route step geometry", "");
            }
            // required fields, values not kept
            stepObj.getString("roadName");
            double distance = stepObj.getDouble("distanceMeters");
            stepObj.getBoolean("roundabout");
            List stepPath = pathList.subList(start, end + 1);
            RouteStep step = new RouteStep(distance, start, stepPath);
            // Duration is required, finite and non-negative only when an instruction is present;
            // steps without one keep an empty instruction.
            if (stepObj.has("instruction")) {
                double duration = stepObj.getDouble("duration");
                if (Double.isInfinite(duration) || Double.isNaN(duration) || duration < 0.0) {
                    throw new ServiceException(2005, "INVALID_RESPONSE", "Invalid route step duration", "");
                }
                String instruction = stepObj.getString("instruction");
                stepObj.optString("displayInstruction", stepObj.getString("instruction"));
                stepObj.optString("action", "");
                stepObj.optString("orientation", "");
                stepObj.optString("maneuver", "");
                if (Double.isInfinite(duration) || Double.isNaN(duration) || duration < 0.0) {
                    throw new IllegalArgumentException("Invalid step duration");
                }
                step.instruction = instruction;
            }
            stepList.add(step);
        }
        // routeId and datasetVersion must be present but are not kept; only distance, time, path
        // and steps reach the summary.
        response.getString("routeId");
        response.getString("datasetVersion");
        double distance = response.getDouble("distance");
        long time = response.getLong("time");
        RouteSummary summary = new RouteSummary(distance, time, pathList, stepList);
        return new RouteResponse(summary);
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
