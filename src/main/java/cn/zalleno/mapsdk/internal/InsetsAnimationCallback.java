/*
 * Keeps layout in step with animated window insets through shared one-element arrays, which the
 * owner can read or refill. Each post reads endActions[0] at that moment, so a replaced layout
 * action takes effect on the next frame. When any animation ends the layout action is posted once
 * more. A keyboard animation also posts the keyboard action, wrapped in a DispatchRunnable
 * together with the shared flags array.
 */
package cn.zalleno.mapsdk.internal;

import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;

import app.navigation2.UiUpdateTask;
import app.offline2.DispatchRunnable;

import java.util.List;

public final class InsetsAnimationCallback extends WindowInsetsAnimation.Callback {
    public final WindowInsets[] lastInsets;
    public final View hostView;
    public final Runnable[] endActions;
    public final Runnable imeAction;
    public final boolean[] imeFlags;

    public InsetsAnimationCallback(WindowInsets[] lastInsets, View hostView, Runnable[] endActions,
                            UiUpdateTask imeAction, boolean[] imeFlags) {
        // CONTINUE_ON_SUBTREE lets child views receive these animation callbacks as well.
        super(DISPATCH_MODE_CONTINUE_ON_SUBTREE);
        this.lastInsets = lastInsets;
        this.hostView = hostView;
        this.endActions = endActions;
        this.imeAction = imeAction;
        this.imeFlags = imeFlags;
    }

    @Override
    public WindowInsets onProgress(WindowInsets insets, List<WindowInsetsAnimation> runningAnimations) {
        lastInsets[0] = insets;
        // Record the latest insets and re-run the layout action on every animation frame.
        hostView.post(endActions[0]);
        return insets;
    }

    @Override
    public void onEnd(WindowInsetsAnimation animation) {
        hostView.post(endActions[0]);
        // Once a keyboard animation has finished, also run the keyboard action.
        if ((animation.getTypeMask() & WindowInsets.Type.ime()) != 0)
            hostView.post(new DispatchRunnable(imeAction, 21, imeFlags));
    }
}
