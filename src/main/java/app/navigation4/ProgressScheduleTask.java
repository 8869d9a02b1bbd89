/*
 * Wraps three main-thread actions in one Runnable, chosen by kind. Kind 0 resets progressState
 * only when the sequence still matches. Kind 1 reposts progressCheckRunnable, and any other kind
 * reposts routeCheckRunnable, each after the delay its state computes for the sequence. None of
 * the three actions does anything once the service has stopped navigating or been destroyed.
 */
package app.navigation4;

import android.os.Handler;

import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

/** 按 kind 在导航进行中重置进度状态，或安排进度/路线的重试回调。 */
public final class ProgressScheduleTask implements Runnable {
    public final int kind; // 0=resumeProgressWhenSettled, 1=scheduleProgressCheck, other=scheduleRouteCheck
    public final NavigationForegroundService with;
    public final int sequence;

     public ProgressScheduleTask(NavigationForegroundService with, int sequence, int kind) {
        this.kind = kind;
        this.with = with;
        this.sequence = sequence;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
            NavigationForegroundService progressSelf = with;
            if (progressSelf.navigating && !progressSelf.destroyed
                    && progressSelf.progressState.matches(sequence)) {
                // The reset clears paused, sets cancelled and zeroes retryCount.
                progressSelf.progressState.paused = false;
                progressSelf.progressState.cancelled = true;
                progressSelf.progressState.retryCount = 0;
            }
            break;
        case 1:
            NavigationForegroundService progressSelf1 = with;
            if (progressSelf1.navigating && !progressSelf1.destroyed) {
                long delay = progressSelf1.progressState.nextRetryDelay(sequence);
                // A negative delay means no retry is scheduled. Removing the runnable first means
                // an earlier posting is replaced, not duplicated.
                if (delay >= 0) {
                    Handler handler = progressSelf1.mainHandler;
                    NavigationTask runnable = progressSelf1.progressCheckRunnable;
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, delay);
                }
            }
            break;
        default:
            NavigationForegroundService routeSelf = with;
            if (routeSelf.navigating && !routeSelf.destroyed) {
                // This follows the same rule as kind 1, but uses routeState and
                // routeCheckRunnable.
                long delay = routeSelf.routeState.nextRetryDelay(sequence);
                if (delay >= 0) {
                    Handler handler = routeSelf.mainHandler;
                    NavigationTask runnable = routeSelf.routeCheckRunnable;
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, delay);
                }
            }
            break;
        }
    }
}
