/*
 * Watches focus changes across the whole view tree. Whenever an EditText gains focus, it is stored
 * in slot 0 of a shared one-element array. When focus moves to anything else while the shared flag
 * is set, the onFocusLost callback is posted to the anchor view's message queue rather than run at
 * once. The one-element arrays let the creator and this listener read and change the same values.
 */
package cn.zalleno.mapsdk.internal;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

public final class EditTextFocusListener implements ViewTreeObserver.OnGlobalFocusChangeListener {
    public final EditText[] focusedEditTexts;
    public final boolean[] hasFocusFlag;
    public final View anchorView;
    public final Runnable onFocusLost;

    public EditTextFocusListener(EditText[] focusedEditTexts,
                                 boolean[] hasFocusFlag,
                                 View anchorView,
                                 Runnable onFocusLost) {
        this.focusedEditTexts = focusedEditTexts;
        this.hasFocusFlag = hasFocusFlag;
        this.anchorView = anchorView;
        this.onFocusLost = onFocusLost;
    }

    @Override
    public final void onGlobalFocusChanged(View oldFocus, View newFocus) {
        if (newFocus instanceof EditText) {
            focusedEditTexts[0] = (EditText) newFocus;
        } else if (hasFocusFlag[0]) {
            anchorView.post(onFocusLost);
        }
    }
}
