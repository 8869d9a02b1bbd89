/*
 * Routes a dialog dismissal to one of several owners, chosen by the kind fixed at construction, so
 * that owner can drop its dialog reference or release its resources. The dialog passed to
 * onDismiss is never used. Each branch works only on the stored target, cast to the type its kind
 * expects.
 */
package app.navigation2;

import android.app.Dialog;
import android.content.DialogInterface;

import cn.zalleno.mapsdk.internal.BuildingInspectionDialog;
import cn.zalleno.mapsdk.internal.CollectionPageView;
import cn.zalleno.mapsdk.internal.PhotoCollectionView2;
import cn.zalleno.mapsdk.internal.PoiEditDialog;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    public DismissHandler(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // Kinds 0 and 2 only clear a stored dialog field. Kind 1 and the default branch mark their
        // target finished before stopping its executor with shutdownNow, which interrupts running
        // tasks. A target of the wrong type for its kind fails with ClassCastException.
        switch (this.kind) {
            case 0:
                ((NavigationFragment) this.target).confirmDialog = null;
                return;
            case 1:
                BuildingInspectionDialog buildingInspectionDialog = (BuildingInspectionDialog) this.target;
                buildingInspectionDialog.closed = true;
                buildingInspectionDialog.executor.shutdownNow();
                return;
            case 2:
                ((CollectionPageView) this.target).loginDialog = null;
                return;
            case 3:
                ((PhotoCollectionView2) this.target).close();
                return;
            default:
                PoiEditDialog poiEditDialog = (PoiEditDialog) this.target;
                poiEditDialog.destroyed = true;
                Dialog dialog = poiEditDialog.dialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                poiEditDialog.executor.shutdownNow();
                return;
        }
    }
}
