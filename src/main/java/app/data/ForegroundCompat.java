package app.data;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * Starts a location service in the foreground with its service type, which API 29 and later take.
 * Each method carries the notification id of its service.
 */
public final class ForegroundCompat {
    private ForegroundCompat() {
    }

    /** NavigationForegroundService, notification 4817. */
    public static void startForeground(Service service, Notification notification) {
        service.startForeground(4817, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }

    /** DeliveryLocationService, notification 4821. */
    public static void startForegroundCompat(Service service, Notification notification) {
        service.startForeground(4821, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }

    /** RoadRecordingService, notification 4818. */
    public static void startLocationForeground(Service service, Notification notification) {
        service.startForeground(4818, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }
}
