// Stand-in for androidx.appcompat.widget.AppCompatDrawableManager (renamed
// drawables.DrawableManager): the shared manager whose resource manager loads drawables.
package drawables;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class DrawableManager {
    private static DrawableManager instance;

    public final ResourceManager resourceManager = new ResourceManager();

    public static synchronized DrawableManager get() {
        if (instance == null) instance = new DrawableManager();
        return instance;
    }

    /** ResourceManagerInternal: getDrawable(context, id, failIfNotKnown). */
    public static final class ResourceManager {
        public Drawable getDrawable(Context context, int resourceId, boolean failIfNotKnown) {
            return context.getDrawable(resourceId);
        }
    }
}
