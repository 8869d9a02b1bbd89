// Stand-in for androidx.core.content.res.ResourcesCompat.FontCallback (renamed
// fonts.TypefaceCallback): told when a requested font has loaded.
package fonts;

import android.graphics.Typeface;

public interface TypefaceCallback {
    void onTypefaceReady(Typeface typeface);
}
