package app.actionbar;

import locales.LocaleSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The process-wide night-mode setting of the demo's activities and the registry of their live
 * holders. themeMode is the default night mode: -100 (unset, follow the system), -1 (follow the
 * system), 1 (light) or 2 (dark); a holder's own mode, when set, wins over it.
 */
public abstract class AppLocaleStore {
    public static int themeMode = -100;
    /** Set once the stored app locales have been restored at start-up. */
    public static boolean initialized;
    /** The app locales asked for before Android 13, where no platform locale service keeps them. */
    public static LocaleSet fallbackLocales;
    /** A weak reference to every created holder, so a new default mode reaches each screen. */
    public static final ArrayList<WeakReference<AppLocaleStore>> activeStores = new ArrayList<>();

    /** Re-applies the current night mode to this holder's activity. */
    public abstract boolean applyHostMode(boolean allowRecreation, boolean localChange);

    /** Sets the default night mode and applies it at once to every live screen. */
    public static void applyNightMode(int mode) {
        if (mode != -1 && mode != 0 && mode != 1 && mode != 2 && mode != 3) {
            return;
        }
        if (themeMode == mode) {
            return;
        }
        themeMode = mode;
        synchronized (activeStores) {
            for (WeakReference<AppLocaleStore> ref : new ArrayList<>(activeStores)) {
                AppLocaleStore store = ref.get();
                if (store != null) {
                    store.applyHostMode(true, false);
                }
            }
        }
    }

    static void register(AppLocaleStore store) {
        synchronized (activeStores) {
            unregister(store);
            activeStores.add(new WeakReference<>(store));
        }
    }

    static void unregister(AppLocaleStore store) {
        synchronized (activeStores) {
            for (Iterator<WeakReference<AppLocaleStore>> it = activeStores.iterator(); it.hasNext();) {
                AppLocaleStore item = it.next().get();
                if (item == null || item == store) {
                    it.remove();
                }
            }
        }
    }
}
