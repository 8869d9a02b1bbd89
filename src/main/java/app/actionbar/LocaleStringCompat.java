package app.actionbar;

import android.os.LocaleList;

/** Locale lists from comma-separated language tags. */
public final class LocaleStringCompat {
    private LocaleStringCompat() {
    }

    public static LocaleList forLanguageTag(String tags) {
        return LocaleList.forLanguageTags(tags);
    }
}
