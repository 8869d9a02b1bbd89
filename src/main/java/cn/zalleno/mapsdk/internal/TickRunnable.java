/*
 * Self-rescheduling tasks for the recording service that keep reposting on mainHandler only while
 * recording is true. Once recording ends, each task stops after its next run.
 */
package cn.zalleno.mapsdk.internal;

import app.storage.NavInstructions;
import android.os.SystemClock;

public final class TickRunnable implements Runnable {
    public TickRunnable(RoadRecordingService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch(this.mode) {
            case 0:
                // keeps the wake lock alive while recording
                RoadRecordingService recorder = this.service;
                if(recorder.recording) {
                    // The 120 s timeout outlasts the 60 s repost interval, so the lock stays held
                    // between ticks and lapses by itself within two minutes after recording stops.
                    recorder.wakeLock.acquire(120000L);
                    recorder.mainHandler.postDelayed(this, 60000L);
                }
                break;
            default:
                // marks a GPS gap once no fix has been accepted for 30 seconds
                RoadRecordingService srv = this.service;
                long now = SystemClock.elapsedRealtime();
                if(srv.recording) {
                    // signalLost makes each gap report only once. For example, with the last
                    // accepted fix at 100000 ms, the tick at 130001 ms updates the status, saves
                    // the journal and notifies listeners.
                    if(now - srv.lastAcceptedElapsedMillis > 30000L && !srv.signalLost) {
                        srv.signalLost = true;
                        srv.statusText = NavInstructions.lookupTranslation(srv.languageTag, "GPS信号中断 · 第") + srv.segment + NavInstructions.lookupTranslation(srv.languageTag, "段已保留，等待定位自动续录");
                        srv.saveJournal(false);
                        srv.notifyListeners();
                    }
                    // Reposted every second even after a gap is reported, so the check continues
                    // until recording ends.
                    srv.mainHandler.postDelayed(this, 1000L);
                }
        }

    }

    public final int mode;
    public final RoadRecordingService service;
}
