package app.actionbar;

import android.view.View;

import B.e0_2;

import app.data.FieldStore;
import app.navigation.NavigationHelper;

/**
 * Kind 2: the bar of a finished action mode has faded out; it is hidden and emptied, its popup
 * closed, and the holder's content asked to lay out its insets again.
 */
public final class AnimatorCallback extends e0_2 {
    public final int kind;
    public final NavigationHelper owner;

    public AnimatorCallback(int kind, NavigationHelper owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onAnimationEnd(View view) {
        ActivityHolder holder = (ActivityHolder) owner.data;
        holder.anchorView.setVisibility(View.GONE);
        if (holder.pendingHide != null) {
            holder.pendingHide.dismiss();
        } else if (holder.anchorView.getParent() instanceof View) {
            FieldStore.clear((View) holder.anchorView.getParent());
        }
        holder.anchorView.e();
        holder.fadeAnimator.setListener(null);
        holder.fadeAnimator = null;
        FieldStore.clear(holder.rootGroup);
    }
}
