// Stand-in for androidx.core.os.LocaleListCompat (renamed locales.LocaleSet): a locale list held in
// its wrapper; EMPTY has no locales.
package locales;

import android.os.LocaleList;

public final class LocaleSet {
    public static final LocaleSet EMPTY = new LocaleSet(new LocaleListWrapper(LocaleList.getEmptyLocaleList()));

    public final LocaleListWrapper wrapper;

    public LocaleSet(LocaleListWrapper wrapper) {
        this.wrapper = wrapper;
    }
}
