/*
 * Drives the map screen's collection page end to end under Robolectric. open() must run first: it
 * starts the test services, clears any in-memory login, binds MapNavigationService, builds
 * OfflineMapActivity and waits until its NavigationFragment's map is ready. close() destroys the
 * activity after each test. Each test opens a page on one MapLayerType and works it through taps,
 * long presses and dialogs. It then checks the screen, and usually reads the collection backend
 * directly over HTTP with Basic credentials, as a second client would. The helpers find views by
 * their exact visible text, build touches by hand and idle the main looper so that posted work has
 * run before each assertion.
 */
package cn.zalleno.mapsdk.internal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.navigation2.NavigationFragment;
import cn.zalleno.examples.general.OfflineMapActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Services;

/**
 * The SDK map screen's collection side, opened from NavigationFragment as OfflineMapActivity adds
 * it, against the replacement collection backend.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionPageTest {
    /**
     * Set by open() for every test; openSignedIn and the layer tests read collectionPage and the
     * status views through it.
     */
    NavigationFragment fragment;
    ActivityController<OfflineMapActivity> controller;

    @Before
    public void open() throws Exception {
        // Started before the service binding and the activity, which both follow.
        Services.start();
        // A login kept in memory by an earlier test of this JVM would skip the login dialog.
        CollectionSession.authorizations.clear();
        // Cleared together with authorizations, so that neither in-memory map keeps part of an
        // earlier test's login.
        CollectionSession.expirations.clear();
        // Bound before setup(), because Robolectric otherwise hands the screen's bind connection
        // no binder, as bindService below explains.
        bindService(MapNavigationService.class);
        controller = Robolectric.buildActivity(OfflineMapActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OfflineMapActivity.class)).setup();
        OfflineMapActivity activity = controller.get();
        // Runs what setup() left posted on the main looper before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (NavigationFragment) ((androidx.fragment.app.I_2) activity.s.b).e.C("offline-map-example");
        // Map readiness arrives later than setup(), so the test polls for up to 5000 ms before any
        // test touches the map.
        Services.await(() -> fragment.isMapReady(), 5000);
    }

    /** Closes the screen as the system would, so that no later test finds it still alive. */
    @After
    public void close() {
        // Walks the lifecycle in the order the system would, ending in destroy.
        controller.pause().stop().destroy();
    }

    @Test
    public void loginDialogSignsInAndKeepsTheLoginEncrypted() throws Exception {
        // Returns only once the page has loaded its category values, which needs a successful
        // sign-in.
        CollectionPageView page = openSignedIn(MapLayerType.POI, "ana", "pw 1");
        // A null dialog shows that the page dropped the login dialog after signing in.
        assertNull(page.loginDialog);
        assertTrue(page.categoryValues.contains("餐饮"));
        // The login is stored in the "collection-login-v1" preferences, keyed by the backend's
        // base URL; the "" default makes a missing entry fail the next assertion.
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("collection-login-v1", 0)
                .getString(Services.baseUrl(), "");
        assertFalse(stored.isEmpty());
        // The stored value must not contain the plain Basic token of the same credentials, the
        // Base64 of "ana:pw 1".
        assertFalse(stored.contains(Base64.getEncoder().encodeToString("ana:pw 1".getBytes(StandardCharsets.UTF_8))));
        // As after a restart: only the encrypted copy is left, and it still signs in.
        CollectionSession.authorizations.clear();
        CollectionSession.expirations.clear();
        // With both maps empty, hasAuth can only succeed by restoring the login from the stored
        // preference.
        assertTrue(CollectionSession.hasAuth(Services.baseUrl()));
    }

    @Test
    public void poiPickedOnTheMapIsSavedToTheBackend() throws Exception {
        CollectionPageView page = openSignedIn(MapLayerType.POI, "ana", "pw 1");
        // Read before saving, because a successful save closes the page, and the backend record is
        // looked up by this id under /mine/.
        String requestId = page.requestId;
        pickEmptySpot(page);
        // "确认" confirms the spot that was just picked on the map.
        click(page, "确认");
        // Nothing is saving: the name's language buttons take taps.
        assertTrue(page.nameField.languageButtons[1].isEnabled());
        save(page, "晨光面包店", "餐饮");
        // The save finishes off the main thread. The test counts it as done when the fragment
        // clears its collectionPage reference, waiting up to 8 s.
        Services.await(() -> fragment.collectionPage == null, 8000);
        assertEquals("采集已保存", fragment.statusText.getText().toString());
        // Read back as the same account that saved it, through the backend's per-account path.
        JSONObject record = get("/mine/" + requestId, "ana", "pw 1");
        assertEquals("poi", record.getString("kind"));
        assertEquals("晨光面包店", record.getString("name"));
        assertEquals("餐饮", record.getString("category"));
    }

    @Test
    public void longPressOnAPlaceRenamesItInTheEditDialog() throws Exception {
        CollectionPageView page = openSignedIn(MapLayerType.POI, "ana", "pw 1");
        // Waits up to 8 s for the place sheet to load any place, then takes whichever id the map's
        // key iteration yields first.
        long id = firstEditablePlace(page);
        AlertDialog edit = longPressPlace(page, id);
        // The field is found by its current backend name, so it must be looked up before the name
        // changes.
        nameInput(edit, id).setText("新名字");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog closing is taken as the sign that the rename was saved.
        Services.await(() -> !edit.isShowing(), 8000);
        assertEquals("新名字", get("/pois/" + id, "ana", "pw 1").getString("name"));
    }

    @Test
    public void aPlaceChangedMeanwhileIsNotOverwritten() throws Exception {
        CollectionPageView page = openSignedIn(MapLayerType.POI, "ana", "pw 1");
        long id = firstEditablePlace(page);
        AlertDialog edit = longPressPlace(page, id);
        // Looked up now, because nameInput searches for the name the backend holds, and the next
        // call changes that name.
        EditText name = nameInput(edit, id);
        // Another maintainer saves first.
        post("/pois/" + id, new JSONObject().put("updatedAt", get("/pois/" + id, "bo", "pw").getString("updatedAt"))
                .put("name", "别人改的"), "bo", "pw");
        name.setText("我的改动");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // On a conflict the dialog stays open, and its positive button's text changes to "重新核对".
        Services.await(() -> "重新核对".contentEquals(edit.getButton(DialogInterface.BUTTON_POSITIVE).getText()), 8000);
        assertTrue(edit.isShowing());
        // The backend still holds the other maintainer's name, so the stale edit was refused.
        assertEquals("别人改的", get("/pois/" + id, "ana", "pw 1").getString("name"));
    }

    /**
     * Fails by timeout if no editable place loads within 8 s.
     */
    static long firstEditablePlace(CollectionPageView page) throws Exception {
        Services.await(() -> !page.poiSheet.pois.isEmpty(), 8000);
        return page.poiSheet.pois.keySet().iterator().next();
    }

    /** Long-presses the place's dot on the page's map; the edit dialog opens and loads it. */
    static AlertDialog longPressPlace(CollectionPageView page, long id) throws Exception {
        // The cast holds only while place features are point geometries.
        org.maplibre.geojson.Point at = (org.maplibre.geojson.Point) page.poiSheet.pois.get(id).geometry();
        // Projection turns the place's coordinates into pixels of the page's map view, which
        // press() then targets.
        android.graphics.PointF screen = page.mapLibreMap.getProjection().toScreenLocation(new LatLng(at.latitude(), at.longitude()));
        // A 1000 ms hold, far longer than tapAt's 50 ms, so the map takes it as a long press.
        press(page.mapView, screen.x, screen.y, 1000);
        AlertDialog edit = (AlertDialog) page.poiSheet.dialog;
        assertEquals("编辑地点 #" + id, shadowOf(edit).getTitle().toString());
        // The positive button turns enabled only after the dialog has loaded the place.
        Services.await(() -> edit.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled(), 8000);
        return edit;
    }

    /** The dialog's name field, found by the name the backend holds. */
    static EditText nameInput(AlertDialog edit, long id) throws Exception {
        // find matches the whole text exactly and returns null when no visible field shows that
        // name.
        return (EditText) find(edit.getWindow().getDecorView(), get("/pois/" + id, "ana", "pw 1").getString("name"));
    }

    @Test
    public void longPressOnABuildingSavesTheInspection() throws Exception {
        CollectionPageView page = openSignedIn(MapLayerType.BUILDING, "ana", "pw 1");
        // The inspector and its features appear asynchronously, so the test waits for both to
        // exist.
        Services.await(() -> page.buildingInspector != null && !page.buildingInspector.features.isEmpty(), 8000);
        BuildingInspectionLayer layer = page.buildingInspector;
        long id = layer.features.keySet().iterator().next();
        // Index 0 is the polygon's outer ring.
        List<org.maplibre.geojson.Point> ring = ((org.maplibre.geojson.Polygon) layer.features.get(id).geometry()).coordinates().get(0);
        double lat = 0, lng = 0;
        // A GeoJSON ring repeats its first point at the end. Skipping index 0 therefore counts
        // each vertex once: a square ring of 5 points averages its 4 corners to the centre.
        for (org.maplibre.geojson.Point p : ring.subList(1, ring.size())) { lat += p.latitude(); lng += p.longitude(); }
        // Divides by the vertex count, ring.size() - 1, to get the vertices' mean point, where the
        // long press lands.
        android.graphics.PointF screen = page.mapLibreMap.getProjection().toScreenLocation(new LatLng(lat / (ring.size() - 1), lng / (ring.size() - 1)));
        press(page.mapView, screen.x, screen.y, 1000);
        AlertDialog dialog = layer.dialog;
        assertEquals("现场核实建筑 #" + id, shadowOf(dialog).getTitle().toString());
        // Both the button text and its enabled state are awaited, since the dialog loads the
        // building before the save can be pressed.
        Services.await(() -> "保存核实结果".contentEquals(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText())
                && dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled(), 8000);
        List<EditText> inputs = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), EditText.class, inputs);
        // The note is taken to be the last EditText in the dialog's view tree order.
        inputs.get(inputs.size() - 1).setText("门牌已核对");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Services.await(() -> !dialog.isShowing(), 8000);
        // The inspection endpoint wraps the saved result in an "inspection" object.
        JSONObject inspection = get("/buildings/" + id + "/inspection", "ana", "pw 1").getJSONObject("inspection");
        assertEquals("VERIFIED", inspection.getString("state"));
        assertEquals("门牌已核对", inspection.getString("note"));
    }

    @Test
    public void myTabListsTheAccountsRecords() throws Exception {
        // An empty path posts to /api/collections itself. The nanoTime-based requestId gives each
        // posted record its own id.
        post("", new JSONObject().put("requestId", "r-" + System.nanoTime()).put("kind", "building").put("name", "南门仓库"), "bo", "pw");
        CollectionPageView page = openSignedIn(MapLayerType.POI, "bo", "pw");
        click(page, "我的");
        Services.await(() -> page.overlayPage != null && !page.overlayPage.loading, 8000);
        assertNotNull(find(page.overlayPage, "南门仓库"));
        // The count covers only bo's records, so it is exactly the one posted above.
        assertEquals("共 1 条", page.overlayPage.statusText.getText().toString());
    }

    @Test
    public void kindChipAsksTheBackendForThatKindOnly() throws Exception {
        // Within these tests only this test uses account cy, so cy's list holds exactly these two
        // records.
        post("", new JSONObject().put("requestId", "r-" + System.nanoTime()).put("kind", "building").put("name", "东门仓库"), "cy", "pw");
        post("", new JSONObject().put("requestId", "r-" + System.nanoTime()).put("kind", "road").put("name", "东门小路"), "cy", "pw");
        CollectionPageView page = openSignedIn(MapLayerType.POI, "cy", "pw");
        click(page, "我的");
        CollectionPageView2 mine = page.overlayPage;
        Services.await(() -> !mine.loading, 8000);
        assertEquals("共 2 条", mine.statusText.getText().toString());
        // The "建筑" chip reloads the list for one kind, and the test waits for that reload.
        click(mine, "建筑");
        Services.await(() -> !mine.loading, 8000);
        // Searched only within the list, so other views on the page cannot match.
        assertNotNull(find(mine.listContainer, "东门仓库"));
        assertNull(find(mine.listContainer, "东门小路"));
        assertEquals("共 1 条", mine.statusText.getText().toString());
    }

    @Test
    public void recordedRoadsListsTheRoadsSavedOnThisPhone() throws Exception {
        // A route written straight into the local store with a 30-second gap, which the list label
        // shows as "此前缺失 30 秒".
        new LocalRecordStore(RuntimeEnvironment.getApplication(), 0).saveRoute(new JSONObject()
                .put("requestId", java.util.UUID.randomUUID().toString()).put("name", "茶园小路").put("recordingGapSeconds", 30));
        // The ROAD layer needs RoadRecordingService bound, in the same way as the navigation
        // service in open().
        bindService(RoadRecordingService.class);
        fragment.initMapOverlay(MapLayerType.ROAD);
        CollectionPageView page = fragment.collectionPage;
        shadowOf(Looper.getMainLooper()).idle();
        click(page, "已录线路");
        // The list dialog counts as open once the newest dialog is no longer the login dialog.
        Services.await(() -> ShadowDialog.getLatestDialog() != page.loginDialog, 8000);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("已录线路 · 保存在此手机", shadowOf(list).getTitle().toString());
        // Exactly one item: the route saved above, labelled as kept only on this phone.
        assertArrayEquals(new CharSequence[]{"茶园小路 · 仅保存在手机（此前缺失 30 秒）"}, shadowOf(list).getItems());
    }

    @Test
    public void plannedPointsBecomeTheScreensRoute() throws Exception {
        fragment.initMapOverlay(MapLayerType.PLAN);
        CollectionPageView page = fragment.collectionPage;
        shadowOf(Looper.getMainLooper()).idle();
        // A fixed camera at zoom 16, so that the two taps below land on fixed coordinates.
        page.mapLibreMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(21.70, 100.05), 16));
        shadowOf(Looper.getMainLooper()).idle();
        // Two taps at one third and two thirds of the map's height, at the same x, each add one
        // outline point.
        tapAt(page, page.mapView.getHeight() / 3f);
        tapAt(page, page.mapView.getHeight() * 2 / 3f);
        assertEquals(2, page.outlinePoints.size());
        click(page, "生成路线");
        // "生成路线" asks for confirmation before the route is built.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确认规划线路", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The page closes and the map screen holds the hand-planned route, ready to navigate.
        assertNull(fragment.collectionPage);
        assertEquals(2, fragment.currentRoute.getGeometry().size());
        assertEquals("手动规划线路\n153 米 · 约 1 分钟", fragment.instructionText2.getText().toString());
        assertEquals(View.VISIBLE, fragment.destinationPanel.getVisibility());
    }

    @Test
    public void withoutLoginThePlacesLayerAsksForAMaintainer() throws Exception {
        fragment.initMapOverlay(MapLayerType.POI);
        CollectionPageView page = fragment.collectionPage;
        shadowOf(Looper.getMainLooper()).idle();
        // "暂不登录" dismisses the login without credentials, leaving the page to load anonymously.
        click(page.loginDialog.getWindow().getDecorView(), "暂不登录");
        // The editable places need a signed-in account: the backend answers 401.
        Services.await(() -> "请登录已获批维护权限的账号后编辑地点".contentEquals(page.statusText.getText()), 8000);
        // Declining stores no login for this backend.
        assertFalse(CollectionSession.hasAuth(Services.baseUrl()));
    }

    @Test
    public void photoPickedForAPlaceJoinsItsPhotos() throws Exception {
        CollectionPageView page = openSignedIn(MapLayerType.POI, "ana", "pw 1");
        pickEmptySpot(page);
        click(page, "确认");
        click(page, "添加照片");
        // The system picker returns one image.
        Intent picker = shadowOf(fragment.requireActivity()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // A 40 x 30 solid-colour bitmap, compressed to JPEG and served through the registered
        // content URI, stands for the picked image.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri uri = Uri.parse("content://media/external/images/1");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg.toByteArray()));
        // Delivers the picker's result with the URI, as the system would after a pick.
        shadowOf(fragment.requireActivity()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // The page copies the image in the background; loading turns false when that copy ends.
        Services.await(() -> !page.photoView.loading, 8000);
        // The draft copy is kept with the page, and the counter shows it.
        assertEquals(1, page.photoView.photoPaths.size());
        // The counter shows photos held against a limit of 9.
        assertNotNull(find(page.photoView, "1 / 9"));
    }

    /** Names the confirmed spot, picks the category in the picker and confirms the save. */
    static void save(CollectionPageView page, String name, String category) {
        page.nameInput.setText(name);
        // The first tap, with no category chosen yet, opens the category picker instead of saving.
        click(page, "保存地点");
        // No category yet: the picker opens.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), category);
        // With a category now set, the second tap goes on to the confirmation dialog.
        click(page, "保存地点");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确认录入地点", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the save's posted work; callers still wait for the page to close.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A short tap in the middle of the map's width at height y. */
    static void tapAt(CollectionPageView page, float y) {
        // A 50 ms hold, short enough to be read as a tap rather than the 1000 ms long press.
        press(page.mapView, page.mapView.getWidth() / 2f, y, 50);
        // Advances the looper 500 ms, so tap handling that is delayed has run before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Opens the collection page on layer and signs in through the login dialog it shows. */
    CollectionPageView openSignedIn(MapLayerType layer, String account, String password) throws Exception {
        // initMapOverlay creates fragment.collectionPage, which on these layers shows the login
        // dialog.
        fragment.initMapOverlay(layer);
        CollectionPageView page = fragment.collectionPage;
        shadowOf(Looper.getMainLooper()).idle();
        View form = page.loginDialog.getWindow().getDecorView();
        List<EditText> inputs = new ArrayList<>();
        collect(form, EditText.class, inputs);
        // In tree order, the first input takes the account and the second the password.
        inputs.get(0).setText(account);
        inputs.get(1).setText(password);
        click(form, "登录");
        // The categories load only after the sign-in has succeeded, so their arrival marks a
        // completed login.
        Services.await(() -> !page.categoryValues.isEmpty(), 8000);
        return page;
    }

    /** Moves the camera off the town, where no place is near, and taps the map there. */
    static void pickEmptySpot(CollectionPageView page) throws Exception {
        page.mapLibreMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(21.70, 100.05)));
        shadowOf(Looper.getMainLooper()).idle();
        tapAt(page, page.mapView.getHeight() / 2f);
        // A tap on an empty spot must set the picked position.
        assertNotNull(page.pickedLatLng);
    }

    /** A finger held down for holdMillis at x, y. */
    static void press(View view, float x, float y, long holdMillis) {
        // Both events share this down time; only the up event's time moves forward by the hold.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // idleFor advances the looper clock, so a long-press timeout inside the hold can fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GET on the collection backend with Basic credentials, as another client would. */
    static JSONObject get(String path, String account, String password) throws Exception {
        // The path is appended to the backend's /api/collections endpoint; "" targets the endpoint
        // itself.
        HttpURLConnection c = (HttpURLConnection) new URL(Services.baseUrl() + "/api/collections" + path).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (account + ":" + password).getBytes(StandardCharsets.UTF_8)));
        // Any status but 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A POST on the collection backend with Basic credentials, as another client would. */
    static void post(String path, JSONObject body, String account, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Services.baseUrl() + "/api/collections" + path).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (account + ":" + password).getBytes(StandardCharsets.UTF_8)));
        // With output enabled, HttpURLConnection sends the request as a POST.
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }

    /** Robolectric hands a bound connection no binder of its own: give it the service's. */
    static void bindService(Class<? extends Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        // setupService creates the service and runs its onCreate, so onBind gets a live instance.
        Service service = Robolectric.setupService(type);
        Intent intent = new Intent(app, type);
        // Later binds with an intent matching this one receive this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
    }

    /** Clicks the visible view showing text, failing when there is none. */
    static void click(View root, String text) {
        View v = find(root, text);
        assertNotNull("no view " + text, v);
        // A label inside a tab or tile: the click lands on the view that listens.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View parent) v = parent;
        // performClick returns true only when a listener ran.
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first, in child order: it skips subtrees that are not visible, needs an exact text
     * match and returns the first hit, or null.
     */
    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView tv && text.contentEquals(tv.getText())) return v;
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) {
            View f = find(g.getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Unlike find, it keeps invisible views and adds every match in pre-order, which
     * openSignedIn's input order relies on.
     */
    static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), type, out);
    }
}
