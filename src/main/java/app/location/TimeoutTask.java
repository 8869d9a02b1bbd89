/*
 * Runs a scheduled check for one location session, kind selecting the action. Kind 0 marks
 * fallbackPending and re-delivers the client's best fix so far. Any other kind ends the wait with
 * an error fix: code 7 if an accuracy target was pending, otherwise code 3. If the session is
 * still live and the request does not retain its fix, it may restart the platform source. The
 * restart uses a backoff kept in the client's RouteMatcher: it bumps the session id and
 * generation, drops queued fixes, schedules a new timeout, and starts a fresh ResultRelay. Tasks
 * from a superseded or inactive session do nothing.
 */
package app.location;

import android.os.SystemClock;

public final class TimeoutTask implements Runnable {

    public final int kind;

    public final LocationClient owner;

    public final LocationRequest request;

    /**
     * Session id at scheduling; the task acts only while the client's sessionId still equals it.
     */
    public final long token;

    public TimeoutTask(LocationClient client, long token, LocationRequest locationRequest, int kind) {
        this.kind = kind;
        this.owner = client;
        this.token = token;
        this.request = locationRequest;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                LocationClient client = this.owner;
                if (!client.destroyed && client.active && this.token == client.sessionId) {
                    client.fallbackPending = true;
                    LocationFix bestFix = client.bestFix;
                    if (bestFix != null) {
                        client.deliverFix(this.token, bestFix, this.request);
                    }
                }
                break;
            default:
                LocationClient timedOutClient = this.owner;
                long token = this.token;
                LocationRequest locationRequest = this.request;
                if (!timedOutClient.destroyed && timedOutClient.active && token == timedOutClient.sessionId) {
                    // The flag is cleared before reporting, and it picks code 7 over code 3.
                    boolean accuracyMissed = timedOutClient.awaitingAccuracy;
                    timedOutClient.awaitingAccuracy = false;
                    timedOutClient.handleSample(token, LocationFix.error(accuracyMissed ? 7 : 3, accuracyMissed ? "No location met the requested accuracy" : "Location timed out"), locationRequest);
                    // Re-checked because handleSample ran in between; no restart unless the same
                    // session is still active.
                    if (!timedOutClient.destroyed && timedOutClient.active && token == timedOutClient.sessionId && !locationRequest.retainFix) {
                        RouteMatcher timing = timedOutClient.timing;
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        // Restart backoff doubles per attempt, capped at two minutes
                        long min = Math.min(120000, Math.max(locationRequest.timeout, timing.enabled ? 30000 : 45000) * (1 << Math.min(timing.matchCount, 2)));
                        // The wait runs from the later of the last restart and matchStartMillis,
                        // both on the elapsedRealtime clock here.
                        if (elapsedRealtime - Math.max(timing.lastSampleMillis, timing.matchStartMillis) >= min) {
                            timing.lastSampleMillis = elapsedRealtime;
                            timing.matchCount++;
                            timedOutClient.platform.stop();
                            // A new session id makes older TimeoutTasks and relays stale.
                            long nextSession = timedOutClient.sessionId + 1;
                            timedOutClient.sessionId = nextSession;
                            synchronized (timedOutClient.lock) {
                                // Updated under lock so ResultRelay.deliverFix's generation check
                                // and the queue stay consistent.
                                timedOutClient.generation = nextSession;
                                timedOutClient.pendingQueue.clear();
                            }
                            timedOutClient.scheduleTimeout(nextSession, locationRequest);
                            try {
                                timedOutClient.platform.start(locationRequest, new ResultRelay(timedOutClient, nextSession, locationRequest, 0));
                            } catch (RuntimeException e) {
                                // A failed start is reported as error 4 under the new session
                                // rather than thrown to the handler.
                                timedOutClient.handleSample(nextSession, LocationFix.error(4, "Location source failed"), locationRequest);
                            }
                        }
                    }
                    break;
                }
        }
    }
}
