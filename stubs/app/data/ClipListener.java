// Stand-in for androidx.core.view.ContentInfoCompat.Compat (renamed app.data.ClipListener): the
// content behind a ContentInfoCompat; unwrap() is the platform ContentInfo (API 31), or null.
package app.data;

import android.content.ClipData;
import android.view.ContentInfo;

public interface ClipListener {
    ClipData getClip();

    int getSource();

    int getFlags();

    ContentInfo unwrap();
}
