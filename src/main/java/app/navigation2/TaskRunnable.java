/*
 * Runs one of many small deferred jobs chosen by an integer id, so a single Runnable type can be
 * posted to handlers, executors or animation end actions across the app. The constructor stores
 * three untyped argument slots and the id, and run() switches on the id, casting each slot to the
 * type that branch expects. Many branches first compare captured objects with the owner's current
 * fields and do nothing when they differ, so a late callback after a style change, view teardown
 * or session switch has no effect. Branch 0 builds a second instance with id 17, which then starts
 * a background thread. Any id without its own case falls through to the offline-region delete
 * handler at the end.
 */
package app.navigation2;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.CollectionCategorySpinner;
import cn.zalleno.mapsdk.internal.CollectionPageView;
import cn.zalleno.mapsdk.internal.CollectionPageView2;
import cn.zalleno.mapsdk.internal.CollectionSession;
import cn.zalleno.mapsdk.internal.DraftRestoreTask;
import cn.zalleno.mapsdk.internal.FileDraftStore;
import cn.zalleno.mapsdk.internal.ImageImportTask;
import cn.zalleno.mapsdk.internal.LocalRecordStore;
import cn.zalleno.mapsdk.internal.MapDataDatabase;
import cn.zalleno.mapsdk.internal.MapLayerType;
import cn.zalleno.mapsdk.internal.MapRouteUtils;
import cn.zalleno.mapsdk.internal.MapUtils;
import cn.zalleno.mapsdk.internal.NavigationTrackRecorder;
import cn.zalleno.mapsdk.internal.OverviewManifest;
import cn.zalleno.mapsdk.internal.PhotoCollectionView;
import cn.zalleno.mapsdk.internal.PhotoCollectionView2;
import cn.zalleno.mapsdk.internal.PoiEditDialog;
import cn.zalleno.mapsdk.internal.ResetTask;
import cn.zalleno.mapsdk.internal.UploadStatusTask;

import app.navigation.NavigationHelper;
import app.storage.FileUtil;
import app.route.NavigationHub;
import app.navigation4.SavedNavigationState;
import app.offline2.DispatchRunnable;
import app.examples.menu.ChoiceDialogListener;
import app.examples.menu.DialogClickHandler;
import app.compat2.CompatUtil;
import app.compat2.EmojiConfigFactory;
import app.map3.RoadTileManager;
import app.map3.RequestSpec;
import app.map3.ViewportListener;
import app.maps.core.CancelToken;
import app.maps.core.MapServiceClient;
import app.maps.core.ResultCallback;
import app.maps.core.ServiceException;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.android.offline.OfflineManager;
import org.maplibre.android.offline.OfflineManager$createOfflineRegion$1;
import org.maplibre.android.offline.OfflineManager$getOfflineRegion$1;
import org.maplibre.android.offline.OfflineManager$listOfflineRegions$1;
import org.maplibre.android.offline.OfflineManager$mergeOfflineDatabaseFiles$1;
import org.maplibre.android.offline.OfflineRegion;
import org.maplibre.android.offline.OfflineRegion$delete$1;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.RasterLayer;
import org.maplibre.android.style.sources.RasterSource;
import org.maplibre.android.style.sources.TileSet;
import org.maplibre.android.style.sources.VectorSource;

/**
 * Runnable that performs one of several deferred tasks, selected by {@link #taskId}.
 */
public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run(). Values 0 to 28 have their own cases, and every other value,
     * negatives included, reaches the final delete branch after the switch.
     */
    public final int taskId;
    /**
     * The three argument slots carry no fixed meaning. Each case casts them to different types, so
     * a caller must fill them in the layout that case expects or run() throws ClassCastException.
     */
    public final Object primary;
    public final Object secondary;
    public final Object owner;
    /**
     * Fixed to id 17. The parameter types line up with the casts in case 17: primary is the
     * overview manifest, secondary the style and owner the consumer passed on to the background
     * task.
     */
    public TaskRunnable(OverviewManifest primary, Style secondary, CallbackConsumer owner) {
        this.taskId = 17;
        this.primary = primary;
        this.secondary = secondary;
        this.owner = owner;
    }
    /**
     * The parameter order is owner, secondary, primary, then the id, which is not the field order.
     * Swapping two arguments still compiles but fails at run() with a cast error.
     */
    public TaskRunnable(Object owner, Object secondary, Object primary, int taskId) {
        this.taskId = taskId;
        this.owner = owner;
        this.secondary = secondary;
        this.primary = primary;
    }
    @Override
    public final void run() {
        // No case returns a value. Every listed case ends with return, so the code after the
        // switch runs only for ids that match no case.
        switch (this.taskId) {
            // Proceeds only while the fragment's night style is still the captured style, a map
            // exists, that map still shows this style and the container layout exists. Otherwise
            // the callback belongs to a superseded style or a destroyed view and is ignored.
            case 0: {
                NavigationFragment navigationFragment = (NavigationFragment)this.owner;
                Style style = navigationFragment.nightStyle;
                Style style2 = (Style)this.secondary;
                if (style != style2) return;
                MapLibreMap mapLibreMap = navigationFragment.mapLibreMap;
                if (mapLibreMap == null) return;
                if (mapLibreMap.getStyle() != style2) return;
                if (navigationFragment.containerLayout == null) return;
                OverviewManifest overviewManifest = (OverviewManifest)this.primary;
                navigationFragment.geofenceTracker = overviewManifest;
                boolean nightMode = navigationFragment.isNightMode();
                CallbackConsumer callbackConsumer = new CallbackConsumer(navigationFragment, 0, style2);
                Runnable overviewTask;
                // When the natural source already exists on this style, the overview sources and
                // layers are not added again and a ResetTask(1) is queued instead.
                if (style2 != null && style2.getSource("shan-overview-natural") != null) {
                    overviewTask = new ResetTask(1);
                } else {
                    // Add the overview sources and layers below the first base-map fill layer
                    float minZoom = overviewManifest.minZoom;
                    // Vector tiles for natural features cover zooms from the manifest's minimum up
                    // to 13, while the relief raster built next stops at 11. Both tile sets share
                    // the manifest's URL and bounds.
                    TileSet naturalTiles = OverviewManifest.createTileSet(overviewManifest.sourceUrl, overviewManifest.bounds, "natural", "pbf", minZoom, 13.0f);
                    naturalTiles.setAttribution("\u00a9 OpenStreetMap contributors");
                    TileSet reliefTiles = OverviewManifest.createTileSet(overviewManifest.sourceUrl, overviewManifest.bounds, "relief", "png", minZoom, 11.0f);
                    reliefTiles.setAttribution(overviewManifest.terrainCredit);
                    style2.addSource(new VectorSource("shan-overview-natural", naturalTiles));
                    // The relief raster source uses 256-pixel tiles.
                    style2.addSource(new RasterSource("shan-overview-relief", reliefTiles, 256));
                    // The layers are anchored below "water-fill" when that layer exists and below
                    // "building-fill" otherwise.
                    String belowLayer = "water-fill";
                    if (style2.getLayer("water-fill") == null) {
                        belowLayer = "building-fill";
                    }
                    // Relief opacity stays at 0.35 from zoom 3 to 8, then falls linearly to 0.26
                    // at zoom 12 and to 0 at zoom 14. At zoom 10, for example, it is 0.35 + (0.26
                    // - 0.35) * 2/4 = 0.305. The last argument is 14 here and 15 for the three
                    // vector layers.
                    overviewManifest.addOverviewLayer(style2, new RasterLayer("shan-overview-relief", "shan-overview-relief")
                            .withProperties(PropertyFactory.rasterOpacity(Expression.interpolate(Expression.linear(),
                            Expression.zoom(), Expression.stop(Integer.valueOf(3), Float.valueOf(0.35f)),
                            Expression.stop(Integer.valueOf(8), Float.valueOf(0.35f)),
                            Expression.stop(Integer.valueOf(12), Float.valueOf(0.26f)),
                            Expression.stop(Integer.valueOf(14), Float.valueOf(0.0f))))), belowLayer, 14.0f);
                    overviewManifest.addOverviewLayer(style2, new FillLayer("shan-overview-green", "shan-overview-natural")
                            .withSourceLayer("green"), belowLayer, 15.0f);
                    overviewManifest.addOverviewLayer(style2, new FillLayer("shan-overview-water", "shan-overview-natural")
                            .withSourceLayer("water"), belowLayer, 15.0f);
                    // Channel line width is 1 up to zoom 8 and grows linearly to 2 at zoom 14, so
                    // at zoom 11 it is 1.5.
                    overviewManifest.addOverviewLayer(style2, new LineLayer("shan-overview-channel", "shan-overview-natural")
                            .withSourceLayer("channel")
                            .withProperties(PropertyFactory.lineWidth(Expression.interpolate(Expression.linear(),
                            Expression.zoom(), Expression.stop(Integer.valueOf(3), Float.valueOf(1.0f)),
                            Expression.stop(Integer.valueOf(8), Float.valueOf(1.0f)),
                            Expression.stop(Integer.valueOf(14), Float.valueOf(2.0f))))), belowLayer, 15.0f);
                    // Colours follow the night-mode flag read before any layers were added.
                    OverviewManifest.applyColorScheme(style2, nightMode);
                    // The follow-up is an id-17 instance carrying the manifest, the style and a
                    // consumer built from the fragment with selector 0 and the same style.
                    overviewTask = new TaskRunnable(overviewManifest, style2, callbackConsumer);
                }
                // The chosen task is stored, then taken and run at once only when the zoom is not
                // above 16. The field is cleared before running, so the task runs once. At zoom
                // 17, for example, it stays in the field unrun.
                navigationFragment.clearRouteRunnable = overviewTask;
                double zoom = navigationFragment.mapLibreMap.getZoom();
                Runnable runnable = navigationFragment.clearRouteRunnable;
                if (runnable != null && !(zoom > 16.0)) {
                    navigationFragment.clearRouteRunnable = null;
                    runnable.run();
                }
                // Attribution is refreshed in both branches, whether the layers were just added or
                // were already present.
                navigationFragment.updateAttribution();
                return;
            }
            // Shows the resume-navigation prompt only when a saved state exists, the fragment is
            // attached with its container, serviceBound2 is false, no route is active and
            // followCompass is still false.
            case 1: {
                NavigationHelper[] poiCategories = NavigationFragment.POI_CATEGORIES;
                NavigationFragment navigationFragment = (NavigationFragment)this.owner;
                SavedNavigationState savedNavigationState = (SavedNavigationState)this.secondary;
                if (savedNavigationState == null) return;
                if (!navigationFragment.isAdded()) return;
                if (navigationFragment.containerLayout == null) return;
                if (navigationFragment.serviceBound2) return;
                if (navigationFragment.currentRoute != null) return;
                if (navigationFragment.followCompass) return;
                // The flag is set before the dialog is built, so a second run of this case returns
                // at the check above instead of showing a second dialog.
                navigationFragment.followCompass = true;
                Context context = navigationFragment.requireContext();
                // The dialog cannot be cancelled, so one of its two buttons must be pressed. The
                // message places the saved state's region between two localized fragments, and the
                // positive button gets a listener with selector 5 and the saved state.
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setTitle(navigationFragment.localize("\u7ee7\u7eed\u4e0a\u6b21\u5bfc\u822a"))
                        .setMessage(navigationFragment.localize("\u4e0a\u6b21\u524d\u5f80\u201c") + savedNavigationState.state.region
                        + navigationFragment.localize("\u201d\u7684\u5bfc\u822a\u5c1a\u672a\u7ed3\u675f\u3002\u6062\u590d\u8def\u7ebf\u540e\uff0c\u5c06\u6839\u636e\u5f53\u524d GPS \u4f4d\u7f6e\u7ee7\u7eed\u5bfc\u822a\u3002"))
                        .setCancelable(false)
                        .setPositiveButton(navigationFragment.localize("\u6062\u590d\u5bfc\u822a"), new ChoiceDialogListener(navigationFragment, 5, savedNavigationState));
                String negativeLabel = navigationFragment.localize("\u7ed3\u675f\u4e0a\u6b21\u5bfc\u822a");
                Context hostContext = (Context)this.primary;
                // The negative button's handler receives the host Context held in the primary
                // slot, not the fragment.
                builder.setNegativeButton(negativeLabel, new DialogClickHandler(2, hostContext)).show();
                return;
            }
            // Fades the connection banner out only if it is still the fragment's banner, the
            // catalog is ready and the database has not been replaced since this task was created.
            case 2: {
                NavigationFragment navigationFragment = (NavigationFragment)this.owner;
                LinearLayout linearLayout = (LinearLayout)this.secondary;
                MapDataDatabase mapDataDatabase = (MapDataDatabase)this.primary;
                if (navigationFragment.connectionBanner != linearLayout) return;
                if (!navigationFragment.catalogReady) return;
                if (navigationFragment.mapDatabase != mapDataDatabase) return;
                // The 240 ms fade to alpha 0 ends by running a DispatchRunnable with selector 7
                // for the fragment and the banner.
                linearLayout.animate().alpha(0.0f).setDuration(240L).withEndAction(new DispatchRunnable(navigationFragment, 7, linearLayout)).start();
                return;
            }
            // Updates the message of a dialog that is still showing. It puts the exception's
            // message between two localized fragments, and a dismissed dialog is left untouched.
            case 3: {
                NavigationHelper[] poiCategories = NavigationFragment.POI_CATEGORIES;
                NavigationFragment navigationFragment = (NavigationFragment)this.owner;
                AlertDialog alertDialog = (AlertDialog)this.secondary;
                if (!alertDialog.isShowing()) return;
                String message = navigationFragment.localize("离线重算尚未准备好：") + ((Exception)this.primary).getMessage() + navigationFragment.localize("\n已下载区域保留，可以续传；原路线导航仍可使用。");
                alertDialog.setMessage(message);
                return;
            }
            // Runs the wrapped Runnable only while the fragment view and map exist and the map
            // still shows the captured style. This keeps work meant for one style from touching a
            // replaced one.
            case 4: {
                NavigationFragment navigationFragment = (NavigationFragment)this.owner;
                if (navigationFragment.containerLayout == null) return;
                MapLibreMap mapLibreMap = navigationFragment.mapLibreMap;
                if (mapLibreMap == null) return;
                if (mapLibreMap.getStyle() != (Style)this.secondary) return;
                ((Runnable)this.primary).run();
                return;
            }
            // Ends navigation after arrival, but only if the captured route is still current and
            // arrival has already been flagged. A newer route or a cleared flag makes this a
            // no-op.
            case 5: {
                NavigationFragment navigationFragment = (NavigationFragment)this.owner;
                ZallenoRoute zallenoRoute = (ZallenoRoute)this.secondary;
                if (navigationFragment.currentRoute != zallenoRoute) return;
                if (!navigationFragment.arrivalNotified) return;
                navigationFragment.resetNavigation();
                navigationFragment.setFollowingMode(false);
                MapLibreMap mapLibreMap = navigationFragment.mapLibreMap;
                if (mapLibreMap != null) {
                    CameraPosition cameraPosition = mapLibreMap.getCameraPosition();
                    // The new camera copies the current position with the tilt set to 0, so the
                    // bearing, zoom and target stay as they are. The change animates over 500 ms.
                    CameraPosition cameraPosition2 = new CameraPosition.Builder(cameraPosition).tilt(0.0).build();
                    mapLibreMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition2), 500);
                }
                // The primary slot supplies the status text, and the listener, if one is set, is
                // told navigation is now off.
                navigationFragment.showStatusMessage((String)this.primary, false);
                NavigationHub routeChangeListener = navigationFragment.onRouteChangedListener;
                if (routeChangeListener != null) routeChangeListener.onNavigationStateChanged(false);
                return;
            }
            // Sets up font loading for the owner store's Context on the given executor. Any
            // Throwable, including the RuntimeException for a missing configuration, is reported
            // to the secondary object, and the executor is shut down so its threads do not linger.
            case 6: {
                LocalRecordStore localRecordStore = (LocalRecordStore)this.owner;
                CompatUtil compatUtil = (CompatUtil)this.secondary;
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor)this.primary;
                try {
                    androidx.emoji2.text.r_2 fontConfig = EmojiConfigFactory.create((Context)localRecordStore.target);
                    if (fontConfig == null) throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    androidx.emoji2.text.q_2 metadataLoader = (androidx.emoji2.text.q_2)fontConfig.a;
                    // The executor is assigned inside a block synchronized on the loader's monitor
                    // field. After that block a callback object built from the error reporter and
                    // the executor is passed on.
                    synchronized (metadataLoader.e) {
                        metadataLoader.g = threadPoolExecutor;
                    }
                    fontConfig.a.J(new androidx.emoji2.text.l_2(compatUtil, threadPoolExecutor));
                    return;
                }
                catch (Throwable throwable) {
                    compatUtil.reportError(throwable);
                    threadPoolExecutor.shutdown();
                    return;
                }
            }
            // Ends the view transition for the view on its container, then calls on through fields
            // of the effect object, passing that effect.
            case 7: {
                ViewGroup viewGroup = (ViewGroup)this.owner;
                androidx.fragment.app.e_2 effect = (androidx.fragment.app.e_2)this.primary;
                View view = (View)this.secondary;
                viewGroup.endViewTransition(view);
                effect.c.a.c(effect);
                return;
            }
            // The owner and secondary slots each wrap a Fragment. A boolean field of the primary
            // object decides which fragment's getEnterTransitionCallback is called, and its result
            // is discarded.
            case 8: {
                androidx.fragment.app.l_2 transitionEffect = (androidx.fragment.app.l_2)this.primary;
                Fragment inFragment = ((androidx.fragment.app.s0_2)this.owner).c;
                Fragment outFragment = ((androidx.fragment.app.s0_2)this.secondary).c;
                androidx.fragment.app.m0_2 transitionImpl = androidx.fragment.app.h0_2.a;
                if (transitionEffect.o) {
                    outFragment.getEnterTransitionCallback();
                    return;
                }
                inFragment.getEnterTransitionCallback();
                return;
            }
            // Passes the view from the secondary slot and the Rect from the primary slot to a
            // static helper.
            case 9: {
                Rect rect = (Rect)this.primary;
                androidx.fragment.app.m0_2.b((View)this.secondary, rect);
                return;
            }
            // The info glyph is hidden (8, View.GONE) only when satellite mode is off and the
            // fragment's history list is empty. In every other state it is visible (0).
            case 10: {
                CollectionPageView collectionPageView = (CollectionPageView)this.owner;
                BridgeCallback bridgeCallback = (BridgeCallback)this.secondary;
                NavigationFragment navigationFragment = bridgeCallback.owner;
                TextView infoView = (TextView)this.primary;
                infoView.setText("\u24d8");
                int visibility = !collectionPageView.satelliteMode && new ArrayList<>(navigationFragment.historyList).isEmpty() ? 8 : 0;
                infoView.setVisibility(visibility);
                return;
            }
            // Does nothing once the page is destroyed. For road layers the spinner always shows a
            // single placeholder, and categories load only with a valid token; without one the
            // placeholder simply stays.
            case 11: {
                CollectionPageView collectionPageView = (CollectionPageView)this.owner;
                if (collectionPageView.destroyed) return;
                Spinner categorySpinner = collectionPageView.categorySpinner;
                MapLayerType mapLayerType = (MapLayerType)this.secondary;
                String token = (String)this.primary;
                if (mapLayerType == MapLayerType.ROAD) {
                    categorySpinner.setAdapter(collectionPageView.createCategoryAdapter(Collections.singletonList(collectionPageView.localize("\u4e0a\u4f20\u65f6\u9009\u62e9\u9053\u8def\u7c7b\u578b"))));
                    if (!CollectionSession.hasAuth(token)) return;
                    collectionPageView.loadCategories();
                    return;
                }
                // For other layer types, a missing token puts a login placeholder in the spinner
                // and opens the login dialog. With a token the categories load directly.
                if (!CollectionSession.hasAuth(token)) {
                    categorySpinner.setAdapter(collectionPageView.createCategoryAdapter(Collections.singletonList(collectionPageView.localize("\u672a\u767b\u5f55\uff0c\u70b9\u51fb\u767b\u5f55"))));
                    collectionPageView.showLoginDialog();
                    return;
                }
                collectionPageView.loadCategories();
                return;
            }
            // Handles a confirmed upload. The pairing of collection and acknowledgement is ignored
            // once the page is destroyed or exit has been requested.
            case 12: {
                JSONObject collection = (JSONObject)this.secondary;
                JSONObject acknowledgement = (JSONObject)this.primary;
                CollectionPageView collectionPageView = (CollectionPageView)this.owner;
                if (collectionPageView.destroyed) return;
                if (collectionPageView.exitRequested) return;
                // Clears the saving flag, pauses draft handling and removes any pending redraw
                // while resetting its scheduled flag. It then marks the draft store dirty and
                // writes null bytes to it.
                collectionPageView.saving = false;
                collectionPageView.draftPaused = true;
                collectionPageView.handler.removeCallbacks(collectionPageView.redrawTask);
                collectionPageView.redrawScheduled = false;
                FileDraftStore draftStore = collectionPageView.draftStore;
                draftStore.dirty = true;
                draftStore.writeBytes(null);
                PhotoCollectionView photoCollectionView = collectionPageView.photoView;
                if (photoCollectionView != null) {
                    // The live photo list is copied and then cleared before the copy goes to a
                    // mode-1 ImageImportTask on the view's executor. The background task therefore
                    // works on its own list, tagged with the session key current at this moment.
                    ArrayList photoPaths = photoCollectionView.photoPaths;
                    ArrayList pendingPaths = new ArrayList<>(photoPaths);
                    String sessionKey = (String)photoCollectionView.pathSupplier.get();
                    photoPaths.clear();
                    ImageImportTask imageImportTask = new ImageImportTask(photoCollectionView, pendingPaths, sessionKey, 1);
                    photoCollectionView.executor.execute(imageImportTask);
                }
                // Assumes the page's controller is a BridgeCallback. The cast fails for any other
                // controller type.
                NavigationFragment navigationFragment = ((BridgeCallback)collectionPageView.collectionController).owner;
                ZallenoLatLng location = null;
                try {
                    // The item is saved before the export, so the exported JSON includes it. If
                    // saving throws, the location stays null and the camera is not moved later.
                    location = navigationFragment.collectionStore.saveItem(collection, acknowledgement);
                    NavigationHelper recentCollectionStore = navigationFragment.recentCollectionStore;
                    String json = navigationFragment.collectionStore.exportItems();
                    File file = (File)recentCollectionStore.data;
                    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
                    // The whole exported item list is written as UTF-8 to the recent-collections
                    // file through that store's Context.
                    FileUtil.writeBytes((Context)recentCollectionStore.target, file, bytes);
                } catch (JSONException exception) {
                    Log.w("NimbusCollection", "Invalid collection acknowledgement", exception);
                } catch (IOException exception) {
                    Log.w("NimbusCollection", "Cannot persist receipt", exception);
                    Toast.makeText(navigationFragment.requireContext(),
                            navigationFragment.localize("\u91c7\u96c6\u5df2\u4e0a\u4f20\uff0c\u672c\u673a\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u8054\u7f51\u540e\u67e5\u8be2"),
                            1).show();
                }
                NavigationHelper[] poiCategories = NavigationFragment.POI_CATEGORIES;
                // The steps that follow run whether or not persisting succeeded: release, refresh
                // the recent collections on the current style, move the camera to zoom 18 on the
                // saved point when one exists, then the status message and cache clearing.
                navigationFragment.release();
                MapLibreMap mapLibreMap = navigationFragment.mapLibreMap;
                if (mapLibreMap != null) {
                    navigationFragment.refreshRecentCollections(mapLibreMap.getStyle());
                    if (location != null) {
                        navigationFragment.moveCamera(location, 18.0);
                    }
                }
                navigationFragment.showStatusMessage(navigationFragment.localize("\u91c7\u96c6\u5df2\u4fdd\u5b58"), false);
                navigationFragment.clearCaches();
                return;
            }
            // Receives finished photo imports. They are accepted only while the view is open and
            // its current session key still equals the key captured when the import started.
            case 13: {
                PhotoCollectionView photoCollectionView = (PhotoCollectionView)this.owner;
                String sessionKey = (String)this.secondary;
                ArrayList<String> paths = (ArrayList<String>)this.primary;
                if (!photoCollectionView.closed) {
                    if (sessionKey.equals(photoCollectionView.pathSupplier.get())) {
                        // Accepted paths are appended to the existing list, loading is cleared,
                        // the photos redraw and onSubmit runs.
                        photoCollectionView.photoPaths.addAll(paths);
                        photoCollectionView.loading = false;
                        photoCollectionView.refreshPhotos();
                        photoCollectionView.onSubmit.run();
                        return;
                    }
                }
                // The session changed or the view was closed: discard the imported files
                for (String path : paths) {
                    MapUtils.deleteCachedFile(photoCollectionView.getContext(), photoCollectionView.basePath, sessionKey, path);
                }
                return;
            }
            // Runs after a save. If the page is still open, it dismisses the dialog, reloads the
            // page and shows a short toast (0, LENGTH_SHORT) using the Context from the primary
            // slot.
            case 14: {
                CollectionPageView2 collectionPageView2 = (CollectionPageView2)this.owner;
                if (collectionPageView2.closed) return;
                ((AlertDialog)this.secondary).dismiss();
                collectionPageView2.loadPage();
                String message = collectionPageView2.localize("已保存");
                Toast.makeText((Context)this.primary, message, 0).show();
                return;
            }
            // Sets a localized load-failure description on the image view for accessibility,
            // skipped once the view is closed.
            case 15: {
                boolean closed = ((PhotoCollectionView2)this.owner).closed;
                if (closed) return;
                Context context = (Context)this.primary;
                String description = MapRouteUtils.localize(context, "照片加载失败，请重试");
                ((ImageView)this.secondary).setContentDescription(description);
                return;
            }
            // Uploads pending tracks and schedules the upload job on whichever thread runs this
            // case, both with the application Context.
            case 16: {
                Context context = (Context)this.owner;
                NavigationTrackRecorder.uploadPendingTracks(context.getApplicationContext());
                NavigationTrackRecorder.scheduleUploadJob(context.getApplicationContext());
                // The dialog follow-up, a DispatchRunnable with selector 23, is posted to a
                // handler on the main looper, so it runs on the UI thread whichever thread ran the
                // upload.
                Looper mainLooper = Looper.getMainLooper();
                Handler handler = new Handler(mainLooper);
                UploadStatusTask uploadStatusTask = (UploadStatusTask)this.primary;
                AlertDialog alertDialog = (AlertDialog)this.secondary;
                DispatchRunnable dispatchRunnable = new DispatchRunnable(alertDialog, 23, uploadStatusTask);
                handler.post(dispatchRunnable);
                return;
            }
            // Starts a new named thread for the restore task and returns at once without joining.
            // The background work therefore overlaps whatever the caller does next.
            case 17: {
                OverviewManifest overviewManifest = (OverviewManifest)this.primary;
                CallbackConsumer callbackConsumer = (CallbackConsumer)this.owner;
                Style style = (Style)this.secondary;
                DraftRestoreTask draftRestoreTask = new DraftRestoreTask(overviewManifest, style, callbackConsumer);
                Thread thread = new Thread(draftRestoreTask, "NimbusOverviewLabels");
                thread.start();
                return;
            }
            // Fills the POI edit dialog from the loaded POI and catalog JSON, skipped once the
            // dialog is destroyed.
            case 18: {
                JSONObject poiData = (JSONObject)this.secondary;
                JSONObject catalogData = (JSONObject)this.primary;
                PoiEditDialog poiEditDialog = (PoiEditDialog)this.owner;
                CollectionCategorySpinner categorySpinner = poiEditDialog.categorySpinner;
                if (poiEditDialog.destroyed) return;
                try {
                    poiEditDialog.needsLogin = false;
                    poiEditDialog.poiData = poiData;
                    poiEditDialog.nameInput.setText(poiData.getString("name"));
                    ArrayList categories = poiEditDialog.categories;
                    categories.clear();
                    ArrayList labels = new ArrayList<>();
                    // The poiCategories array is required, and a missing key throws into the catch
                    // below. The poi list inside categoryCatalog is optional and stays null when
                    // categoryCatalog is absent, in which case labels are localized without
                    // catalog options.
                    JSONArray jsonArray = catalogData.getJSONArray("poiCategories");
                    JSONArray poiCatalog = null;
                    if (catalogData.optJSONObject("categoryCatalog") != null) {
                        poiCatalog = catalogData.getJSONObject("categoryCatalog").optJSONArray("poi");
                    }
                    for (int index = 0; index < jsonArray.length(); ++index) {
                        String value = jsonArray.getString(index);
                        categories.add(value);
                        labels.add(MapUtils.localizedTitle(poiEditDialog.context, value, MapUtils.findOptionByValue(value, poiCatalog)));
                    }
                    // A current category missing from the catalog is appended with its raw value
                    // as the label, so the selection index is never -1. For example, catalog [a,
                    // b] and category c give [a, b, c] and selection 2.
                    String category = poiData.getString("category");
                    if (!categories.contains(category)) {
                        categories.add(category);
                        labels.add(category);
                    }
                    categorySpinner.setItems(poiCatalog, labels);
                    categorySpinner.setSelection(categories.indexOf(category));
                    // The button index -1 is AlertDialog.BUTTON_POSITIVE. Its label becomes the
                    // localized save text, and the busy state is cleared only on this success
                    // path.
                    poiEditDialog.editDialog.getButton(-1).setText(MapRouteUtils.localize(poiEditDialog.context, "\u4fdd\u5b58"));
                    poiEditDialog.statusView.setText(MapRouteUtils.localize(poiEditDialog.context,
                            "可修改名称和分类；地图将在下一次发布时同步。"));
                    poiEditDialog.setBusy(false);
                    return;
                }
                catch (Exception exception) {
                    poiEditDialog.showError(exception);
                }
                return;
            }
            // The error, code 2001 with kind "TIMEOUT", is delivered with a null result before any
            // teardown. The 30 seconds appears only in the message text; this case does no timing
            // itself.
            case 19: {
                MapServiceClient mapServiceClient = (MapServiceClient)this.owner;
                ServiceException serviceException = new ServiceException(2001, "TIMEOUT", "Request exceeded 30 seconds", "");
                CancelToken cancelToken = (CancelToken)this.secondary;
                mapServiceClient.deliverResult(cancelToken, (ResultCallback)this.primary, null, serviceException);
                // Teardown order: the write future is cancelled without interrupting its thread,
                // then the connection is closed, then the read future is cancelled with
                // interruption. Each step is skipped when its reference is null.
                Future writeFuture = cancelToken.writeFuture;
                if (writeFuture != null) {
                    writeFuture.cancel(false);
                }
                HttpURLConnection connection = cancelToken.connection;
                if (connection != null) {
                    connection.disconnect();
                }
                Future readFuture = cancelToken.readFuture;
                if (readFuture != null) {
                    readFuture.cancel(true);
                }
                return;
            }
            // Delivers a road-tile result only while the manager is started and not closed.
            // Otherwise it returns without calling the listener at all.
            case 20: {
                RoadTileManager roadTileManager = (RoadTileManager)this.owner;
                if (roadTileManager.closed) return;
                if (!roadTileManager.started) return;
                RequestSpec requestSpec = (RequestSpec)this.secondary;
                ViewportListener viewportListener = roadTileManager.listener;
                // A null spec, a request key that no longer matches the manager's current version,
                // or an expired spec each give the listener (null, null).
                if (requestSpec == null) {
                    viewportListener.onDataWithBounds(null, null);
                    return;
                }
                String currentKey = roadTileManager.version;
                String requestKey = (String)this.primary;
                if (!requestKey.equals(currentKey)) {
                    viewportListener.onDataWithBounds(null, null);
                    return;
                }
                // The spec's version field serves as an expiry time in milliseconds. With a value
                // of 1000, a clock reading of 999 delivers the data, while 1000 or later yields
                // (null, null).
                if (System.currentTimeMillis() >= requestSpec.version) {
                    viewportListener.onDataWithBounds(null, null);
                    return;
                }
                // The result is recorded before an optional merge, which runs only when the
                // manager is dirty. The listener then gets the JSON with areas stripped and a
                // clone of the bounds, so it cannot change the stored spec's array.
                roadTileManager.lastResult = requestSpec;
                if (roadTileManager.dirty) {
                    roadTileManager.dispatchMerge();
                }
                viewportListener.onDataWithBounds(roadTileManager.tileCache.stripAreas(requestSpec.json), (double[])requestSpec.bounds.clone());
                return;
            }
            // Cases 21 to 28 forward the manager, the callback and one result to a static helper
            // of the matching offline callback class. This one passes the create callback an error
            // String.
            case 21: {
                OfflineManager offlineManager = (OfflineManager)this.owner;
                OfflineManager.CreateOfflineRegionCallback callback = (OfflineManager.CreateOfflineRegionCallback)this.secondary;
                String error = (String)this.primary;
                OfflineManager$createOfflineRegion$1.a(offlineManager, callback, error);
                return;
            }
            // Passes the create callback a created OfflineRegion.
            case 22: {
                OfflineManager offlineManager = (OfflineManager)this.owner;
                OfflineManager.CreateOfflineRegionCallback callback = (OfflineManager.CreateOfflineRegionCallback)this.secondary;
                OfflineRegion region = (OfflineRegion)this.primary;
                OfflineManager$createOfflineRegion$1.b(offlineManager, callback, region);
                return;
            }
            // Passes the get callback an OfflineRegion.
            case 23: {
                OfflineManager offlineManager = (OfflineManager)this.owner;
                OfflineManager.GetOfflineRegionCallback callback = (OfflineManager.GetOfflineRegionCallback)this.secondary;
                OfflineRegion region = (OfflineRegion)this.primary;
                OfflineManager$getOfflineRegion$1.a(offlineManager, callback, region);
                return;
            }
            // Passes the get callback an error String.
            case 24: {
                OfflineManager offlineManager = (OfflineManager)this.owner;
                OfflineManager.GetOfflineRegionCallback callback = (OfflineManager.GetOfflineRegionCallback)this.secondary;
                String error = (String)this.primary;
                OfflineManager$getOfflineRegion$1.c(offlineManager, callback, error);
                return;
            }
            // Passes the list callback an OfflineRegion array.
            case 25: {
                OfflineManager offlineManager = (OfflineManager)this.owner;
                OfflineManager.ListOfflineRegionsCallback callback = (OfflineManager.ListOfflineRegionsCallback)this.secondary;
                OfflineRegion[] regions = (OfflineRegion[])this.primary;
                OfflineManager$listOfflineRegions$1.a(offlineManager, callback, regions);
                return;
            }
            // Passes the list callback an error String.
            case 26: {
                OfflineManager offlineManager = (OfflineManager)this.owner;
                OfflineManager.ListOfflineRegionsCallback callback = (OfflineManager.ListOfflineRegionsCallback)this.secondary;
                String error = (String)this.primary;
                OfflineManager$listOfflineRegions$1.b(offlineManager, callback, error);
                return;
            }
            // Passes the merge callback an error String.
            case 27: {
                OfflineManager offlineManager = (OfflineManager)this.owner;
                OfflineManager.MergeOfflineRegionsCallback callback = (OfflineManager.MergeOfflineRegionsCallback)this.secondary;
                String error = (String)this.primary;
                OfflineManager$mergeOfflineDatabaseFiles$1.b(offlineManager, callback, error);
                return;
            }
            // Passes the merge callback an OfflineRegion array.
            case 28: {
                OfflineManager offlineManager = (OfflineManager)this.owner;
                OfflineManager.MergeOfflineRegionsCallback callback = (OfflineManager.MergeOfflineRegionsCallback)this.secondary;
                OfflineRegion[] regions = (OfflineRegion[])this.primary;
                OfflineManager$mergeOfflineDatabaseFiles$1.a(offlineManager, callback, regions);
                return;
            }
        }
        // Reached by every id outside 0 to 28. It expects the owner to be an OfflineRegion, the
        // secondary slot a delete callback and the primary slot an error String, and forwards all
        // three to a static helper.
        OfflineRegion offlineRegion = (OfflineRegion)this.owner;
        OfflineRegion.OfflineRegionDeleteCallback callback = (OfflineRegion.OfflineRegionDeleteCallback)this.secondary;
        String error = (String)this.primary;
        OfflineRegion$delete$1.b(offlineRegion, callback, error);
    }
}
