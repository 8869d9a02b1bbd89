/*
 * Three label presets, each fixing a text size, a font family name, a halo width and a contrast
 * value.
 */
package cn.zalleno.mapsdk.internal;

public enum LabelStyle {
    DEFAULT(10.5f, "sans-serif", 2.6f, 4.5),
    PLACE(12f, "sans-serif-medium", 3.2f, 6.0),
    BUILDING(11f, "sans-serif", 3f, 5.5);

    final double contrast;
    final float halo;
    final String font;
    final float size;

    LabelStyle(float baseSize, String fontName, float haloWidth, double maxContrast) {
        size = baseSize;
        font = fontName;
        halo = haloWidth;
        contrast = maxContrast;
    }
}
