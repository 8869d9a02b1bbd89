// Stand-in for androidx.core.content.res.ResourcesCompat.FontCallback (renamed
// fonts.TypefaceCallback): told when a requested font has loaded, or that it failed.
package fonts;

import android.graphics.Typeface;

public interface TypefaceCallback {
    void onTypefaceReady(Typeface typeface);

    default void onFailed() {
    }
}
