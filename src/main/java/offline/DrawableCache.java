package offline;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

/**
 * Drawable lookup for MapControls, and one shared PorterDuffColorFilter per colour and mode.
 * Callers take TintState's class lock around getPorterDuffColorFilter.
 */
public final class DrawableCache {
    private static final HashMap<Long, PorterDuffColorFilter> FILTERS = new HashMap<>();

    public Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }

    public static PorterDuffColorFilter getPorterDuffColorFilter(int color, PorterDuff.Mode mode) {
        Long key = ((long) mode.ordinal() << 32) | (color & 0xffffffffL);
        PorterDuffColorFilter filter = FILTERS.get(key);
        if (filter == null) {
            filter = new PorterDuffColorFilter(color, mode);
            FILTERS.put(key, filter);
        }
        return filter;
    }
}
