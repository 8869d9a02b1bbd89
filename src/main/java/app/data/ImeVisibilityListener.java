/*
 * Stores in a shared AtomicBoolean whether the IME is among the insets a controller can currently
 * control.
 */
package app.data;

import android.view.WindowInsetsController;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ImeVisibilityListener implements WindowInsetsController.OnControllableInsetsChangedListener {
    public final AtomicBoolean imeVisible;

    public ImeVisibilityListener(AtomicBoolean imeVisible) {
        this.imeVisible = imeVisible;
    }

    @Override
    public final void onControllableInsetsChanged(WindowInsetsController controller, int typeMask) {
        // Bit 8 is the value WindowInsets.Type.ime() returns. Any mask containing it sets true;
        // every other mask sets false.
        imeVisible.set((typeMask & 8) != 0);
    }
}
