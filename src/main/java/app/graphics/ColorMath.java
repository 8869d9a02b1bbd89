/*
 * Blends two ARGB colours with integer source-over arithmetic.
 */
package app.graphics;

import android.graphics.Color;

/** Colour arithmetic for MapControls' tint code. */
public final class ColorMath {
    private ColorMath() {}

    /**
     * Draws foreground over background with source-over alpha compositing.
     */
    public static int compositeColors(int foreground, int background) {
        int fa = Color.alpha(foreground), ba = Color.alpha(background);
        // The result alpha: with fa = ba = 128 it is 255 - 127*127/255 = 255 - 63 = 192.
        int a = 0xff - (0xff - ba) * (0xff - fa) / 0xff;
        // Both inputs are fully transparent, and returning here avoids dividing by zero below.
        if (a == 0) return 0;
        // Each channel weights the foreground by fa and the background by ba*(255-fa), then
        // divides by a*255.
        int r = (0xff * Color.red(foreground) * fa + Color.red(background) * ba * (0xff - fa)) / (a * 0xff);
        int g = (0xff * Color.green(foreground) * fa + Color.green(background) * ba * (0xff - fa)) / (a * 0xff);
        int b = (0xff * Color.blue(foreground) * fa + Color.blue(background) * ba * (0xff - fa)) / (a * 0xff);
        return Color.argb(a, r, g, b);
    }
}
