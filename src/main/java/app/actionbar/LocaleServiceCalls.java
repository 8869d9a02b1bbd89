package app.actionbar;

import android.app.LocaleManager;
import android.os.LocaleList;

/** Calls on the platform locale service (Android 13+), given as the Object getSystemService returns. */
public final class LocaleServiceCalls {
    private LocaleServiceCalls() {
    }

    public static LocaleList getApplicationLocales(Object localeManager) {
        return ((LocaleManager) localeManager).getApplicationLocales();
    }

    public static void setApplicationLocales(Object localeManager, LocaleList locales) {
        ((LocaleManager) localeManager).setApplicationLocales(locales);
    }
}
