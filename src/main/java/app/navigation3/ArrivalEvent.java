package app.navigation3;

import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.internal.Phrasing;

/** Arrival at the destination: the final progress and the side the destination lies on. */
public final class ArrivalEvent {
    public final ZallenoNavigationProgress progress;
    public final Phrasing side;

    public ArrivalEvent(ZallenoNavigationProgress progress, Phrasing side) {
        this.progress = progress;
        this.side = side;
    }
}
