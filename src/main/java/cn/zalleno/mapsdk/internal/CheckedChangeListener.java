/*
 * Forwards any checked-state change to the owner's scheduleRedraw, and reads neither the button
 * nor the new state.
 */
package cn.zalleno.mapsdk.internal;

import android.widget.CompoundButton;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final CollectionPageView owner;

    public CheckedChangeListener(CollectionPageView owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Every kind value makes the same call, so kind does not change behavior.
        switch (kind) {
            case 0:
                owner.scheduleRedraw();
                return;
            default:
                owner.scheduleRedraw();
                return;
        }
    }
}
