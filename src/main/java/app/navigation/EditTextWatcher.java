/*
 * A TextWatcher bound to one EditText at construction; its three callbacks have empty bodies, so
 * attaching it never alters, filters or reacts to what the user types.
 */
package app.navigation;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/** Watches an emoji-aware EditText and leaves the text as typed. */
public final class EditTextWatcher implements TextWatcher {
    public final EditText editText;
    public boolean enabled = true;

    public EditTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable text) {
    }
}
