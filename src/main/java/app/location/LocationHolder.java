/*
 * Runs one platform request at a time. start stops the previous request, builds a fresh listener,
 * and then either delivers an error through it or starts the listener's thread and registers each
 * chosen provider on that thread's looper. stop detaches the listener and posts its teardown to
 * that same thread.
 */
package app.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;

import app.compat2.CompatUtil;
import app.offline2.DispatchRunnable;

import java.util.List;

/**
 * The platform location source: LocationManager updates from the providers the request allows,
 * received on a "GeoTrack-platform" thread and handed to the relay as fixes. Errors go the same
 * way: 1 no location permission, 2 every provider off, 4 the platform failed.
 */
public final class LocationHolder implements LocationSource {
    public final Context context;
    public final LocationManager locationManager;
    /** The listener of the running request; a replaced listener delivers nothing. */
    public PlatformLocationListener activeListener;

    public LocationHolder(Context context) {
        // The application context, so the holder does not keep the caller's activity alive.
        this.context = context.getApplicationContext();
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The platform location as a fix; throws IllegalArgumentException when it is not one. */
    public static LocationFix toFix(Location location) {
        if (location == null) throw new IllegalArgumentException("Null location");
        // Accuracy is required, while speed and bearing become null and their accuracies NaN when
        // the location lacks them.
        if (!location.hasAccuracy()) throw new IllegalArgumentException("Location without accuracy");
        LocationFix fix = new LocationFix(location.getLatitude(), location.getLongitude(), location.getAccuracy(),
                location.hasSpeed() ? location.getSpeed() : null, location.hasBearing() ? location.getBearing() : null,
                location.getTime(),
                location.hasBearingAccuracy() ? location.getBearingAccuracyDegrees() : Float.NaN,
                location.hasSpeedAccuracy() ? location.getSpeedAccuracyMetersPerSecond() : Float.NaN);
        fix.provider = location.getProvider();
        // isMock exists from API 31, and older releases use isFromMockProvider.
        fix.mock = Build.VERSION.SDK_INT >= 31 ? location.isMock() : location.isFromMockProvider();
        return fix;
    }

    @Override
    public void start(LocationRequest request, ResultRelay relay) {
        stop();
        PlatformLocationListener listener = new PlatformLocationListener(this, request, relay);
        // Stored before any check, because the errors below are delivered through this listener
        // and only the active listener delivers.
        activeListener = listener;
        // Either fine or coarse permission is enough, and error 1 is raised only when both are
        // denied.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            listener.deliver(LocationFix.error(1, "Location permission denied"));
            return;
        }
        if (locationManager == null) {
            listener.deliver(LocationFix.error(4, "Location service unavailable"));
            return;
        }
        // Only providers this device reports are kept, in the order buildProviderList gives.
        List<String> known = locationManager.getAllProviders();
        List<?> providers = CompatUtil.buildProviderList(request,
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER),
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        for (Object provider : providers) {
            if (known.contains(provider)) listener.providers.add((String) provider);
        }
        // With no usable provider the request ends here, before any thread starts, so the handler
        // stays null.
        if (!listener.hasEnabledProvider()) {
            listener.deliver(LocationFix.error(2, "Location providers disabled"));
            return;
        }
        // The thread is started before its looper is read, and the handler is what stop posts
        // teardown to.
        listener.thread.start();
        listener.handler = new Handler(listener.thread.getLooper());
        try {
            for (String provider : listener.providers) {
                // A minimum distance of 0 means updates are paced only by request.interval, and
                // callbacks run on the listener thread.
                locationManager.requestLocationUpdates(provider, request.interval, 0.0F, listener, listener.thread.getLooper());
            }
        } catch (SecurityException exception) {
            // A permission revoked after the check surfaces here as error 1, and other platform
            // failures become error 4.
            listener.deliver(LocationFix.error(1, "Location permission denied"));
        } catch (RuntimeException exception) {
            listener.deliver(LocationFix.error(4, "Location source failed"));
        }
    }

    /** Removes the updates on the listener's thread, which then ends. */
    @Override
    public void stop() {
        PlatformLocationListener listener = activeListener;
        // Cleared first so the old listener is no longer active. A null handler means start ended
        // before registering any provider, so nothing is posted.
        activeListener = null;
        if (listener != null && listener.handler != null) {
            listener.handler.post(new DispatchRunnable(this, 10, listener));
        }
    }
}
