/*
 * Bundles many small adapters in one class: each constructor stores an integer kind and a single
 * target object, and each method casts target to the type it needs, so only the methods matching
 * the constructor used work on a given instance. The largest group converts map data between WGS84
 * and the configured GeoCoordSystem. prepareRequest checks a server payload with requireWgs84 and
 * rewrites it through toClientCoordinates, while toCoordinateSystem and transformParams turn
 * client-system JSON and query parameters back into WGS84. All of these send single points through
 * transformPoint and boxes through projectBounds. Another group keeps route JSON files in a
 * directory through AtomicFile: saveRoute keeps the highest localRevision, and readLocalRecords
 * lists the files newest first. The rest keep a flat name/value list, wrap ContentInfo objects,
 * post menu callbacks on a handler, and forward navigation, map-loading and profile-install
 * callbacks to listeners reached through target.
 */
package cn.zalleno.mapsdk.internal;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Log;
import android.view.ContentInfo;
import android.view.View;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.profileinstaller.ProfileInstallReceiver;

import app.examples.menu.DispatchConsumer;
import app.navigation2.RouteMath;
import app.data.ClipListener;
import app.data.ContentInfoBuilderWrapper;
import app.data.ContentInfoHelper;
import app.data.InputCallback;
import compat.InsetsControllerImpl;
import app.maps.core.FiniteDoublePredicate;
import app.maps.core.GeoCoordSystem;
import app.maps.core.GeoPoint;
import app.maps.core.MapServiceClient;
import app.maps.core.ServiceException;
import app.navigation4.NavigationClient;
import app.navigation4.OfflineRouteFetcher;
import app.navigation4.WalkingNavigator;
import app.storage.NavInstructions;
import app.input.ClipDataCompat;
import kotlin.jvm.internal.Intrinsics;
import app.offline2.LoadCallback;
import app.location.ErrorCode;
import app.map.ViewCallback;
import app.map.ManagedMapView;
import menu.CallbackEntry;
import menu.CallbackQueue;
import menu.MenuHandler;
import menu.MenuHoverListener;
import app.navigation3.ArrivalEvent;
import app.navigation3.MapEvent;
import app.navigation3.NavigationListener;
import app.navigation3.Navigator;
import okhttp3.Route;
import okhttp3.Headers;
import okhttp3.internal.connection.RealConnectionPool;
import offline.RouteRequestListener;
import app.route2.RouteListener;
import app.route2.RouteResponse;
import app.route2.RouteResult;
import okhttp3.internal.concurrent.TaskRunner;
import kotlin.text.StringsKt;
import app.navigation2.NamedThreadFactory;
import app.compat2.CompatUtil;
import app.compat2.MapUtils;
import viewmodel.InitializerContext;
import viewmodel.InitializerEntry;
import app.map3.ViewportListener;
import app.navigation.NavigationHelper;
import widget.TextViewHelper;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;

import java.util.Comparator;
import java.util.Arrays;
import java.util.Objects;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalRecordStore implements InputCallback, ClipListener, androidx.lifecycle.U_2, LoadCallback, androidx.emoji2.text.j_2, ViewportListener, ReportCallback, NavigationListener, RouteListener, RouteRequestListener, MenuHoverListener {

    /**
     * Set once by each constructor; after construction only toString reads it, to decide whether
     * target is printed as a ContentInfo.
     */
    public final int kind;

    /**
     * The one delegate for this instance's role. Each method casts it to its own expected type, so
     * calling a method built for another role fails with ClassCastException, or with
     * NullPointerException when target is null (kind 21).
     */
    public Object target;

    /**
     * Kind 11 gets the flat name/value list used by addPair, removeHeader and toWaypoints. Kind 14
     * gets the LinkedHashSet used by removeRoute, and kind 21 leaves target null. Every other kind
     * builds an OkHttp RealConnectionPool that allows 5 idle connections, each kept alive for 5
     * minutes.
     */
    public LocalRecordStore(int kind) {
        this.kind = kind;
        switch (kind) {
            case 11:
                this.target = new ArrayList(20);
                return;
            case 14:
                this.target = new LinkedHashSet();
                return;
            case 21:
                return;
            default:
                TimeUnit timeUnit = TimeUnit.MINUTES;
                Intrinsics.checkNotNullParameter(timeUnit, "timeUnit");
                this.target = new RealConnectionPool(TaskRunner.INSTANCE, 5, 5L, timeUnit);
                return;
        }
    }

    /**
     * Code 0 yields null rather than an instance; codes 1 to 7 each map to one ErrorCode wrapped
     * as kind 16. Any other value, negatives included, becomes ErrorCode.UNKNOWN.
     */
    public static LocalRecordStore fromErrorCode(int code) {
        switch (code) {
            case 0:
                return null;
            case 1:
                return new LocalRecordStore(16, ErrorCode.PERMISSION_DENIED);
            case 2:
                return new LocalRecordStore(16, ErrorCode.PROVIDER_DISABLED);
            case 3:
                return new LocalRecordStore(16, ErrorCode.TIMEOUT);
            case 4:
                return new LocalRecordStore(16, ErrorCode.SOURCE_FAILURE);
            case 5:
                return new LocalRecordStore(16, ErrorCode.STOPPED);
            case 6:
                return new LocalRecordStore(16, ErrorCode.PRIVACY_DENIED);
            case 7:
                return new LocalRecordStore(16, ErrorCode.ACCURACY_INSUFFICIENT);
            default:
                return new LocalRecordStore(16, ErrorCode.UNKNOWN);
        }
    }

    /**
     * Returns the timings as boxed Doubles in array order, and an empty array gives an empty list.
     * Zero is accepted, but infinity, NaN or any negative value aborts the whole parse. An entry
     * that is not a number makes getDouble throw JSONException.
     */
    public static ArrayList parseRouteTimings(JSONArray array) throws JSONException {
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            double value = array.getDouble(i);
            if (Double.isInfinite(value) || Double.isNaN(value) || value < 0.0d) {
                throw new IllegalArgumentException("Invalid route timing");
            }
            arrayList.add(Double.valueOf(value));
        }
        return arrayList;
    }

    /**
     * Writes the point exactly as given, with no coordinate-system conversion. Callers that need
     * WGS84 must convert the point first.
     */
    public static JSONObject latLngToJson(ZallenoLatLng latLng) throws JSONException {
        return new JSONObject().put("longitude", latLng.getLongitude()).put("latitude", latLng.getLatitude());
    }

    /** Rejects any server payload that declares a coordinate system other than WGS84. */
    public static void requireWgs84(Object value) throws JSONException {
        // Recurses through arrays element by element. For objects, it checks the object's own
        // coordinateSystem and then every value except the properties subtree, so a
        // coordinateSystem nested inside properties is never checked. A payload with no
        // coordinateSystem key anywhere passes, and scalar values are ignored.
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                requireWgs84(array.get(i));
            }
            return;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (object.has("coordinateSystem") && !"WGS84".equals(object.getString("coordinateSystem"))) {
                throw new IllegalArgumentException("Server coordinates must be WGS84");
            }
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!key.equals("properties")) {
                    requireWgs84(object.get(key));
                }
            }
        }
    }

    @Override
    public void onRouteResponse(RouteResponse response, int code) {
    }

    /**
     * Passes false as the second loadData argument, where onRegion passes true for the same kind
     * of payload.
     */
    @Override
    public void onCachedData(JSONObject data) {
        ((ManagedMapView) this.target).loadData(data, false);
    }

    /**
     * Valid only for kind 2 instances, whose target is a platform ContentInfo.
     */
    @Override
    public int getSource() {
        return ((ContentInfo) this.target).getSource();
    }

    /**
     * Walks every entry without stopping early, so when several entries share the class, the last
     * match decides the result. If that match's initializer returns something that is not a Q_2,
     * the result is reset to null and the method throws, even if an earlier entry succeeded.
     */
    @Override
    public androidx.lifecycle.Q_2 E(Class cls, InitializerContext extras) {
        InitializerEntry[] entries = (InitializerEntry[]) this.target;
        androidx.lifecycle.Q_2 sub = null;
        for (InitializerEntry entry : entries) {
            if (Intrinsics.areEqual(entry.clazz, cls)) {
                Object viewModel = entry.initializer.invoke(extras);
                if (viewModel instanceof androidx.lifecycle.Q_2) {
                    sub = (androidx.lifecycle.Q_2) viewModel;
                } else {
                    sub = null;
                }
            }
        }
        if (sub != null) {
            return sub;
        }
        throw new IllegalArgumentException("No initializer set for given class ".concat(cls.getName()));
    }

    /**
     * Once the navigator is destroyed, the state change is dropped instead of reaching its
     * listener.
     */
    @Override
    public void onRouteSelected(CueBuilder cue) {
        Navigator navigator = (Navigator) this.target;
        if (navigator.destroyed) {
            return;
        }
        navigator.listener.onRouteStateChanged(cue);
    }

    @Override
    public void onStart() {
        ViewCallback listener = ((ManagedMapView) this.target).mapLoadListener;
    }

    @Override
    public void onDataWithBounds(JSONObject data, double[] bounds) {
    }

    /**
     * Removes only the callbacks and messages posted with this menu as their token, which is the
     * token scheduleDispatch uses. The item argument is ignored.
     */
    @Override
    public void removeCallbacks(MenuHandler token, android.view.MenuItem sink) {
        ((CallbackQueue) this.target).handler.removeCallbacksAndMessages(token);
    }

    /**
     * Builds a pool with no core threads, at most one worker and an unbounded queue, so tasks run
     * one at a time. Because core threads may time out, the worker ends after 15 idle seconds. The
     * executor itself is passed into the task along with this instance and the compat object.
     */
    @Override
    public void J(CompatUtil compat) {
        androidx.emoji2.text.a_2 threadFactory = new androidx.emoji2.text.a_2("EmojiCompatInitializer");
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, new LinkedBlockingDeque(), threadFactory);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        threadPoolExecutor.execute(new app.navigation2.TaskRunnable(this, compat, threadPoolExecutor, 6));
    }

    @Override
    public void onRouteChanged(ZallenoRoute route) {
        ((NavigationClient) this.target).listener.onRouteChanged(route);
    }

    @Override
    public void onUpdate(JSONObject data) {
        ViewCallback listener = ((ManagedMapView) this.target).mapLoadListener;
    }

    @Override
    public void onRouteStateChanged(CueBuilder cue) {
    }

    /**
     * Of the seven arguments, only category, type, status and clock are passed on to
     * onEventLogged; error, fix and distanceMeters are dropped. This path therefore needs a
     * NavigationClient target.
     */
    @Override
    public void onTrackEvent(String category, String type, int status, String error, LocationFix fix, Double distanceMeters, Map clock) {
        onEventLogged(category, type, status, clock);
    }

    @Override
    public void onPartial(JSONObject data) {
    }

    @Override
    public void onRegion(JSONObject data) {
        ((ManagedMapView) this.target).loadData(data, true);
    }

    /**
     * Builder mutators such as this one need a target that is a ContentInfo.Builder, not a built
     * ContentInfo.
     */
    @Override
    public void setSource(int value) {
        ContentInfoHelper.setSource((ContentInfo.Builder) this.target, value);
    }

    /**
     * Appends the name and then the value, so names sit at even indices and their values at the
     * next odd index. removeHeader and toWaypoints depend on that pairing. Only the value is
     * trimmed of surrounding whitespace; the name is stored as given.
     */
    public void addPair(String name, String value) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(value, "value");
        ArrayList arrayList = (ArrayList) this.target;
        arrayList.add(name);
        arrayList.add(StringsKt.trim((CharSequence) value).toString());
    }

    /**
     * In WGS84 mode, or for a null request, the same object comes back untouched. Otherwise the
     * request is deep-copied by reparsing its text, so the caller's object is never changed. Then
     * origin, destination, via, every waypoint and every vertex of every avoidPolygons ring are
     * converted to WGS84. A listed key that holds something other than the expected object or
     * array makes the getter throw JSONException.
     */
    public JSONObject toCoordinateSystem(JSONObject request) throws JSONException {
        if (((GeoCoordSystem) this.target) == GeoCoordSystem.WGS84 || request == null) {
            return request;
        }
        JSONObject copy = new JSONObject(request.toString());
        for (String key : Collections.unmodifiableList(Arrays.asList("origin", "destination", "via"))) {
            if (copy.has(key)) {
                JSONObject point = copy.getJSONObject(key);
                projectLngLat(point);
                copy.put(key, point);
            }
        }
        if (copy.has("waypoints")) {
            JSONArray waypoints = copy.getJSONArray("waypoints");
            for (int i = 0; i < waypoints.length(); i++) {
                JSONObject point = waypoints.getJSONObject(i);
                projectLngLat(point);
                waypoints.put(i, point);
            }
        }
        if (copy.has("avoidPolygons")) {
            JSONArray polygons = copy.getJSONArray("avoidPolygons");
            for (int i = 0; i < polygons.length(); i++) {
                JSONArray polygon = polygons.getJSONArray(i);
                for (int j = 0; j < polygon.length(); j++) {
                    JSONObject point = polygon.getJSONObject(j);
                    projectLngLat(point);
                    polygon.put(j, point);
                }
            }
        }
        return copy;
    }

    /**
     * Needs exactly {west, south, east, north} with west <= east and south <= north, so a box
     * crossing the antimeridian is rejected. The result starts at inverted extremes so that the
     * first sample replaces them. Example with {116, 39, 117, 40}: at i = 8 the fraction is 0.5,
     * giving the samples (116.5, 39), (116.5, 40), (116, 39.5) and (117, 39.5); 68 points are
     * transformed in all.
     */
    public double[] projectBounds(double[] bounds, boolean toWgs84) {
        if (bounds.length != 4 || Arrays.stream(bounds).anyMatch(new FiniteDoublePredicate()) || bounds[0] > bounds[2] || bounds[1] > bounds[3]) {
            throw new IllegalArgumentException("Non-wrapping bounds required");
        }
        double[] result = {180.0d, 90.0d, -180.0d, -90.0d};
        // Samples 17 points along every edge so the projected box encloses the curved outline.
        for (int i = 0; i <= 16; i++) {
            double fraction = i / 16.0d;
            double lng = (bounds[2] - bounds[0]) * fraction + bounds[0];
            double lat = (bounds[3] - bounds[1]) * fraction + bounds[1];
            for (double[] sample : new double[][]{new double[]{lng, bounds[1]}, new double[]{lng, bounds[3]}, new double[]{bounds[0], lat}, new double[]{bounds[2], lat}}) {
                double[] point = transformPoint(toWgs84, sample[0], sample[1]);
                result[0] = Math.min(result[0], point[0]);
                result[1] = Math.min(result[1], point[1]);
                result[2] = Math.max(result[2], point[0]);
                result[3] = Math.max(result[3], point[1]);
            }
        }
        // Pads each side outward by 5e-5 degrees, so points that land exactly on the sampled edges
        // stay inside the returned box.
        result[0] = result[0] - 5.0E-5d;
        result[1] = result[1] - 5.0E-5d;
        result[2] = result[2] + 5.0E-5d;
        result[3] = result[3] + 5.0E-5d;
        return result;
    }

    /**
     * Turns the alternating name/value list into OkHttp Headers. Headers.of rejects a list with an
     * odd number of entries and rejects names or values that contain characters not allowed in
     * headers.
     */
    public Headers toWaypoints() {
        return Headers.of((String[]) ((ArrayList) this.target).toArray(new String[0]));
    }

    /**
     * Runs the route fetch through the client under the given deadline and wraps any failure in
     * IllegalStateException, keeping the original exception as the cause. A ServiceException with
     * status 2004 or 2001 gets its own message translated into client.language, and any other
     * ServiceException keeps its message. A non-service exception gets one generic translated
     * message.
     */
    public ZallenoRoute requestRoute(ZallenoLatLng origin, ZallenoLatLng destination, Float bearing, String mode, ZallenoLatLng via, Long departureTime, long deadline) {
        MapServiceClient client = (MapServiceClient) this.target;
        try {
            return (ZallenoRoute) client.executeWithDeadline(new OfflineRouteFetcher(this, origin, destination, mode, bearing, via, departureTime), deadline);
        } catch (Exception e) {
            String message = e.getMessage();
            if (e instanceof ServiceException) {
                int code = ((ServiceException) e).statusCode;
                if (code == 2004) {
                    message = NavInstructions.lookupTranslation(client.language, "\u6ca1\u6709\u53ef\u7528\u8def\u7ebf");
                } else if (code == 2001) {
                    message = NavInstructions.lookupTranslation(client.language, "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
                }
            } else {
                message = NavInstructions.lookupTranslation(client.language, "\u8def\u7ebf\u89c4\u5212\u5931\u8d25");
            }
            throw new IllegalStateException(message, e);
        }
    }

    /**
     * Synchronized on this instance; removing a route that is not in the set changes nothing.
     */
    public synchronized void removeRoute(Route routeRecord) {
        Intrinsics.checkNotNullParameter(routeRecord, "route");
        ((LinkedHashSet) this.target).remove(routeRecord);
    }

    /**
     * An array whose first element is a number is treated as one position [lng, lat, ...]; only
     * its first two entries are converted from WGS84 to the client system, and any further entries
     * are left alone. Otherwise every element must itself be an array and is handled recursively.
     * For example, [[116.4, 39.9], [116.5, 39.8]] converts two positions, and an empty array does
     * nothing.
     */
    public void transformCoordinates(JSONArray array) throws JSONException {
        double[] point;
        if (array.length() > 0 && (array.get(0) instanceof Number)) {
            point = transformPoint(false, array.getDouble(0), array.getDouble(1));
            array.put(0, point[0]).put(1, point[1]);
        } else {
            for (int i = 0; i < array.length(); i++) {
                transformCoordinates(array.getJSONArray(i));
            }
        }
    }

    @Override
    public void onReset() {
        ((NavigationClient) this.target).listener.onReset();
    }

    /**
     * Takes latitude first. In WGS84 mode it only wraps the values; in any other mode it calls
     * MapUtils.toGcj02, the same call transformPoint uses for the WGS84-to-client direction.
     */
    public GeoPoint toGeoPoint(double lat, double lng) {
        return (GeoCoordSystem) this.target == GeoCoordSystem.WGS84 ? MapUtils.newWgs84Point(lat, lng) : MapUtils.toGcj02(lat, lng);
    }

    @Override
    public void onDeviceError(String message) {
        ((NavigationClient) this.target).listener.onDeviceError(message);
    }

    /**
     * A null target does nothing; a kind-3 instance built by the View constructor stores the view
     * here. The keyboard is hidden for the view's window token with no flags.
     */
    public void hideKeyboard() {
        View view = (View) this.target;
        if (view != null) {
            ((InputMethodManager) view.getContext().getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Converts the object in place from the client system to WGS84; a missing longitude or
     * latitude makes getDouble throw.
     */
    public void projectLngLat(JSONObject object) throws JSONException {
        double[] point = transformPoint(true, object.getDouble("longitude"), object.getDouble("latitude"));
        object.put("longitude", point[0]).put("latitude", point[1]);
    }

    /**
     * First cancels every pending callback on the handler, since a null token removes them all,
     * even when the menu turns out to be unknown. It then finds the menu by identity and schedules
     * a DispatchTask 200 ms later, carrying the following entry. Example: with entries [A, B, C],
     * menu B passes C, and menu C passes null. The menu is the post token, so
     * removeCallbacks(menu) can cancel the task.
     */
    @Override
    public void scheduleDispatch(MenuHandler menu, android.view.MenuItem item) {
        CallbackQueue queue = (CallbackQueue) this.target;
        queue.handler.removeCallbacksAndMessages(null);
        ArrayList entries = queue.entries;
        int size = entries.size();
        int index = -1;
        for (int i = 0; i < size; i++) {
            if (menu == ((CallbackEntry) entries.get(i)).menu) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            return;
        }
        int nextIndex = index + 1;
        CallbackEntry nextEntry = nextIndex < entries.size() ? (CallbackEntry) entries.get(nextIndex) : null;
        DispatchTask runnable = new DispatchTask(this, nextEntry, item, menu, 2);
        long uptimeMillis = SystemClock.uptimeMillis() + 200;
        queue.handler.postAtTime(runnable, menu, uptimeMillis);
    }

    /**
     * listFiles returns null when the directory is missing or cannot be read, which yields an
     * empty list.
     */
    public ArrayList readLocalRecords() {
        File[] files = ((File) this.target).listFiles(new FileSuffixFilter(0));
        ArrayList arrayList = new ArrayList();
        if (files == null) {
            return arrayList;
        }
        // Sorted newest first by modification time.
        Arrays.sort(files, Comparator.comparingLong(new FileModifiedTimeFunction()).reversed());
        // A file that cannot be read or parsed as JSON is logged and skipped, so one damaged
        // recording does not hide the others.
        for (File file : files) {
            try {
                arrayList.add(new JSONObject(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                Log.w("ZallenoCollection", "Cannot read a local recording", e);
            }
        }
        return arrayList;
    }

    /**
     * Always throws; instances built for this role must be used through E, which takes the
     * creation extras.
     */
    @Override
    public androidx.lifecycle.Q_2 e(Class cls) {
        throw new UnsupportedOperationException("Factory.create(String) is unsupported.  This Factory requires `CreationExtras` to be passed into `create` method.");
    }

    @Override
    public void onFeatures(JSONObject data) {
    }

    /** Returns {longitude, latitude} converted between the client and WGS84 coordinate systems. */
    public double[] transformPoint(boolean toWgs84, double x, double y) {
        GeoPoint point;
        // x is the longitude and y the latitude; MapUtils takes latitude first, so the arguments
        // are swapped here. In WGS84 mode no conversion happens in either direction, and any other
        // system goes through the GCJ02 conversions.
        if (((GeoCoordSystem) this.target) == GeoCoordSystem.WGS84) {
            point = MapUtils.newWgs84Point(y, x);
        } else if (toWgs84) {
            point = MapUtils.gcjToWgs84(y, x);
        } else {
            point = MapUtils.toGcj02(y, x);
        }
        return new double[]{point.longitude, point.latitude};
    }

    @Override
    public void onIdle() {
    }

    /**
     * Works on string-valued parameters. In WGS84 mode the same map is returned; otherwise a copy
     * is changed and the caller's map stays as it was.
     */
    public Map transformParams(Map map) {
        double[] projectedBounds;
        if (((GeoCoordSystem) this.target) == GeoCoordSystem.WGS84) {
            return map;
        }
        HashMap result = new HashMap(map);
        // The presence of either key triggers parsing of both, so longitude and latitude must be
        // supplied together as numeric strings; Double.parseDouble throws otherwise.
        if (map.containsKey("longitude") || map.containsKey("latitude")) {
            double[] point = transformPoint(true, Double.parseDouble((String) map.get("longitude")), Double.parseDouble((String) map.get("latitude")));
            result.put("longitude", Double.toString(point[0]));
            result.put("latitude", Double.toString(point[1]));
        }
        // bbox must be "west,south,east,north". Each piece is turned into a double, projected to
        // WGS84 with the edge sampling and padding of projectBounds, and joined back with commas.
        if (map.containsKey("bbox")) {
            projectedBounds = projectBounds(Arrays.stream(((String) map.get("bbox")).split(",")).mapToDouble(new DoubleExtractor(9)).toArray(), true);
            result.put("bbox", projectedBounds[0] + "," + projectedBounds[1] + "," + projectedBounds[2] + "," + projectedBounds[3]);
        }
        return result;
    }

    @Override
    public void onLocationUpdated(ZallenoLocationSample sample, MatchResult matcher, MapEvent event) {
    }

    /**
     * Compares only the even indices, which hold names, ignoring case, and removes each match
     * together with its value. Subtracting 2 before the usual +2 keeps i on the same index, so the
     * pair that shifts into that slot is checked too. Example: removing "a" from [a, 1, A, 2, b,
     * 3] removes both matching pairs and leaves [b, 3].
     */
    public void removeHeader(String name) {
        int i = 0;
        while (true) {
            ArrayList arrayList = (ArrayList) this.target;
            if (i < arrayList.size()) {
                if (name.equalsIgnoreCase((String) arrayList.get(i))) {
                    arrayList.remove(i);
                    arrayList.remove(i);
                    i -= 2;
                }
                i += 2;
            } else {
                return;
            }
        }
    }

    @Override
    public void onRouteResult(RouteResult routeResult, int errorCode) {
        // The arrived flag is read and cleared before the closed check, so even a closed navigator
        // ends up with arrived set to false.
        WalkingNavigator handler = (WalkingNavigator) this.target;
        boolean wasArrived = handler.arrived;
        handler.arrived = false;
        if (handler.closed) {
            return;
        }
        // Any code other than 1000 reports the router's lastError, not the code passed in.
        if (errorCode != 1000) {
            handler.listener.onResponse(handler.router.lastError);
            return;
        }
        // A RuntimeException from applying the plan, from the re-announce steps or from the
        // onMatched listener itself is reported as a ServiceException with status 2005 and type
        // INVALID_RESPONSE.
        try {
            handler.applyPlan(routeResult);
            // Only a navigator that had already arrived is reactivated, given a fixed spoken
            // prompt, and has its route submitted again.
            if (wasArrived) {
                ((WalkingNavigator) this.target).active = true;
                ((WalkingNavigator) this.target).sdkNavigator.announce("线路已修改");
                ((WalkingNavigator) this.target).submitRoute();
            }
            ((WalkingNavigator) this.target).listener.onMatched(routeResult);
        } catch (RuntimeException e) {
            ((WalkingNavigator) this.target).listener.onResponse(new ServiceException(2005, "INVALID_RESPONSE", e.getMessage(), ""));
        }
    }

    /**
     * Responses are returned untouched in WGS84 mode and for the authorization path. Changes are
     * made in place, and the same object is returned.
     */
    public JSONObject prepareRequest(String path, JSONObject response) throws JSONException {
        GeoCoordSystem wgs84 = GeoCoordSystem.WGS84;
        GeoCoordSystem coordSystem = (GeoCoordSystem) this.target;
        if (wgs84 != coordSystem && !"authorization".equals(path)) {
            // The path must match the whole pattern. For example, places/building-42, places/12
            // and geocode/regeo pass, while routes/cycling throws. Only GCJ02 mode applies this
            // list; other non-WGS84 systems skip it.
            if (coordSystem == GeoCoordSystem.GCJ02 && !path.matches("(?:authorization|bootstrap|maps/(?:features|region)|places/(?:search|suggest|(?:(?:building|water)-)?[0-9]+)|geocode/(?:geo|regeo)|routes/(?:driving|walking)|navigation/driving)")) {
                throw new IllegalArgumentException("This service does not support GCJ02 mode yet");
            }
            // The whole payload must declare WGS84 before any conversion. A bootstrap response
            // only gets the configured system name added, and its coordinates are left
            // unconverted.
            requireWgs84(response);
            if ("bootstrap".equals(path)) {
                return response.put("apiCoordinateSystem", coordSystem.name());
            }
            toClientCoordinates(response);
        }
        return response;
    }

    @Override
    public void onError3(String message) {
        ((NavigationClient) this.target).listener.onError3(message);
    }

    /**
     * requestId must be exactly 36 characters, each a hex digit or hyphen, which a standard UUID
     * string satisfies; it becomes the file name with .json added. Failures are reported as
     * IOException with fixed messages.
     */
    public void saveRoute(JSONObject route) throws IOException, JSONException {
        String requestId = route.getString("requestId");
        if (!requestId.matches("[a-fA-F0-9-]{36}")) {
            throw new IOException("\u65e0\u6548\u7684\u7ebf\u8def\u7f16\u53f7");
        }
        File directory = (File) this.target;
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("\u65e0\u6cd5\u521b\u5efa\u7ebf\u8def\u5b58\u50a8\u76ee\u5f55");
        }
        AtomicFile atomicFile = new AtomicFile(new File(directory, requestId.concat(".json")));
        // A route without localRevision is stamped with the current time. The put below writes
        // this revision into the caller's JSON object as well.
        long revision = route.optLong("localRevision", System.currentTimeMillis());
        if (atomicFile.getBaseFile().exists()) {
            // A stored file that cannot be read or parsed is ignored and then overwritten. When
            // the revisions are equal, the incoming route replaces the stored one. Example: stored
            // 200 and incoming 150 keeps the stored file; incoming 200 or more overwrites it.
            try {
                // Keep the stored copy when it is newer than the incoming one.
                if (new JSONObject(new String(atomicFile.readFully(), StandardCharsets.UTF_8)).optLong("localRevision", 0L) > revision) {
                    return;
                }
            } catch (Exception ignored) {
            }
        }
        route.put("localRevision", revision);
        FileOutputStream stream = null;
        // AtomicFile writes to a new file and only replaces the base file in finishWrite. On any
        // failure, failWrite discards the partial write and the exception is rethrown.
        try {
            stream = atomicFile.startWrite();
            stream.write(route.toString().getBytes(StandardCharsets.UTF_8));
            atomicFile.finishWrite(stream);
        } catch (Exception e) {
            if (stream != null) {
                atomicFile.failWrite(stream);
            }
            throw e;
        }
    }

    @Override
    public ClipData getClip() {
        return ((ContentInfo) this.target).getClip();
    }

    /**
     * With no load listener set, the error is dropped.
     */
    @Override
    public void onError(ServiceException error) {
        ViewCallback listener = ((ManagedMapView) this.target).mapLoadListener;
        if (listener != null) {
            listener.onResult(error);
        }
    }

    /** Converts WGS84 coordinates of a server response into the configured coordinate system. */
    public void toClientCoordinates(Object value) throws JSONException {
        // Converts in place, from WGS84 to the client system. Plain longitude/latitude pairs are
        // always converted. The entrance, label and anchor pairs are converted only when both of
        // their values are present and not null.
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                toClientCoordinates(array.get(i));
            }
            return;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (object.has("longitude") && object.has("latitude")) {
                double[] point = transformPoint(false, object.getDouble("longitude"), object.getDouble("latitude"));
                object.put("longitude", point[0]).put("latitude", point[1]);
            }
            if (!object.isNull("entranceLongitude") && !object.isNull("entranceLatitude")) {
                double[] entrance = transformPoint(false, object.getDouble("entranceLongitude"), object.getDouble("entranceLatitude"));
                object.put("entranceLongitude", entrance[0]).put("entranceLatitude", entrance[1]);
            }
            for (String prefix : Collections.unmodifiableList(Arrays.asList("label", "anchor"))) {
                if (object.has(prefix + "Latitude") && !object.isNull(prefix + "Latitude") && object.has(prefix + "Longitude") && !object.isNull(prefix + "Longitude")) {
                    double[] point = transformPoint(false, object.getDouble(prefix + "Longitude"), object.getDouble(prefix + "Latitude"));
                    object.put(RouteMath.concatPair(prefix, "Longitude"), point[0]).put(RouteMath.concatPair(prefix, "Latitude"), point[1]);
                }
            }
            // The keys are walked from a separate list instead of the object's live iterator,
            // while values are replaced under those same keys.
            ArrayList keys = new ArrayList();
            object.keys().forEachRemaining(new DispatchConsumer(8, keys));
            Iterator it = keys.iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                Object child = object.get(key);
                // The properties subtree is never converted, which matches requireWgs84 not
                // checking it. Arrays under coordinates, path, entrance or location are treated as
                // positions. A coordinateSystem value is relabeled with the configured system. A
                // bbox array must have 4 entries, or projectBounds throws. Every other value is
                // handled recursively, and scalars are left as they are.
                if (key.equals("properties")) {
                    continue;
                } else if ((key.equals("coordinates") || key.equals("path") || key.equals("entrance") || key.equals("location")) && (child instanceof JSONArray)) {
                    transformCoordinates((JSONArray) child);
                } else if (key.equals("coordinateSystem")) {
                    object.put(key, ((GeoCoordSystem) this.target).name());
                } else if (key.equals("bbox") && (child instanceof JSONArray)) {
                    JSONArray bboxArray = (JSONArray) child;
                    double[] bbox = new double[bboxArray.length()];
                    for (int i = 0; i < bbox.length; i++) {
                        bbox[i] = bboxArray.getDouble(i);
                    }
                    double[] projectedBounds = projectBounds(bbox, false);
                    for (int i = 0; i < projectedBounds.length; i++) {
                        bboxArray.put(i, projectedBounds[i]);
                    }
                } else {
                    toClientCoordinates(child);
                }
            }
        }
    }

    /**
     * Builds the platform ContentInfo from the builder held in target and wraps it as a kind-2
     * instance.
     */
    @Override
    public ContentInfoBuilderWrapper build() {
        return new ContentInfoBuilderWrapper(new LocalRecordStore(((ContentInfo.Builder) this.target).build()));
    }

    @Override
    public ContentInfo unwrap() {
        return (ContentInfo) this.target;
    }

    /**
     * Codes 9 and anything unlisted log an empty name. Codes 6, 7 and 8 are logged as errors with
     * diagnosticData cast to Throwable, so for them that data must be a Throwable or null. In
     * every case the raw code becomes the receiver's result code.
     */
    @Override
    public void onResult(int diagnosticCode, Serializable diagnosticData) {
        String resultName;
        switch (diagnosticCode) {
            case 1:
                resultName = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                resultName = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                resultName = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                resultName = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                resultName = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                resultName = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                resultName = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                resultName = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                resultName = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                resultName = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            default:
                resultName = "";
                break;
        }
        if (diagnosticCode != 6 && diagnosticCode != 7 && diagnosticCode != 8) {
            Log.d("ProfileInstaller", resultName);
        } else {
            Log.e("ProfileInstaller", resultName, (Throwable) diagnosticData);
        }
        ((ProfileInstallReceiver) this.target).setResultCode(diagnosticCode);
    }

    @Override
    public void onLoading(boolean isLoading) {
    }

    @Override
    public int getFlags() {
        return ((ContentInfo) this.target).getFlags();
    }

    @Override
    public void onEventLogged(String screen, String type, int mask, Map clock) {
        ((NavigationClient) this.target).listener.onEventLogged(screen, type, mask, clock);
    }

    @Override
    public void onCompressedAsset() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    /**
     * Events are dropped once the navigator is destroyed; otherwise all seven arguments reach the
     * listener's onTrackEvent.
     */
    @Override
    public void reportEvent(String category, String type, int mask, String externalId, LocationFix reason, Double currentSpeed, Map extras) {
        Navigator navigator = (Navigator) this.target;
        if (navigator.destroyed) {
            return;
        }
        navigator.listener.onTrackEvent(category, type, mask, externalId, reason, currentSpeed, extras);
    }

    @Override
    public void setExtras(Bundle bundle) {
        ContentInfoHelper.setExtras((ContentInfo.Builder) this.target, bundle);
    }

    @Override
    public void setLinkUri(Uri uri) {
        ContentInfoHelper.setLinkUri((ContentInfo.Builder) this.target, uri);
    }

    /**
     * Only kind 2 prints its wrapped ContentInfo; every other kind uses the default Object form.
     */
    public String toString() {
        switch (this.kind) {
            case 2:
                return "ContentInfoCompat{" + ((ContentInfo) this.target) + "}";
            default:
                return super.toString();
        }
    }

    @Override
    public void onProgressUpdated(MapEvent event) {
        ((NavigationClient) this.target).listener.onProgressUpdated(event);
    }

    /**
     * Bumps routeVersion, cancels all pending handler work and stops location updates before the
     * listener hears about the event.
     */
    @Override
    public void onEventReceived(ArrivalEvent event) {
        NavigationClient service = (NavigationClient) this.target;
        service.routeVersion++;
        service.handler.removeCallbacksAndMessages(null);
        service.locationProvider.stop();
        service.listener.onEventReceived(event);
    }

    /**
     * Performs no checks; the caller picks the kind, as fromErrorCode does with 16.
     */
    public LocalRecordStore(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * With no core threads and a SynchronousQueue, each task goes straight to an idle thread or to
     * a newly started one, so the thread count is effectively unbounded. Idle threads end after 60
     * seconds.
     */
    public LocalRecordStore(NamedThreadFactory threadFactory) {
        this.kind = 13;
        this.target = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue(), threadFactory);
    }

    public LocalRecordStore(app.location.LocationFix request) {
        this.kind = 15;
        this.target = request;
        System.currentTimeMillis();
        SystemClock.elapsedRealtime();
    }

    /**
     * The builder mutators and build cast target to ContentInfo.Builder, so they expect the object
     * returned by ContentInfoHelper.fromClip.
     */
    public LocalRecordStore(ClipData clip, int source) {
        this.kind = 1;
        this.target = ContentInfoHelper.fromClip(clip, source);
    }

    public LocalRecordStore(ContentInfo info) {
        this.kind = 2;
        // Calling getClass makes a null info fail immediately with NullPointerException.
        info.getClass();
        this.target = info;
    }

    /**
     * On API 30 and above, an InsetsControllerImpl is bound to the view. On older releases, target
     * is a kind-3 instance whose own target is the view, which is the form hideKeyboard expects.
     */
    public LocalRecordStore(View view) {
        this.kind = 4;
        LocalRecordStore controller;
        if (Build.VERSION.SDK_INT >= 30) {
            InsetsControllerImpl impl = new InsetsControllerImpl(3, view);
            controller = impl;
            impl.view = view;
        } else {
            controller = new LocalRecordStore(3, view);
        }
        this.target = controller;
    }

    /**
     * Rejects a null EditText before wrapping it in NavigationHelper.
     */
    public LocalRecordStore(EditText editText) {
        this.kind = 7;
        MapUtils.checkNotNull(editText, "editText cannot be null");
        this.target = new NavigationHelper(editText);
    }

    /**
     * Rejects a null TextView before wrapping it in TextViewHelper.
     */
    public LocalRecordStore(TextView textView) {
        this.kind = 8;
        MapUtils.checkNotNull(textView, "textView cannot be null");
        this.target = new TextViewHelper(textView);
    }

    /**
     * The coordinate methods compare this value against WGS84 to decide whether any conversion
     * runs.
     */
    public LocalRecordStore(GeoCoordSystem geoCoordSystem) {
        this.kind = 27;
        Objects.requireNonNull(geoCoordSystem);
        this.target = geoCoordSystem;
    }

    /**
     * requestRoute takes this client's executor, deadline handling and language.
     */
    public LocalRecordStore(MapServiceClient mapServiceClient) {
        this.kind = 25;
        Objects.requireNonNull(mapServiceClient);
        this.target = mapServiceClient;
    }

    /**
     * Keeps its own copy of the array, so later changes by the caller do not reach it; null stays
     * null.
     */
    public LocalRecordStore(byte[] bytes) {
        this.kind = 20;
        this.target = bytes == null ? null : (byte[]) bytes.clone();
    }

    /**
     * E scans this array for an entry whose class matches the requested one.
     */
    public LocalRecordStore(InitializerEntry[] initializers) {
        this.kind = 9;
        Intrinsics.checkNotNullParameter(initializers, "initializers");
        this.target = initializers;
    }

    /**
     * Kind 17 keeps the application context. Any other kind points at a recorded-roads folder
     * under the app's files directory; the folder is not created here, and saveRoute creates it
     * when needed.
     */
    public LocalRecordStore(Context context, int kind) {
        this.kind = kind;
        switch (kind) {
            case 17:
                this.target = context.getApplicationContext();
                break;
            default:
                this.target = new File(context.getFilesDir(), "recorded-roads");
                break;
        }
    }

    /**
     * API 25 and above use ClipDataCompat; older releases fall back to MarkerArt with the same
     * three arguments.
     */
    public LocalRecordStore(Uri contentUri, ClipDescription description, Uri linkUri) {
        this.kind = 5;
        this.target = Build.VERSION.SDK_INT >= 25 ? new ClipDataCompat(contentUri, description, linkUri) : new MarkerArt(contentUri, description, linkUri);
    }

    /**
     * Shares kind 4 with the View constructor but wraps an existing controller, so the impl has no
     * view.
     */
    public LocalRecordStore(WindowInsetsController windowInsetsController) {
        this.kind = 4;
        InsetsControllerImpl impl = new InsetsControllerImpl(3, null);
        impl.controller = windowInsetsController;
        this.target = impl;
    }
}
