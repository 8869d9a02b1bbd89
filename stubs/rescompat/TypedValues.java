// Stand-in for the per-thread TypedValue of androidx.core.content.res.ResourcesCompat (renamed
// rescompat.TypedValues).
package rescompat;

import android.util.TypedValue;

public final class TypedValues {
    public static final ThreadLocal<TypedValue> cache = new ThreadLocal<>();

    private TypedValues() {
    }
}
