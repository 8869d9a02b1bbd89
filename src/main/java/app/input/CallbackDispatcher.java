/*
 * A single callback object that implements several listener and worker interfaces. It routes each
 * call to a target object whose type depends on the kind number fixed at construction.
 * onPointSelected, onLocation and execute switch on kind; the other methods ignore kind and cast
 * target directly, so one instance only works for the interfaces that fit its target. Location
 * fixes, picked map points, service requests, suggestion results, category text, tile requests and
 * IME content all end up as changes to the target's fields, status text or listeners.
 */
package app.input;

import app.data.RecordingListener;

import app.offline.FillLayer2;

import app.examples.menu.MapPointListener;

import app.navigation2.PoiRequest;

import app.delivery.ui.JourneySessionFactory;

import app.location.ResultRelay;
import app.location.LocationFix;
import app.location.LocationListener2;

import android.app.AlertDialog;
import android.content.ClipData;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.Trace;
import android.util.Log;
import android.view.View;

import app.map.PointSelectListener;
import app.map.MapController;

import cn.zalleno.examples.general.MainActivity;
import cn.zalleno.examples.general.NavigationExamplesActivity;
import cn.zalleno.examples.general.ServiceNavigationActivity;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.CollectionCategorySpinner;
import cn.zalleno.mapsdk.internal.RoadRecordingService;
import cn.zalleno.mapsdk.internal.LocalRecordStore;
import cn.zalleno.mapsdk.internal.MarkerArt;
import cn.zalleno.mapsdk.internal.BuildingOverlay;
import cn.zalleno.mapsdk.internal.StringCallback;
import cn.zalleno.mapsdk.internal.TextCallback;

import app.navigation4.RouteRequest;
import app.navigation4.RouteCalculator;

import app.maps.core.ResultCallback;
import app.maps.core.RequestWork;
import app.maps.core.ServiceException;
import app.maps.core.BaseRequest;
import app.maps.core.CancelToken;
import app.maps.core.MapServiceClient;

import app.navigation3.RouteProvider;
import app.navigation3.Navigator;

import app.map3.ViewportLoader;
import app.map3.RoadTileManager;

import app.storage.NavInstructions;

import app.geo2.LatLng2;

import app.suggest.SuggestionRequest;
import app.suggest.Suggestion;

import app.delivery.ui.SubscriptionHandle;

import app.data.InputCallback;
import app.data.ContentInfoBuilder;
import app.data.ContentInfoBuilderWrapper;

import app.examples.menu.ChoiceDialogListener;

import app.offline.OfflineStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.style.sources.GeometryTileProvider;
import org.maplibre.geojson.FeatureCollection;

public final class CallbackDispatcher implements PointSelectListener, LocationListener2, GeometryTileProvider, TextCallback, StringCallback, RequestWork, RouteProvider, ResultCallback {
    /**
     * Selects the branch in the switching methods. A value with no case falls to the default
     * branch, which casts target to that branch's type.
     */
    public final int kind;
    /**
     * The object the callbacks act on. Every method casts it, so a target of the wrong type fails
     * with ClassCastException on the first call.
     */
    public final Object target;

    public CallbackDispatcher() {
        // Kind 1 has no case in any switch, so on this instance the switching methods always take
        // their default branches.
        kind = 1;
        target = OfflineStore.INSTANCE;
    }

    @Override
    public void onResult(String str) {
        Navigator navigator = (Navigator) this.target;
        // Errors are dropped once the navigator is destroyed, so its listener is not called after
        // teardown.
        if (!navigator.destroyed) {
            navigator.listener.onDeviceError(str);
        }
    }

    @Override
    public void onPointSelected(LatLng2 point) {
        switch (this.kind) {
            // Any running navigation is stopped before the point is stored, then the route text is
            // refreshed.
            case 3: {
                NavigationExamplesActivity navigationExamplesActivity = (NavigationExamplesActivity) this.target;
                navigationExamplesActivity.stopNavigation("终点已变更，请重新规划");
                navigationExamplesActivity.destination = point;
                navigationExamplesActivity.updateRouteText();
                return;
            }
            default: {
                ServiceNavigationActivity serviceNavigationActivity = (ServiceNavigationActivity) this.target;
                String status;
                // While navigating, the destination stays unchanged and only a status message is
                // shown. Otherwise locationActive is cleared and the new point is stored.
                if (serviceNavigationActivity.isNavigating()) {
                    status = "当前旅程仍在导航，请先结束再改终点";
                } else {
                    serviceNavigationActivity.locationActive = false;
                    serviceNavigationActivity.destination = point;
                    status = "终点已更新，请重新规划";
                }
                serviceNavigationActivity.showStatus(status);
                return;
            }
        }
    }

    @Override
    public void onLocation(LocationFix location) {
        switch (this.kind) {
            case 4: {
                FillLayer2 fillLayer2 = (FillLayer2) this.target;
                NavigationExamplesActivity navigationExamplesActivity = (NavigationExamplesActivity) fillLayer2.activity;
                if (navigationExamplesActivity.started && ((PoiRequest) fillLayer2.listener) != null) {
                    String status;
                    LocationFix fix = location;
                    // Error code 0 counts as a usable fix. Any other code only shows the fix's
                    // error message.
                    if (fix.errorCode == 0) {
                        Location location2 = NavigationExamplesActivity.toLocation(fix);
                        fillLayer2.location = location2;
                        PoiRequest poiRequest = (PoiRequest) fillLayer2.listener;
                        MapController mapController = (MapController) poiRequest.target;
                        // A copy is posted to the main thread, so later replacements of
                        // fillLayer2.location do not reach the queued JourneySessionFactory.
                        Location location3 = new Location((Location) fillLayer2.location);
                        new Handler(Looper.getMainLooper()).post(new JourneySessionFactory(mapController, poiRequest.poiId, location3, 1));
                        // In simulation the fix goes to the walking navigator. Otherwise it
                        // becomes the route origin, and the status shows accuracy rounded to whole
                        // metres, e.g. 7.6 shows as 8.
                        if (navigationExamplesActivity.simulating) {
                            navigationExamplesActivity.walkingNavi.onLocationChanged((Location) fillLayer2.location);
                        } else {
                            navigationExamplesActivity.origin = new LatLng2(((Location) fillLayer2.location).getLatitude(), ((Location) fillLayer2.location).getLongitude());
                            navigationExamplesActivity.updateRouteText();
                            status = "真实定位已更新 · 精度 " + Math.round(((Location) fillLayer2.location).getAccuracy()) + " 米；可规划路线。";
                            navigationExamplesActivity.showStatus(status);
                        }
                    } else {
                        status = "定位：" + fix.errorMessage;
                        navigationExamplesActivity.showStatus(status);
                    }
                    return;
                }
                return;
            }
            case 6: {
                MarkerArt markerArt = (MarkerArt) this.target;
                // The fix is wrapped before the error check, so failed fixes still go to
                // consumers. Only good fixes may replace the stored latest one.
                LocalRecordStore localRecordStore = new LocalRecordStore(location);
                if (location.errorCode == 0) {
                    LocalRecordStore e = (LocalRecordStore) markerArt.icons;
                    if (e != null) {
                        LocationFix locationFix = (LocationFix) e.target;
                        // A good fix not newer than the stored one, by timeMs, is dropped along
                        // with its delivery. For example, with a stored time of 1000, a fix at
                        // 1000 or 999 returns here.
                        if (location.timeMs <= locationFix.timeMs) {
                            return;
                        }
                    }
                    markerArt.icons = localRecordStore;
                }
                // The loop runs over a copy of the subscriber set, so a consumer that subscribes
                // or unsubscribes during delivery cannot break it. Closed handles are skipped.
                for (Object item : new ArrayList<>((LinkedHashSet<?>) markerArt.aliases)) {
                    SubscriptionHandle handle = (SubscriptionHandle) item;
                    if (!handle.closed) {
                        // A consumer that throws is logged and skipped, so the remaining consumers
                        // still receive the fix.
                        try {
                            CallbackDispatcher consumer = handle.listener;
                            LocationFix fix2 = (LocationFix) localRecordStore.target;
                            ((ResultRelay) consumer.target).deliverFix(fix2);
                        } catch (RuntimeException e2) {
                            Log.w("AcmeDelivery", "Location consumer failed", e2);
                        }
                    }
                }
                return;
            }
            default: {
                RoadRecordingService service = (RoadRecordingService) this.target;
                // Fixes are ignored unless the service is recording. Error codes other than 0 and
                // 1 are ignored as well.
                if (service.recording) {
                    int errorCode = location.errorCode;
                    // Code 1 pauses recording without discarding it. The status is looked up for
                    // the service's language, the service is marked as waiting for permission, its
                    // location client stops and listeners are notified.
                    if (errorCode == 1) {
                        service.statusText = NavInstructions.lookupTranslation(service.languageTag,
                                "定位权限已关闭，录制已保留；恢复权限后继续");
                        service.waitingForPermission = true;
                        service.locationClient.stop();
                        service.notifyListeners();
                    } else if (errorCode == 0) {
                        ZallenoLatLng latLng = new ZallenoLatLng(location.latitude, location.longitude);
                        // Bearing and speed fall back to 0 when the fix lacks them.
                        float bearing = location.hasBearing ? location.bearing : 0.0F;
                        float speed = location.hasSpeed ? location.speed : 0.0F;
                        service.acceptSample(new ZallenoLocationSample(latLng, location.accuracy, speed, bearing,
                                location.timeMs, location.speedAccuracy, location.bearingAccuracy, location.mock));
                    }
                }
                return;
            }
        }
    }

    @Override // app.maps.core.RequestWork
    public Object execute(CancelToken token) throws ServiceException, java.io.IOException, JSONException {
        switch (this.kind) {
            case 14: {
                BaseRequest request = (RouteCalculator) this.target;
                Map query = Collections.emptyMap();
                MapServiceClient service = request.service;
                // The bootstrap request goes out with an empty query, a null third argument and
                // the caller's cancel token.
                JSONArray data = service.executeRequest("bootstrap", query, null, token).getJSONArray("capabilities");
                boolean hasNavigation = false;
                // Scanning continues after a match; one matching entry anywhere in the array is
                // enough.
                for (int i = 0; i < data.length(); i++) {
                    if ("navigation".equals(data.getString(i))) {
                        hasNavigation = true;
                    }
                }
                if (!hasNavigation) {
                    // The 2002 status and the CAPABILITY_DENIED code reach the caller through the
                    // thrown exception instead of a result.
                    throw new ServiceException(2002, "CAPABILITY_DENIED", "Navigation permission required", "");
                }
                // The dataset version is fetched only after the capability check passes, using the
                // same token, and is paired with the client.
                return new RouteRequest(service, service.fetchDatasetVersion(token));
            }
            case 17: {
                RoadTileManager roadTileManager = (RoadTileManager) this.target;
                roadTileManager.traceLog("publication-worker", "");
                return roadTileManager.client.fetchDatasetVersion(token);
            }
            default: {
                ViewportLoader viewportLoader = (ViewportLoader) this.target;
                // Unlike the kind 17 branch, which returns the bare version, this branch wraps it
                // as a JSON object under "version".
                return new JSONObject().put("version", viewportLoader.options.fetchDatasetVersion(token));
            }
        }
    }

    @Override // app.maps.core.ResultCallback
    public void onResult(Object result, ServiceException error) {
        SuggestionRequest suggestionRequest = (SuggestionRequest) this.target;
        List<Suggestion> list = (List) result;
        MapPointListener mapPointListener = suggestionRequest.pointListener;
        if (mapPointListener != null) {
            // A null error counts as status 1000, the success value. Any other status shows the
            // request's stored error.
            int status = error == null ? 1000 : error.statusCode;
            MainActivity mainActivity = mapPointListener.activity;
            if (status != 1000) {
                // Shows the request's last stored error, not the error passed in.
                mainActivity.showServiceError(suggestionRequest.lastError);
            } else {
                // On success, result is read as a List of Suggestion. An empty list only shows a
                // status message instead of a dialog.
                if (list.isEmpty()) {
                    mainActivity.showStatus("暂无联想结果");
                } else {
                    int size = list.size();
                    String[] items = new String[size];
                    for (int i = 0; i < size; i++) {
                        items[i] = ((Suggestion) list.get(i)).text;
                    }
                    // The dialog lists each suggestion's text in list order.
                    new AlertDialog.Builder(mainActivity).setTitle("输入联想").setItems(items, new ChoiceDialogListener(mainActivity, 0, items)).show();
                }
            }
        }
    }

    @Override
    public ZallenoRoute planRoute(ZallenoLatLng origin, ZallenoLatLng destination, Float anchorBearing) {
        // Every call passes the same fixed routing arguments; only origin, destination and
        // anchorBearing vary, and anchorBearing may be null.
        return ((LocalRecordStore) this.target).requestRoute(origin, destination, anchorBearing, "TIME", null, null, 30000L);
    }

    @Override
    public void onText(String category) {
        CollectionCategorySpinner spinner = (CollectionCategorySpinner) this.target;
        // An unknown category makes indexOf return -1, which is passed to setSelection unchanged.
        spinner.setSelection(spinner.keys.indexOf(category));
    }

    @Override
    public FeatureCollection getFeaturesForBounds(LatLngBounds latLngBounds, int z) {
        BuildingOverlay buildingOverlay = (BuildingOverlay) this.target;
        // On Android's nice scale, a negative priority runs above normal. Such a thread is reset
        // to the default 0, while threads at lower priorities are left as they are.
        if (android.os.Process.getThreadPriority(android.os.Process.myTid()) < 0) {
            android.os.Process.setThreadPriority(0);
        }
        // The section is closed in finally, so it ends even if building the collection throws.
        // Trace requires begin and end on the same thread.
        Trace.beginSection("AcmeMap footprint tile");
        try {
            return buildingOverlay.current.toFeatureCollection(latLngBounds, buildingOverlay.zoom);
        } finally {
            Trace.endSection();
        }
    }

    /**
     * Wraps IME-committed content as a clip with source and extras and hands it to the view's
     * receive-content path. It returns true only when performReceiveContent returns null, and
     * ImeContentConnection falls back to the wrapped connection otherwise.
     */
    public boolean commitContentFromIme(LocalRecordStore content, int flags, Bundle opts) {
        int sdk = Build.VERSION.SDK_INT;
        // Flag bit 1 is the IME's grant-read-URI-permission flag. From API 25 with this bit set,
        // permission is requested first, and a failure returns false without delivering anything.
        if (sdk >= 25 && (flags & 1) != 0) {
            try {
                ((InputContentSource) content.target).requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            Parcelable contentInfoParcel = (Parcelable) ((InputContentSource) content.target).unwrap();
            // The caller's Bundle is copied rather than modified before the content-info parcel is
            // added under the androidx extra key.
            if (opts == null) {
                opts = new Bundle();
            } else {
                opts = new Bundle(opts);
            }
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", contentInfoParcel);
        }
        InputContentSource source = (InputContentSource) content.target;
        ClipData data = new ClipData(source.getDescription(), new ClipData.Item(source.getContentUri()));
        InputCallback compatBuilder;
        // From API 31 the builder is a LocalRecordStore; older levels fill a ContentInfoBuilder.
        // Both get the same clip and source 2, the input-method source.
        if (sdk >= 31) {
            compatBuilder = new LocalRecordStore(data, 2);
        } else {
            ContentInfoBuilder contentInfoBuilder = new ContentInfoBuilder();
            compatBuilder = contentInfoBuilder;
            contentInfoBuilder.clip = data;
            contentInfoBuilder.source = 2;
        }
        compatBuilder.setLinkUri(source.getLinkUri());
        compatBuilder.setExtras(opts);
        ContentInfoBuilderWrapper contentInfo = compatBuilder.build();
        return RecordingListener.performReceiveContent((View) this.target, contentInfo) == null;
    }

    /**
     * kind must name a branch that fits target's type, since the switching methods cast without
     * checking.
     */
    public CallbackDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
