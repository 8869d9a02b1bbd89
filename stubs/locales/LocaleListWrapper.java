// Stand-in for androidx.core.os.LocaleListPlatformWrapper (renamed locales.LocaleListWrapper): a
// platform LocaleList.
package locales;

import android.os.LocaleList;

public final class LocaleListWrapper {
    public final LocaleList list;

    public LocaleListWrapper(LocaleList list) {
        this.list = list;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }
}
