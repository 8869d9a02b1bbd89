package app.delivery.ui;

import android.view.View;

/**
 * Keeps the progress fill's scale pivot on its top edge, so the remaining part of the trip shrinks
 * towards the top as the vehicle advances.
 */
public final class LocationSource implements View.OnLayoutChangeListener {
    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        view.setPivotY(0.0F);
    }
}
