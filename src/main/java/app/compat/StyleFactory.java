package app.compat;

import android.app.Notification;
import android.os.LocaleList;

import java.util.Locale;

/** Calls that need API 24, kept apart so older releases never load them. */
public final class StyleFactory {
    private StyleFactory() {}

    /** The notification style that keeps the system decoration around custom content views. */
    public static Notification.Style create() {
        return new Notification.DecoratedCustomViewStyle();
    }

    public static Locale firstLocale(LocaleList locales) {
        return locales.get(0);
    }
}
