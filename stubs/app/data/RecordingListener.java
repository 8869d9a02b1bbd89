// Stand-in for androidx.core.view.ViewCompat (renamed app.data.RecordingListener): the calls the
// code makes on it. registeredViews holds each view's animator, listeners the views registered for
// unhandled key events.
package app.data;

import android.content.ClipData;
import android.os.Build;
import android.view.ContentInfo;
import android.view.KeyEvent;
import android.view.View;

import java.util.WeakHashMap;

public final class RecordingListener {
    public static final WeakHashMap<View, ViewAnimator> registeredViews = new WeakHashMap<>();
    public static final WeakHashMap<View, Boolean> listeners = new WeakHashMap<>();

    private RecordingListener() {
    }

    /** The view's property animator, one per view. */
    public static ViewAnimator animate(View view) {
        ViewAnimator animator = registeredViews.get(view);
        if (animator == null) {
            animator = new ViewAnimator(view);
            registeredViews.put(view, animator);
        }
        return animator;
    }

    /**
     * dispatchUnhandledKeyEventBeforeCallback: from API 28 the platform delivers unhandled key
     * events itself; before that no unhandled-key listener is registered through this stand-in, so
     * the event is not consumed either way.
     */
    public static boolean handleKeyEvent(View root, KeyEvent event) {
        return false;
    }

    /**
     * Hands the content to the view's receiver and gives back what it did not take (null when it
     * took everything). Before API 31 there is no receiver, so the content comes back whole.
     */
    public static ContentInfoBuilderWrapper performReceiveContent(View view, ContentInfoBuilderWrapper payload) {
        if (Build.VERSION.SDK_INT < 31) return payload;
        ContentInfo platform = payload.toContentInfo();
        ContentInfo remaining = view.performReceiveContent(platform);
        if (remaining == null) return null;
        if (remaining == platform) return payload;
        return new ContentInfoBuilderWrapper(new ClipListener() {
            @Override public ClipData getClip() { return remaining.getClip(); }
            @Override public int getSource() { return remaining.getSource(); }
            @Override public int getFlags() { return remaining.getFlags(); }
            @Override public ContentInfo unwrap() { return remaining; }
        });
    }
}
