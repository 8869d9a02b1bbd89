// Stand-in for androidx.core.view.ViewCompat.UnhandledKeyEventManager (renamed
// app.data.KeyEventTracker): per-view state for unhandled key events before API 28. trackedViews
// lists the views with unhandled-key listeners; viewsWithListeners maps those found under a view,
// capturedKeys the view that captured each key code, lastDispatchedEvent the last event seen.
package app.data;

import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

public final class KeyEventTracker {
    public static final ArrayList<WeakReference> trackedViews = new ArrayList<>();

    public WeakHashMap viewsWithListeners;
    public SparseArray capturedKeys;
    public WeakReference lastDispatchedEvent;
}
