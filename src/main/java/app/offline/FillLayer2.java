package app.offline;

import android.app.Activity;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.HandlerThread;

import app.input.CallbackDispatcher;
import app.location.LocationClient;

import java.util.Map;

/**
 * Several small holders merged into one, picked by the constructor:
 * - FillLayer2(Activity): the demo's location source for MapController.navigationSession. client
 *   is its LocationClient, whose fixes reach CallbackDispatcher 4 (callback); listener is the
 *   PoiRequest the map sets while it follows, and location the last fix.
 * - FillLayer2(0) in LocationClient: the heading sensor, with headingState (a HeadingFilter, also
 *   the lock), sensorManager, and the listener and thread that start() registers.
 * - FillLayer2(0) in OfflineMapCache.buildRequest: a request builder (url, method, tags, headers).
 */
public final class FillLayer2 {
    public final int kind;
    public Activity activity;
    public LocationClient client;
    public Object listener;
    public Object location;
    public Object callback;
    public Object headingState;
    public Object sensorManager;
    public HandlerThread sensorThread;
    public Object sensorListener;
    public Object url;
    public String method;
    public Map tags;
    public Object headers;

    public FillLayer2(int kind) { this.kind = kind; }

    public FillLayer2(Activity activity) {
        this.kind = 1;
        this.activity = activity;
        client = new LocationClient(activity);
        CallbackDispatcher dispatcher = new CallbackDispatcher(4, this);
        callback = dispatcher;
        client.setCallback(dispatcher);
    }

    /**
     * Unregisters the heading listener and ends its thread; safe to call when nothing runs.
     */
    public final void stopSensor() {
        Object current;
        synchronized (headingState) {
            current = sensorListener;
            sensorListener = null;
        }
        if (current != null && sensorManager != null) ((SensorManager) sensorManager).unregisterListener((SensorEventListener) current);
        HandlerThread thread = sensorThread;
        sensorThread = null;
        if (thread != null) thread.quitSafely();
    }
}
