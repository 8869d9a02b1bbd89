// Stand-in for androidx.core.view.WindowInsetsControllerCompat.Impl30 (renamed
// compat.InsetsControllerImpl): the insets controller role of LocalRecordStore (kind 3), holding the
// platform WindowInsetsController and the view it belongs to.
package compat;

import android.view.View;
import android.view.WindowInsetsController;

import cn.zalleno.mapsdk.internal.LocalRecordStore;

public final class InsetsControllerImpl extends LocalRecordStore {
    public View view;
    public WindowInsetsController controller;

    public InsetsControllerImpl(int kind, Object target) {
        super(kind, target);
    }
}
