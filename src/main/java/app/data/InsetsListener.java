package app.data;

import android.view.View;

/** Receives a view's window insets; returns the insets its children get. */
public interface InsetsListener {
    InsetsState applyInsets(View view, InsetsState insets);
}
