/*
 * Builds a marker text bitmap on demand. The text is laid out at a scale that depends on
 * highlighted and drawn with a halo in a fixed color using the default label style.
 */
package cn.zalleno.mapsdk.internal;

import java.util.function.Supplier;

public final class MarkerIconSupplier implements Supplier<Object> {
    public final String text;
    public final float scale;
    public final boolean highlighted;

    public MarkerIconSupplier(String text, float scale, boolean highlighted) {
        this.text = text;
        this.scale = scale;
        this.highlighted = highlighted;
    }

    @Override
    public Object get() {
        // Example: scale 2 gives 2.5 when highlighted and 2.2 otherwise.
        float textScale = (highlighted ? 1.25f : 1.1f) * scale;
        LabelStyle style = LabelStyle.DEFAULT;
        return MapUtils.createHaloTextBitmap(
            MapUtils.buildStaticLayout(text, textScale, style),
            textScale,
            false,
            0xFF344666,
            style
        );
    }
}
