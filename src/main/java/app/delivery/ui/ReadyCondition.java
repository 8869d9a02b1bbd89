package app.delivery.ui;

import android.os.SystemClock;

import app.navigation4.WalkingNavigator;

import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;

import java.util.function.BooleanSupplier;

/**
 * Mode 0 reports a pending recenter request; any other mode checks that the walking navigator's
 * "continue along the road" prompt is still due: a fresh fix, the prompt scheduler and a clear road
 * ahead.
 */
public final class ReadyCondition implements BooleanSupplier {
    public final int mode;
    public final Object source;

    public ReadyCondition(int mode, Object source) {
        this.mode = mode;
        this.source = source;
    }

    @Override
    public final boolean getAsBoolean() {
        switch (mode) {
            default:
                WalkingNavigator navigator = (WalkingNavigator) source;
                return navigator.hasFreshFix()
                    && navigator.filter.shouldRecord(SystemClock.elapsedRealtime())
                    && navigator.routeSummary.isClearAhead(
                            navigator.status.traveledMeters,
                            navigator.speedFactor,
                            Math.max(0.0, (System.currentTimeMillis() - navigator.lastFixTime) / 1000.0),
                            navigator.language);
            case 0:
                return ((DeliveryNavigationActivity) source).recenterRequested;
        }
    }
}
