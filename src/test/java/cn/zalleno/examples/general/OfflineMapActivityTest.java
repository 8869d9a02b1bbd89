/*
 * Starts the test services, puts an API key into the app's manifest metadata, has Robolectric
 * answer binds to the navigation service with a real binder, then opens the offline map screen and
 * waits for its toast.
 */
package cn.zalleno.examples.general;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import cn.zalleno.mapsdk.internal.MapNavigationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.Services;

/** The offline map screen: the SDK map screen opens in it and the host tells the user so. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapActivityTest {
    @Test
    public void showsToastOnceTheMapIsShown() throws Exception {
        Services.start();
        Context app = RuntimeEnvironment.getApplication();
        // The key is written into the package's metadata before the activity is built, so it is
        // already there when the screen starts.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("cn.zalleno.maps.API_KEY", "test-key");
        // Android creates the bound navigation service; Robolectric is told which binder it hands over.
        Intent bind = new Intent(app, MapNavigationService.class);
        MapNavigationService service = Robolectric.buildService(MapNavigationService.class, bind).create().get();
        // Binding with this same intent returns the binder of the service created above instead of
        // failing.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MapNavigationService.class), service.onBind(bind));
        org.robolectric.android.controller.ActivityController<OfflineMapActivity> screen =
                Robolectric.buildActivity(OfflineMapActivity.class, new Intent(app, OfflineMapActivity.class)).setup();
        OfflineMapActivity activity = screen.get();
        // Polls for up to 30 seconds, because the toast only appears once the map has been shown.
        Services.await(() -> ShadowToast.getLatestToast() != null, 30000);
        assertEquals(activity.getString(2131492907), ShadowToast.getTextOfLatestToast());
        // Takes the screen through the rest of its lifecycle in the usual order.
        screen.pause().stop().destroy();
    }
}
