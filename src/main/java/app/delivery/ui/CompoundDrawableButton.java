package app.delivery.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.widget.Button;

// Centers the compound drawable + text as a unit by giving the button equal left and right padding
// (at least 6dp). Measures a second time only when the padding actually changed.
public final class CompoundDrawableButton extends Button {
    /**
     * Only the context constructor exists, so this button is created in code.
     */
    public CompoundDrawableButton(Context context) {
        super(context);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Index 0 is the start drawable; without one the padding is left unchanged.
        Drawable d = getCompoundDrawablesRelative()[0];
        if (d == null) return;
        // Text width rounded up, plus icon and gap, e.g. 80.3 + 24 + 10 gives 81 + 34 = 115px.
        int contentWidthPx = (int) Math.ceil(Layout.getDesiredWidth(getText(), getPaint())) + d.getBounds().width() + getCompoundDrawablePadding();
        int padMin = (int) Math.round(6 * getResources().getDisplayMetrics().density);
        // For a 200px button, (200 - 115) / 2 = 42; content wider than the button gives a negative
        // value, which padMin replaces.
        int pad = Math.max(padMin, (getMeasuredWidth() - contentWidthPx) / 2);
        if (getPaddingLeft() != pad || getPaddingRight() != pad) {
            setPadding(pad, getPaddingTop(), pad, getPaddingBottom());
            // Measures again so the measured size uses the new padding.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
