package app.map;

import android.content.Context;
import android.content.res.Resources;

import java.util.WeakHashMap;

/**
 * Called before the SDK draws its icons and drawables: keeps each application context's Resources
 * once, keyed weakly so a finished application can be collected. MapRouteUtils.lookupCachedState
 * reads the entry under this class's lock.
 */
public final class NavigationSdkInitializer {
    public static final WeakHashMap<Context, Resources> contextCache = new WeakHashMap<>();

    private NavigationSdkInitializer() {}

    public static void ensureInitialized(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) app = context;
        synchronized (NavigationSdkInitializer.class) {
            if (!contextCache.containsKey(app)) contextCache.put(app, app.getResources());
        }
    }
}
