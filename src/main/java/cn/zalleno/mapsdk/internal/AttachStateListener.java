/*
 * Detach hook for a view: when the view leaves its window, kind 0 runs a stored Runnable, and
 * every other kind removes a global-layout listener from the target's stored ViewTreeObserver.
 * Each branch then unregisters this listener, so one registration fires once.
 */
package cn.zalleno.mapsdk.internal;

import android.view.View;

public final class AttachStateListener implements View.OnAttachStateChangeListener {
    public final int kind;
    public final Object target;

    public AttachStateListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    private void onRunnableAttached(View view) {}

    private void onLayoutOwnerAttached(View view) {}

    private void onObserverOwnerAttached(View view) {}

    @Override
    public final void onViewAttachedToWindow(View v) {
        // Nothing to do when attached.
    }

    @Override
    public final void onViewDetachedFromWindow(View v) {
        // kind decides how target is cast, and any value other than 0 or 1 takes the default
        // branch, so target must match the kind given to the constructor.
        switch (this.kind) {
            case 0:
                ((Runnable) this.target).run();
                v.removeOnAttachStateChangeListener(this);
                return;
            case 1: {
                j.f owner = (j.f) this.target;
                if (owner.z != null) {
                    // A ViewTreeObserver that is no longer alive throws when listeners are removed
                    // from it, so the view's current observer replaces it first.
                    if (!owner.z.isAlive()) {
                        owner.z = v.getViewTreeObserver();
                    }
                    owner.z.removeGlobalOnLayoutListener(owner.k_3);
                }
                v.removeOnAttachStateChangeListener(this);
                return;
            }
            default: {
                j.C_2 owner = (j.C_2) this.target;
                if (owner.q != null) {
                    if (!owner.q.isAlive()) {
                        owner.q = v.getViewTreeObserver();
                    }
                    owner.q.removeGlobalOnLayoutListener(owner.k);
                }
                v.removeOnAttachStateChangeListener(this);
                return;
            }
        }
    }
}
