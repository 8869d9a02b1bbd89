/*
 * A runnable whose target and long token mean different things for each kind. Kind 0 reports a
 * failed announcement-plan preparation to the voice listener. Kind 1 marks the navigation service
 * offline. Any other kind passes the token to the offline region observer callback.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import org.maplibre.android.offline.OfflineRegion;
import org.maplibre.android.offline.OfflineRegion$setObserver$1;

public final class ObserverNotifyTask implements Runnable {

    public ObserverNotifyTask(Object target, long token, int kind) {
        this.kind = kind;
        this.target = target;
        this.token = token;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                VoiceGuidance voiceGuidance = (VoiceGuidance) this.target;
                long token = this.token;
                // A token from an older generation, or a stopped guidance, is ignored. This keeps
                // a late failure from clearing rerouting or a newer routeFuture.
                if (!voiceGuidance.stopped && token == voiceGuidance.generation) {
                    voiceGuidance.rerouting = false;
                    voiceGuidance.routeFuture = null;
                    voiceGuidance.listener.onResult("播报计划准备失败");
                }
                return;
            case 1:
                NavigationForegroundService foreground = (NavigationForegroundService) this.target;
                // Acts only while navigating and only for the same journeyEpoch, so a result from
                // an earlier journey does not mark a new one offline.
                if (foreground.navigating && foreground.journeyEpoch == this.token) {
                    foreground.markOffline();
                }
                return;
            default:
                OfflineRegion$setObserver$1.a(
                        (OfflineRegion.OfflineRegionObserver) this.target,
                        this.token
                );
        }
    }

    public final int kind;
    public final Object target;
    public final long token;
}
