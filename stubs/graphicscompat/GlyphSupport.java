// Stand-in for the API level holder androidx.emoji2 consults before checking glyphs (renamed
// graphicscompat.GlyphSupport).
package graphicscompat;

import android.os.Build;

public final class GlyphSupport {
    public static final int level = Build.VERSION.SDK_INT;

    private GlyphSupport() {
    }
}
