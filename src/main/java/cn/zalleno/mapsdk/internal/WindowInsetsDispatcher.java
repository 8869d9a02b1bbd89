/*
 * Stores the latest insets in a shared one-element array and posts the first runnable, so it runs
 * after this dispatch and can read them. The view then applies the insets in its usual way.
 */
package cn.zalleno.mapsdk.internal;

import android.view.View;
import android.view.WindowInsets;

public final class WindowInsetsDispatcher implements View.OnApplyWindowInsetsListener {
    public final WindowInsets[] insetsHolder;
    public final Runnable[] postRunnables;

    public WindowInsetsDispatcher(WindowInsets[] insetsHolder, Runnable[] postRunnables) {
        this.insetsHolder = insetsHolder;
        this.postRunnables = postRunnables;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        insetsHolder[0] = insets;
        view.post(postRunnables[0]);
        return view.onApplyWindowInsets(insets);
    }
}
