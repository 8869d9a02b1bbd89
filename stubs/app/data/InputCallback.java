// Stand-in for androidx.core.view.ContentInfoCompat.BuilderCompat (renamed app.data.InputCallback):
// a builder of received content.
package app.data;

import android.net.Uri;
import android.os.Bundle;

public interface InputCallback {
    void setSource(int source);

    void setLinkUri(Uri linkUri);

    void setExtras(Bundle extras);

    ContentInfoBuilderWrapper build();
}
