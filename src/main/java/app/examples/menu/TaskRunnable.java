/*
 * Runs one job chosen by the kind code and casts the receiver and three untyped arguments to
 * whatever that job needs. The jobs are: filter a case list, push a map viewport to a loader,
 * restore a saved navigation session, fill a building inspection form, upload a collection record
 * with photos, add collection sources and layers to a map style, check login options, start a
 * style manifest dispatch, or run a cancellable service request. Several jobs block on network or
 * executor work and then post their outcome through a Handler, where the posted task updates the
 * UI.
 */
package app.examples.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.util.AtomicFile;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.map.BackgroundTask;
import app.map3.ViewportLoader;
import app.maps.core.CancelToken;
import app.maps.core.MapServiceClient;
import app.maps.core.RequestWork;
import app.maps.core.ResultCallback;
import app.maps.core.ServiceException;
import app.navigation2.BridgeCallback;
import app.navigation2.CallbackConsumer;
import app.navigation2.NavigationFragment;
import app.navigation2.ViewAction;
import app.navigation4.ExecutorHolder;
import app.navigation4.SavedNavigationState;
import app.navigation4.SavedSessionLoader;
import app.offline2.DispatchRunnable;

import cn.zalleno.mapsdk.internal.BuildingInspectionDialog;
import cn.zalleno.mapsdk.internal.BuildingInspectionLayer;
import cn.zalleno.mapsdk.internal.CollectionCategorySpinner;
import cn.zalleno.mapsdk.internal.CollectionPageView;
import cn.zalleno.mapsdk.internal.CollectionSession;
import cn.zalleno.mapsdk.internal.DeferredUiTask;
import cn.zalleno.mapsdk.internal.DispatchTask;
import cn.zalleno.mapsdk.internal.HttpStatusException;
import cn.zalleno.mapsdk.internal.MapLayerType;
import cn.zalleno.mapsdk.internal.MapRouteUtils;
import cn.zalleno.mapsdk.internal.MapUtils;
import cn.zalleno.mapsdk.internal.OverviewManifest;
import cn.zalleno.mapsdk.internal.PoiEditorController;
import cn.zalleno.mapsdk.internal.TextConsumer;
import cn.zalleno.mapsdk.internal.TimestampConsumer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.RasterLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.RasterSource;
import org.maplibre.android.style.sources.TileSet;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

public final class TaskRunnable implements Runnable {
    
    /**
     * Selects the branch in run(). The four-argument constructor always sets 4, and the other
     * constructor takes any kind.
     */
    public final int kind; 
    public final Object receiver; 
    /**
     * The first, second and third arguments are read by position in run(), and their meaning and
     * type differ for each kind.
     */
    public final Object firstArg; 
    public final Object secondArg; 
    public final Object thirdArg;
    
    public TaskRunnable(CollectionPageView receiver, JSONArray firstArg,
            JSONObject secondArg, String thirdArg) {
        this.kind = 4; 
        this.receiver = receiver; 
        this.firstArg = firstArg; 
        this.secondArg = secondArg;
        this.thirdArg = thirdArg; 
    }
    
 @Override 
 public final void run() {
Object first = firstArg;
        Object target = receiver;
        Object third = thirdArg;
        Object second = secondArg;
        switch (kind) { 
        // Rebuilds the filtered list and the adapter from the full JSON array (first), using the
        // lowercased text of the EditText (third) as the query. Both get one entry per kept item
        // in the same order, so a row position indexes the matching JSON object. An empty query
        // keeps every item.
        case 0: { 
            List<JSONObject> f = (List<JSONObject>) target;
        f.clear();
         ArrayAdapter<String> ad = (ArrayAdapter<String>) second; 
         ad.clear(); 
         String query = ((EditText) third).getText().toString().toLowerCase(Locale.ROOT);
  for (int i = 0; i < ((JSONArray) first).length(); i++) {
   JSONObject item = ((JSONArray) first).optJSONObject(i);
                        // Case is ignored because both sides are lowercased. The fields are joined
                        // without separators, so a match can span two fields: id "a1" with title
                        // "Bus" matches the query "1bus".
                        String s = (item.optString("id") + item.optString("title") + item.optString("group") + item.optString("code")).toLowerCase(Locale.ROOT); 
                        if (s.contains(query)) { 
                            f.add(item); 
                            ad.add(item.optString("group") + " · " + item.optString("title")); 
                        } 
                    } 
                    // ArrayAdapter's notifyDataSetChanged switches automatic notification back on,
                    // so it is turned off again. Later adds then wait for the next explicit
                    // refresh instead of refreshing one at a time.
                    ad.notifyDataSetChanged(); 
                    ad.setNotifyOnChange(false); 
                    return; 
                } 
                case 1: { 
                    NavigationFragment f = (NavigationFragment) target; 
                    // This only applies if the fragment still holds the same page and listener
                    // this job was built with, and the page still shows this map. A job left over
                    // from a replaced page therefore changes nothing.
                    if (f.collectionPage == (CollectionPageView) second && f.cameraListener == (ViewportLoader) third && ((CollectionPageView) second).isCurrentMap((MapLibreMap) first)) { 
                        LatLngBounds b = ((MapLibreMap) first).getProjection().getVisibleRegion().latLngBounds; 
                        // A box whose west edge is not less than its east edge, as when it crosses
                        // the antimeridian, or that has no height, is skipped. The zoom is
                        // truncated and then clamped to 8 through 22, so 5.7 becomes 8 and 23.4
                        // becomes 22.
                        if (b.getLonWest() < b.getLonEast() && b.getLatSouth() < b.getLatNorth()) {
					((ViewportLoader) third).setViewport(b.getLonWest(), b.getLatSouth(), b.getLonEast(), b.getLatNorth(), Math.max(8, Math.min(22, (int) ((MapLibreMap) first).getCameraPosition().zoom)));
					}
					}
					return; 
					} 
					case 2: { 
					NavigationFragment f = (NavigationFragment) target;
					Context context = (Context) second;
					// This is the file that DialogClickHandler kind 2 deletes.
					File file = new File(context.getFilesDir(), "interrupted-navigation.json");
					SavedNavigationState state = null;
					try {
						// The call loads on the shared executor and blocks on get() until loading
						// finishes. Any failure leaves state null, and the null is still posted,
						// so the fragment's follow-up step runs either way.
						state = (SavedNavigationState) ExecutorHolder.executor.submit(new SavedSessionLoader(file, context, (String) third, (String) first)).get();
					} catch (Exception ignored) {
					}
					// The fragment's UI handler gets the outcome as kind 1 of the navigation2
					// TaskRunnable.
					f.uiHandler.post(new app.navigation2.TaskRunnable(f, state, context, 1)); return; 
	} 
					case 3: { 
	// The intake record is second, the review third and the base options first. Nothing is filled
	// if the dialog was closed in the meantime.
	JSONObject intake = (JSONObject) second; 
	JSONObject review = (JSONObject) third; 
	JSONObject base = (JSONObject) first; 
	BuildingInspectionDialog d = (BuildingInspectionDialog) target; 
	CollectionCategorySpinner typeSpinner = d.typeSpinner; 
	if (!d.closed) { 
	// Fields are filled only while pendingType is null, on the first load, so later loads keep the
	// user's edits and only switch the layout.
	try { if (d.pendingType == null) { 
	d.pendingType = intake.getString("updatedAt"); 
	// getString throws when name, updatedAt or buildingClass is missing, and the throw ends in
	// showError. A JSON null for levels shows as empty text.
	d.buildingNameInput.setText(intake.getString("name")); d.floorInput.setText(intake.isNull("levels") ? "" : intake.getString("levels"));
	d.activeRequestId = review.optLong("revision"); d.errorCheckBox.setChecked("OPEN".equals(review.optString("state"))); d.noteInput.setText(review.optString("note", "")); 
	// An issue code that is not in REASON_CODES gives index -1, which is raised to 0 so the first
	// reason is selected.
	List<String> codes = Arrays.asList(BuildingInspectionDialog.REASON_CODES); int index = codes.indexOf(review.optString("issue")); d.reasonSpinner.setSelection(Math.max(0, index)); 
	// The values and labels lists grow in parallel, one entry per building type. Each label is
	// localized with the matching catalog entry, or with a null catalog when categoryCatalog is
	// absent.
	ArrayList<String> labels = new ArrayList<>(); List<String> values = d.typeValues; values.clear(); JSONArray items = base.getJSONArray("buildingTypes"); 
	for (int i = 0; i < items.length(); i++) { JSONObject item = items.getJSONObject(i); values.add(item.getString("value")); 
	JSONArray catalog = base.optJSONObject("categoryCatalog") == null ? null : base.optJSONObject("categoryCatalog").optJSONArray("building"); 
	JSONObject entry = MapUtils.findOptionByValue(item.getString("value"), catalog); 
	labels.add(MapUtils.localizedTitle(d.mapsSdk, item.getString("label"), entry)); } 
	// A current class that is missing from the type list is added as both value and label, so the
	// spinner can still select it. For example, types [A, B] with current C give the selection
	// index 2.
	String current = intake.getString("buildingClass"); if (!values.contains(current)) { values.add(current); labels.add(current); } 
	typeSpinner.setItems(base.optJSONObject("categoryCatalog") == null ? null : base.optJSONObject("categoryCatalog").optJSONArray("building"), labels); typeSpinner.setSelection(values.indexOf(current)); } 
	// This runs on every load, not just the first. It hides the login form, clears the password,
	// shows the inspection form and retitles the positive button.
	d.loginForm.setVisibility(View.GONE); d.passwordInput.setText(""); 
	d.inspectionForm.setVisibility(View.VISIBLE); d.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(MapRouteUtils.localize(d.mapsSdk, "保存核实结果"));
	d.statusView.setText(MapRouteUtils.localize(d.mapsSdk, "可修改名称、用途、楼层；勾选有错后显示红色 !，由后台处理轮廓。已有问题只能由后台关闭。")); d.setBusy(false); } 
	catch (Exception e) { d.showError(e); } } return; } 
						case 4: 
						{
						// Uploads the photos, submits the intake record, and then posts exactly
						// one outcome task to the page handler.
						JSONArray photos = (JSONArray) first;
						String folder = (String) third;
						CollectionPageView page = (CollectionPageView) target;
						Handler handler = page.handler;
						String server = page.uploadServer;
						Exception error = null;
						// tells whether the failure happened while uploading photos or while submitting the record
						boolean photoUploadFailed = false;
						JSONObject intake = (JSONObject) second;
						try {
							// Photos upload only when there are some and the record has no photos
							// key yet. A retry after a successful upload but a failed submit
							// therefore reuses the stored result instead of uploading again.
							if (photos.length() > 0 && !intake.has("photos")) 
							{ 
								intake.put("photos", MapUtils.uploadPhotos(page.getContext(), server, folder, photos)); 
								handler.post(new ViewAction(page, 11));
							}
						}
					catch (Exception e) { 
					error = e; 
					photoUploadFailed = true; } 
					if (error == null) {
						try {
							// The submit runs only if the photo step did not fail.
							JSONObject response = CollectionSession.request(server, "", intake, false);
							// Road records also complete their queued upload entry using the
							// server response.
							if (page.layerType == MapLayerType.ROAD) 
							{
								MapUtils.completeQueuedUpload(page.getContext(), intake, response);
							}
							// The success path returns here, so the code below runs only after an
							// error.
							handler.post(new app.navigation2.TaskRunnable(page, intake, response, 12)); 
							return; 
						}
						catch (Exception e) {
							error = e;
						}
					}
					// On a client error, each photo's ".remote" draft file is deleted, and a
					// failed delete is ignored so it does not stop the rest. Other errors keep
					// those files.
					if (error instanceof HttpStatusException && ((HttpStatusException) error).isClientError()) {
					Context context = page.getContext();
					for (int i = 0; i < photos.length(); i++) {
						try {
							new AtomicFile(new File(MapUtils.getPhotoDraftFile(context, server, folder, photos.getString(i)).getPath() + ".remote")).delete();
						} catch (Exception ignored) {
							
						}
					}
					}
					// The failure task gets photoUploadFailed to tell an upload failure apart from
					// a submit failure.
					handler.post(new BackgroundTask(page, photoUploadFailed, error, 1)); 
					return;
					} 
					case 5: { 
					CollectionPageView o = (CollectionPageView) target; 
					// A destroyed page gets no sources or layers added.
					if (o.destroyed) return; 
					Style s = o.mapLibreMap.getStyle(); 
					TileSet imageryTiles = new TileSet("2.2.0", new String[]{"https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}"}); 
					imageryTiles.setMaxZoom(19F); 
					imageryTiles.setAttribution("Esri, Maxar, Earthstar Geographics"); 
					s.addSource(new RasterSource("collection-imagery", imageryTiles, 256)); 
					RasterLayer imagery = new RasterLayer("collection-imagery", "collection-imagery") .withProperties(PropertyFactory.visibility("none")); 
					// The imagery layer starts hidden. It goes below building-fill when that layer
					// exists, so buildings draw over it.
					if (s.getLayer("building-fill") != null) s.addLayerBelow(imagery, "building-fill"); else s.addLayer(imagery); 
					// The five sources start empty. The layers below draw area fill, trace line,
					// live location, picked points and edit points from them, stacked in that
					// order.
					s.addSource(new GeoJsonSource("collection-trace", FeatureCollection.fromFeatures(new Feature[0]))); 
					s.addSource(new GeoJsonSource("collection-points", FeatureCollection.fromFeatures(new Feature[0]))); 
					s.addSource(new GeoJsonSource("collection-live", FeatureCollection.fromFeatures(new Feature[0]))); 
					s.addSource(new GeoJsonSource("collection-edit", FeatureCollection.fromFeatures(new Feature[0]))); 
					s.addSource(new GeoJsonSource("collection-area", FeatureCollection.fromFeatures(new Feature[0]))); 
					s.addLayer(new FillLayer("collection-area-fill", "collection-area") .withProperties(PropertyFactory.fillColor("#1268e5"), PropertyFactory.fillOpacity(0.07F))); 
					// The trace line is 1.5 wide for BUILDING and 4 for every other layer type.
					s.addLayer(new LineLayer("collection-trace-line", "collection-trace") .withProperties(PropertyFactory.lineColor("#1268e5"), PropertyFactory.lineWidth(((MapLayerType) second) == MapLayerType.BUILDING ? 1.5F : 4F), PropertyFactory.lineJoin("round"), PropertyFactory.lineCap("round"))); 
					s.addLayer(new CircleLayer("collection-location", "collection-live") .withProperties(PropertyFactory.circleColor("#1268e5"), PropertyFactory.circleRadius(6F), PropertyFactory.circleStrokeColor("#ffffff"), PropertyFactory.circleStrokeWidth(2F))); 
					s.addLayer(new CircleLayer("collection-picked", "collection-points") .withProperties(PropertyFactory.circleColor("#f15b56"), PropertyFactory.circleRadius(6F), PropertyFactory.circleStrokeColor("#ffffff"), PropertyFactory.circleStrokeWidth(1.5F))); 
					s.addLayer(new CircleLayer("collection-edit-point", "collection-edit") .withProperties(PropertyFactory.circleColor("#ffffff"), PropertyFactory.circleRadius(4.5F), PropertyFactory.circleStrokeColor("#e88a28"), PropertyFactory.circleStrokeWidth(1.5F))); 
					MapUtils.applyCollectionLayers(s, o.satelliteMode); 
					// mapReady is set only after all of these sources and layers exist, and then
					// the overlays are redrawn.
					o.mapReady = true; 
					o.redrawOverlays(); 
					// BUILDING and POI each get an editor bound to this map, with the string in
					// third and callbacks wired through the BridgeCallback in first.
					if (second == MapLayerType.BUILDING) { 
					BridgeCallback bridge = (BridgeCallback) first;
					o.buildingInspector = new BuildingInspectionLayer(o.getContext(), (String) third, o.mapLibreMap, 
					new TextConsumer(o, 0), bridge.owner.onStepListener.buildingActionLabel(), 
					new TimestampConsumer(bridge)); 
					o.buildingInspector.applyTheme(o.styleRegistry);} if (second == MapLayerType.POI) { 
					o.poiSheet = new PoiEditorController(o.getContext(), (String) third, o.mapLibreMap, 
					new TextConsumer(o, 1), new DispatchConsumer(5, (BridgeCallback) first)); 
					o.poiSheet.selection = o.styleRegistry;
					o.poiSheet.renderedLabels.clear(); 
					o.poiSheet.updateSource(); 
					// A nonzero saved time opens the POI edit dialog once the editor exists. The
					// time is then reset to 0 so the dialog does not reopen.
					if (o.lastEventTime > 0L) { 
					o.poiSheet.showEditDialog(o.lastEventTime); 
					o.lastEventTime = 0L; } 
					o.statusText.setText(o.localize("长按地点可编辑或删除，单击空白处新增地点")); } 
					return; } 
					case 6: 
					{
					AlertDialog d = (AlertDialog) second;
					CollectionPageView page = (CollectionPageView) target;
					Handler handler = page.handler;
					try {
						// Login state is saved only if fetching options succeeds. Success posts
						// DispatchRunnable kind 19 with the dialog, and any exception posts
						// DeferredUiTask with the dialog, button, text view and error.
						CollectionSession.fetchOptions(page.getContext(), page.uploadServer);
						CollectionSession.saveLoginState(page.uploadServer);
						handler.post(new DispatchRunnable(page, 19, d));
					}
					catch (Exception error) {
						handler.post(new DeferredUiTask(page, d, (Button) third, (TextView) first, error, 0));
					}
					return; 
					} 
					case 7: { 
	OverviewManifest o = (OverviewManifest) target; 
	Iterator i = ((Map) third).entrySet().iterator(); 
	Consumer u = (Consumer) first; 
	// The consumer in first is cast both ways, so it has to be a CallbackConsumer.
	CallbackConsumer cb = (CallbackConsumer) u; 
	u.accept(new DispatchTask(o, i, (Style) second, cb, 1)); 
	return; } default: { 
	MapServiceClient s = (MapServiceClient) target; 
	CancelToken c = (CancelToken) second; 
	RequestWork w = (RequestWork) third; 
	Object r = null; 
	ServiceException e = null; 
	// Cancellation is checked before and after the work, so a cancel during execute discards its
	// result. Any exception becomes a ServiceException, and deliverResult is called on both paths.
	try { c.throwIfCancelled(); 
		r = w.execute(c); 
	c.throwIfCancelled(); } 
	catch (Exception x) { e = MapServiceClient.toServiceException(x); } 
	s.deliverResult(c, (ResultCallback) first, r, e); 
	} 
 }   } 
    
    /**
     * The parameter order is receiver, second, third, first, kind, which differs from the field
     * order, so callers must follow this signature.
     */
    public TaskRunnable(Object receiver, Object secondArg, Object thirdArg, Object firstArg, int kind) {
        this.kind = kind; 
        this.receiver = receiver; 
        this.secondArg = secondArg; 
        this.thirdArg = thirdArg; 
        this.firstArg = firstArg;
    }
 }
