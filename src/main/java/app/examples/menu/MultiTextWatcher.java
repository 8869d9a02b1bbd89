/*
 * Forwards each text change to a target whose type depends on the mode: a Runnable, the first slot
 * of a Runnable array, a LanguageNameInputView's per-language name map, or a CollectionPageView
 * redraw. Only onTextChanged acts. The target is cast at every change, so a target of the wrong
 * type fails with ClassCastException on the first edit.
 */
package app.examples.menu;

import android.text.Editable;
import android.text.TextWatcher;

import cn.zalleno.mapsdk.internal.LanguageNameInputView;
import cn.zalleno.mapsdk.internal.CollectionPageView;

public final class MultiTextWatcher
        implements TextWatcher {

    // Selects how the target reacts to text changes.
    private final int mode;

    private final Object target;

    public MultiTextWatcher(int mode, Object target) {
        this.mode = mode;

        this.target = target;
    }

    @Override
    public final void afterTextChanged(Editable text) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
        switch (this.mode) {
            case 0: {
                ((Runnable) this.target).run();
                return;
            }
            // Slot 0 is read at each change, so the runnable can be stored or replaced after the
            // watcher is attached.
            case 1: {
                ((Runnable[]) this.target)[0].run();
                return;
            }
            case 2: {
                final LanguageNameInputView input = (LanguageNameInputView) this.target;

                // While suppressListener is set, changes are not recorded; otherwise the whole
                // text replaces the entry for currentLanguage.
                if (!input.suppressListener) input.namesByLanguage.put(input.currentLanguage, text.toString());

                return;
            }
            default: {
                ((CollectionPageView) this.target).scheduleRedraw();
                return;
            }
        }
    }
}
