// Stand-in for androidx.core.view.ViewCompat's AccessibilityPaneVisibilityManager (renamed
// data.ViewRegistry): register(view) records an accessibility pane with whether it is shown now.
package data;

import android.view.View;

import app.data.RecordingListener;

public final class ViewRegistry {
    private ViewRegistry() {
    }

    public static void register(View pane) {
        RecordingListener.listeners.put(pane, pane.isShown() && pane.getWindowVisibility() == View.VISIBLE);
    }
}
