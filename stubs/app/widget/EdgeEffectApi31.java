// Stand-in for androidx.core.widget.EdgeEffectCompat.Api31Impl (renamed app.widget.EdgeEffectApi31):
// the API 31 EdgeEffect calls.
package app.widget;

import android.widget.EdgeEffect;

public final class EdgeEffectApi31 {
    private EdgeEffectApi31() {
    }

    public static float pullDistance(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        // A throw here propagates, whereas androidx catches it, calls onPull and returns 0.
        return edgeEffect.onPullDistance(deltaDistance, displacement);
    }

    public static float distanceOf(EdgeEffect edgeEffect) {
        return edgeEffect.getDistance();
    }
}
