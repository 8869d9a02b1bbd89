/*
 * Reports a failed page step back onto a CollectionPageView, with mode picking the case: 0 is a
 * failed category load, 1 a failed read of recorded routes, and any other value a failed local
 * save. Every case first checks destroyed and does nothing on a torn-down page.
 */
package cn.zalleno.mapsdk.internal;

import android.content.SharedPreferences;
import android.widget.Spinner;

import java.util.Collections;

public final class CaptureErrorTask implements Runnable {
    public final CollectionPageView host;
    public final Exception error;
    public final int mode;

    public CaptureErrorTask(
            CollectionPageView host,
            Exception error,
            int mode) {
        this.mode = mode;
        this.host = host;
        this.error = error;
    }

    @Override
    public final void run() {
        switch(this.mode) {
            case 0: {
                CollectionPageView view = this.host;
                if (!view.destroyed) {
                    view.categoriesLoading = false;
                    view.categoryValues.clear();
                    DropdownAdapter failedAdapter = view.createCategoryAdapter(Collections.singletonList(view.localize("加载失败，点击重试")));
                    Spinner spinner = view.categorySpinner;
                    spinner.setAdapter(failedAdapter);
                    // For layers other than ROAD, an OpusIOException swaps the retry placeholder
                    // for a login prompt and opens the login dialog. ROAD pages keep the retry
                    // entry.
                    if (view.layerType != MapLayerType.ROAD &&
                            this.error instanceof OpusIOException) {
                        spinner.setAdapter(view.createCategoryAdapter(Collections.singletonList(view.localize("未登录，点击登录"))));
                        SharedPreferences prefs = CollectionSession.loginPrefs;
                        view.showLoginDialog();
                    }
                }
                return;
            }
            case 1: {
                CollectionPageView view = this.host;
                if (!view.destroyed) {
                    view.statusText.setText(view.localize("无法读取已录线路：") + MapRouteUtils.errorMessage(view.getContext(), this.error));
                }
                return;
            }
        }
        // Reached for mode 2, which CaptureSaveTask posts when storing a route fails. Clearing
        // saving before updateControls lets the controls reflect a page no longer saving, while
        // the draft is not touched.
        CollectionPageView view = this.host;
        if (!view.destroyed) {
            view.saving = false;
            view.statusText.setText(view.localize("本机保存失败，草稿仍保留：") + MapRouteUtils.errorMessage(view.getContext(), this.error));
            view.updateControls();
        }
    }
}
