package app.data;

import android.view.WindowInsets;

/** The window insets handed to an insets listener (value), returned by it for the child views. */
public final class InsetsState {
    public final WindowInsets value;

    public InsetsState(WindowInsets value) {
        this.value = value;
    }
}
