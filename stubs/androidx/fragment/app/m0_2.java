// Stand-in for androidx.fragment.app.FragmentTransitionImpl (R8 name m0_2); b(view, rect) is
// getBoundsOnScreen: the view's bounds in screen coordinates.
package androidx.fragment.app;

import android.graphics.Rect;
import android.view.View;

public class m0_2 {
    public static void b(View view, Rect rect) {
        if (!view.isAttachedToWindow()) return;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        rect.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }
}
