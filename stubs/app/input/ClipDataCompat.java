// Stand-in for androidx.core.view.inputmethod.InputContentInfoCompat's API 25 implementation
// (renamed app.input.ClipDataCompat): it wraps the platform InputContentInfo.
package app.input;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

/**
 * Unlike androidx's API 25 implementation, this stub has no releasePermission, so a permission it
 * requested cannot be released through it.
 */
public final class ClipDataCompat implements InputContentSource {
    public final InputContentInfo info;

    public ClipDataCompat(InputContentInfo info) {
        this.info = info;
    }

    public ClipDataCompat(Uri contentUri, ClipDescription description, Uri linkUri) {
        this.info = new InputContentInfo(contentUri, description, linkUri);
    }

    @Override
    public Uri getContentUri() {
        return info.getContentUri();
    }

    @Override
    public ClipDescription getDescription() {
        return info.getDescription();
    }

    @Override
    public Uri getLinkUri() {
        return info.getLinkUri();
    }

    @Override
    public Object unwrap() {
        return info;
    }

    @Override
    public void requestPermission() {
        info.requestPermission();
    }
}
