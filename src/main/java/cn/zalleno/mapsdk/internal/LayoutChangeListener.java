/*
 * Runs the owner's layoutUpdater synchronously on every layout change of the watched view, and
 * ignores the new and old edges.
 */
package cn.zalleno.mapsdk.internal;

import android.view.View;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int kind;
    public final CollectionPageView owner;

    public LayoutChangeListener(CollectionPageView owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
        // Both branches make the same call, whatever kind holds.
        switch (kind) {
            case 0:
                owner.layoutUpdater.run();
                return;
            default:
                owner.layoutUpdater.run();
                return;
        }
    }
}
