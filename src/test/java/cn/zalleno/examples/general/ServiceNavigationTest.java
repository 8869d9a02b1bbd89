/*
 * Drives the service navigation page against a foreground service built by Robolectric. Setup
 * binds the page to that service and waits until it reports both ready and navigating. Helper
 * methods press buttons by their label and feed GPS fixes through the platform location manager.
 * The tests go from a fresh fix to a planned route and a started journey.
 * stoppedPageShowsOverlayCard runs that whole journey test first and so depends on its steps.
 * Other tests cover the language, voice, theme, an unbindable service and the back button.
 */
package cn.zalleno.examples.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import app.actionbar.AppLocaleStore;
import app.maps.core.BaseSingleton;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import testsupport.Services;

/** ServiceNavigationActivity: bound to the foreground service, a live fix, a plan from it, the background journey. */
@RunWith(RobolectricTestRunner.class)
public class ServiceNavigationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<NavigationForegroundService> service;
    private ActivityController<ServiceNavigationActivity> page;
    private ServiceNavigationActivity activity;

    @Before
    public void open() throws Exception {
        Services.start();
        NavigationExamplesTest.useTestKey(app);
        // The page uses the shared default client: made afresh here, with the test key's provider.
        BaseSingleton.instance = null;
        // The service the activity binds to, as Android would create it.
        service = Robolectric.buildService(NavigationForegroundService.class).create();
        // Every bind to this component is answered with the binder of the service created just
        // above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NavigationForegroundService.class),
                service.get().onBind(null));
        // The permission is granted before setup, which is when the activity starts.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        page = Robolectric.buildActivity(ServiceNavigationActivity.class, new Intent(app, ServiceNavigationActivity.class)).setup();
        activity = page.get();
        try {
            // Waits up to 60 seconds. On a timeout the page's status text is added to the failure
            // so the cause can be seen.
            Services.await(() -> activity.serviceReady && activity.navigationActive, 60000);
        } catch (AssertionError e) {
            throw new AssertionError("not ready: " + status(), e);
        }
    }

    @After
    public void close() {
        service.destroy();
    }

    private String status() {
        return activity.statusView.getText().toString();
    }

    private void click(String label) {
        NavigationExamplesTest.button(activity.getWindow().getDecorView(), label).performClick();
    }

    /** A fresh 5 m GPS fix at the town's node 23, through the platform location manager. */
    private void fix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(21.6762);
        location.setLongitude(100.0223);
        location.setAccuracy(5f);
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so by either
        // clock the fix was just taken.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    private void locate() throws Exception {
        // Opens the locate dialog and confirms it with its positive button.
        click("取得定位");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued main-thread work so the status is updated before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("正在获取真实位置…", status());
        // A new fix is sent on every poll, for up to 20 seconds, until the page records a
        // location.
        Services.await(() -> {
            fix();
            return activity.lastLocation != null;
        }, 20000);
    }

    @Test
    public void plannedJourneyRunsInForegroundService() throws Exception {
        assertTrue(activity.serviceReady);
        locate();
        click("规划线路");
        Services.await(() -> status().equals("路线已规划，可以开始后台导航"), 60000);
        assertNotNull(activity.routeLine);
        click("开始后台导航");
        assertEquals("后台导航已启动；返回或锁屏后由前台服务继续。", status());
        Intent start;
        // Takes the started-service intents in order and skips any whose action is not the start
        // action.
        do {
            start = shadowOf(app).getNextStartedService();
        } while (!"cn.zalleno.maps.START_NAVIGATION".equals(start.getAction()));
        // Hands that intent to the service as the system would, with flags 0 and start id 1. The
        // foreground notification is checked right after.
        service.withIntent(start).startCommand(0, 1);
        assertEquals(4817, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(activity.isNavigating());
    }

    /** With overlay permission, the service's floating card shows while the page is stopped, and goes when it starts again. */
    @Test
    public void stoppedPageShowsOverlayCard() throws Exception {
        // Runs the whole journey first so the service is navigating when the page stops.
        plannedJourneyRunsInForegroundService();
        ShadowSettings.setCanDrawOverlays(true);
        page.pause().stop();
        assertNotNull(service.get().liveCard.overlay.overlayView);
        page.restart();
        assertNull(service.get().liveCard.overlay.overlayView);
    }

    /** The language MainActivity hands over reaches the controller's guidance. */
    @Test
    public void pageLanguageReachesGuidance() {
        ServiceNavigationActivity english = Robolectric.buildActivity(ServiceNavigationActivity.class,
                new Intent(app, ServiceNavigationActivity.class).putExtra("language", "en")).setup().get();
        // The English extra is checked all the way from the controller's client down to its
        // navigation engine.
        assertEquals("en", english.navigationController.client.navigator.navEngine.language);
    }

    @Test
    public void planNeedsFreshFix() {
        // No locate step has run, so there is no fix, and planning is refused with a status asking
        // for one within 50 m.
        click("规划线路");
        assertEquals("请先取得精度 50 米内的新位置", status());
    }

    @Test
    public void voiceToggleMutesServiceGuidance() {
        click("语音开关");
        assertEquals("后台语音已静音", status());
        assertFalse(service.get().navigator.navEngine.enabled);
        click("语音开关");
        assertEquals("后台语音已开启", status());
    }

    @Test
    public void hostThemeAppliesNightMode() {
        // The mode is reset before and after the test, so it starts from, and leaves behind, the
        // same state in the shared static store.
        AppLocaleStore.applyNightMode(-1);
        shadowOf(Looper.getMainLooper()).idle();
        click("宿主主题");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the third item of the theme list, which the store then records as mode 2.
        shadowOf(dialog).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, AppLocaleStore.themeMode);
        AppLocaleStore.applyNightMode(-1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unbindableServiceIsReported() {
        // This is declared before a second page is built, so only that page's bind fails and it
        // reports the error in its status.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, NavigationForegroundService.class));
        ServiceNavigationActivity second = Robolectric.buildActivity(ServiceNavigationActivity.class).setup().get();
        assertEquals("SERVICE_UNAVAILABLE：Cannot bind navigation service", second.statusView.getText().toString());
        assertFalse(second.serviceReady);
    }

    @Test
    public void backFinishes() {
        click("返回");
        assertTrue(activity.isFinishing());
    }
}
