/*
 * Robolectric tests for NavigationExamplesActivity, run against the local service from Services.
 * Before each test, openReady starts the service and puts a CachedTokenProvider with a test key
 * into the shared cache under the entry the activity's lookup reads. It then opens the activity
 * and waits up to 60 s for 规划驾车 to be enabled. Each activity is opened through open, which keeps
 * its controller in screens so close can destroy the ones still alive. GPS fixes go through the
 * application's shadow LocationManager by the public static fix helpers.
 */
package cn.zalleno.examples.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import app.maps.core.BaseSingleton;
import app.maps.core.CachedTokenProvider;
import app.maps.core.HttpTokenProvider;

import java.util.List;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Services;

/** NavigationExamplesActivity: its buttons, run against the replacement map service. */
@RunWith(RobolectricTestRunner.class)
public class NavigationExamplesTest {
    private NavigationExamplesActivity activity;

    /** Stands behind the key check: the token provider createTokenProvider would give, with a test key. */
    public static void useTestKey(Context context) {
        useKey(context, "test-key");
    }

    /** Puts a provider with this key where createTokenProvider looks first (a blank key is refused). */
    public static void useKey(Context context, String testKey) {
        String base = Services.baseUrl();
        // The manifest meta-data key defaults to "", so the cache entry is keyed whatever the
        // manifest holds.
        String key = BaseSingleton.getMetaDataString(context, "cn.zalleno.maps.API_KEY", "");
        String pkg = context.getPackageName();
        // Holds the map's own lock while writing, so the put is ordered with other code that locks
        // the same object.
        synchronized (CachedTokenProvider.sharedCache) {
            // Entry key format: baseUrl, then the meta-data key, then the package name, joined
            // with "|". The new provider replaces any entry already there.
            CachedTokenProvider.sharedCache.put(base + "|" + key + "|" + pkg,
                    new CachedTokenProvider(new HttpTokenProvider(base, testKey, testKey, pkg, "", "")));
        }
    }

    public static Button button(View root, String label) {
        // Depth-first search that returns the first button whose text equals the label, or null.
        // contentEquals compares the CharSequence without building a String.
        if (root instanceof Button && label.contentEquals(((Button) root).getText())) return (Button) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = button(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void click(String label) {
        // Searches the whole decor view. A missing label throws NullPointerException.
        button(activity.getWindow().getDecorView(), label).performClick();
    }

    private String status() {
        return activity.statusView.getText().toString();
    }

    private final List<ActivityController<NavigationExamplesActivity>> screens = new ArrayList<>();

    private NavigationExamplesActivity open(Intent intent) {
        // setup runs create, start, resume and visible before the activity is returned.
        screens.add(Robolectric.buildActivity(NavigationExamplesActivity.class, intent).setup());
        return screens.get(screens.size() - 1).get();
    }

    /** The screens close as the system would close them, so that no later test finds them alive. */
    @After
    public void close() {
        for (ActivityController<NavigationExamplesActivity> screen : screens) {
            // Screens already destroyed are left alone, so each controller is destroyed once.
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        }
    }

    @Before
    public void openReady() throws Exception {
        Services.start();
        useTestKey(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationExamplesActivity.class);
        activity = open(intent);
        // The drive button becoming enabled is taken as the sign that navigation data has loaded.
        Services.await(() -> button(activity.getWindow().getDecorView(), "规划驾车").isEnabled(), 60000);
    }

    @Test
    public void readyEnablesButtons() {
        assertTrue(activity.dataReady);
        assertTrue(status(), status().startsWith("导航数据就绪 · "));
    }

    @Test
    public void planDriveDrawsRoute() throws Exception {
        click("规划驾车");
        Services.await(() -> activity.routePolyline != null, 60000);
        assertEquals("drive", activity.currentScenario);
        assertTrue(status(), status().startsWith("驾车路线已准备"));
    }

    @Test
    public void simulatedDriveReportsProgressAndArrives() throws Exception {
        click("规划驾车");
        Services.await(() -> "drive".equals(activity.currentScenario), 60000);
        click("模拟导航");
        assertTrue(activity.navigating);
        // The drive is about 290 m at 40 km/h (about 11.1 m/s), so arrival takes about 26 s, well
        // inside the 90 s wait.
        Services.await(() -> status().startsWith("模拟导航 · 剩余 "), 60000);
        // About 290 m at 40 km/h.
        Services.await(() -> status().equals("已到达目的地；停止后可继续其他示例"), 90000);
        assertFalse(activity.navigating);
    }

    @Test
    public void refusedKeyReportsErrorAndKeepsButtonsDisabled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An empty key makes the provider refuse. The finally block restores the test key, so
        // later tests find a working entry in the shared cache.
        useKey(context, "");
        try {
            NavigationExamplesActivity refused = open(new Intent(context, NavigationExamplesActivity.class));
            Services.await(() -> refused.statusView.getText().toString().startsWith("INVALID_KEY"), 30000);
            assertFalse(refused.dataReady);
            assertFalse(button(refused.getWindow().getDecorView(), "规划驾车").isEnabled());
        } finally {
            useTestKey(context);
        }
    }

    @Test
    public void destinationOffTheRoadsGetsNoRoute() throws Exception {
        // About 2.5 km north of the town's roads, as MainActivity would pass a picked point.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationExamplesActivity.class)
                .putExtra("destinationLat", 21.70).putExtra("destinationLng", 100.024);
        activity = open(intent);
        Services.await(() -> activity.dataReady, 60000);
        click("规划驾车");
        // Waits for the planning message to go away, then expects no route: an empty scenario and
        // no polyline.
        Services.await(() -> !status().equals("正在规划驾车路线…"), 60000);
        assertEquals("没有可用路线", status());
        assertEquals("", activity.currentScenario);
        assertNull(activity.routePolyline);
    }

    @Test
    public void simulationNeedsPlannedRoute() {
        click("模拟导航");
        assertEquals("调用失败：请先规划驾车路线", status());
        assertFalse(activity.navigating);
    }

    @Test
    public void voiceToggleMutes() {
        click("语音开关");
        assertEquals("语音已静音", activity.hintView.getText().toString());
        // The mute button flips the engine's enabled flag both ways.
        assertFalse(activity.navigator.navigator.navEngine.enabled);
        click("语音开关");
        assertEquals("语音已开启", activity.hintView.getText().toString());
        assertTrue(activity.navigator.navigator.navEngine.enabled);
    }

    @Test
    public void planWalkDrawsRoute() throws Exception {
        click("规划步行");
        Services.await(() -> "walk".equals(activity.currentScenario), 60000);
        assertNotNull(activity.routePolyline);
    }

    @Test
    public void stopClearsRoute() throws Exception {
        click("规划驾车");
        Services.await(() -> activity.routePolyline != null, 60000);
        click("停止并清理");
        assertNull(activity.routePolyline);
        assertEquals("导航、定位和待处理规划已停止", status());
    }

    /** A fresh 5 m GPS fix through the platform location manager. */
    public static void fix(double latitude, double longitude) {
        fix(latitude, longitude, null);
    }

    /** The same, moving at the given speed (m/s); a driving fix without one is not valid. */
    public static void fix(double latitude, double longitude, Float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Speed is set only when given, so the fix has no speed otherwise.
        if (speed != null) location.setSpeed(speed);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // A 5 m accuracy is what the status later reports as "精度 5 米".
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /** 定位源演示: consent, then live fixes reach the page through the LocationSource. */
    private void startLocationSource() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        click("定位源演示");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("LocationSource 已激活；等待真实定位。", status());
        // A fresh fix is sent on every poll until the status reports it. 21.67623, 100.02228 is
        // the origin MainActivity passes.
        Services.await(() -> {
            fix(21.67623, 100.02228);
            return status().startsWith("真实定位已更新");
        }, 20000);
    }

    @Test
    public void locationSourceShowsLiveFix() throws Exception {
        startLocationSource();
        assertEquals("真实定位已更新 · 精度 5 米；可规划路线。", status());
        assertEquals(21.67623, activity.origin.latitude, 1e-6);
    }

    @Test
    public void liveDriveStartsFromFixNearPlannedStart() throws Exception {
        startLocationSource();
        click("规划驾车");
        Services.await(() -> "drive".equals(activity.currentScenario), 60000);
        // GPS mode is set at once, but navigation begins only after a fix at the planned start is
        // delivered.
        click("驾车 GPS");
        assertTrue(activity.gpsMode);
        Services.await(() -> {
            fix(21.67623, 100.02228);
            return activity.navigator.navigator.navigating;
        }, 20000);
        assertTrue(activity.navigating);
        Services.await(() -> {
            fix(21.67623, 100.02228);
            return status().startsWith("驾车 GPS · 剩余 ");
        }, 20000);
    }

    @Test
    public void liveWalkGuidesAlongPlannedRoute() throws Exception {
        startLocationSource();
        click("规划步行");
        Services.await(() -> "walk".equals(activity.currentScenario), 60000);
        click("步行 GPS");
        assertTrue(activity.walkingNavi.active);
        Services.await(() -> {
            fix(21.67623, 100.02228);
            return status().startsWith("步行 GPS · 剩余 ");
        }, 20000);
    }

    /** Live fixes that walk 100 m south of the route and stay there get a new walking route, drawn on the map. */
    @Test
    public void liveWalkReplansOffRoute() throws Exception {
        liveWalkGuidesAlongPlannedRoute();
        Object line = activity.routePolyline;
        String before = status();
        // One-element arrays so the lambda can update them between polls.
        long[] lastFix = {activity.walkingNavi.lastFixTime};
        int[] step = {0};
        // 20 m further south after each fix the guidance takes, up to 100 m. The guidance times its
        // off-route streak (5 s) on the wall clock, so fixes keep coming until the new route.
        Services.await(() -> {
            if (activity.walkingNavi.lastFixTime != lastFix[0]) {
                lastFix[0] = activity.walkingNavi.lastFixTime;
                // step rises by one for each fix the guidance takes, capped at 5. Each step is
                // 0.00018° of latitude, about 20 m, so step 5 is 0.0009°, about 100 m south.
                step[0] = Math.min(5, step[0] + 1);
            }
            fix(21.67623 - 0.00018 * step[0], 100.02228);
            // Compared by reference: a replan puts a new polyline object in place of the old one.
            return activity.routePolyline != line;
        }, 30000);
        Services.await(() -> {
            fix(21.67623 - 0.00018 * step[0], 100.02228);
            // The status must again show walking guidance and differ from the text before the
            // replan.
            return status().startsWith("步行 GPS · 剩余 ") && !status().equals(before);
        }, 20000);
    }

    @Test
    public void backFinishes() {
        click("返回");
        // 返回 only starts finishing. The controller is destroyed later in close.
        assertTrue(activity.isFinishing());
    }
}
