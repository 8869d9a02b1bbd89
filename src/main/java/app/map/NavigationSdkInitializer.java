package app.map;

import android.content.Context;
import android.content.res.Resources;

import java.util.WeakHashMap;

/**
 * Called before the SDK draws its icons and drawables. contextCache is keyed weakly by application
 * context; MapRouteUtils.lookupCachedState reads it under this class's lock and expects no entry:
 * the library fills it nowhere, so ensureInitialized leaves it empty.
 */
public final class NavigationSdkInitializer {
    public static final WeakHashMap<Context, Resources> contextCache = new WeakHashMap<>();

    private NavigationSdkInitializer() {}

    public static void ensureInitialized(Context context) {
    }
}
