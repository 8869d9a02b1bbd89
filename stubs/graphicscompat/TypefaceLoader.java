// Stand-in for androidx.core.graphics.TypefaceCompat (renamed graphicscompat.TypefaceLoader): makes
// typefaces from font resources and caches them by resource, path, cookie and style.
package graphicscompat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import fonts.TypefaceCallback;
import rescompat.FontXmlParser;

public final class TypefaceLoader {
    public static final LruCache<String, Typeface> cache = new LruCache<>(16);
    public static final Impl impl = new Impl();

    private TypefaceLoader() {
    }

    public static String cacheKey(Resources resources, int resourceId, String path, int cookie, int style) {
        return resources.getResourcePackageName(resourceId) + '-' + path + '-' + cookie + '-' + resourceId + '-' + style;
    }

    /** Uses the family's font closest to the style (weight 700 for bold, italic flag), caches it and tells the callback. */
    public static Typeface createFromFamily(Context context, FontXmlParser.FamilyEntry family, Resources resources,
            int resourceId, String path, int cookie, int style, TypefaceCallback callback) {
        FontXmlParser.FontEntry best = null;
        int bestScore = Integer.MAX_VALUE;
        int weight = (style & Typeface.BOLD) != 0 ? 700 : 400;
        boolean italic = (style & Typeface.ITALIC) != 0;
        for (FontXmlParser.FontEntry font : family.fonts) {
            int score = Math.abs(font.weight - weight) + (font.italic == italic ? 0 : 2000);
            if (score < bestScore) {
                best = font;
                bestScore = score;
            }
        }
        Typeface typeface = null;
        if (best != null) {
            try {
                typeface = Typeface.create(resources.getFont(best.resourceId), style);
            } catch (RuntimeException error) {
                typeface = null;
            }
        }
        if (typeface == null) {
            // A failure is reported at once on the calling thread and a success is posted to the
            // main looper, whereas androidx posts both through the handler and skips a null
            // callback, which throws here.
            callback.onFailed();
            return null;
        }
        cache.put(cacheKey(resources, resourceId, path, cookie, style), typeface);
        Typeface loaded = typeface;
        new Handler(Looper.getMainLooper()).post(() -> callback.onTypefaceReady(loaded));
        return typeface;
    }

    /** TypefaceCompatBaseImpl: createFromFontFile. */
    public static final class Impl {
        public Typeface createFromFontFile(Context context, Resources resources, int resourceId, String path, int style) {
            try {
                return Typeface.create(resources.getFont(resourceId), style);
            } catch (RuntimeException error) {
                return null;
            }
        }
    }
}
