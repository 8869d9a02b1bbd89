package app.map;

import app.compat.StyleFactory;
import app.compat2.MapUtils;
import app.examples.menu.DispatchConsumer;
import app.examples.menu.MapReadyHandler;
import app.examples.menu.ReleaseTask;
import app.examples.menu.ViewStateConsumer;
import app.geo2.LatLng2;
import app.map2.CopyrightView;
import app.map2.PlainMapView;
import app.map3.LoadMode;
import app.map3.RouteBand;
import app.map3.ViewportLoader;
import app.maps.core.BaseSingleton;
import app.maps.core.GeoCoordSystem;
import app.maps.core.MapServiceClient;
import app.maps.core.ServiceException;
import app.navigation2.DeferredTask;
import app.navigation2.NamedThreadFactory;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import cn.zalleno.mapsdk.internal.LocalRecordStore;
import cn.zalleno.mapsdk.internal.MarkerArt;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.maplibre.android.MapLibre;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.geometry.VisibleRegion;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.FeatureCollection;

public class ManagedMapView extends FrameLayout {

    public MapServiceClient serviceClient;
    public final PlainMapView mapView;
    /**
     * Null until a controller is assigned, and again after destroy; most methods here check it
     * before use.
     */
    public MapController map;
    public final CopyrightView copyrightView;
    /**
     * Created only by initTileLoader; it is closed and nulled when auto-loading is disabled, the
     * client changes or the view is destroyed.
     */
    public ViewportLoader tileLoader;
    public boolean created;
    public boolean resumed;
    /**
     * True between setGestureMoving(true) and setGestureMoving(false); scheduleRefresh does
     * nothing outside that window.
     */
    public boolean gestureMoving;
    public boolean destroyed;
    /**
     * Set at construction when a shared default client already exists, and by setServiceClient;
     * initTileLoader does nothing while it is false.
     */
    public boolean autoLoadEnabled;
    public ViewCallback mapLoadListener;
    public final Handler handler;
    public final ExecutorService executor;
    /**
     * Last object passed to loadData, which resume replays; cleared when auto-loading is disabled,
     * the corridor changes or the client changes.
     */
    public JSONObject pendingData;
    /**
     * Flag that goes with pendingData; repeated loads of the same object OR their flags together.
     */
    public boolean pendingFlag;
    /**
     * Serializes data builds onto the single-thread executor; loadData replaces its current task
     * and destroy closes it.
     */
    public final SerialRunner taskQueue;
    // Invalidates async completions from an older map or data request.
    public long generation;
    /**
     * Filter for the tile loader, kept here so that a loader created later by initTileLoader gets
     * it too.
     */
    public RouteBand detailCorridor;
    public MapLibreMap mapLibreMap;
    /**
     * Debounced refresh posted by scheduleRefresh; setGestureMoving cancels it, and destroy drops
     * it with every other handler callback.
     */
    public final MapAction refreshTask;
    /**
     * Handlers queued by runWhenMapReady before a controller exists; destroy discards them.
     */
    public final ArrayList pendingActions;


    public ManagedMapView(Context context) {
        super(context, null);
        handler = new Handler(Looper.getMainLooper());
        // One named worker thread runs all background builds, so these tasks never run at the same
        // time.
        executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(3));
        taskQueue = new SerialRunner(
            executor, 
            new DispatchConsumer(3, handler), 
            new ViewStateConsumer(4));
        refreshTask = new MapAction(this, 0);
        pendingActions = new ArrayList();
        new JSONArray();
        // Initializes the MapLibre singleton before the map view is constructed.
        MapLibre.getInstance(context);
        mapView = new PlainMapView(context, true);
        // The map fills the whole frame (MATCH_PARENT both ways); the badge is added afterwards,
        // so it draws above the map.
        addView(mapView, new FrameLayout.LayoutParams(-1, -1));
        boolean hasInstance = false;
        // Checks the shared instance under its class lock; auto-loading starts enabled only when
        // one exists, and the default client is then taken from it.
        synchronized(BaseSingleton.class){
            if (BaseSingleton.instance != null) {
                hasInstance = true;
            } else {
            hasInstance = false;
            }
        }
        if(hasInstance){
            autoLoadEnabled = true;
            serviceClient = BaseSingleton.getDefaultClient(context);
        }
        MapServiceClient serviceClientLocal = serviceClient;
        String str = null;
        // Without a client, the badge language falls back to the first configured locale as a
        // language tag, or null if none is found; API 24 and later read the locale list, older
        // releases the single locale field.
        if(serviceClientLocal == null){
                Configuration configuration = context.getResources().getConfiguration();
            Locale locale = null;
                if(Build.VERSION.SDK_INT >= 24){
                        if (! configuration.getLocales().isEmpty()){
                locale = StyleFactory.firstLocale(configuration.getLocales());
                    }
                }else{
                locale = configuration.locale;
                }
        if(locale != null) {
                        str = locale.toLanguageTag();
                    }
        }else{
        str = serviceClientLocal.language;
        }
        copyrightView = new CopyrightView(context, str);
        // Margin of 8 dp in pixels, e.g. density 1.5 gives round(12.0) = 12.
        int i = Math.round(getResources().getDisplayMetrics().density * 8.0F);
        // Wrap-content size with gravity 85, which is Gravity.BOTTOM | Gravity.RIGHT;
        // setCopyrightPosition can move it to bottom-left.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2, 85);
        params.setMargins(i, i, i, i);
        addView(copyrightView, params);
    }


    /**
     * Builds the tile loader at most once, and only when auto-loading is on and a controller
     * exists. A new loader gets the corridor filter, the controller's theme runnable, the current
     * suspend state and a first viewport.
     */
    public final void initTileLoader() {
        if (! autoLoadEnabled || map == null) {
            return;
        }
        if (tileLoader == null) {
            tileLoader = new ViewportLoader(
                getContext(),
                serviceClient,
                LoadMode.REGION,
                new LocalRecordStore(19, this));
            tileLoader.setFilter(detailCorridor);
            map.themeRunnable = new MapAction(this, 2);
            // Starts suspended if a gesture move with a pending camera animation is already under
            // way, which is the same rule setGestureMoving uses.
            tileLoader.setSuspended(gestureMoving && map.pendingAnimate);
            // A loader created while paused is not started here; resume starts it later.
            if (resumed) {
                tileLoader.start();
            }
            updateViewport();
        }
    }



    /**
     * Debounces refreshes during a gesture move. Each call cancels the queued refreshTask and
     * posts it again 120 ms ahead, so calls arriving 50 ms apart run it only once, 120 ms after
     * the last call.
     */
    public final void scheduleRefresh() {
        if (!gestureMoving) {
            return;
        }
        // As in setGestureMoving, the loader is suspended only while a camera animation is
        // pending.
        if (tileLoader != null && map != null && map.pendingAnimate) {
            tileLoader.setSuspended(true);
        }
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 120L);
    }

    /**
     * Guard for public calls; it throws IllegalStateException off the main looper, or after
     * destroy.
     */
    public final void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Call on the main thread");
        }
        if(destroyed){
        throw new IllegalStateException("Map destroyed");
        }
    }



    /**
     * The end of a gesture move runs any queued task immediately, under the runner lock, and clears
     * it along with its fallback.
     */
    public final void setGestureMoving(boolean flag) {
        gestureMoving = flag;
        // A debounced refresh from scheduleRefresh is dropped whether the move starts or ends.
        handler.removeCallbacks(refreshTask);
        SerialRunner runner = taskQueue;
        synchronized (runner) {
            runner.active = flag;
            if (! flag) {
                Runnable runnable1 = runner.pendingTask;
                if (runnable1 != null) {
                    runner.pendingTask = null;
                    runner.fallbackTask = null;
                    runnable1.run();
                }
            }
        }
        if (map != null) {
            PlaceLabelManager labels = map.themeIcons;
            // Label work is paused for the length of the move and rescheduled once it ends.
            labels.paused = flag;
            if (! flag) {
                labels.scheduleTask();
            }
        }
        if (tileLoader != null) {
            boolean flag1 = false;
            // The loader is suspended only during a gesture move with a camera animation pending.
            // Otherwise it is always released.
            if (flag && map != null && map.pendingAnimate) {
                flag1 = true;
            }
            tileLoader.setSuspended(flag1);
        }

    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // While a marker drag is in progress (pendingMarker set), this view handles every touch
        // itself and keeps the map from acting on it.
        if (map != null && !map.destroyed) {
            MapMarker markerLocal = map.pendingMarker;
            if (markerLocal != null) {
                if (!markerLocal.removed && markerLocal.onMap) {
                    int action = motionEvent.getActionMasked();
                    // Action 2 is ACTION_MOVE: the touch point is projected to a coordinate and
                    // becomes the marker's position, the native marker and overlay follow it, and
                    // onMarkerDrag is called with 1.
                    if(action == 2){
                        LatLng latLngLocal = map.map.getProjection().fromScreenLocation(new PointF(motionEvent.getX(), motionEvent.getY()));
                        LatLng2 latLng2Local = new LatLng2(latLngLocal.getLatitude(), latLngLocal.getLongitude());
                        markerLocal.checkNotRemoved();
                        markerLocal.position = latLng2Local;
                        if (markerLocal.onMap) {
                            markerLocal.marker.setPosition(new LatLng(latLng2Local.latitude, latLng2Local.longitude));
                        }
                        if (markerLocal.overlay != null) {
                            markerLocal.overlay.updateLayout();
                        }
                        map.onMarkerDrag(markerLocal, 1);
                    }
                    // Actions 1 and 3 are ACTION_UP and ACTION_CANCEL: pendingMarker is cleared
                    // first, then onMarkerDrag is called with 2.
                    if (action == 1 || action == 3) {
                        map.pendingMarker = null;
                        map.onMarkerDrag(markerLocal, 2);
                    }
                    // During a drag the map view only ever receives a cancel copy of each event,
                    // so its own gesture handling stops; the copy is recycled because obtain
                    // allocated it.
                    MotionEvent motionEventCopy = MotionEvent.obtain(motionEvent);
                    motionEventCopy.setAction(3);
                    mapView.dispatchTouchEvent(motionEventCopy);
                    motionEventCopy.recycle();

                    // The event is consumed here, so no child sees the original.
                    return true;
                }
                // Reached when the dragged marker was removed: the drag is dropped and the event
                // is dispatched normally.
                map.pendingMarker = null;
            }
        }
        return super.dispatchTouchEvent(motionEvent);
    }



    /**
     * Queues a background GeoJSON build for jsonObject; it needs a non-null map and the main
     * thread. Only the latest request stays queued: an earlier task that has not run yet is
     * replaced, and its fallback is run.
     */
    public final void loadData(JSONObject jsonObject, boolean flag) {
        boolean night;

        // Loading the same object again keeps the flag sticky, e.g. obj with true then obj with
        // false leaves pendingFlag true; a different object takes the new flag as given.
        pendingFlag = pendingData == jsonObject ? pendingFlag || flag : flag;
        pendingData = jsonObject;
        // The generation at request time goes to PostResultConsumer together with the request.
        long requestGeneration = generation;
        PostResultConsumer resultConsumer = new PostResultConsumer(this, requestGeneration, jsonObject, flag);
        LayerApplyConsumer applyConsumer = new LayerApplyConsumer(this, jsonObject, flag);
        DispatchConsumer dispatchConsumer = new DispatchConsumer(2, this);
        ExecutorService workerExecutor = executor;
        MapController controller = map;
        controller.checkMainThread();
        controller.checkMainThread();
        // The theme is refreshed first, so the night flag below reflects the current mode.
        controller.updateTheme(false);


        if(controller.themeMode == ThemeMode.NIGHT){
            night = true;
        } else {
            night = false;
        }

        PlaceLabelManager labels = controller.themeIcons;
        // The worker gets a copy of the icon cache, because the main thread changes the live map,
        // for example in setServiceClient.
        LinkedHashMap iconCache = new LinkedHashMap(labels.iconCache);
        boolean cancelled = labels.cancelled;
        GeoJsonBuilder builder = new GeoJsonBuilder(controller, jsonObject, !controller.pendingRefresh, resultConsumer, iconCache, night, cancelled, workerExecutor);
        SerialRunner runner = taskQueue;
        synchronized (runner) {
            // A closed runner drops the request, although pendingData has already been updated.
            if(runner.closed) {
                return;
            }
            long taskGeneration = ++runner.generation;
            // The replaced task's fallback runs here, under the runner lock, before the slot is
            // cleared.
            if(runner.fallbackTask != null) {
                runner.fallbackTask.run();
            }
            runner.pendingTask = null;
            runner.fallbackTask = null;
            runner.currentTask = new DeferredTask(runner, builder, taskGeneration, applyConsumer, dispatchConsumer);
            // locked is set just before a ReleaseTask is submitted, so while it stays set only
            // currentTask is swapped and nothing more is submitted.
            if(runner.locked) {
                return;
            }
            runner.locked = true;
            runner.executor.execute(new ReleaseTask(12, runner));
        }




    }


    /**
     * Runs the handler at once if a controller exists; otherwise it waits in pendingActions.
     */
    public final void runWhenMapReady(MapReadyHandler mapReadyHandler) {
        checkMainThread();
        if (map != null) {
            mapReadyHandler.onMapReady(map);
        } else {
            pendingActions.add(mapReadyHandler);
        }
    }


    /**
     * May be called only once. The coordinate system saved by saveState must match the current
     * one, where a missing key and a missing client both mean WGS84; a bundle saved under another
     * system throws before the map view is created.
     */
    public final void create(Bundle bundle) {
        checkMainThread();
        if (created) {
            throw new IllegalStateException("onCreate already called");
        }
        MapServiceClient client = serviceClient;
        String str = client == null ? "WGS84" : ((GeoCoordSystem) client.coordinates.target).name();
        if(bundle != null && ! str.equals(bundle.getString("zalleno.coordinateSystem", "WGS84"))){
            throw new IllegalStateException("Saved map uses another coordinate mode");
        }
        created = true;
        mapView.onCreate(bundle);
        // The map is requested asynchronously, and the callback receives the same bundle.
        mapView.getMapAsync(new MapReadyCallback(this, bundle, 0));
    }

    /**
     * May return null before a controller has been assigned.
     */
    public MapController getMap() {
        checkMainThread();
        return map;
    }


    public final void destroy() {
        // Repeat calls return early, before the thread check, which would otherwise throw on a
        // destroyed view.
        if (destroyed) {
            return;
        }
        checkMainThread();
        // Bumping generation marks every completion still in flight as stale.
        generation++;
        SerialRunner runner = taskQueue;
        synchronized (runner) {
            runner.reset();
            // Once closed, the runner makes later loadData requests return without queuing
            // anything.
            runner.closed = true;
        }
        // Drops every callback on the main handler, refreshTask included.
        handler.removeCallbacksAndMessages(null);
        // Attempts to interrupt the worker, and rejects any later tasks.
        executor.shutdownNow();
        if (tileLoader != null) {
            tileLoader.close();
            tileLoader = null;
        }
        new JSONArray();
        if (map != null) {
            // Controller teardown releases listeners, selection and icon state, then flags the
            // controller as destroyed, which also stops LayoutChangeHandler from laying out its
            // overlays.
            MapController controller = map;
            controller.mainHandler.removeCallbacksAndMessages(null);
            controller.themeListener = null;
            controller.themeRunnable = null;
            controller.styleId = null;
            controller.ready = false;
            controller.clearSelection();
            controller.selectedFeature = null;
            controller.clear();
            PlaceLabelManager labels = controller.themeIcons;
            FeatureSnapshot batch = labels.snapshot;
            if (batch != null) {
                batch.close();
            }
            labels.reset();
            labels.iconCache.clear();
            controller.pendingCircle = null;
            controller.pointSelectListener = null;
            controller.dragListener = null;
            controller.markerStyle = null;
            controller.infoWindowClickListener = null;
            MapLibreMap mapLibre = controller.map;
            mapLibre.setOnInfoWindowClickListener(null);
            mapLibre.setInfoWindowAdapter(null);
            controller.destroyed = true;
            mapLibre.cancelTransitions();
        }
        destroyed = true;
        pendingActions.clear();
        mapView.onDestroy();
        // map is nulled last, so the teardown above can still reach the controller.
        map = null;
    }


    /**
     * Invalidates queued work the way a setting change does, but keeps pendingData for resume to
     * replay.
     */
    public final void pause() {
        checkMainThread();
        resumed = false;
        generation++;
        taskQueue.reset();
        if (map != null) {
            PlaceLabelManager labels = map.themeIcons;
            FeatureSnapshot batch = labels.snapshot;
            if (batch != null) {
                batch.close();
            }
            labels.reset();
        }
        // Ends any gesture move, so the runner and the labels are not left paused.
        setGestureMoving(false);
        if (map != null) {
            map.setTracking(false);
        }
        if (tileLoader != null) {
            tileLoader.stop();
        }
        mapView.onPause();
    }

    /**
     * Reverses pause: an existing loader restarts and gets the viewport again, and the last data
     * request is reloaded with its combined flag.
     */
    public final void resume() {
        checkMainThread();
        resumed = true;
        mapView.onResume();
        if (map != null) {
            map.setTracking(true);
        }
        if (tileLoader != null) {
            tileLoader.start();
            updateViewport();
        }
        if (map != null && pendingData != null) {
            loadData(pendingData, pendingFlag);
        }
    }


    /**
     * Records the coordinate-system name that create checks on restore.
     */
    public final void saveState(Bundle bundle) {
        checkMainThread();
        MapServiceClient client = serviceClient;
        bundle.putString("zalleno.coordinateSystem", client == null ? "WGS84" : ((GeoCoordSystem) client.coordinates.target).name());
        mapView.onSaveInstanceState(bundle);
    }


    /**
     * Pushes the visible bounds and a zoom level to the tile loader; it is skipped until the
     * loader, the map and a non-zero size are all present.
     */
    public final void updateViewport() {
        if (tileLoader == null || mapLibreMap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        VisibleRegion visibleRegion = mapLibreMap.getProjection().getVisibleRegion();
        LatLngBounds latLngBounds = visibleRegion.latLngBounds;
        try {
            tileLoader.setViewport(latLngBounds.getLonWest(),
                latLngBounds.getLatSouth(), latLngBounds.getLonEast(), latLngBounds.getLatNorth(),
                Math.max(8, Math.min(22, (int) mapLibreMap.getCameraPosition().zoom)));
        } catch (IllegalArgumentException illegalArgumentException) {
            // A rejected viewport is reported to the load listener as ServiceException 2003, or
            // dropped when no listener is set.
            ViewCallback callbackLocal = mapLoadListener;
            if (callbackLocal != null) {
                callbackLocal.onResult(new ServiceException(2003, "INVALID_VIEWPORT", illegalArgumentException.getMessage(), ""));
            }
        }
    }



    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Once a controller exists it reapplies the theme; before that, only the badge follows the
        // light or dark setting.
        if (map != null) {
            map.updateTheme(true);
            return;
        }
        boolean flag = MapUtils.isLightTheme(getContext());
        copyrightView.applyTheme(flag);
    }


    @Override
    public final void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Only positive sizes schedule work, which matches updateViewport's zero-size guard; post
        // defers the work until this callback has returned.
        if (w > 0 && h > 0) {
            post(new MapAction(this, 1));
        }
    }


    /**
     * Either direction invalidates queued work. Disabling also forgets pendingData and the theme
     * runnable and closes the loader. Enabling takes a default client if none is set, updates the
     * badge language and tries to build the loader, which returns early while no controller
     * exists.
     */
    public void setAutoLoadEnabled(boolean flag) {
        checkMainThread();
        generation++;
        taskQueue.reset();
        if (map != null) {
            PlaceLabelManager labels = map.themeIcons;
            FeatureSnapshot batch = labels.snapshot;
            if (batch != null) {
                batch.close();
            }
            labels.reset();
        }
        autoLoadEnabled = flag;
        if (!flag) {
            pendingData = null;
            if (map != null) {
                map.themeRunnable = null;
            }
        }

        if(!flag) {
            if(tileLoader != null){
                tileLoader.close();
            }
            tileLoader = null;
        } else {

            if(serviceClient == null) {
                serviceClient = BaseSingleton.getDefaultClient(getContext());
            }

            String str = serviceClient.language;
            copyrightView.setLanguage(str);
            initTileLoader();
        }
    }

    public void setCopyrightPosition(int gravity){
        checkMainThread();
            // Only BOTTOM|LEFT (83) and BOTTOM|RIGHT (85) are accepted; Gravity.TOP |
            // Gravity.LEFT, for example, throws IllegalArgumentException.
            if (gravity != (Gravity.BOTTOM | Gravity.LEFT) && gravity != (Gravity.BOTTOM | Gravity.RIGHT)) {
                throw new IllegalArgumentException("Copyright position must be bottom-left or bottom-right");
        }

        CopyrightView copyrightViewLocal = copyrightView;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) copyrightViewLocal.getLayoutParams();
        layoutParams.gravity = gravity;
        copyrightViewLocal.setLayoutParams(layoutParams);
    }


    public void setDetailCorridor(RouteBand corridor) {
        checkMainThread();
        // Compared by reference, so passing the same instance again keeps queued work; any other
        // value, even an equal copy, invalidates that work and clears pendingData.
        if (detailCorridor == corridor) {
            return;
        }
        detailCorridor = corridor;
        generation++;
        taskQueue.reset();
        pendingData = null;
        if (map != null) {
            PlaceLabelManager labels = map.themeIcons;
            FeatureSnapshot batch = labels.snapshot;
            if (batch != null) {
                batch.close();
            }
            labels.reset();
        }
        if (tileLoader != null) {
            tileLoader.setFilter(corridor);
        }
    }



    public void setOnMapLoadListener(ViewCallback callback) {
        checkMainThread();
        mapLoadListener = callback;
    }


    /**
     * Switches to a new client. It invalidates queued work and pending data, clears the map's data
     * source and icon images, rebuilds the tile loader, updates the badge and controls language,
     * and turns auto-loading on.
     */
    public void setServiceClient(MapServiceClient clientLocal) {
        checkMainThread();
        generation++;
        taskQueue.reset();
        pendingData = null;
        if (map != null) {
            PlaceLabelManager labels = map.themeIcons;
            FeatureSnapshot batch = labels.snapshot;
            if (batch != null) {
                batch.close();
            }
            labels.reset();
            map.themeRunnable = null;
        }
        // Throws NullPointerException for a null client, though by this point queued work has
        // already been invalidated.
        clientLocal.getClass();
        // After create the coordinate system is fixed; a client using a different one is rejected,
        // with no current client counting as WGS84.
        if (created) {
            MapServiceClient current = serviceClient;
            GeoCoordSystem currentSystem;
            if (current == null){
                currentSystem = GeoCoordSystem.WGS84;
            } else {
            currentSystem = (GeoCoordSystem) current.coordinates.target;
            }
            if ((GeoCoordSystem) clientLocal.coordinates.target != currentSystem) {
                throw new IllegalStateException("Set coordinate mode before onCreate");
            }
        }
        if (map != null) {
            map.setCoordinateMode(clientLocal.coordinates);
        }
        // The old loader is closed here, and initTileLoader at the end builds one for the new
        // client.
        if (tileLoader != null){
            tileLoader.close();
            tileLoader = null;
        }
        new JSONArray();
        if (map != null) {
            MapController controller = map;
            controller.checkMainThread();
            // An empty FeatureCollection goes through the normal icon and source path, which
            // leaves the map with no data.
            FeatureCollection collection = MapController.parseFeatures("{\"type\":\"FeatureCollection\",\"features\":[]}");
            controller.checkMainThread();
            controller.styleId = null;
            controller.pendingRefresh = false;
            controller.pendingAnimate = false;
            Style style = controller.map.getStyle();
            // Fails at once if the style has not finished loading, since getStyle returns null
            // until it has.
            Objects.requireNonNull(style);
            PlaceLabelManager labels = controller.themeIcons;
            FeatureSnapshot oldBatch = labels.snapshot;
            if (oldBatch != null) {
                oldBatch.close();
            }
            labels.reset();
            LinkedHashMap iconCache = labels.iconCache;
            // The snapshot is built from a copy of the cache; labelMap maps icon keys to bitmaps,
            // and iconMap maps the same keys to style image names.
            FeatureSnapshot batch = PlaceLabelManager.buildSnapshot(collection, new LinkedHashMap(iconCache), labels.busy, labels.cancelled, executor, MarkerArt.loadEmbeddedArt(labels.context));
            try {
                Iterator iterator = batch.labelMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    style.addImage((String) batch.iconMap.get(entry.getKey()), (Bitmap) entry.getValue());
                }
                // Drop style images that the new icon set no longer references.
                for (Object key : new ArrayList(iconCache.keySet())) {
                    // For example, with cache keys {a, b} and a batch holding only a, b's image
                    // name is removed from the cache and its image from the style.
                    if (!batch.iconMap.containsKey(key)) {
                        style.removeImage((String) iconCache.remove(key));
                    }
                }
                iconCache.putAll(batch.iconMap);
                labels.cancelled = false;
            } finally {
                // The batch is closed even when adding or removing images throws.
                batch.close();
            }
            ((GeoJsonSource) style.getSource("zalleno-data")).setGeoJson(collection);
            controller.updateFilters();
        }
        // The new client is stored only after the coordinate check and the map reset have
        // succeeded.
        serviceClient = clientLocal;

        String t = clientLocal.language;
        copyrightView.setLanguage(t);
        if (map != null) {
            map.checkMainThread();
            map.controls.setLanguage2(t);
        }
        autoLoadEnabled = true;
        initTileLoader();
    }
}
