/*
 * Bridges engine callbacks to the navigator. String results are forwarded to the listener as
 * device errors. Report events pass their status word and id to handleStatus, which updates the
 * shared RecordingStateTracker and, for the utterance the navigator is tracking, records what was
 * spoken and resets its fields.
 */
package app.navigation4;

import android.os.SystemClock;

import cn.zalleno.mapsdk.internal.CueBuilder;
import cn.zalleno.mapsdk.internal.LocationFix;
import cn.zalleno.mapsdk.internal.RecordingStateTracker;
import cn.zalleno.mapsdk.internal.ReportCallback;
import cn.zalleno.mapsdk.internal.StringCallback;
import cn.zalleno.mapsdk.internal.TurnCue;

import java.util.Objects;

import java.util.HashSet;
import java.util.Map;

/** Adapts navigation engine events to the public listener. */
public final class RouteEventListener implements StringCallback, ReportCallback {
    public final WalkingNavigator navigator;

    public RouteEventListener(WalkingNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public void onResult(String msg) {
        navigator.listener.onDeviceError(msg);
    }

    /**
     * The first argument is a status word and the second an id compared against statusText. The
     * tracker is updated for every matching status word, even when the id belongs to another
     * utterance.
     */
    public void handleStatus(String speed, String progress) {
        WalkingNavigator speaker = navigator;
        speaker.getClass();
        if ("finished".equals(speed)) {
            RecordingStateTracker storage = speaker.filter;
            storage.lastTriggerTime = SystemClock.elapsedRealtime();
            // On finished, the trigger time is stamped and startDistance takes the current
            // maxSpeed value.
            storage.startDistance = storage.maxSpeed;
        }
        if ("failed".equals(speed)
                || "interrupted".equals(speed)
                || "skipped".equals(speed)) {
            RecordingStateTracker storage = speaker.filter;
            long currentMs = SystemClock.elapsedRealtime();
            // Math.max keeps any later delay already set, so repeated failures never shorten the
            // hold-off below 15 s from now.
            storage.startDelayMs = Math.max(storage.startDelayMs, currentMs + 15000L);
        }

        if (Objects.equals(progress, speaker.statusText)) {
            if ("finished".equals(speed)) {
                String text = speaker.voiceText;
                if (text != null && speaker.route != null) {
                    // Only a finished report for the tracked id gets this far: its text is queued
                    // on locationExecutor, then the cue id and distance are marked.
                    speaker.locationExecutor.execute(
                            new TaskDispatcher(speaker.route, 1, text));
                }
                TurnCue offset = speaker.lastOffset;
                if (offset != null && speaker.routeSummary != null) {
                    ((HashSet<Object>) speaker.routeSummary.tiles).add(offset.id);
                }
                Double spoken = speaker.cachedDistance;
                if (spoken != null && speaker.routeSummary != null) {
                    ((HashSet<Long>) speaker.routeSummary.cacheDir)
                            .add(Math.round(spoken * 10.0));
                }
            } else if (!"failed".equals(speed)
                    && !"interrupted".equals(speed)
                    && !"skipped".equals(speed)) {
                // Statuses other than finished, failed, interrupted and skipped leave the tracked
                // fields untouched.
                return;
            }
            speaker.resetFields();
        }
    }

    @Override
    public void onRouteSelected(CueBuilder object) {}

    @Override
    public void reportEvent(
            String gauge,
            String status,
            int gaugeCount,
            String stat,
            LocationFix metric,
            Double value,
            Map extra) {
        handleStatus(gauge, status);
    }
}
