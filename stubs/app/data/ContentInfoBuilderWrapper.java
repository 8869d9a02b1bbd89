// Stand-in for androidx.core.view.ContentInfoCompat (renamed app.data.ContentInfoBuilderWrapper):
// received content, read through its compat (a ClipListener).
package app.data;

import android.view.ContentInfo;

public final class ContentInfoBuilderWrapper {
    public final ClipListener compat;

    public ContentInfoBuilderWrapper(ClipListener compat) {
        this.compat = compat;
    }

    /** The platform ContentInfo (API 31 and later), or null. */
    public ContentInfo toContentInfo() {
        return compat.unwrap();
    }
}
