/*
 * Gives one input a freshly built rounded background each time its focus changes: a white fill and
 * 0xff7ca9ef as the last argument while focused, and a pale grey fill with 0 otherwise.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;

/**
 * Updates an input's background for its focus state.
 */
public final class FocusBackgroundListener implements View.OnFocusChangeListener {
    public final EditText input;
    public final Context context;

    public FocusBackgroundListener(Context context, EditText input) {
        this.input = input;
        this.context = context;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // The radius argument 12 is the same in both states; only the fill and the last argument
        // depend on hasFocus.
        GradientDrawable background = MapUtils.roundedBackground(
                context,
                hasFocus ? 0xffffffff : 0xfff3f6fa,
                12,
                hasFocus ? 0xff7ca9ef : 0
        );
        input.setBackground(background);
    }
}
