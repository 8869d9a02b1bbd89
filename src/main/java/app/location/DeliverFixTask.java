/*
 * Carries one location fix, with timing captured when ResultRelay.deliverFix queued it, and runs
 * it later from the client's handler. On run it measures how long the task sat in the main queue.
 * While the listener's foreground service is navigating, it records that delay and the fix's
 * source age as a diagnostic event. It logs a warning for slow delivery and then always passes the
 * fix to LocationClient.handleSample with the session token and request it was queued with.
 */
package app.location;

import android.os.SystemClock;
import android.util.Log;

import app.navigation4.DiagnosticLogger;
import app.navigation4.NavigationEventListener;

import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import org.json.JSONException;

public final class DeliverFixTask implements Runnable {

    public final LocationFix fix;

    public final LocationClient owner;

    /**
     * SystemClock.elapsedRealtime() reading at enqueue time, so run() can measure queue delay on
     * the same monotonic clock.
     */
    public final long receivedAt;

    public final LocationRequest request;

    /**
     * Wall-clock age of the fix in ms when it was queued, clamped to zero or more, or -1 when the
     * fix was null or an error fix.
     */
    public final long sourceAge;

    /**
     * Session generation the fix belongs to; handleSample receives it unchanged.
     */
    public final long token;

    public DeliverFixTask(LocationClient client, long receivedAt, long sourceAge, LocationFix fix, long token, LocationRequest locationRequest) {
        this.owner = client;
        this.receivedAt = receivedAt;
        this.sourceAge = sourceAge;
        this.fix = fix;
        this.token = token;
        this.request = locationRequest;
    }

    @Override
    public final void run() {
        LocationClient client = this.owner;
        long now = SystemClock.elapsedRealtime();
        long receivedAt = this.receivedAt;
        // Queue delay, for example enqueued at 10_000 and run at 10_650 gives 650 ms.
        long mainQueue = now - receivedAt;
        long source = Defaults.IDLE;
        long sourceAge = this.sourceAge;
        LocationFix fx = this.fix;
        NavigationEventListener listener = client.sampleListener;
        if (listener != null) {
            NavigationForegroundService service = listener.service;
            if (service.navigating) {
                DiagnosticLogger logger = service.notifier;
                try {
                    // A null fix is logged with fixTime 0; a JSONException is swallowed so
                    // diagnostics can never stop the fix from being delivered below.
                    logger.enqueue(DiagnosticLogger.createEvent("delivery_timing")
                            .put("fixTime", fx == null ? 0L : fx.timeMs)
                            .put("sourceAgeMs", sourceAge)
                            .put("mainQueueMs", mainQueue));
                } catch (JSONException ignored) {
                }
            }
        }
        // Warn about slow main-queue delivery at most once every 5 s
        if (mainQueue >= 500 && receivedAt - client.lastTick >= 5000) {
            // lastTick is advanced only when a warning is actually written, which is what spaces
            // warnings at least 5 s apart.
            client.lastTick = receivedAt;
            Log.w("ExampleLocation", "Main queue delay=" + mainQueue + "ms, source age=" + sourceAge + "ms");
        }
        // Runs whether or not diagnostics or the warning fired.
        client.handleSample(this.token, fx, this.request);
    }
}
