/*
 * Handles AdapterView item selection. For kind 0 it calls the target's updateControls() and then
 * scheduleRedraw(). For other kinds it acts only for a valid position, calling
 * setListSelectionHidden(false) on the target's d_3 field when that field is set.
 */
package cn.zalleno.mapsdk.internal;

import android.view.View;
import android.widget.AdapterView;

/**
 * One listener serves two targets chosen by kind. Kind 0 casts target to CollectionPageView, any other
 * kind to offline.F0; a mismatched target throws ClassCastException.
 */
public final class ItemSelectionHandler implements AdapterView.OnItemSelectedListener {
    public final Object target;
    public final int kind;

    public ItemSelectionHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    private void ignoreSelection(AdapterView<?> parent) {}

    private void ignoreNothingSelected(AdapterView<?> parent) {}

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (kind){
        case 0:
            CollectionPageView rs = (CollectionPageView)target;
            rs.updateControls();
            rs.scheduleRedraw();
            return;
        default:
            // INVALID_POSITION means there is no selected row, so the list selection is left as it
            // is.
            if (position != AdapterView.INVALID_POSITION) {
                offline.F0 candidates = (offline.F0)target;
                k.t0_2 listView = candidates.d_3;
                // A null d_3 leaves the selection state untouched.
                if (listView != null) {
                    listView.setListSelectionHidden(false);
                }
            }
            return;
        }}

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        int kind = this.kind;
    }
}
