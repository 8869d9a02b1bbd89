// Stand-in for androidx.core.graphics.PaintCompat (renamed graphicscompat.GlyphChecker): whether
// the paint's typeface can draw the text as one glyph.
package graphicscompat;

import android.graphics.Paint;

public final class GlyphChecker {
    private GlyphChecker() {
    }

    public static boolean hasGlyph(Paint paint, String text) {
        return paint.hasGlyph(text);
    }
}
