/*
 * On click, stores the captured text in slot 0 of the shared holder array, clears the input, then
 * runs the first callback.
 */
package cn.zalleno.mapsdk.internal;

import android.view.View;
import android.widget.EditText;

public final class ClearInputClickListener implements View.OnClickListener {
    public final String[] resultHolder;
    public final String text;
    public final EditText input;
    public final Runnable[] callbacks;

    public ClearInputClickListener(String[] resultHolder, String text, EditText input, Runnable[] callbacks) {
        this.resultHolder = resultHolder;
        this.text = text;
        this.input = input;
        this.callbacks = callbacks;
    }

    @Override
    public final void onClick(View view) {
        // Written before setText("") so any text watcher fired by the clear already sees the new
        // holder value.
        resultHolder[0] = text;
        input.setText("");
        callbacks[0].run();
    }
}
