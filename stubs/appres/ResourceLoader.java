// Stand-in for androidx.appcompat.content.res.AppCompatResources (renamed appres.ResourceLoader):
// loads a colour state list or a drawable resource through the context's own theme.
package appres;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

public final class ResourceLoader {
    private ResourceLoader() {
    }

    public static ColorStateList loadColorStateList(Context context, int resourceId) {
        return context.getColorStateList(resourceId);
    }

    public static Drawable loadDrawable(Context context, int resourceId) {
        return context.getDrawable(resourceId);
    }
}
