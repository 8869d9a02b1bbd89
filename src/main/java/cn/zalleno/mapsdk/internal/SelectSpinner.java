/*
 * A dropdown spinner whose click requires auth for its type, then loaded categories, before the
 * owner shows its own picker.
 */
package cn.zalleno.mapsdk.internal;

import android.widget.Spinner;

public final class SelectSpinner extends Spinner {
    public final String type;
    public final CollectionPageView owner;

    public SelectSpinner(CollectionPageView owner, ScopedContext context, String type) {
        super(context, MODE_DROPDOWN);
        this.owner = owner;
        this.type  = type;
    }

    /**
     * Super is never called, so the spinner's own dropdown never opens; each branch returns true
     * to report the click handled.
     */
    @Override
    public final boolean performClick() {
        if (!CollectionSession.hasAuth(type)) {
            owner.showLoginDialog();
            return true;
        }
        if (owner.categoryValues.isEmpty()) {
            owner.loadCategories();
            return true;
        }
        owner.showCategoryPicker();
        return true;
    }
}
