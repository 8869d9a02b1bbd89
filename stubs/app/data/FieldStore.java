// Stand-in for androidx.core.view.ViewCompat.requestApplyInsets as the code names it
// (app.data.FieldStore.clear): asks the view to apply the window insets again.
package app.data;

import android.view.View;

public final class FieldStore {
    private FieldStore() {
    }

    public static void clear(View view) {
        if (view != null) view.requestApplyInsets();
    }
}
