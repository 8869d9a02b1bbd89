// Stand-in for androidx.core.view.ContentInfoCompat's builder and content before API 31 (renamed
// app.data.ContentInfoBuilder): it keeps the clip, source, flags, link and extras itself.
package app.data;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

public final class ContentInfoBuilder implements InputCallback, ClipListener {
    public ClipData clip;
    public int source;
    public int flags;
    public Uri linkUri;
    public Bundle extras;

    @Override
    public void setSource(int source) {
        this.source = source;
    }

    @Override
    public void setLinkUri(Uri linkUri) {
        this.linkUri = linkUri;
    }

    @Override
    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    /**
     * Built content shares this object, so later setter calls change it; androidx copies the
     * values and checks the clip, source and flags.
     */
    @Override
    public ContentInfoBuilderWrapper build() {
        return new ContentInfoBuilderWrapper(this);
    }

    @Override
    public ClipData getClip() {
        return clip;
    }

    @Override
    public int getSource() {
        return source;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public ContentInfo unwrap() {
        return null;
    }
}
