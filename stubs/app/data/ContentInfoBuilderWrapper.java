// Stand-in for androidx.core.view.ContentInfoCompat (renamed app.data.ContentInfoBuilderWrapper):
// received content, read through its compat (a ClipListener).
package app.data;

import android.content.ClipData;
import android.view.ContentInfo;

public final class ContentInfoBuilderWrapper {
    public final ClipListener compat;

    public ContentInfoBuilderWrapper(ClipListener compat) {
        this.compat = compat;
    }

    public ClipData getClip() {
        return compat.getClip();
    }

    public int getSource() {
        return compat.getSource();
    }

    public int getFlags() {
        return compat.getFlags();
    }

    /** The platform ContentInfo (API 31 and later), or null. */
    public ContentInfo toContentInfo() {
        return compat.unwrap();
    }
}
