/*
 * Finishes one recorded navigation track, given its id and time range, on whatever thread runs the
 * task.
 */
package cn.zalleno.mapsdk.internal;

import android.util.Log;

public final class TrackRestoreTask implements Runnable {
    public final long endTime;
    public final String trackId;
    public final long startTime;
    public final NavigationTrackRecorder tracker;

    public TrackRestoreTask(NavigationTrackRecorder tracker, String trackId, long startTime, long endTime) {
        this.tracker = tracker;
        this.trackId = trackId;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public void run() {
        String trackId = this.trackId;
        long startTime = this.startTime;
        long endTime = this.endTime;
        NavigationTrackRecorder tracker = this.tracker;
        tracker.getClass();
        // Any exception is logged as a warning with a note that the track is kept for recovery,
        // and is not rethrown, so the executor thread running the task is not ended by it.
        try {
            tracker.finishTrack(trackId, startTime, endTime);
        } catch (Exception e) {
            Log.w("NavigationTrack", "保留轨迹等待恢复", e);
        }
    }
}
