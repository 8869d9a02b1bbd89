/*
 * Drives car-only delivery navigation on top of NavigationForegroundService. startDelivery checks
 * the new task against the one already running, applies the languages to the navigator, starts the
 * journey and the route, and records the accepted parameters. Later engine callbacks for events,
 * locations, route changes and stops go to journeyRecorder, which exists only when the parameters
 * asked for recording. Failures become NavigationEvent objects for the registered listeners.
 * Location comes from a LocationClient that wraps the shared tracker obtained through MarkerArt.
 */
package cn.zalleno.mapsdk.delivery;

import support.JourneyCallback;

import app.delivery.ui.NavigationEvent;

import app.storage.NavInstructions;

import app.location.LocationClient;

import app.navigation.NavigationHelper;

import app.navigation3.Navigator;

import app.maps.core.BaseSingleton;

import android.os.SystemClock;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.MarkerArt;
import cn.zalleno.mapsdk.internal.NavigationTrackRecorder;
import cn.zalleno.mapsdk.internal.NavigationTrackTask;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.function.Consumer;

public final class DeliveryNavigationService extends NavigationForegroundService {
    /**
     * Null until the first startDelivery succeeds; it is used to reject stale or conflicting
     * restarts of the same task.
     */
    public DeliveryNaviParams currentParams;
    /**
     * Insertion-ordered, so listeners get failure events in registration order; adding the same
     * consumer twice has no effect.
     */
    public final LinkedHashSet<Consumer<NavigationEvent>> listeners = new LinkedHashSet<>();
    public NavigationTrackRecorder journeyRecorder;
    public final void startDelivery(DeliveryNaviParams params, ZallenoRoute route, ZallenoLocationSample fix, String spoken) {
        if (params.vehicleType != DeliveryVehicleType.CAR) throw new IllegalArgumentException("UNSUPPORTED_VEHICLE");
        // For the same taskId a lower revision is stale, and an equal revision must also match the
        // vehicle and the exact destination. For example, current A at (30.0, 120.0) and new A at
        // (30.0, 120.1) throws TASK_REVISION_CONFLICT.
        if (currentParams != null && currentParams.taskId.equals(params.taskId) && params.revision < currentParams.revision) throw new IllegalArgumentException("STALE_TASK_REVISION");
        if (currentParams != null && currentParams.taskId.equals(params.taskId) && params.revision == currentParams.revision && !currentParams.sameTask(params)) throw new IllegalArgumentException("TASK_REVISION_CONFLICT");
        // Manifest metadata with fallbacks; both values go to startJourney and prepareRoute, and
        // the service URL also goes to the recorder.
        String service = BaseSingleton.getMetaDataString(this, "cn.zalleno.maps.SERVICE_URL", "https://map.example");
        String dataset = BaseSingleton.getMetaDataString(this, "cn.zalleno.maps.DATASET_ID", "town");
        String language = params.language;
        checkMainThread();
        // This also stores the resolved tag in the language field as a side effect.
        String resolvedLanguage = this.language = NavInstructions.resolveLanguage(language);
        Navigator navigator = this.navigator;
        if (navigator != null) {
            Navigator.assertMainThread();
            navigator.navEngine.setLanguage(resolvedLanguage);
        }
        String voiceLanguage = params.getEffectiveVoiceLanguage();
        checkMainThread();
        Navigator voiceNavigator = this.navigator;
        Navigator.assertMainThread();
        // This call runs after the first one, so the engine keeps the voice tag, which differs
        // from the display tag when address and name resolve differently.
        voiceNavigator.navEngine.setLanguage(voiceLanguage);
        ZallenoLatLng destination = params.destination.toLatLng();
        startJourney(service, dataset, route, destination, params.destinationName, fix, new JourneyCallback(5));
        prepareRoute(service, dataset, route, params.destinationName, "TIME", null, spoken);
        // Stored only after both start calls return, so an exception from them leaves the previous
        // task current.
        currentParams = params; setGuidanceEnabled(params.voiceEnabled);
        // Any earlier recorder is dropped here; with recording off, the four forwarding callbacks
        // below do nothing.
        journeyRecorder = params.recordJourney ? new NavigationTrackRecorder(this, service) : null;
    }

    @Override public final void onEventEmitted(String source, String action, int sequence, Map attributes) { if (journeyRecorder != null) journeyRecorder.reportEvent(source, action, sequence, "", null, null, attributes); }

    @Override public final void onLocationUpdate(ZallenoLocationSample fix, ZallenoRoute route) { if (journeyRecorder != null) journeyRecorder.onLocation(fix, route); }

    /**
     * Takes wall-clock and monotonic start times on the calling thread, then hands the work to the
     * recorder's I/O executor.
     */
    @Override public final void onRouteSet(ZallenoRoute route, String spoken) { if (journeyRecorder != null) { long started = System.currentTimeMillis(); long ticks = SystemClock.elapsedRealtime(); NavigationTrackRecorder.ioExecutor.execute(new NavigationTrackTask(journeyRecorder, spoken, route, started, ticks, 0)); } }

    @Override public final void onStopped(String reason) { if (journeyRecorder != null) journeyRecorder.onStop(reason); }

    @Override public final void onFailed(String stage, String reason) {
        NavigationEvent event = new NavigationEvent(stage, reason);
        // Iterates over a copy, so a listener can add or remove listeners during dispatch.
        for (Consumer<NavigationEvent> listener : new ArrayList<>(listeners)) listener.accept(event);
    }

    @Override public final LocationClient createLocationSource() { return new LocationClient(new NavigationHelper(MarkerArt.obtainLocationTracker(this))); }

    /**
     * The shared tracker's LocationClient runs the heading sensor (this service's own client, fed
     * through NavigationHelper, has none).
     */
    @Override public final double getLastAccuracy() { return ((LocationClient) MarkerArt.obtainLocationTracker(this).categories).getHeading(); }
}
