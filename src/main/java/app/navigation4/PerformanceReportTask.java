/*
 * Two periodic jobs on the main handler. Kind 0 runs every 5 s: it emits a runtime report with
 * main-thread delay, thread CPU, process CPU and the fix counters since the last report. It then
 * resets those counters and baselines, may start a background online route check, and applies any
 * pending route result. Other kinds renew the wake lock. Both stop rescheduling once navigating is
 * false.
 */
package app.navigation4;

import android.os.Debug;
import android.os.SystemClock;

import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class PerformanceReportTask implements Runnable {
    public PerformanceReportTask(NavigationForegroundService nav, int kind) {
        this.service = nav; this.kind = kind;
    }
    @Override
    public final void run() {
        switch (this.kind) {
            case 0 -> { // 运行状态上报，并按条件在后台核对在线路线
                if (this.service.navigating) {
                    long nowUptime = SystemClock.uptimeMillis();
                    // CPU time of the thread running this task, converted from nanoseconds to ms.
                    long nowCpu = Debug.threadCpuTimeNanos() / 1_000_000L;
                    long nowProcess = android.os.Process.getElapsedCpuTime();
                    DiagnosticLogger notifier = this.service.notifier;
                    // Lateness beyond the 5 s period, floored at 0: a run 5300 ms after the
                    // previous baseline gives 300.
                    long mainDelay = Math.max(0, nowUptime - this.service.startUptime - 5_000L);
                    long mainCpu = Math.max(0, nowCpu - this.service.startCpuTime);
                    long processCpu = Math.max(0, nowProcess - this.service.startProcessCpuTime);
                    long interval = nowUptime - this.service.startUptime;
                    // -1 means no start sample exists yet.
                    long fixAge = this.service.startSample == null ? -1 : Math.max(0, System.currentTimeMillis() - this.service.startSample.getRecordedAtMillis());
                    try {
                        JSONObject report = DiagnosticLogger.createEvent("runtime").put("mainDelayMs", mainDelay).put("mainCpuMs", mainCpu)
                                .put("processCpuMs", processCpu).put("intervalMs", interval).put("fixAgeMs", fixAge)
                                .put("received", notifier.received).put("accepted", notifier.accepted);
                        HashMap<String, Integer> rejections = notifier.rejections;
                        notifier.enqueue(report.put("rejections", new JSONObject(rejections)));
                        // Counters reset only after the report is enqueued; if building it throws,
                        // they keep accumulating into the next report.
                        notifier.accepted = 0;
                        notifier.received = 0;
                        rejections.clear();
                    } catch (JSONException ignored) {
                    }
                    // Baselines advance on every run, so each report covers one interval.
                    this.service.startUptime = nowUptime; this.service.startCpuTime = nowCpu; this.service.startProcessCpuTime = nowProcess;
                    long nowElapsed = SystemClock.elapsedRealtime();
                    if (this.service.navigating && !this.service.pendingStart && this.service.routeMonitor != null) {
                        CheckState state = this.service.checkState;
                        // A background check needs a forced CHECKING state with nothing pending.
                        // lastCheckedAt must be set and at least 8 s old, 30 s must have passed
                        // since the last attempt, a start sample must exist and the navigator must
                        // allow switching routes.
                        if (state.forced && !state.pending && state.state == ConnectionState.CHECKING && state.lastCheckedAt >= 0 && nowElapsed - state.lastCheckedAt >= 8_000L && nowElapsed - state.retryAfter >= 30_000L && this.service.startSample != null && this.service.navigator.canSwitchRoute()) {
                            // Epoch and revision are captured at submission; onRouteChanged bumps
                            // revision.
                            long epoch = this.service.journeyEpoch; long revision = this.service.checkState.revision;
                            // pending and retryAfter are set before submitting, so the next 5 s
                            // tick cannot start a second check.
                            ZallenoRoute allowed = this.service.activeRoute; CheckState checkState = this.service.checkState; checkState.pending = true; checkState.retryAfter = nowElapsed;
                            ZallenoLocationSample sample = this.service.startSample;
                            // Bearing is passed only when the sample has both bearing and speed at
                            // 1.2 m/s or more; slower samples give null.
                            Float bearing = sample.hasBearing() && sample.hasSpeed() && sample.getSpeedMetersPerSecond() >= 1.2F
                                    ? Float.valueOf(sample.getBearingDegrees()) : null;
                            this.service.notifier.logLifecycle("online-check", "后台核对当前路线，保留原导航");
                            this.service.preparingTask = this.service.worker.submit(new RouteFetchTask(this.service, this.service.routeMonitor, sample, this.service.destination, bearing, this.service.routePreference, this.service.journeyId, allowed, epoch, revision));
                        }
                    }
                    // The pending route result is applied on this thread each tick before the next
                    // run is posted.
                    this.service.applyPendingRouteResult(); this.service.mainHandler.postDelayed(this, 5_000L);
                }
            }
            default -> { // 导航期间每分钟续期 WakeLock
                // Each acquire times out after 120 s and is renewed every 60 s, so the lock lapses
                // within two minutes once renewals stop.
                NavigationForegroundService nav = this.service; if (nav.navigating) { nav.wakeLock.acquire(120_000L); nav.mainHandler.postDelayed(this, 60_000L); }
            }
        }
    }
    public final NavigationForegroundService service;
    public final int kind;
}
