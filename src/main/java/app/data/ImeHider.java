/*
 * Hides the on-screen keyboard, preferring a WindowInsetsController and using the base class's
 * hideKeyboard when no controller is reachable. With a controller, it registers an
 * ImeVisibilityListener for the length of the call. It asks InputMethodManager to hide the
 * keyboard unless the listener has flagged the IME as visible, then hides the IME inset through
 * the controller.
 */
package app.data;

import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;

import cn.zalleno.mapsdk.internal.LocalRecordStore;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ImeHider extends LocalRecordStore {
    /**
     * Either field may be null. insetsController is tried first, then the view's own controller.
     */
    public WindowInsetsController insetsController;
    public View view;

    public ImeHider(int kind, Object target) {
        super(kind, target);
    }

    @Override
    public final void hideKeyboard() {
        WindowInsetsController controller = this.insetsController;
        if (controller == null) {
            View view = this.view;
            controller = view != null ? view.getWindowInsetsController() : null;
        }
        WindowInsetsController wic = controller;
        if (wic != null) {
            AtomicBoolean imeVisible = new AtomicBoolean(false);
            WindowInsetsController.OnControllableInsetsChangedListener imeVisibilityListener = new ImeVisibilityListener(imeVisible);
            wic.addOnControllableInsetsChangedListener(imeVisibilityListener);
            // The flag is read straight after registering, so it is true only if the listener has
            // already run. The view check guards the token and context lookups.
            if (!imeVisible.get() && this.view != null) {
                ((InputMethodManager) this.view.getContext().getSystemService("input_method"))
                        .hideSoftInputFromWindow(this.view.getWindowToken(), 0);
            }
            // The listener is removed before hide, so it never outlives this call.
            wic.removeOnControllableInsetsChangedListener(imeVisibilityListener);
            wic.hide(WindowInsets.Type.ime());
        } else {
            super.hideKeyboard();
        }
    }
}
