// Stand-in for androidx.core.view.inputmethod.InputContentInfoCompat's implementation interface
// (renamed app.input.InputContentSource): content an IME commits, with its permission request and
// the platform object it wraps (unwrap).
package app.input;

import android.content.ClipDescription;
import android.net.Uri;

public interface InputContentSource {
    Uri getContentUri();

    ClipDescription getDescription();

    Uri getLinkUri();

    Object unwrap();

    void requestPermission();
}
