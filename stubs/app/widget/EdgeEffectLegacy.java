// Stand-in for androidx.core.widget.EdgeEffectCompat's pre-API 31 path (renamed
// app.widget.EdgeEffectLegacy): onPull with a displacement.
package app.widget;

import android.widget.EdgeEffect;

public final class EdgeEffectLegacy {
    private EdgeEffectLegacy() {
    }

    public static void onPull(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        edgeEffect.onPull(deltaDistance, displacement);
    }
}
