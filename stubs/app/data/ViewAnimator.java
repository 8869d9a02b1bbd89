// Stand-in for androidx.core.view.ViewPropertyAnimatorCompat (renamed app.data.ViewAnimator): a
// view's property animation, told to a ViewPropertyAnimatorListenerAdapter (B.e0_2).
package app.data;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Unlike ViewPropertyAnimatorCompat, this stub offers no duration, interpolator, start delay or
 * end action setters, only alpha, listener and cancel.
 */
public final class ViewAnimator {
    private final WeakReference<View> view;

    public ViewAnimator(View view) {
        this.view = new WeakReference<>(view);
    }

    public ViewAnimator setAlpha(float alpha) {
        View v = view.get();
        if (v != null) v.animate().alpha(alpha);
        return this;
    }

    public ViewAnimator setListener(B.e0_2 listener) {
        View v = view.get();
        if (v == null) return this;
        if (listener == null) {
            v.animate().setListener(null);
            return this;
        }
        v.animate().setListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationStart(Animator animation) { listener.onAnimationStart(v); }
            @Override public void onAnimationEnd(Animator animation) { listener.onAnimationEnd(v); }
            @Override public void onAnimationCancel(Animator animation) { listener.onAnimationCancel(v); }
        });
        return this;
    }

    public void cancel() {
        View v = view.get();
        if (v != null) v.animate().cancel();
    }
}
